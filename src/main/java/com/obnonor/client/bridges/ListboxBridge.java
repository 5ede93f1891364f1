/*
 * Turns an XML list element into a single-column tree table and keeps the two in step.
 * attributeSet handles list-specific attributes such as colour, alignment, selection mode and
 * type-ahead timeout, and passes the rest to the scroll-pane superclass. Child elements whose
 * peers are tree nodes are added to or removed from the table as the document changes. The bridge
 * listens to its own table, and row selection or activation becomes an ON_SELECTION_CHANGE or
 * ON_ACTIVATE event. Each event carries the comma-joined id and value attributes of the selected
 * rows.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.event.MouseEvent;
import java.util.Vector;

import unnamed.ActivationListener;
import unnamed.AttributeNames;
import unnamed.ClientComponent;
import unnamed.ElementCellEditor;
import unnamed.LayoutNode;
import unnamed.TreeNode;
import unnamed.TreeTable2;

/**
 * Bridge for list boxes
 */
public class ListboxBridge extends ScrollPaneBridge implements ActivationListener {
    
    /**
     * Interned because attributeSet compares attribute names with ==, and that only matches when
     * the event's name is the same interned String instance.
     */
    private static final String selectionPolicyName = "selectionPolicy".intern();
    
    /**
     * Created in setUiComponent and released in unload, so unload must not run before a component
     * has been set.
     */
    private ElementCellEditor cellManager;
    
    /**
     * Default constructor
     */
    public ListboxBridge() {
        super();
    }
    
    protected void createUiComponent() {
        // Builds a table with one LayoutNode column and no column header, so each list item fills
        // a single row.
        TreeTable2 list = new TreeTable2(getApplicationContext());
		list.setTypeAheadTimeout(600);
        // single selection style
        list.setStyleFlags(17);
        list.setDisplayMode(4);
        list.addColumn(new LayoutNode(getApplicationContext()));
        list.setColumnHeader(null);
        setUiComponent(list);
    }
	
    /**
     * Runs only while no component is set, so a second call is ignored and cannot register the
     * renderer or the listener twice.
     */
    public void setUiComponent(ClientComponent comp) {
        if (getUiComponent()==null) {
            super.setUiComponent(comp);
            
            ClientSession session = getSession();
            
            // The renderer is registered for the Element class, so any row whose value is an
            // Element is drawn through this editor, which uses an NxmlCellRendererBridge.
            cellManager = new ElementCellEditor(getApplicationContext(), session.getMcoContainer(), new NxmlCellRendererBridge());
            ((TreeTable2)comp).registerRenderer((elementClass==null)?(elementClass=loadClass("com.obnonor.xml.Element")):elementClass, cellManager);
            
			((TreeTable2) comp).addTableListener(this);
        }
    }
    
    /**
     * Releases the cell editor and removes this table listener, undoing what setUiComponent set
     * up, before the superclass unload runs.
     */
    public void unload() {
        cellManager.release(getSession().getMcoContainer());
        
        ((TreeTable2) getUiComponent()).removeTableListener(this);
        super.unload();
    }
    
    /**
     * Holds the Element class once it is loaded; it starts null and is filled on first use in
     * setUiComponent.
     */
    static Class elementClass;
    
    /**
     * The attribute branches are exclusive, and any name not matched here goes to the superclass
     * handler.
     */
    public void attributeSet(AttributeChangeEvent evt) {
        String attrName = evt.getName();
        String newValue = evt.getNewValue();
        
        TreeTable2 comp = (TreeTable2)getUiComponent();
        
        if (attrName == AttributeNames.FOREGROUND_COLOR) {
			comp.setForegroundColor(AttributeConverter.toColor(newValue));
		} else if (attrName == AttributeNames.PATTERN) {
			comp.setUserObject(loadPattern(newValue));
        } else if (attrName.equals(AttributeNames.ALIGN)) {
            LayoutNode column = comp.getColumn(0);
            // Alignment applies only to the first column, and is skipped if the table has no
            // column.
            if (column!=null) column.setPosX(AttributeConverter.toIntFromEnum(newValue, LabelBridge.horizontalAlignNames2, LabelBridge.horizontalAlignValues2));
        } else if (attrName == AttributeNames.SELECTION_MODE) {
        	// For any selection mode value other than the three handled here, the style flags are
        	// left unchanged.
        	if (newValue.equals(AttributeNames.SINGLE)) {
        	    // single selection style
        	    comp.setStyleFlags(17);
        	} else if (newValue.equals(AttributeNames.MULTIPLE)) {
        	    // multiple selection style
        	    comp.setStyleFlags(18);
        	} else if (newValue.equals(AttributeNames.NONE)) {
        	    comp.setStyleFlags(0);
        	}
        } else if (attrName == selectionPolicyName) {
        	// Unlike selectionMode, an unknown value here throws AttributeConversionException
        	// instead of being ignored.
        	if (newValue.equals("singleClick")) 
        		comp.setSortedFlag(true);
        	else if (newValue.equals("doubleClick")) 
        		comp.setSortedFlag(false);
        	else throw new AttributeConversionException(newValue, "enumeration of{ singleClick doubleClick }", null);
		} else if (attrName == AttributeNames.TYPE_AHEAD_TIMEOUT) {
			comp.setTypeAheadTimeout(AttributeConverter.toInteger(newValue));
        } else {
            super.attributeSet(evt);
        }
        
    }
    
	public void onChildAdded(StructureChangeEvent sce) {
		// Structure events of type 1 are ignored.
		if (sce.getType()==1) return;
		// Only children whose peer is a TreeNode are inserted; other peers are skipped silently.
		Object element = getPeer((Element)sce.getChange());
        if (element instanceof TreeNode) {
			TableBridge.addChildNode(this, sce, (TreeNode) element);
		}
    }
	
	public void onChildRemoved(StructureChangeEvent sce) {
		// Events of type 1 return before afterChildRemoved, so no cleanup runs for them.
		if (sce.getType()==1) return;
		Object element = getPeer((Element)sce.getChange());
        if (element instanceof TreeNode) {
			((TreeNode) element).getParent().removeChild((TreeNode)element);
        }
		// Runs for every other removal, even when the peer was not a TreeNode and nothing was
		// detached.
		afterChildRemoved(sce);
    }
    
    
	public void onCellMouseDown(MouseEvent e, TreeTable2 table, TreeNode n, LayoutNode c, Object v) {
    }
	public void onCellMouseUp(MouseEvent e, TreeTable2 table, TreeNode n, LayoutNode c, Object v) {
    }
	public void onCellClicked(MouseEvent e, TreeTable2 table, TreeNode n, LayoutNode c, Object v) {
    }
	public void onCellActivated(TreeTable2 table, TreeNode n, int t, boolean i) {
    }
	public void onColumnSelectionChanged(TreeTable2 table, boolean i) {
    }
	public void onCellSelectionChanged(TreeTable2 table, boolean i) {
    }
	public void onColumnsReordered(TreeTable2 table, Vector columnList) {
    }
	public boolean onColumnSorted(TreeTable2 table, LayoutNode columnNode) {
        return true;
    }
	/**
	 * Only a newly selected row fires an event; deselection fires nothing.
	 */
	public void onRowSelectionChanged(TreeTable2 table, boolean selected) {
		if (selected) {
			// cellId and value are both built from the whole current selection, so in multiple
			// selection mode each holds several comma-separated entries.
			ClientEvent eventObj = new ClientEvent(getElement());
			eventObj.setParameter("cellId", getSelectedListItemAttributes(table, "id"));
			eventObj.setParameter("value", getSelectedListItemAttributes(table, "value"));
			fireEvent(AttributeNames.ON_SELECTION_CHANGE, eventObj);
		}
    }
	/**
	 * Fires ON_ACTIVATE only when activated is true. It reports the current selection, not only
	 * the row passed in.
	 */
	public void onRowActivated(TreeTable2 table, TreeNode row, boolean activated) {
        if (activated) {
			ClientEvent eventObj = new ClientEvent(getElement());
			eventObj.setParameter("cellId", getSelectedListItemAttributes(table, "id"));
			eventObj.setParameter("value", getSelectedListItemAttributes(table, "value"));
			fireEvent(AttributeNames.ON_ACTIVATE, eventObj);
        }
    }
	public void onAfterSort(TreeTable2 table) {
    }
	public void onExpand(TreeTable2 table, TreeNode n, boolean a) {
    }
	public void onCollapse(TreeTable2 table, TreeNode n, boolean a) {
    }
	public void onFirstExpand(TreeTable2 table, TreeNode n, boolean a) {
    }
	public void onCellEdited(TreeTable2 table, TreeNode n, LayoutNode c, String a) {
    }
	public void onCellEditStart(TreeTable2 table, TreeNode n, LayoutNode c, String a, String b) {
    }
	public void onCellEditComplete(TreeTable2 table, TreeNode n, LayoutNode c, String a, String b, boolean i) {
    }
    
    /**
     * Reads column 0 of each selected node and joins the named attribute of each Element value
     * with commas. Non-Element values are skipped. For example, two selected rows whose elements
     * have id "a" and "b" give "a,b". An empty selection gives "".
     */
    protected static String getSelectedListItemAttributes(TreeTable2 comp, String attr) {
        StringBuffer result = new StringBuffer();
        TreeNode child;
        Object value;
        Vector selected = comp.getSelectedNodes();
        for (int i=0; i<selected.size(); i++) {
            child = (TreeNode)selected.elementAt(i);
            value = comp.getNodeValue(child, 0);
            if (value instanceof Element) {
                if (result.length()!=0) result.append(',');
                result.append(((Element)value).getAttribute(attr));
            }
        }
        return result.toString();
    }
    
    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no
     * checked-exception handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }        
}
