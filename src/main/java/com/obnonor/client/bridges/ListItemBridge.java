package com.obnonor.client.bridges;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.xal.RowBridge;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Image;
import java.awt.image.ImageObserver;

import unnamed.ImageResource;
import unnamed.TreeEntryObserver;
import unnamed.TreeNode;

/**
 * Bridge to a node that contains the table-based representations of a tree's
 * entry.
 */
public class ListItemBridge extends RowBridge implements TreeEntryObserver
{

	public void attributeSet(AttributeChangeEvent evt)
	{
		super.attributeSet(evt);

		/* Add Image Observers */
		String nam = evt.getName();
		ImageResource imgRes = null;
		// Every cell image attribute gets this bridge as an observer of the new image, so the row
		// is re-laid out when the image size arrives.
		for (int i = 0; i < CellBridge.CELL_IMG_TAG_NAMES.length; i++)
		{

			if (CellBridge.CELL_IMG_TAG_NAMES[i].equals(nam))
			{
				String val = evt.getNewValue();
				imgRes = loadImage(val);
				if (imgRes != null)
				{
					imgRes.addObserver(this);
				}
			}

		}
		/*
		 * Upon unknown changes to the contents or layout the whole row is
		 * updated.
		 */
		getRow().onSizeChanged();
		// Runs for every attribute, known or not.
		getRow().onChanged();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.image.ImageObserver#imageUpdate(java.awt.Image, int, int,
	 *      int, int, int)
	 */
	public boolean imageUpdate(Image img, int infoflag, int x, int y,
			int width, int height)
	{
		/* Relayout the row when the image size becomes known */
		if ((infoflag & ImageObserver.WIDTH) > 0
				|| (infoflag & ImageObserver.HEIGHT) > 0)
		{
			getRow().onSizeChanged();
			getRow().onChanged();
		}
		// Returning false stops further updates once the image is complete, has failed or was
		// aborted.
		return (infoflag & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) == 0;
	}

	protected void createTableCrossSection()
	{
		setTableCrossSection(new TreeNode(((ClientSessionImpl) getSession())
				.getRowContext()));
		// The element is inserted into the row as soon as the row exists.
		getRow().insertItem(getElement(), -1);
	}

	/**
	 * Returns the tree row of this item.
	 */
	public TreeNode getRow()
	{
		return (TreeNode) getTableCrossSection();
	}

	public void onChildAdded(StructureChangeEvent evt)
	{
	}

	public void onChildRemoved(StructureChangeEvent evt)
	{
		afterChildRemoved(evt);
	}

	public void entryImageUpdated()
	{
		getRow().onChanged();
	}

	public void entrySizeAvailable(int minWidth, int minHeight)
	{
		getRow().onSizeChanged();
	}

	public Object getTreeLock()
	{
		// Tree access synchronizes on the row's lock.
		return getRow().getLock();
	}

}
