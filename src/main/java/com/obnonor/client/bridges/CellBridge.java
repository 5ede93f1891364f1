/*
 * Bridges a cell element inside a tree-table row, where the row is the TreeNode peer of the parent
 * element and the table is that row's container. Attribute changes select or deselect the cell,
 * start or stop editing, load cell images, and then ask the row to re-measure and repaint. The
 * cell's column is found by locating this element among the row's values, which also yields its
 * bounds and screen position. Images report back through imageUpdate and the tree-entry callbacks,
 * which refresh the row.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

import unnamed.AttributeNames;
import unnamed.ComponentSlot;
import unnamed.ImageResource;
import unnamed.LayoutNode;
import unnamed.TreeEntryObserver;
import unnamed.TreeNode;
import unnamed.TreeTable2;

public class CellBridge extends AbstractTagImpl implements AttributeNames, CellHandler, TreeEntryObserver
{
  /**
   * Any attribute named here loads an image whose entry notifications come back to this bridge.
   */
  public static final String[] CELL_IMG_TAG_NAMES = {ATTR_IMAGE, ATTR_EXPANDED_IMAGE, ATTR_COLLAPSED_IMAGE, ATTR_LEAF_IMAGE};
              
  public void attributeSet(AttributeChangeEvent aEvt)
  {
    TreeNode parentRow = getParentRow();
    // A cell not under a TreeNode peer ignores every attribute change, images included.
    if (parentRow == null) return;
    
    if (aEvt.getName() == ATTR_SELECTED) {
      TreeTable2 table = parentRow.getContainer();
      if (table != null) {
        ComponentSlot cinfo = getCellInfo();
        if (cinfo != null) {
          // Only the exact true and false values act; any other text leaves the selection as it
          // is.
          if (aEvt.getNewValue().equals(VALUE_TRUE)) {
            table.selectCell(cinfo.container, cinfo.slot, false);
          } else if (aEvt.getNewValue().equals(VALUE_FALSE)) {
            table.deselectCell(cinfo.container, cinfo.slot, false);
          }
        }
      }
    }
    else if (aEvt.getName() == ATTR_EDITING) {
      TreeTable2 table = parentRow.getContainer();
      if (table != null) {
        ComponentSlot cinfo = getCellInfo();
        if (cinfo != null) {
          if (aEvt.getNewValue().equals(VALUE_TRUE)) {
            table.startEditing(parentRow, table.indexOfColumn(cinfo.slot), true, getElement());
          } else if (aEvt.getNewValue().equals(VALUE_FALSE)) {
            table.stopEditing();
          }
        }
      }
    }
    // This loop runs for every attribute, selection and editing ones included, and compares with
    // equals rather than identity.
    for (int i = 0; i < CELL_IMG_TAG_NAMES.length; i++) {
      if (CELL_IMG_TAG_NAMES[i].equals(aEvt.getName())) {
        ImageResource img = loadImage(aEvt.getNewValue());
        if (img != null) img.addEntryObserver(this);
      }
    }
    // Every change on a cell with a parent row triggers both notifications, even for unrelated
    // attributes.
    parentRow.onSizeChanged();
    parentRow.onChanged();
  }
  
  public boolean imageUpdate(Image image, int status, int x, int y, int w, int h) {
    // Width or height arriving refreshes the row; returning false once ALLBITS, ABORT or ERROR is
    // set tells AWT to stop sending updates for the image.
    if ((status & (ImageObserver.HEIGHT | ImageObserver.WIDTH)) > 0) {
      TreeNode parentRow = getParentRow();
      if (parentRow != null) {
        parentRow.onSizeChanged();
        parentRow.onChanged();
      }
    }
    return (status & (ImageObserver.ALLBITS | ImageObserver.ABORT | ImageObserver.ERROR)) == 0;
  }

  public void onAttributeRemoved(AttributeChangeEvent evt)
  {
    TreeNode parentRow = getParentRow();
    if (parentRow == null) return;
    
    // Selection and editing removals skip the inherited handling; removing editing stops the
    // table's editing whichever cell holds it.
    if (evt.getName() == ATTR_SELECTED) {
      TreeTable2 table = parentRow.getContainer();
      if (table == null) return;
      ComponentSlot cinfo = getCellInfo();
      if (cinfo == null) return;
      table.deselectCell(cinfo.container, cinfo.slot, false);
    }
    else if (evt.getName() == ATTR_EDITING) {
      TreeTable2 table = parentRow.getContainer();
      if (table == null) return;
      table.stopEditing();
    } else {
      super.onAttributeRemoved(evt);
    }
  }
  
  public Rectangle getCellBounds() {
    TreeNode parentRow = getParentRow();
    if (parentRow == null) return null;
    
    TreeTable2 table = parentRow.getContainer();
    if (table == null) return null;
    // A negative index means the element is not among the row's values, so there are no bounds.
    int index = table.indexOfValue(parentRow, getElement());
    if (index < 0) return null;
    return table.getCellBounds(parentRow, table.getColumn(index));
  }
  
  public Point getLocationOnScreen() {
    TreeNode parentRow = getParentRow();
    if (parentRow == null) return null;
    
    TreeTable2 table = parentRow.getContainer();
    if (table == null) return null;
    int index = table.indexOfValue(parentRow, getElement());
    if (index < 0) return null;
    LayoutNode valueCols = table.getColumn(index);
    if (valueCols == null) return null;
    return table.getCellScreenLocation(parentRow, valueCols);
  }
  
  private ComponentSlot getCellInfo() {
    TreeNode parentRow = getParentRow();
    if (parentRow == null) return null;
    
    TreeTable2 table = parentRow.getContainer();
    if (table == null) return null;
    int index = table.indexOfValue(parentRow, getElement());
    if (index < 0) return null;
    LayoutNode valueCols = table.getColumn(index);
    // Pairs the row with the column found for this element, the same lookup the bounds and
    // location methods use.
    return new ComponentSlot(parentRow, valueCols);
  }
  
  public void init() {
    parseInitialAttributes(getElement());
    // The element itself is registered as the peer, after its initial attributes are parsed.
    setPeer(getElement());
  }
  
  public TreeNode getParentRow() {
    // Null for a root element or when the parent's peer is not a TreeNode.
    Element parent = getElement().getParent();
    if (parent == null) return null;
    Object parentRow = getPeer(parent);
    if (parentRow instanceof TreeNode) return ((TreeNode)parentRow);
    return null;
  }

  public String[] getUrlAttributeNames() { return URL_ATTRIBUTE_NAMES; }
  
  public Object fireEvent(String eventName, ClientEvent event) {
    Element el = getElement();
    String handler = el.getAttribute(eventName);
    
    // With no handler attribute of that name, the stylesheet property for the element and its
    // class is tried; if both are absent nothing fires and null is returned.
    if (handler == null) {
      ClientSessionImpl sim = (ClientSessionImpl)getSession();
      handler = sim.getUiContext().getStyleSheet().getProperty(el, el.getAttribute(ATTR_CLASS), eventName);
    }
    if (handler != null)
      return fireEvent(eventName, handler, el, event);
    else return null;
  }
  
  /**
   * Image changes only repaint the row, while a newly known size only triggers re-measuring.
   */
  public void entryImageUpdated() {
    TreeNode parentRow = getParentRow();
    if (parentRow != null)
      parentRow.onChanged();
  }
  
  public void entrySizeAvailable(int width, int height) {
    TreeNode parentRow = getParentRow();
    if (parentRow != null) 
      parentRow.onSizeChanged();
  }
  
  public Object getTreeLock() { 
   // Locks on the parent row, or on the root component's AWT tree lock when the cell has no row.
   if (getParentRow() == null)
    return ((ClientSessionImpl)getSession()).getRootComponent().getTreeLock();
   return getParentRow().getLock(); 
  }
}
