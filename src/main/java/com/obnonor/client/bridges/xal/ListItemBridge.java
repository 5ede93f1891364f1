/*
 * Binds a list item element to a TreeNode row in the session's tree context and keeps the row's
 * size and display current. Attribute changes and image loads both end in onSizeChanged and
 * onChanged calls on the row. Cell image attributes register this bridge as the loaded image's
 * observer, so size data arriving later also reaches the row. Child additions are ignored,
 * removals go through afterChildRemoved, and the tree lock is the row's own lock.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Image;
import java.awt.image.ImageObserver;

import unnamed.ImageResource;
import unnamed.TreeEntryObserver;
import unnamed.TreeNode;

public class ListItemBridge 
		extends RowBridge
		implements TreeEntryObserver
{
	public void 
	attributeSet( com.obnonor.xml.events.AttributeChangeEvent ace)
	{
		super.attributeSet( ace);
		
		// Only attributes named in CellBridge.CELL_IMG_TAG_NAMES load and observe an image; the
		// row refresh below runs for every attribute.
		for( int i = 0; i < CellBridge.CELL_IMG_TAG_NAMES.length; i++)
		{
			String name = CellBridge.CELL_IMG_TAG_NAMES[i];
			
			if( name.equals( ace.getName()))
			{
				ImageResource img = loadImage( ace.getNewValue());
				if( img != null)
					img.addObserver( this);
			}
		}		
	
		getRow().onSizeChanged();		
		getRow().onChanged();				
	}

	public boolean 
	imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
	{
		// A newly known width or height can change the row's size, so the row is remeasured and
		// redrawn.
		if (((infoflags & ImageObserver.WIDTH) > 0) || 
			((infoflags & ImageObserver.HEIGHT) > 0))
		{
			getRow().onSizeChanged();
			getRow().onChanged();
		}
	
		// Under the ImageObserver contract, true asks for more updates; once all bits have
		// arrived, or an error or abort is flagged, it returns false.
		return ((infoflags & (ImageObserver.ALLBITS|ImageObserver.ERROR|ImageObserver.ABORT)) == 0);
	}
	
	protected void
	createTableCrossSection()
	{
		// The row is set before insertItem, since getRow reads it back.
		setTableCrossSection( new TreeNode( ((ClientSessionImpl)getSession()).getTreeContext()));	
		getRow().insertItem( getElement(), -1);	
	}
	
	public TreeNode 
	getRow()
	{
		return (TreeNode) getTableCrossSection();
	}
			
	
	public void onChildAdded(StructureChangeEvent sce)
	{
		// intentionally skips the superclass handling
	}
	
	public void onChildRemoved(StructureChangeEvent sce)
	{
		afterChildRemoved( sce);
	}
	
	public void entryImageUpdated()
	{
		getRow().onChanged();
	}
	
	public void entrySizeAvailable(int w, int h)
	{
		getRow().onSizeChanged();
	}
	
	public Object getTreeLock()
	{
		return getRow().getLock();
	}

}
