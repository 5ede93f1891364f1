/*
 * Binds a table, treeTable or tree element to a TreeTable2 widget and keeps the two in step.
 * setUiComponent builds the widget once: it sets the display mode from the element's local name,
 * registers renderers for Element, Component and String cell values, and adds this bridge as
 * expand and table listener. attributeSet turns element attribute changes into widget setter
 * calls, and structure events add or remove row nodes and column layout nodes. Widget callbacks
 * become ClientEvents carrying row, column and cell ids read from each peer's element, and some
 * callbacks also write attributes back to the document. unload depends on the peerManager created
 * in setUiComponent.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.xal.ContainerBridge;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.event.MouseEvent;
import java.util.Vector;

import unnamed.ActivationListener;
import unnamed.BaseElement;
import unnamed.BaseMenu;
import unnamed.ComponentBinding;
import unnamed.ComponentSlot;
import unnamed.ContainerWidget;
import unnamed.ElementCellEditor;
import unnamed.ExpandListener;
import unnamed.LayoutNode;
import unnamed.TreeNode;
import unnamed.TreeTable2;

public class TableBridge
    extends ScrollPaneBridge implements ExpandListener, ActivationListener
{
	/**
	 * Attribute written back onto each column's element after a reorder. intern() returns the same
	 * instance the literal already is.
	 */
	private static final String visualIndexKey = "visualIndex".intern();
    private static final String columnIndexKey = "columnIndex";
    private static final String columnIdKey = "columnId";
    private static final String rowKey = "row";
    private static final String columnKey = "column";
    private static final String rowIdKey = "rowId";
    private static final String cellIdKey = "cellId";
	private static final String editorIdKey = "editorId";
	private static final String columnIdAttrKey = "columnId";
	private static final String rowIndexKey = "rowIndex";

    /**
     * Created in setUiComponent and registered as the renderer for Element cell values. It is
     * released in unload and cleared in onChildRemoved when the removed peer is its current one.
     */
    private ElementCellEditor peerManager;

    /**
     * Passed to toIntFromEnum together with selectionModeCodes. Each string lines up by position
     * with the code at the same index, so both arrays must keep the same length and order.
     */
    private static final String selectionModeValues[] =
        {
        XalTokens.SINGLE_ROW, XalTokens.SINGLE_CELL, XalTokens.SINGLE_COLUMN,
        XalTokens.MULTI_ROW, XalTokens.MULTI_CELL, XalTokens.MULTI_COLUMN,
        XalTokens.NONE };

    private static final int selectionModeCodes[] = { 17, 5, 9, 18, 6, 10, 0 };

    /**
     * Lines up with quickEditNavCodes: "arrows" to 1, "tabs" to 2, "all" to 3.
     */
    private static final String quickEditNavValues[] =
        { "arrows", "tabs", "all" };

    private static final int quickEditNavCodes[] = { 1, 2, 3 };

    /**
     * Lines up with navigationWrapCodes: "always" to 3, "vertically" to 2, "horizontally" to 1,
     * "never" to 0. The empty-value default in attributeSet also uses 3.
     */
    private static final String navigationWrapValues[] =
        { "always", "vertically", "horizontally", "never" };

    private static final int navigationWrapCodes[] = { 3, 2, 1, 0 };

    /**
     * Display modes given to setDisplayMode by configureTableKind. The tree element uses the
     * literal 3 instead of a constant.
     */
    private static final int treeTableKind = 1;
    private static final int tableKind = 2;

    /**
     * TOP lines up with 1 and CENTER with 2. Only the code 1 turns the grid on in attributeSet.
     */
    private static final String rowImageAlignValues[] = { XalTokens.TOP, XalTokens.CENTER };
    private static final int rowImageAlignCodes[] = { 1, 2 };

    /**
     * SORT_STABLE maps to 2 and SORT_UNSTABLE to 1, and the result goes straight to setSortMode.
     */
    private static final String sortTypeValues[] = { XalTokens.SORT_STABLE, XalTokens.SORT_UNSTABLE };
    private static final int sortTypeCodes[] = { 2, 1 };

    protected void createUiComponent()
    {
        // The new widget goes through this class's setUiComponent, so the one-time wiring runs
        // there.
        setUiComponent(new unnamed.TreeTable2(getApplicationContext()));
    }

    public void setUiComponent(unnamed.ClientComponent component)
    {
        // Only the first component is accepted. A later call does nothing, not even the superclass
        // call, so the widget, renderers and listeners set up here stay bound.
        if (getUiComponent() == null)
        {
            super.setUiComponent(component);

            ClientSession session = this.getSession();

            // Reads getElement(), so the element must already be attached when the component is
            // set.
            configureTableKind((unnamed.TreeTable2) component);

            // The editor gets the session's container. The same container is handed back to
            // release() in unload.
            peerManager =
                new ElementCellEditor(
                    getApplicationContext(),
                    session.getMcoContainer(),
                    new XalCellRendererBridge());

            ((unnamed.TreeTable2) component)
                .registerRenderer(
                    Element.class,
                    peerManager);
            ((unnamed.TreeTable2) component)
                .registerRenderer(
                    java.awt.Component.class,
                    new ComponentBinding(session));

            ((unnamed.TreeTable2) component).addExpandListener(this);
            ((unnamed.TreeTable2) component).addTableListener(this);            
            ((unnamed.TreeTable2) component).registerRenderer( String.class , new ContainerWidget( this.getApplicationContext()));            
        }
    }

    /**
     * setUiComponent must have run first, because peerManager is used without a null check.
     * Listeners are removed before super.unload() so the widget stops calling back into this
     * bridge.
     */
    public void unload()
    {
        peerManager.release(this.getSession().getMcoContainer());

        unnamed.TreeTable2 table = getTableUi();

        table.removeExpandListener(this);
        table.removeTableListener(this);

        super.unload();
    }

    /**
     * A local name other than table, treeTable or tree leaves the widget's display mode unchanged.
     */
    private void configureTableKind(unnamed.TreeTable2 table)
    {
		String elementName = this.getElement().getLocalName();
		if (this.getElement().getLocalName().equals("table"))
        {
            table.setDisplayMode(tableKind);
        }
        else if (elementName.equals("treeTable"))
        {
            table.setDisplayMode(treeTableKind);
        }
        else if (elementName.equals("tree"))
        {
            table.setDisplayMode(3);
        }
    }

    private unnamed.TreeTable2 getTableUi()
    {
        return (unnamed.TreeTable2) getUiComponent();
    }

    // "Raw" AttributeChange message passthrough
    public void attributeSet(AttributeChangeEvent event)
    {
        // Names are compared with ==, so a branch matches only when the event's name is the same
        // String instance as the token. A name that is equal but a distinct instance falls through
        // to super.attributeSet.
        String name = event.getName();
        String nvalue = event.getNewValue();
        unnamed.TreeTable2 table = getTableUi();

        if (name == XalTokens.TABLE_LEAF_IMAGE)
        {
            table.removeDecoration(loadImage(nvalue));
        }
        else if (name == XalTokens.TABLE_OPEN_IMAGE)
        {
            table.addFloatingItem(loadImage(nvalue));
        }
        else if (name == XalTokens.TABLE_CLOSED_IMAGE)
        {
            table.removeFloatingItem(loadImage(nvalue));
        }
        else if (name == XalTokens.TREE_LINE_COLOR)
        {
            table.setBackgroundColor(XalAttributeConverter.toColor(nvalue));
        }
        else if (name == XalTokens.HIGHLIGHT_FOREGROUND)
        {
            table.setForegroundColor(XalAttributeConverter.toColor(nvalue));
        }
        else if (name == XalTokens.HIGHLIGHT_BACKGROUND)
        {
            table.setUserObject(
                XalAttributeConverter.toBackgroundColor(
                    nvalue,
                    getSession()));
        }
        else if (name == XalTokens.SELECTION_MODE)
        {
            // For example, the value matching XalTokens.MULTI_ROW is the fourth entry, so the code
            // passed to setStyleFlags is 18.
            table.setStyleFlags(
                AttributeConverter.toIntFromEnum(
                    nvalue,
                    selectionModeValues,
                    selectionModeCodes));
        }
        else if (name == XalTokens.ROW_IMAGE_VERTICAL_ALIGNMENT)
        {
            int i =
                AttributeConverter.toIntFromEnum(
                    nvalue,
                    rowImageAlignValues,
                    rowImageAlignCodes);

            // TOP yields 1 and turns the grid on. CENTER yields 2, and any other result turns it
            // off.
            if (i == 1) // Top
            {
                table.setGridVisible(true);
            }
            else
            {
                table.setGridVisible(false);
            }
        }
        else if (name == XalTokens.ALT_FOREGROUND)
        {
            table.setFocusColor(XalAttributeConverter.toColor(nvalue));
        }
        else if (name == XalTokens.ALT_BACKGROUND)
        {
            table.setRowValue(
                XalAttributeConverter.toBackgroundColor(
                    nvalue,
                    getSession()));
        }
        else if (name == XalTokens.SORT_TYPE) // Sorting prefs...
        {
            int i =
                AttributeConverter.toIntFromEnum(
                    nvalue,
                    sortTypeValues,
                    sortTypeCodes);
            table.setSortMode(i);
        }
        else if (name == XalTokens.RESIZE_COLUMNS)
        {
            boolean b = AttributeConverter.toBoolean(nvalue);
            table.setSortable(b);
        }
        else if (name == XalTokens.KEY_MATCH_RESET)
        {
            // The value is parsed as an integer and used directly as the type-ahead timeout.
            int i = AttributeConverter.toInteger(nvalue);
            table.setTypeAheadTimeout(i);
        }
        else if (name == XalTokens.HORIZONTAL_LINES)
        {
            table.setSelectionColor(XalAttributeConverter.toColor(nvalue));
        }
        else if (name == XalTokens.VERTICAL_LINES)
        {
            table.setGridColor(XalAttributeConverter.toColor(nvalue));
        }
        else if (name == XalTokens.EXTEND_VERTICAL_LINES)
        {
            boolean b = AttributeConverter.toBoolean(nvalue);
            table.setFillBackground(b);
        }
        else if (name == XalTokens.ROW_HEIGHT)
        {
            // nvalue must be non-null here, since endsWith is called on it. The three accepted
            // forms are an em measure, a percentage, and anything else, which is handed to
            // toMeasure.
            if (nvalue.endsWith("em"))
            {
                int units = 1;
                // For "1.5em" the last two characters are stripped, leaving "1.5", so
                // setFractionWidth(1.5, 1) is called.
                float i =
                  AttributeConverter.toFloat(
                        nvalue.substring(0, nvalue.length() - 2));
                table.setFractionWidth(i, units);
            }
            else if (nvalue.endsWith("%"))
            {
                float i = XalAttributeConverter.toPercentageMeasure(nvalue);
                // The percentage branch uses unit code 3, where the em branch uses 1.
                table.setFractionWidth(i, 3);
            }
            else
            {
                table.setFixedWidth3(XalAttributeConverter.toMeasure(nvalue));
            }
        }
        else if (name == XalTokens.SWAP_COLUMNS)
        {
            boolean b = AttributeConverter.toBoolean(nvalue);
            table.setRowSelectable(b);
        }
        else if (name == XalTokens.QUICK_EDIT)
        {
            boolean b = AttributeConverter.toBoolean(nvalue);
            table.setInteractive(b);
        }
        else if (name == XalTokens.QUICK_EDIT_HORIZONTAL_NAV_POLICY)
        {
            int i =
                AttributeConverter.toIntFromEnum(
                    nvalue,
                    quickEditNavValues,
                    quickEditNavCodes);
            table.setSelectionMode(i);
        }
        else if (name == "navigationWrapPolicy")
        {
            // A null or empty value gives 3, the same code "always" maps to. For example,
            // "vertically" gives 2.
            if (nvalue != null && nvalue.length() > 0)
            {
                int i =
                    AttributeConverter.toIntFromEnum(
                        nvalue,
                        navigationWrapValues,
                        navigationWrapCodes);
                table.setHeaderFlags(i);
            }
            else // Defaults to "always"
            {
                table.setHeaderFlags(3);
            }
        }
        else if (name == XalTokens.DRAG_SELECTION_ENABLED)
        {
            // The value is reduced to a three-way result by comparing it against the TRUE and
            // FALSE tokens, and that int goes to setFixedRowHeight.
            int i =
                XalAttributeConverter.toTriState(
                    nvalue,
                    XalTokens.TRUE,
                    XalTokens.FALSE);
            table.setFixedRowHeight(i);
        }
        else
        {
            // Attributes not handled above go to the scroll-pane bridge.
            super.attributeSet(event);
        }
    }

    // Message passthroughs (Structure change events)
    static void addRowPeer(
        ContainerBridge bridge,
        StructureChangeEvent event,
        TreeNode node)
    {
        // Static so other container bridges can reuse it. The bridge's UI component must be a
        // TreeTable2.
        unnamed.TreeTable2 table = (unnamed.TreeTable2) bridge.getUiComponent();
        // A selectable node is not placed among the rows. It becomes the table's focus node, and
        // onChildRemoved clears it the same way.
        if (node.isSelectable() == true)
        {
            table.setFocusNode(node);
        }
        else // Insert it among its siblings
        {
            // An index of -1 skips the sibling search, so replaceNode gets a null second argument.
            int cindex = event.getIndex();
            TreeNode parent = null;

            if (cindex != -1)
            {
                // Look forward for the next sibling row peer to insert before
                Element elem = bridge.getElement();
                Object child = null;
                // Scans children after the inserted one for the first child whose handler peer is
                // a TreeNode. For example, if a node is inserted at index 2, child 3 is text and
                // child 4 has a TreeNode peer, child 4's peer is passed. If none is found, null is
                // passed.
                for (int i = cindex + 1; i < elem.getChildCount(); i++)
                {
                    child = elem.getChildAt(i);
                    if (child instanceof Element)
                    {
                        Element echild = (Element) child;
                        AbstractTagImpl comp =
                            bridge.getUiContentHandler().getHandlerForElement(
                                echild);

                        if (comp != null)
                        {
                            Object peer = comp.getPeer();
                            if (peer instanceof TreeNode)
                            {
                                parent = (TreeNode) peer;
                                break;
                            }
                        }
                    }
                }
            }

            table.replaceNode(node, parent);
        }
    }

    // Adjusts column index for columns not in tree model
    public int fixupColumnIndex(int origIndex, Element sourceElement)
    {
        // Turns a child index into a column index by subtracting every earlier child that is not a
        // column: non-Element children and elements whose peer is not a LayoutNode. A null source
        // or an index of 0 or less is returned as is.
        if (sourceElement != null && origIndex > 0) // Optimization
        {
            Vector items = sourceElement.getChildren();
            // An index larger than the child count is returned unchanged. Otherwise every index
            // from origIndex-1 down to 0 is within the vector.
            if (items.size() >= origIndex)
            {
                int actualIndex = origIndex;
                // For children [row, text, colA, colB] and origIndex 3: index 2 is a column and is
                // kept, index 1 is text and index 0 is a row, so 3 drops to 1.
                for (int i = actualIndex - 1; i >= 0; i--)
                {
                    // Search for non-Layoutnodes prior to the index point, decrement target
                    Object item = items.elementAt(i);
                    if (item instanceof Element)
                    {
                        Object el = getPeer((Element) item);
                        if (!(el instanceof LayoutNode))
                            actualIndex--;
                    }
                    else
                        actualIndex--;
                }

                return actualIndex;
            }

            return origIndex;
        }
        else
        {
            return origIndex;
        }
    }

    public void onChildAdded(StructureChangeEvent event)
    {
        // Events of type 1 are ignored entirely, with no widget change.
        if (event.getType() == 1)
        {
            return;
        }

        Object innersubject = event.getChange();
        // The change must be an Element, since it is cast without a check. A peer that is neither
        // TreeNode nor LayoutNode adds nothing to the widget.
        Object current = getPeer((Element) innersubject);

        if (current instanceof TreeNode)
        {
            addRowPeer(this, event, (TreeNode) current);
        }
        else if (current instanceof LayoutNode)
        {
            // The column is inserted at the corrected index, so rows and text among the children
            // do not shift column positions.
            int i = fixupColumnIndex(event.getIndex(), event.getSourceElement());
            getTableUi().addColumn(i, (LayoutNode) current);
        }
    }

    public void onChildRemoved(StructureChangeEvent event)
    {
        // Type 1 events are ignored here too, so peerManager and afterChildRemoved are skipped for
        // them.
        if (event.getType() == 1)
        {
            return;
        }

        Object innersubject = event.getChange();
        Object current = getPeer((Element) innersubject);

        if (current instanceof TreeNode)
        {
            // Mirrors addRowPeer: a selectable node only held the focus slot, so clearing focus
            // undoes it rather than detaching a row.
            if (((TreeNode) current).isSelectable() == true)
            {
                getTableUi().setFocusNode(null);
            }
            else
            {
                getTableUi().detachNode((TreeNode) current);
            }
        }
        else if (current instanceof LayoutNode)
        {
            getTableUi().removeColumn2((LayoutNode) current);
        }

        // Runs for every removed peer type before afterChildRemoved, so the editor does not keep
        // working on a removed peer.
        peerManager.clearIfCurrent(current);

        afterChildRemoved(event);
    }

    /**
     * Writes expanded=true back to the row's element when it has a handler, then fires
     * ON_FIRST_EXPAND. The event carries the row id and the row's index in its parent as a string.
     */
    public void onFirstExpand(TreeTable2 table, TreeNode node)
    {
        AbstractTagImpl tag = null;
        tag = getPluginDocumentHandler().getHandlerForPeer(node);

		if ( tag != null )
			tag.writeBackAttribute( XalTokens.EXPANDED, XalTokens.TRUE );

        ClientEvent event = new ClientEvent(getElement());
        event.setParameter(rowIdKey, this.getPeerId(node));
        event.setParameter(rowIndexKey, String.valueOf( node.getIndexInParent()));

        fireEvent(XalTokens.ON_FIRST_EXPAND, event);
    }

    /**
     * Same write-back and parameters as onFirstExpand, but fires ON_EXPAND.
     */
    public void onExpand(TreeTable2 table, TreeNode node)
    {
        AbstractTagImpl tag = null;
        tag = getPluginDocumentHandler().getHandlerForPeer(node);

		if ( tag != null )
			tag.writeBackAttribute( XalTokens.EXPANDED, XalTokens.TRUE );

        ClientEvent event = new ClientEvent(getElement());
        event.setParameter(rowIdKey, this.getPeerId(node));
        event.setParameter(rowIndexKey, String.valueOf( node.getIndexInParent()));

        fireEvent(XalTokens.ON_EXPAND, event);
    }

    /**
     * Removes the expanded attribute from the row's element instead of setting it, then fires
     * ON_COLLAPSE with the same row id and index.
     */
    public void onCollapse(TreeTable2 table, TreeNode node)
    {
        AbstractTagImpl tag = null;
        tag = getPluginDocumentHandler().getHandlerForPeer(node);

	if ( tag != null )
            tag.writeBackRemoveAttribute( XalTokens.EXPANDED );

        ClientEvent event = new ClientEvent(getElement());
        event.setParameter(rowIdKey, this.getPeerId(node));
        event.setParameter(rowIndexKey, String.valueOf( node.getIndexInParent()));

        fireEvent(XalTokens.ON_COLLAPSE, event);
    }

    /**
     * Looks up the tag handler for a widget peer and returns its element's ID attribute. It
     * returns null when the peer has no handler, and callers put that null on the event as is.
     */
    private String getPeerId(BaseElement peer)
    {
        AbstractTagImpl handler =
            this.getUiContentHandler().getHandlerForPeer(peer);

        if (handler != null)
        {
            return handler.getElement().getAttribute(XalTokens.ID);
        }

        return null;
    }

    // Puts the row or column of an event on the event, with the id of its element
    private void addEventInfo(ClientEvent event, BaseElement peer, String key, String idKey)
    {
        // A null peer adds neither the attribute nor the id parameter.
        if (peer != null)
        {
            event.setAttribute(key, peer);
            event.setParameter(idKey, getPeerId(peer));
        }
    }

    // Boolean forIndex indicates if it is for the index or id of the row
    private String getSelectedRowKeys(
        unnamed.TreeTable2 table,
        boolean forIndex)
    {
        // Builds a comma-separated list over the selected nodes, skipping nodes without a handler,
        // with commas only between appended entries. For example, with rows at positions 0, 1 and
        // 2 selected and the middle one lacking a handler, ids give "r0,r2" and indexes give
        // "0,2". An empty selection gives "".
        StringBuffer result = new StringBuffer();
		
        Vector v = table.getSelectedNodes();

        for (int i = 0; i < v.size(); i++)
        {
            TreeNode node = (TreeNode) v.elementAt(i);
            AbstractTagImpl handler =
                this.getUiContentHandler().getHandlerForPeer(node);
			
            if (handler != null)
            {
                if (result.length() != 0)
                {
                    result.append(',');
                }
                if (forIndex == false)
                    result.append(handler.getElement().getAttribute(XalTokens.ID));
                else
                    result.append(node.getIndexInParent());
			}
        }

        return result.toString();
    }

    public void mouseClicked(MouseEvent event)
    {
        // Only a single, non-popup click fires onClick here. The superclass still sees every
        // click.
        if (event.getClickCount() == 1) // Single click -- a click event fires
        {
            if (!event.isPopupTrigger())
            {
                fireEvent("onClick", createClientEventFromMouseEvent(event));
            }
        }

        super.mouseClicked(event);
    }

    public void onCellMouseDown(
        MouseEvent event,
        unnamed.TreeTable2 table,
        TreeNode row,
        LayoutNode column,
        Object obj)
    {
        ClientEvent clevent = createClientEventFromMouseEvent(event);
        clevent.setParameter(rowIdKey, getPeerId(row));
        clevent.setParameter(columnIdKey, getPeerId(column));

        // An Element cell supplies its id and text. Any other non-null value supplies only its
        // string form as text, and a null value adds no cell parameters.
        if (obj instanceof Element)
        {
            clevent.setParameter(cellIdKey, ((Element) obj).getAttribute(XalTokens.ID));
            clevent.setParameter(XalTokens.TEXT, ((Element) obj).getAttribute(XalTokens.TEXT));
        }
        else if (obj != null) // Actually, we've got a non-peered (data value) cell
        {
            clevent.setParameter(XalTokens.TEXT, String.valueOf(obj));
        }

        fireEvent("onMouseDown", clevent);
    }

    public void onCellMouseUp(
        MouseEvent event,
        unnamed.TreeTable2 table,
        TreeNode row,
        LayoutNode column,
        Object obj)
    {
        // Same parameter rules as onCellMouseDown, but fires onMouseUp.
        ClientEvent clevent = createClientEventFromMouseEvent(event);
        clevent.setParameter(rowIdKey, getPeerId(row));
        clevent.setParameter(columnIdKey, getPeerId(column));

        if (obj instanceof Element)
        {
            clevent.setParameter(cellIdKey, ((Element) obj).getAttribute(XalTokens.ID));
            clevent.setParameter(XalTokens.TEXT, ((Element) obj).getAttribute(XalTokens.TEXT));
        }
        else if (obj != null) // Naked in-cell data value
        {
            clevent.setParameter(XalTokens.TEXT, String.valueOf(obj));
        }

        fireEvent("onMouseUp", clevent);
    }

    public void onCellClicked(
        MouseEvent event,
        unnamed.TreeTable2 table,
        TreeNode row,
        LayoutNode column,
        Object obj)
    {
        // Same row, column and cell parameters as the mouse down and up handlers.
        ClientEvent clevent = createClientEventFromMouseEvent(event);
        clevent.setParameter(rowIdKey, getPeerId(row));
        clevent.setParameter(columnIdKey, getPeerId(column));

        if (obj instanceof Element)
        {
            clevent.setParameter(cellIdKey, ((Element) obj).getAttribute(XalTokens.ID));
            clevent.setParameter(XalTokens.TEXT, ((Element) obj).getAttribute( XalTokens.TEXT));
        }
        else if (obj != null)  // Non-peered cell value
        {
            clevent.setParameter(XalTokens.TEXT, String.valueOf(obj));
        }

        // Exactly two clicks fire the double-click event. Every other click count fires onClick.
        if (event.getClickCount() == 2)
        {
            fireEvent(XalTokens.ON_MOUSE_DB_CLICK, clevent);
        }
        else
            fireEvent("onClick", clevent);
    }

    public void onRowActivated(
        TreeTable2 table,
        TreeNode node,
        boolean selected)
    {
        // Deselection fires nothing. Selection reports every selected row, not just the activated
        // node, as parallel id and index lists.
        if (!selected) //  Deselections no-op...
            return;

        ClientEvent clevent = new ClientEvent(getElement());
        clevent.setParameter("rowId", this.getSelectedRowKeys(table, false));
        clevent.setParameter("rowIndex", this.getSelectedRowKeys(table, true));
        fireEvent(XalTokens.ON_SELECT, clevent);
    }

    public void onColumnSelectionChanged(TreeTable2 table, boolean added)
    {
        // Column selection changes fire no event
    }

    public void onRowSelectionChanged(TreeTable2 table, boolean added)
    {
        // Only additions fire ON_STATE_CHANGE, again with the full selection rather than the
        // change.
        if (!added) // Deletions no-op here...
            return;

        ClientEvent clevent = new ClientEvent(getElement());
        clevent.setParameter("rowId", this.getSelectedRowKeys(table, false));
        clevent.setParameter("rowIndex", this.getSelectedRowKeys(table, true));
        fireEvent(XalTokens.ON_STATE_CHANGE, clevent);
    }

    public void onCellSelectionChanged(TreeTable2 table, boolean added)
    {
        if (!added) // Deletions no-op...
            return;

        ClientEvent clevent = new ClientEvent(getElement());
        // cellId lists only selected cells whose value is an Element, while rowId and columnId
        // list every selected cell, so the lists can differ in length.
        clevent.setParameter(cellIdKey, getSelectedCellAttributes(table, "id"));
        clevent.setParameter(rowIdKey, this.getSelectedCellKeys(table, false));
        clevent.setParameter(columnIdKey, this.getSelectedCellKeys(table, true));
        fireEvent(XalTokens.ON_STATE_CHANGE, clevent);
    }

    public void onCellActivated(
        TreeTable2 table,
        TreeNode node,
        int column,
        boolean flag)
    {
        if (!flag)  // Deselect no-op here...
            return;

        ClientEvent clevent = new ClientEvent(getElement());
        // cellId covers the whole cell selection, but the row and column ids come from the
        // activated cell. The column int is resolved to its LayoutNode through getColumn.
        clevent.setParameter(cellIdKey, getSelectedCellAttributes(table, "id"));
        clevent.setParameter(rowIdKey, this.getPeerId(node));
        clevent.setParameter(columnIdKey, this.getPeerId(table.getColumn(column)));

        fireEvent(XalTokens.ON_SELECT, clevent);
    }

    // EVENT HANDLERS FOR INTERACTIVE CELL-EDITING ...
    public void onCellEdited(
        TreeTable2 table,
        TreeNode node,
        LayoutNode column,
        String text)
    {
        unnamed.TreeTable2 tct = getTableUi();
        // Only cells whose value is an Element fire ON_EDIT. An edit on a plain data value fires
        // nothing.
        Object peerCell = tct.getValueAt(node, column);
        if (peerCell instanceof Element)
        {
            String cellId = ((Element) peerCell).getAttribute(XalTokens.ID);

            ClientEvent clevent = new ClientEvent(getElement());
            clevent.setParameter(cellIdKey, cellId);
            clevent.setParameter(XalTokens.TEXT, text);

            fireEvent(XalTokens.ON_EDIT, clevent);
        } // Else, we're hosed (somehow, they messed up)
    }

    public void onAfterSort(TreeTable2 table)
    {
        // Fired without a ClientEvent, so handlers get no parameters.
        this.fireEvent("onAfterSort", null);
    }

    public void onColumnsReordered(TreeTable2 table, Vector newColumns)
    {
        // Writes each column's new position as its visualIndex; for example, the third column gets
        // "2". Columns without a handler are skipped but still count toward later positions.
        for (int i = 0; i < newColumns.size(); i++)
        {
            LayoutNode node = (LayoutNode) newColumns.elementAt(i);
            AbstractTagImpl tag = null;
            tag = this.getPluginDocumentHandler().getHandlerForPeer(node);

            if (tag != null)
                tag.writeBackAttribute(visualIndexKey, i + "");
        }
    }

    public boolean onColumnSorted(TreeTable2 table, LayoutNode column)
    {
        ClientEvent event = new ClientEvent(this.getElement());
        event.setParameter(columnIdKey, this.getPeerId(column));

        // The sort is vetoed only when the handler returns Boolean false. Null or any other result
        // lets it go ahead.
        Object result = fireEvent("onSort", event);

        // Only cancel if false explicitly returned
        if (result instanceof Boolean)
        {
            if (!((Boolean) result).booleanValue())
                return false;
        }

        return true;
    }

    public void onCellEditStart(
        TreeTable2 table,
        TreeNode node,
        LayoutNode column,
        String value,
        String cellEditorId)
    {
        unnamed.TreeTable2 tct = getTableUi();
        Object peerCell = tct.getValueAt(node, column);
        // Fires ON_EDIT_START only for Element cells, passing the cell id, current value and
        // editor id.
        if (peerCell instanceof Element)
        {
            String cellId = ((Element) peerCell).getAttribute(XalTokens.ID);

            ClientEvent clevent = new ClientEvent(getElement());
            clevent.setParameter(cellIdKey, cellId);
            clevent.setParameter(XalTokens.TEXT, value);
            clevent.setParameter(editorIdKey, cellEditorId);

            fireEvent(XalTokens.ON_EDIT_START, clevent);
        }
    }

    public void onCellEditComplete(
        TreeTable2 table,
        TreeNode node,
        LayoutNode column,
        String value,
        String editorId,
        boolean cancelled)
    {
        unnamed.TreeTable2 tct = getTableUi();
        Object peerCell = tct.getValueAt(node, column);
        if (peerCell instanceof Element)
        {
            String cellId = ((Element) peerCell).getAttribute(XalTokens.ID);

            ClientEvent clevent = new ClientEvent(getElement());
            clevent.setParameter(cellIdKey, cellId);
            clevent.setParameter(XalTokens.TEXT, value);
            clevent.setParameter(editorIdKey, editorId);
            // Fires ON_EDIT_END only for Element cells; the cancel flag is sent as "true" or
            // "false".
            clevent.setParameter("wasCancelled", String.valueOf( cancelled ));

            fireEvent(XalTokens.ON_EDIT_END, clevent);
        }
    }

    // Boolean forColumn indicates if it is for the column or row of a selected cell
    private String getSelectedCellKeys(
        unnamed.TreeTable2 table,
        boolean forColumn)
    {
        StringBuffer result = new StringBuffer();

        // Every selected cell appends an entry, with container as the row and slot as the column.
        // A peer with no handler has a null id, which StringBuffer appends as the text null.
        Vector v = table.getSelectedCells();
        for (int i = 0; i < v.size(); i++)
        {
            ComponentSlot cslot = (ComponentSlot) v.elementAt(i);
            if (result.length() != 0)
            {
                result.append(',');
            }
            if ( ! forColumn )
				result.append(getPeerId(cslot.container));
            else
                result.append(getPeerId(cslot.slot));
		}

        return result.toString();
    }

    /**
     * Static, so it works from the table alone. Only cells whose value is an Element contribute
     * that element's attribute, so the result can be shorter than the selection.
     */
    protected static String getSelectedCellAttributes(
        unnamed.TreeTable2 table,
        String attrName)
    {
        StringBuffer result = new StringBuffer();

        Vector v = table.getSelectedCells();
        for (int i = 0; i < v.size(); i++)
        {
            ComponentSlot cslot = (ComponentSlot) v.elementAt(i);
            Object value = table.getValueAt(cslot.container, cslot.slot);

            if (value instanceof Element)
            {
                if (result.length() != 0)
                {
                    result.append(',');
                }
                result.append(((Element) value).getAttribute(attrName));
            }
        }

        return result.toString();
    }

    public void onContextMenu(
        Object peer,
        BaseMenu menu,
        Object[] otherInfo)
    {
        Element targetElement = this.getElement();

        // If targetted node is still this component, onContextMenu
        // must be declared here
        if ((peer != null) && (peer != this.getUiComponent()))
        {
            if (peer instanceof Element)
            {
                targetElement = (Element) peer;
            }
            else
            {
                AbstractTagImpl handler =
                    getUiContentHandler().getHandlerForPeer(peer);
                if (handler != null)
                {
                    targetElement = handler.getElement();
                }
            }
        }

        String onContextMenu = targetElement.getAttribute(XalTokens.ON_CONTEXT_MENU);

        // Nothing fires when the target element has no onContextMenu attribute.
        if (onContextMenu == null)
        {
            return;
        }

        ClientEvent event = new ClientEvent(targetElement);
        // otherInfo must hold at least four entries: a target container (not used), the column
        // LayoutNode, the row TreeNode or null, and the TreeTable2.
        if (otherInfo != null)
        {
            Object target = otherInfo[0]; // TargetInfo container...
			LayoutNode column = (LayoutNode) otherInfo[1]; // Column target
			addEventInfo(event, column, columnKey, columnIdKey);
            
            TreeNode row = (TreeNode) otherInfo[2]; // either TreeNode or null
            addEventInfo(event, row, rowKey, rowIdKey);

            unnamed.TreeTable2 table =
                (unnamed.TreeTable2) otherInfo[3]; // Table UI

            // Column index
            Integer index = new Integer(table.indexOfColumn(column));
            event.setAttribute(columnIndexKey, index);
            event.setParameter(columnIndexKey, index.toString());
        }

        if (menu != null)
        {
            // When the menu has a handler, its element's id is passed as popupId.
            AbstractTagImpl menuHandler =
                getUiContentHandler().getHandlerForPeer(menu);
            if (menuHandler != null)
            {
                event.setParameter(
                    "popupId",
                    menuHandler.getElement().getAttribute("id"));
            }
        }

        // Passes the handler text from the target element along with that element, so the handler
        // runs for the element that was actually clicked.
        fireEvent(XalTokens.ON_CONTEXT_MENU, targetElement.getAttribute(XalTokens.ON_CONTEXT_MENU), targetElement, event);
    }
}
