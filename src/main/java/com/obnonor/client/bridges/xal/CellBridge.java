/*
 * Handles a table cell element whose parent element's peer is a TreeNode row. Most operations find
 * the cell's column by looking up the element's index in the row's TreeTable2 container. Selection
 * and editing attributes drive the table's selection and edit state. Image attributes are loaded
 * with this bridge registered as an observer, so the row is re-laid out and repainted once image
 * sizes or pixels arrive. Events are resolved from the element's attribute or, failing that, from
 * the stylesheet.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.CellHandler;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

import unnamed.ComponentSlot;
import unnamed.ImageResource;
import unnamed.LayoutNode;
import unnamed.TreeEntryObserver;
import unnamed.TreeNode;
import unnamed.TreeTable2;

public class CellBridge extends AbstractTagImpl implements XalTokens, CellHandler, TreeEntryObserver {
	/**
	 * attributeSet matches these names with equals, not identity. Each matching value is loaded as
	 * an image that this cell then observes.
	 */
	public static final String[] CELL_IMG_TAG_NAMES = {BACKGROUND_IMAGE, IMAGE_DISABLED, IMAGE_HINT, IMAGE };
	/** @see com.obnonor.client.tags.AbstractTagImpl#attributeSet(AttributeChangeEvent) */
	public void attributeSet(AttributeChangeEvent event) {
		// A cell without a row peer ignores the change entirely. attributeSet never delegates to
		// the superclass.
		final TreeNode parentRow = getParentRow();
		if (parentRow == null) {
			return;
		}
		if (event.getName() == SELECTED) {
			final TreeTable2 tt = parentRow.getContainer();
			if (tt != null) {
				final ComponentSlot cellInfo = getCellInfo();
				if (cellInfo != null) {
					// Only the TRUE and FALSE tokens act. The final false argument is passed
					// through to selectCell and deselectCell unchanged.
					if (event.getNewValue().equals(TRUE)) {
						tt.selectCell(cellInfo.container, cellInfo.slot, false);
					} else if (event.getNewValue().equals(FALSE)) {
						tt.deselectCell(cellInfo.container, cellInfo.slot, false);
					}
				}
			}

		} else if (event.getName() == EDITING) {
			final TreeTable2 tt = parentRow.getContainer();
			if (tt != null) {
				ComponentSlot cellInfo = getCellInfo();
				if (cellInfo != null) {
					if (event.getNewValue().equals(TRUE)) {
						// indexOfColumn turns the stored column back into a position, and the cell
						// element itself is handed to the table as the edit target.
						tt.startEditing(parentRow, tt.indexOfColumn(cellInfo.slot), true, getElement());
					} else if (event.getNewValue().equals(FALSE)) {
						tt.stopEditing();
					}
				}
			}
		}
		// Runs for every attribute name, including SELECTED and EDITING, so an image can be
		// attached to the same event that changed selection.
		for (int i = 0; i < CELL_IMG_TAG_NAMES.length; i++) {
			if (CELL_IMG_TAG_NAMES[i].equals(event.getName())) {
				final ImageResource imageResource = loadImage(event.getNewValue());
				if (imageResource != null) {
					imageResource.addEntryObserver(this);
				}
			}
		}
		// Every attribute change reaches this point and marks the row for both re-layout and
		// repaint, even for names not handled above.
		parentRow.onSizeChanged();
		parentRow.onChanged();
	}
	/** @see java.awt.image.ImageObserver#imageUpdate(Image, int, int, int, int, int)
	 */
	public boolean imageUpdate(Image img, int startInfo, int x, int y, int width, int height) {
		// Example: flags WIDTH|HEIGHT re-lay out the row and return true to keep receiving
		// updates. Flags containing ALLBITS, ERROR or ABORT return false, which ends further
		// updates for that image.
		if ((startInfo & ImageObserver.WIDTH) > 0 || (startInfo & ImageObserver.HEIGHT) > 0) {
			final TreeNode parentRow = getParentRow();
			if (parentRow != null) {
				parentRow.onSizeChanged();
				parentRow.onChanged();
			}
		}
		return (startInfo & (ImageObserver.ABORT | ImageObserver.ERROR | ImageObserver.ALLBITS)) == 0;
	}
	/** @see com.obnonor.client.tags.AbstractTagImpl#onAttributeRemoved(com.obnonor.xml.events.AttributeChangeEvent)
	 */
	public void onAttributeRemoved(AttributeChangeEvent event) {
		final TreeNode parentRow = getParentRow();
		if (parentRow == null) {
			// Without a row, the removal is dropped here and does not reach
			// super.onAttributeRemoved.
			return;
		}
		if (event.getName() == SELECTED) {
			final TreeTable2 tt = parentRow.getContainer();
			if (tt != null) {
				final ComponentSlot cellInfo = getCellInfo();
				if (cellInfo != null) {
					tt.deselectCell(cellInfo.container, cellInfo.slot, false);
				}
			}
		} else if (event.getName() == EDITING) {
			final TreeTable2 tt = parentRow.getContainer();
			if (tt != null) {
				// Stops whatever edit is active in the table, without checking that this cell is
				// the one being edited.
				tt.stopEditing();
			}
		} else {
			super.onAttributeRemoved(event);
		}
	}
	public Rectangle getCellBounds() {
		final TreeNode parentRow = getParentRow();
		if (parentRow == null) {
			return null;
		}
		TreeTable2 tt = parentRow.getContainer();
		if( tt==null ) {
			return null;
		}
		// A negative index means the row does not hold this element, so no bounds can be given.
		int i = tt.indexOfValue(parentRow, getElement());
		if (i < 0) {
			return null;
		}
		LayoutNode column = tt.getColumn(i);
		return tt.getCellBounds(parentRow, column);
	}

    //////////////////////////////////////////////////////////////////////////
    // 		Get Location On Screen
    //////////////////////////////////////////////////////////////////////////
    
	public Point getLocationOnScreen() {
		final TreeNode parentRow = getParentRow();
		if( parentRow==null ) {
			return null;
		}
		TreeTable2 tt = parentRow.getContainer();
		if( tt==null ) {
			return null;
		}
		int i = tt.indexOfValue( parentRow, getElement() );
		if (i < 0) {
			return null;
		}
		LayoutNode column = tt.getColumn(i);
		// Unlike getCellBounds, this method also returns null when the column lookup yields null.
		if (column == null) {
			return null;
		}
		return tt.getCellScreenLocation(parentRow, column);
	}
	
	private ComponentSlot getCellInfo() {
		final TreeNode parentRow = getParentRow();
		if( parentRow==null ) {
			return null;
		}
		TreeTable2 tt = parentRow.getContainer();
		if( tt==null ) {
			return null;
		}
		int i = tt.indexOfValue( parentRow, getElement() );
		if (i < 0) {
			return null;
		}
		LayoutNode column = tt.getColumn(i);
		// Pairs the row with the column, read back as container and slot by the select, deselect
		// and edit calls in attributeSet.
		return new ComponentSlot(parentRow, column);
	}
	
	public void init() {
		parseInitialAttributes(getElement());
		// Attributes are parsed first, and the element itself is then registered as its own peer.
		setPeer(getElement());
	}

	/**
	 * Any parent whose peer is not a TreeNode is treated as having no row.
	 */
	public TreeNode getParentRow() {
		Element parent = getElement().getParent();
		if (parent == null) {
			return null;
		} else {
			Object rc = getPeer(parent);
			if (rc instanceof TreeNode) {
				return (TreeNode) rc;
			}
		}
		return null;
	}
	public String[] getUrlAttributeNames() {
		return IMG_TAG_NAMES;
	}
	public Object fireEvent( String eventName, ClientEvent event ) {
		Element element = getElement();
		
		// The element's own attribute wins. The stylesheet is consulted only when it is absent,
		// using the element's class name. If neither gives a value, nothing fires and null is
		// returned.
		String eventValue = element.getAttribute( eventName );
		if (eventValue == null) {
			eventValue = ((ClientSessionImpl)getSession()).getApplicationContext().getStyleSheet()
					.getProperty( element, element.getAttribute(XalTokens.CLASSNAME), eventName );
		}
		if( eventValue!=null ) {
			return fireEvent( eventName, eventValue, element, event );
		}
		return null;
	}
    public void entryImageUpdated() {
    	final TreeNode parentRow = getParentRow();
		if (parentRow != null) {
			parentRow.onChanged();
		}
    }
    public void entrySizeAvailable( int width, int height ) {
    	final TreeNode parentRow = getParentRow();
		if (parentRow != null) {
			parentRow.onSizeChanged();
		}
	}
    /**
     * Prefers the row's lock and falls back to the root container's tree lock for a detached cell.
     */
    public Object getTreeLock() {
    	if(getParentRow()==null) {
    		return ((ClientSessionImpl)getSession()).getRootContainer().getTreeLock();
    	} else {
    		return getParentRow().getLock();
    	}
    }
}
