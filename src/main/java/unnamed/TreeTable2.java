/*
 * A scrollable tree-table that keeps a root TreeNode, whose descendant rows are drawn by a
 * TreeTable body view, and a list of LayoutNode columns, whose editors sit in a ColumnLayout2
 * header view. Nodes and columns report changes through propertyChange, which in turn sorts,
 * relays out, fires expand and collapse events or moves the selection. Selection is kept in three
 * vectors for rows, columns and cells, and the bits of styleFlags decide which kinds are allowed
 * and which listener events are sent. Rows attached through attachNode wait in pendingRows until
 * recalculateAllRowDimensions measures them, and attaching also sets sortPending so that the next
 * doLayout re-sorts by currentColumn. A cell edit runs from startEditing through commitEditor or
 * applyEdit and ends in stopEditing, which clears the shared edit fields.
 */
package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.Sorter;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Scroll pane that ties the tree model, the column list, the selection state and the cell editor
 * together, and acts as the property listener for every attached node and column.
 */
public class TreeTable2 extends ScrollPane implements PropertyChangeListener, AttributeNames, ItemListener {

    /**
     * Set by attachNode each time a node is attached; doLayout sees it and runs a forced
     * sortByColumn, which sets it back to false.
     */
    private boolean sortPending = false;
    /**
     * Column the deferred re-sort in doLayout uses; set by sortByColumn and by insertColumn for
     * any column whose selection mode is not 1, and cleared when that column is removed.
     */
    protected LayoutNode currentColumn = null;
    TreeNode focusNode;
    protected boolean gridVisible = false;
    protected boolean headerVisible = true;
    protected boolean footerVisible = true;
    protected TreeTable bodyView;
    protected ColumnLayout2 headerView;
    /**
     * True only while fireColumnSorting is calling listeners; propertyChange ignores sort-property
     * changes during that time, so a listener that changes sort state does not start a nested
     * sortByColumn.
     */
    private boolean sorting = false;
    /**
     * First node that was selected when no anchor existed; detachNodeComponents moves it to the
     * first remaining selected node, or to null when none remain.
     */
    protected TreeNode anchorNode;
    /**
     * Cell used as the keyboard focus cell; it is created lazily by setSelectedColumn or
     * ensureFocusCell from the current selected node and column.
     */
    protected ComponentSlot focusCell;
    /**
     * 1 makes sortLevel use quickSort and any other value insertionSort; 2 together with a
     * descending sort also fills the row array in reverse before sorting.
     */
    private int sortMode = 1;
    boolean hasEmbeddedComponents = false;
    /**
     * Columns in insertion order; a column's index here is the index used with node.getItem, so
     * item positions follow this list and not the order on screen.
     */
    private Vector columns = new Vector();
    /**
     * Same columns in on-screen order; moveColumn reorders only this list, so the item indexes
     * from columns stay valid.
     */
    protected Vector displayColumns = new Vector();
    private boolean selectionEnabled = true;
    /**
     * Measured width for each column, filled by measureRow and recalculateAllRowDimensions;
     * getColumnWidth reads a missing entry as 0.
     */
    private Hashtable columnWidths = new Hashtable();
    private TreeNode rootNode;
    private boolean rowSelectable = true;
    private Vector expandListeners = new Vector();
    private Vector selectionListeners = new Vector();
    protected boolean fillBackground = true;
    private Color backgroundColor = null;
    private Object userObject;
    private Color foregroundColor2;
    private Color gridColor;
    private Color selectionColor;
    /**
     * Selected rows in the order they were selected; selectLastExpanded picks the last entry when
     * the selected node goes away.
     */
    protected Vector selectedNodes = new Vector();
    protected Vector selectedColumns = new Vector();
    /**
     * Selected cells as ComponentSlot pairs of row and column; lookups and removals go through
     * Vector.contains and removeElement with freshly built slots.
     */
    protected Vector selectedCells = new Vector();
    protected TreeNode selectedNode;
    protected LayoutNode selectedColumn;
    private Object rowValue;
    private Color focusColor;
    /**
     * Gates both isRowSelectionActive and isColumnSelectionActive, and together with style bits 4
     * and 1 turns on interactive editing.
     */
    private boolean interactive = false;
    /**
     * isRowSelectionActive accepts only 1 or 3 and isColumnSelectionActive only 2 or 3; any other
     * value turns both off.
     */
    private int selectionMode = 1;
    protected boolean selectionActive = false;
    /**
     * Longest gap in milliseconds between key events that still extends the type-ahead buffer,
     * compared with KeyEvent.getWhen differences; a negative value turns type-ahead off.
     */
    private int typeAheadTimeout = -1;
    private long lastKeyTime = 0;
    private String typeAheadBuffer = "";
    protected boolean sortedFlag = false;
    /**
     * Attached rows that have not been measured yet; recalculateAllRowDimensions measures each one
     * and then empties the list.
     */
    private Vector pendingRows = new Vector();
    /**
     * Column renderer component currently used as the editor; null when no edit is running, and
     * endEdit tests for that before undoing anything.
     */
    protected SelectableItems editorComponent;
    /**
     * Row and column of the running edit; commitEditor and applyEdit read it, so it must be set
     * whenever editorComponent is.
     */
    protected ComponentSlot editCell;
    protected Object editValue;
    /**
     * Editor colors saved by startEditing before the editor takes the renderer's colors; endEdit
     * puts the foreground back.
     */
    private Color savedForegroundColor;
    private Object savedBackgroundPaint;
    /**
     * Three mutually exclusive width settings where -1 means unset; setFixedWidth3 clears the
     * fraction pair and setFractionWidth clears the fixed value, so at most one kind is active.
     */
    private int fixedWidth2 = -1;
    private float fractionWidth = -1;
    private int widthMode3 = -1;
    /**
     * Set by attachNode for rows that hold components; while true, refreshBodyIfNeeded runs a
     * paintNodes pass over the whole tree after sorting and before layout.
     */
    private boolean pendingRedraw = false;
    private ExpansionHandler expansionHandler;
    private int displayMode = 1;
    // bit flags: 1 single selection, 4 cell selection, 8 column selection, 16 row selection
    protected int styleFlags = 17;
    protected boolean treeMode = false;
    protected int fixedRowHeight = -1;
    /**
     * Normally true; startEditing sets it false only while it calls select on the editor, and
     * commitEditor returns at once while it is false, so that select cannot commit the edit it is
     * starting.
     */
    private boolean ignoringEvents = true;
    /**
     * Components that scrollComponentToVisible keeps at x 0 and that sortColumn takes out of their
     * parents before reordering rows.
     */
    private Vector embeddedComponents = new Vector();
    /**
     * Column whose text type-ahead matches against; null means the first display column.
     */
    private LayoutNode typeAheadColumn = null;
    protected Registry profiler = null;

    /**
     * Gets the profiling registry on first use and sets its timeout and priority once; later calls
     * reuse the same object.
     */
    protected void ensureProfiler() {
        if (profiler == null) {
            profiler = Logger.getInstance().logMessage("NTreeTable");
            profiler.setTimeout(100);
            profiler.setPriority(25);
        }
    }

    /**
     * The root node is expanded before the body view is built so its children count as visible
     * from the start, and the body view must exist before setViewportView and addChildComponent
     * use it.
     */
    public TreeTable2(ClientContext clientContext) {
        super(clientContext, null, 20, 30);

        // Tree mode is turned on only when the session parameter is exactly the string "true"; a
        // missing parameter gives null and leaves it off.
        String flag = clientContext.getClientSession().getParameter(LaunchConfigKeys.TREE_MODE_PARAM);
        if ("true".equals(flag)) {
            treeMode = true;
        }
        setScrollbarsAlwaysVisible(true);
        rootNode = new TreeNode(clientContext);
        rootNode.setContainer(this);
        rootNode.setExpanded2(true);
        bodyView = createBodyView(clientContext);
        setViewportView(bodyView);

        headerView = createHeaderView(clientContext);
        setColumnHeaderView(headerView);
        setFocusable(true);
        addChildComponent(bodyView);
        expansionHandler = createExpansionHandler();
    }

    /**
     * The factory methods run from the constructor, so an override runs before any subclass field
     * initialisers and must not rely on them.
     */
    protected ExpansionHandler createExpansionHandler() {
        return new ExpansionHandler(this);
    }

    protected boolean acceptsNode(TreeNode node) {
        return false;
    }

    protected TreeTable createBodyView(ClientContext clientContext) {
        return new TreeTable(clientContext, this);
    }

    protected ColumnLayout2 createHeaderView(ClientContext clientContext) {
        return new ColumnLayout2(clientContext, this);
    }

    public void setSelectionMode(int mode) {
        selectionMode = mode;
        refreshSelectionState();
    }

    /**
     * Requires interactive mode and selection mode 1 or 3, then returns the selectionActive flag
     * that updateSelectionFlag last computed.
     */
    public boolean isRowSelectionActive() {
        if (!interactive) {
            return false;
        }
        if (selectionMode != 1
                && selectionMode != 3) {
            return false;
        }
        return selectionActive;
    }

    /**
     * Unlike the row check, this one does not read selectionActive, so in modes 2 and 3 it is true
     * whenever the table is interactive.
     */
    public boolean isColumnSelectionActive() {
        if (!interactive) {
            return false;
        }
        if (selectionMode != 2
                && selectionMode != 3) {
            return false;
        }
        return true;
    }

    protected void refreshSelectionState() {
        updateSelectionFlag(interactive);
    }

    /**
     * Stores the given flag only for selection modes 1 and 3 and false otherwise; setSelectionMode
     * and setInteractive both call it through refreshSelectionState so the flag follows both
     * settings.
     */
    protected void updateSelectionFlag(boolean flag) {
        if (selectionMode != 1
                && selectionMode != 3) {
            selectionActive = false;
        } else {
            selectionActive = flag;
        }
    }

    public void setGridVisible(boolean flag) {
        gridVisible = flag;
        repaint();
    }

    public void setTypeAheadColumn(LayoutNode col) {
        typeAheadColumn = col;
    }

    /**
     * Clears only when the given column is the current type-ahead column, so removing any other
     * column leaves it in place.
     */
    public void clearTypeAheadColumn(LayoutNode col) {
        if (typeAheadColumn == col) {
            typeAheadColumn = null;
        }
    }

    /**
     * Invalidating the table also invalidates the body and header views; the null checks cover
     * calls made by the superclass constructor before those views exist.
     */
    public void invalidate() {
        super.invalidate();
        invalidateViews();
    }

    protected void invalidateViews() {
        if (bodyView != null) {
            bodyView.invalidate();
        }
        if (headerView != null) {
            headerView.invalidate();
        }
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setSortMode(int mode) {
        sortMode = mode;
    }

    public int getSortMode() {
        return sortMode;
    }

    public void setInteractive(boolean flag) {
        interactive = flag;
        refreshSelectionState();
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setRowSelectable(boolean flag) {
        rowSelectable = flag;
    }

    public boolean isRowSelectable() {
        return rowSelectable;
    }

    /**
     * Only displayColumns and the header change; columns and therefore item indexes stay the same.
     * The index counts positions after the column has been taken out, so 0 to size minus 1 are
     * valid.
     */
    public void moveColumn(LayoutNode column, int index) {
        displayColumns.removeElement(column);
        displayColumns.insertElementAt(column, index);
        headerView.add(column.getEditor(), index);
        fireColumnsReordered(displayColumns);
        refreshAll();
        repaint();
    }

    /**
     * Returning early on an unchanged width avoids a relayout; a new fixed width replaces any
     * fraction setting.
     */
    public void setFixedWidth3(int width) {
        if (fixedWidth2 == width) {
            return;
        }
        fixedWidth2 = width;
        widthMode3 = -1;
        fractionWidth = -1;
        refreshAll();
        repaint();
    }

    public int getFixedWidth2() {
        return fixedWidth2;
    }

    /**
     * Replaces any fixed width with a fraction scaled according to mode; unchanged values return
     * without a relayout.
     */
    public void setFractionWidth(float width, int mode) {
        if (fractionWidth == width && widthMode3 == mode) {
            return;
        }
        widthMode3 = mode;
        fractionWidth = width;
        fixedWidth2 = -1;
        refreshAll();
        repaint();
    }

    public boolean hasWidthOverride() {
        return fixedWidth2 != -1 || widthMode3 != -1;
    }

    /**
     * Gives the fixed width if set; otherwise mode 1 or 2 scales the font ascent or descent by the
     * fraction, mode 3 gives the table height times the fraction, for example 200 times 0.1
     * rounded to 20, and any other mode gives -1. getRowHeight and measureRow use the result as a
     * row height.
     */
    public int computeColumnWidth() {
        if (fixedWidth2 != -1) {
            return fixedWidth2;
        }
        int equalWidth = -1;
        switch (widthMode3) {
            case 1:
                Font font;
                FontMetrics fm;
                font = getFont();
                fm = getFontMetrics(font);
                equalWidth = FontMetricsHelper.getInstance().getAscentScaled(fractionWidth, font, fm);
                break;
            case 2:
                font = getFont();
                fm = getFontMetrics(font);
                equalWidth = FontMetricsHelper.getInstance().getDescentScaled(fractionWidth, font, fm);
                break;
            case 3:
                equalWidth = Math.round(getSize().height * fractionWidth);
                break;
        }
        return equalWidth;
    }

    public void setSortedFlag(boolean flag) {
        sortedFlag = flag;
    }

    public boolean isSortedFlag() {
        return sortedFlag;
    }

    public void setSortable(boolean flag) {
        selectionEnabled = flag;
    }

    public boolean isSortable() {
        return selectionEnabled;
    }

    public void setGridColor(Color color) {
        gridColor = color;
        repaint();
    }

    public void setFillBackground(boolean flag) {
        fillBackground = flag;
    }

    public Color getGridColor() {
        return gridColor;
    }

    public void setSelectionColor(Color color) {
        selectionColor = color;
        repaint();
    }

    public Color getSelectionColor() {
        return selectionColor;
    }

    public void setRowValue(Object value) {
        rowValue = value;
        repaint();
    }

    public Object getRowValue() {
        return rowValue;
    }

    public void setFocusColor(Color focusColor) {
        this.focusColor = focusColor;
        repaint();
    }

    public Color getFocusColor() {
        return focusColor;
    }

    public void setStyleFlags(int flags) {
        styleFlags = flags;
    }

    public int getStyleFlags() {
        return styleFlags;
    }

    public void setFixedRowHeight(int rowHeight) {
        fixedRowHeight = rowHeight;
    }

    public int getFixedRowHeight() {
        return fixedRowHeight;
    }

    public TreeNode getRootNode() {
        return rootNode;
    }

    public void resetBodyLayout() {
        bodyView.invalidate2();
    }

    public Rectangle getCellBounds(TreeNode node, LayoutNode col) {
        return getCellBounds(node, col, false);
    }

    /**
     * Takes x and width from the column and y and height from the row; a column at x 40 and 100
     * wide and a row at y 60 and 18 high give the rectangle 40, 60, 100, 18.
     */
    public Rectangle getCellBounds(TreeNode node, LayoutNode col, boolean measureOnly) {
        Rectangle rNode = bodyView.nodeBounds(node);
        Rectangle rCol = bodyView.columnBounds(col, measureOnly);
        rCol.y = rNode.y;
        rCol.height = rNode.height;
        return rCol;
    }

    public Rectangle getRowBounds(TreeNode node) {
        return bodyView.nodeBounds(node);
    }

    public Rectangle getColumnBounds(LayoutNode col) {
        return bodyView.columnBounds(col, false);
    }

    /**
     * Adds the body view's screen origin to row coordinates; getLocationOnScreen throws
     * IllegalComponentStateException when the body view is not showing, so call this only on a
     * displayed table.
     */
    public Point getRowScreenLocation(TreeNode node) {
        Rectangle rNode = bodyView.nodeBounds(node);
        return new Point(rNode.x + bodyView.getLocationOnScreen().x,
                rNode.y + bodyView.getLocationOnScreen().y);
    }

    public int indexOfValue(TreeNode node, Object value) {
        return node.indexOfItem(value);
    }

    /**
     * Turns the column into its index in columns, not its display position, before reading the
     * node item.
     */
    public Object getValueAt(TreeNode node, LayoutNode col) {
        return getNodeValue(node, indexOfColumn(col));
    }

    public Object getNodeValue(TreeNode node, int index) {
        return node.getItem(index);
    }

    public Point getColumnScreenLocation(LayoutNode col) {
        Rectangle rCol = bodyView.columnBounds(col, false);
        return new Point(rCol.x + bodyView.getLocationOnScreen().x,
                rCol.y + bodyView.getLocationOnScreen().y);
    }

    public Point getCellScreenLocation(TreeNode node, LayoutNode col) {
        Rectangle r = getCellBounds(node, col);
        return new Point(r.x + bodyView.getLocationOnScreen().x,
                r.y + bodyView.getLocationOnScreen().y);
    }

    /**
     * The wheel is turned off before scrolling so the scroll goes to the new selection;
     * scrollComponentToVisible turns it back on. The anchor is set only when none exists and the
     * node is already selected.
     */
    public void setSelectedNode(TreeNode node) {
        selectedNode = node;
        setWheelEnabled(false);
        scrollToSelectedNode();
        if (anchorNode == null && node != null && node.isSelected()) {
            anchorNode = node;
        }
    }

    /**
     * Unions the body bounds of all given rows and adds the focus node's row height, or 0 without
     * one, then subtracts the viewport offset to get viewport-relative coordinates for
     * scrollRectToVisible; an empty vector scrolls nothing.
     */
    protected void scrollToNodes(Vector nodes) {
        Rectangle dirty = null;
        int siblingHeight = (getFocusNode() == null ? 0 : getRowHeight(getFocusNode()));
        for (int i = 0; i < nodes.size(); i++) {
            TreeNode next = (TreeNode) nodes.elementAt(i);
            Rectangle nodeRect = bodyView.nodeBounds(next);
            if (dirty == null) {
                dirty = nodeRect;
            } else {
                dirty = dirty.union(nodeRect);
            }
        }
        if (dirty == null) {
            return;
        }
        dirty.height += siblingHeight;

        dirty.y = dirty.y - getViewport().getViewOffset().y;
        dirty.x = dirty.x - getViewport().getViewOffset().x;
        scrollRectToVisible(dirty);
    }

    void scrollToSelectedNode() {
        if (selectedNode != null) {
            Vector nodes = new Vector();
            nodes.addElement(selectedNode);
            scrollToNodes(nodes);
        }
    }

    /**
     * Scrolls to column bounds taken with measureOnly true, and starts a focus cell from the
     * current selected node when none exists and the column is selected.
     */
    public void setSelectedColumn(LayoutNode column) {
        selectedColumn = column;
        if (selectedColumn != null) {
            Rectangle dirty = bodyView.columnBounds(selectedColumn, true);
            dirty.y = dirty.y - getViewport().getViewOffset().y;
            dirty.x = dirty.x - getViewport().getViewOffset().x;
            scrollRectToVisible(dirty);
        }
        if (focusCell == null && column != null && column.isSelected()) {
            focusCell = new ComponentSlot(getSelectedNode(), column);
        }
    }

    public TreeNode getSelectedNode() {
        return selectedNode;
    }

    public LayoutNode getSelectedColumn() {
        return selectedColumn;
    }

    public int indexOfColumn(LayoutNode column) {
        return columns.indexOf(column);
    }

    /**
     * Returns 0 when no column is selected, the same as for the first column, and -1 if the
     * selected column is not in columns.
     */
    public int getSelectedColumnIndex() {
        int columnIndex = 0;
        if (selectedColumn != null) {
            columnIndex = indexOfColumn(selectedColumn);
        }
        return columnIndex;
    }

    public int getSelectedNodeIndex() {
        int nodeIndex = 0;
        if (selectedNode != null) {
            nodeIndex = selectedNode.getIndexInParent();
        }
        return nodeIndex;
    }

    /**
     * Central dispatcher for the node and column properties the table listens to. Sort-property
     * changes on a column whose selection mode is not 1, outside fireColumnSorting, sort by that
     * column; the sort counts as ascending only when a direction change had the old Integer value
     * 1. That sort is not forced, so the after-sort event fires right away.
     */
    public void propertyChange(PropertyChangeEvent e) {
        Object source = e.getSource();
        String name = e.getPropertyName();
        if (source instanceof LayoutNode) {
            LayoutNode column = (LayoutNode) source;
            if (name.equals(AttributeNames.SORT_DIRECTION_PROPERTY)
                    || name.equals(AttributeNames.SORT_ORDER_PROPERTY)) {
                if (!sorting && column.getSelectionMode() != 1) {
                    boolean asc = false;
                    if (name.equals(AttributeNames.SORT_DIRECTION_PROPERTY) && e.getOldValue() instanceof Integer) {
                        Integer i = (Integer) e.getOldValue();
                        if (i.intValue() == 1) {
                            asc = true;
                        }
                    }
                    sortByColumn((LayoutNode) source, asc, false);
                }
            } else if (name.equals(AttributeNames.LAYOUT_PROPERTY)) {
                refreshAll();
                repaint();
            } else if (name.equals(AttributeNames.SELECTED_PROPERTY)) {
                // Reacts only to a change to true; setting the same value again or deselecting
                // leaves the selected column alone.
                if ((Boolean) e.getNewValue()
                        && !e.getNewValue().equals(e.getOldValue())) {
                    setSelectedColumn((LayoutNode) source);
                }
            }
        } else if (source instanceof TreeNode) {
            TreeNode node = (TreeNode) source;
            // On collapse, listeners hear of it before the children's components are shrunk; on
            // expand, fireFirstExpand runs when isExpandable returns false, followed by
            // fireExpand. In both cases the body relays out and an ExpandRunnable is queued on the
            // client's UI update queue.
            if (name.equals("expanded")) {
                if (!((Boolean) e.getNewValue()).booleanValue()) {
                    fireCollapse(node);
                    for (int i = 0; i < node.getChildCount(); i++) {
                        hideNodeComponents(node.getChild(i));
                    }
                } else {
                    if (!node.isExpandable()) {
                        fireFirstExpand(node);
                    }
                    fireExpand(node);
                }
                bodyView.notifyLayoutChanged();
                repaint();
                getClient().getUiUpdateQueue().invokeLater(
                        new ExpandRunnable(this));
            } else if (name.equals("visible")) {
                // A node that becomes invisible has its components shrunk to zero size, but the
                // relayout and repaint happen for either value.
                if (!(Boolean) e.getNewValue()) {
                    hideNodeComponents(node);
                }
                bodyView.notifyLayoutChanged();
                repaint();
            } else if (name.equals("height")) {
                refreshAll();
                repaint();
            } else if (name.equals("selected")) {
                if ((Boolean) e.getNewValue()
                        && !e.getNewValue().equals(e.getOldValue())) {
                    setSelectedNode((TreeNode) source);
                }
            }
        }
    }

    /**
     * Shrinks every Component item of the row to 0 by 0 and recurses into the children only when
     * the node is expanded, so collapsed subtrees are not visited.
     */
    private void hideNodeComponents(TreeNode node) {
        for (int i = 0; i < getColumnCount(); i++) {
            Object value = node.getItem(i);
            if (value instanceof Component) {
                Component c = (Component) value;
                c.setSize(0, 0);
            }
        }
        if (node.isExpanded2()) {
            for (int i = 0; i < node.getChildCount(); i++) {
                hideNodeComponents(node.getChild(i));
            }
        } else {
            return;
        }

    }


    /**
     * Transparent painting is turned on for the body only during this one paint and is always
     * turned off afterwards, so later normal paints are not affected.
     */
    void paintNode(Graphics graphics, TreeNode node) {
        if (isTransparentPaint()) {
            bodyView.setTransparentPaint(true);
        }

        bodyView.paintNodes(graphics, node, new Point(0, 0), node.isLaidOut(), false, 0);
        bodyView.setTransparentPaint(false);
    }

    void refreshAll() {
        headerView.notifyLayoutChanged();
        bodyView.notifyLayoutChanged();
    }

    /**
     * Pairs each column's order with the column and sorts the pairs in ascending order; the target
     * column with order -1 gets Integer.MAX_VALUE so it comes last and takes part. If the last
     * order is still -1, no column sorts. Otherwise the sort is descending unless asc is set, and
     * with more than one column it is descending only when the second-to-last order is -1; orders
     * {-1, -1, MAX} give descending and {0, 1, MAX} give ascending.
     */
    void sortByColumn(LayoutNode column, boolean asc, boolean force) {
        currentColumn = column;
        int n = getColumnCount();
        if (n > 0) {
            Object[][] data = new Object[n][2];
            for (int i = 0; i < n; i++) {
                LayoutNode c = getColumn(i);
                if (c == column && c.getOrder() == -1) {
                    data[i][0] = new Integer(Integer.MAX_VALUE);
                } else {
                    data[i][0] = new Integer(c.getOrder());
                }
                data[i][1] = c;
            }
            Sorter.insertionSort(data);
            if (((Integer) (data[data.length - 1])[0]).intValue() != -1) {
                boolean desc = true;
                if (asc) {
                    desc = false;
                } else if (data.length > 1) {
                    desc = ((Integer) (data[data.length - 2])[0]).intValue() == -1;
                }
                // Applies the sorts from the highest order down to order 0, and sets columns with
                // a negative order to selection mode 1.
                for (int i = n - 1; i >= 0; i--) {
                    int o = ((Integer) data[i][0]).intValue();
                    if (o >= 0) {
                        sortColumn((LayoutNode) data[i][1], desc);
                    } else {
                        ((LayoutNode) data[i][1]).setSelectionMode(1, force);
                    }
                }
                // A forced sort, as doLayout runs, sends the after-sort event later through the UI
                // update queue; a sort from a property change sends it right away.
                if (force) {
                    getClient().getUiUpdateQueue().invokeLater(new DeferredCallback(this));
                } else {
                    fireAfterSort();
                }
            }
        }
        // Cleared even when no column took part, so doLayout does not retry the same sort on every
        // layout.
        sortPending = false;
    }

    /**
     * Level -1 sorts the children of every node; any other level sorts only the children of nodes
     * at level minus 1 and recurses only into nodes above that level. The key for each child is
     * its renderer's sort value for the column item, or null without a renderer.
     */
    private void sortLevel(TreeNode node, int level,
                           LayoutNode column, int colIndex, boolean desc) {
        if (node.getLevel() == level - 1 || level == -1) {
            Object[][] rows = new Object[node.getChildCount()][2];
            StyleResolver resolver =
                    new StyleResolver(this, null, column, null, false);
            for (int i = 0; i < rows.length; i++) {
                int index = i;
                // Sort mode 2 with a descending sort fills the array from the end, so children
                // that are already in order are handed to the sorter reversed.
                if (sortMode == 2 && desc) {
                    index = rows.length - 1 - i;
                }
                resolver.localStyle = node.getChild(i);
                resolver.value =
                        resolver.getLocalStyle().getItem(colIndex);
                CellRenderer renderer = getRenderer(resolver.getLocalStyle(), colIndex);

                if (renderer == null) {
                    rows[index][0] = null;
                    rows[index][1] = resolver.getLocalStyle();
                } else {
                    rows[index][0] = renderer.getSortValue(resolver);
                    rows[index][1] = resolver.getLocalStyle();
                }
            }
            if (sortMode == 1) {
                Sorter.quickSort(rows, column.getSelectionMode() == 2);
            } else {
                Sorter.insertionSort(rows, column.getSelectionMode() == 2);
            }
            // Rebuilds the node's own children vector in sorted order and resets each child's
            // indexInParent to match, so getIndexInParent stays correct after sorting.
            Vector children = node.getChildren2();
            children.removeAllElements();
            for (int i = 0; i < rows.length; i++) {
                children.addElement(rows[i][1]);
                ((TreeNode) rows[i][1]).indexInParent = i;
            }
        }
        if (node.getLevel() < level - 1 || level == -1) {
            for (int i = 0; i < node.getChildCount(); i++) {
                sortLevel(node.getChild(i), level, column, colIndex, desc);
            }
        }
    }

    /**
     * Columns in selection mode 1 are not sorted. The sort level comes from the column's gap, and
     * the reordering runs under the AWT tree lock after embedded components are removed from their
     * parents.
     */
    private void sortColumn(LayoutNode column, boolean desc) {
        if (column.getSelectionMode() == 1) {
            return;
        }
        int sortLevel = column.getGap();
        synchronized (getTreeLock()) {
            if (embeddedComponents != null) {
                for (int i = 0; i < embeddedComponents.size(); i++) {
                    Component embedded = (Component) embeddedComponents.elementAt(i);
                    if (embedded.getParent() != null) {
                        embedded.getParent().remove(embedded);
                    }
                }
            }
            int colIndex = columns.indexOf(column);
            sortLevel(rootNode, sortLevel, column, colIndex, desc);
        }
        refreshBodyIfNeeded();
        repaint();
    }

    /**
     * Runs paintNodes over the whole tree with no Graphics only while pendingRedraw is set.
     */
    protected void refreshBodyIfNeeded() {
        if (pendingRedraw) {
            bodyView.paintNodes(null, rootNode, new Point(0, 0), false, true, 0);
        }
    }

    /**
     * Index -1 or the current size appends and 0 to size minus 1 inserts; anything else throws.
     * With three columns, 3 and -1 append while 4 and -2 throw. The raw index, which may be -1, is
     * passed on to the header view.
     */
    public void insertColumn(int index, LayoutNode column, boolean revalidate) {
        if (index > columns.size() || (index < 0 && index != -1)) {
            throw new IllegalArgumentException("illegal component position");
        }
        column.addImmediateListener(this);
        if (index == -1 || index == columns.size()) {
            columns.addElement(column);
            displayColumns.addElement(column);
        } else {
            columns.insertElementAt(column, index);
            displayColumns.insertElementAt(column, index);
        }
        if (column.isSelected()) {
            selectColumn(column);
        }
        column.setContainer(this);
        ActionComponent editor = column.getEditor();
        if (editor != null) {
            headerView.addColumn(editor, column, index);
        }
        // The first column added always becomes the selected column, so later selections default
        // to a real column.
        if (columns.size() == 1 || column.isSelected()) {
            setSelectedColumn(column);
        }
        if (column.getSelectionMode() != 1) {
            currentColumn = column;
        }
        // A floating column's panel becomes a child of the body view, and hasEmbeddedComponents
        // makes scrollComponentToVisible account for floating widths.
        if (column.isFloating()) {
            bodyView.add(column.getFloatingPanel());
            bodyView.addChildComponent(column.getFloatingPanel());
            hasEmbeddedComponents = true;
        }
        if (column.isSelected2()) {
            typeAheadColumn = column;
        }
        if (revalidate) {
            doLayout();
        }
        refreshAll();
    }

    public void addColumn(int index, LayoutNode column) {
        insertColumn(index, column, true);
    }

    public void addColumn(LayoutNode column) {
        addColumn(-1, column);
    }

    boolean canReorderColumn(LayoutNode column, int x) {
        return true;
    }

    /**
     * Puts the column's header editor back at the column's index in columns, not its display
     * position.
     */
    void reattachColumn(LayoutNode column) {
        int idx = columns.indexOf(column);
        if (column.getEditor() != null) {
            headerView.removeColumn(column.getEditor());
        }
        headerView.addColumn(column.getEditor(), column, idx);
        refreshAll();
    }

    public int getColumnCount() {
        return columns.size();
    }

    public int getDisplayColumnCount() {
        return displayColumns.size();
    }

    public LayoutNode getColumn(int n) {
        if (n >= 0 && n < columns.size()) {
            return (LayoutNode) columns.elementAt(n);
        }
        return null;
    }

    public LayoutNode getDisplayColumn(int n) {
        if (n >= 0 && n < displayColumns.size()) {
            return (LayoutNode) displayColumns.elementAt(n);
        } else {
            return null;
        }
    }

    public int indexOfDisplayColumn(LayoutNode column) {
        return displayColumns.indexOf(column);
    }

    protected void setColumnWidth(LayoutNode column, int width) {
        columnWidths.put(column, new Integer(width));
    }

    /**
     * A column without content counts as 0 wide whatever was measured for it.
     */
    protected int getColumnWidth(LayoutNode column) {
        if (!column.hasContent()) {
            return 0;
        }
        Integer width = (Integer) columnWidths.get(column);
        if (width == null) {
            return 0;
        }
        return width.intValue();
    }

    /**
     * With fillType, the last display column that has content is stretched to fill the body width
     * left over by the columns before it. With a body 500 wide and earlier columns of 120 and 80,
     * it gets 300, or its own preferred width if that is larger. A preferred width of 0 becomes 1,
     * and a negative one falls back to the measured width.
     */
    protected int getColumnPreferredWidth(LayoutNode node, boolean fillType) {
        if (!node.hasContent()) {
            return 0;
        }
        LayoutNode lastCol = null;
        if (fillType) {
            for (int i = displayColumns.size() - 1; i >= 0; i--) {
                LayoutNode col = (LayoutNode) displayColumns.elementAt(i);
                if (col.hasContent()) {
                    lastCol = col;
                    break;
                }
            }
        }
        int pref = node.measureWidth(this);
        if (fillType && node == lastCol) {
            int totalWidth = 0;
            for (int i = 0; i < getColumnCount(); i++) {
                LayoutNode col = getDisplayColumn(i);
                if (col == node) {
                    break;
                }
                totalWidth += getColumnPreferredWidth(col, false);
            }
            int actualWidth = bodyView.getSize().width - totalWidth;
            if (pref >= 0) {
                return Math.max(actualWidth, pref == 0 ? 1 : pref);
            } else {
                return Math.max(actualWidth, getColumnWidth(node));
            }
        } else {
            // Without a positive preferred width, the measured width plus 1 is used, and the first
            // column in insertion order also gets room for the expand toggle.
            if (pref >= 0) {
                return pref == 0 ? 1 : pref;
            }
            int width = getColumnWidth(node);
            if (columns.indexOf(node) == 0) {
                return width + bodyView.toggleSize.width + 1;
            } else {
                return width + 1;
            }
        }
    }

    /**
     * The root and rows without content take no height. A node's own positive height comes first,
     * then any width override; otherwise the taller of the toggle and the node's depth plus 1, so
     * toggle 16 and depth 14 give 17, while depth 20 gives 21.
     */
    protected int getRowHeight(TreeNode node) {
        if (node == getRootNode()) {
            return 0;
        }
        if (!node.hasContent()) {
            return 0;
        }
        int pref = node.computeHeight(this);
        if (pref > 0) {
            return pref;
        }
        if (hasWidthOverride()) {
            return computeColumnWidth();
        }
        // measureRow raises depth to the tallest cell's preferred height, so here it stands for
        // the row's content height.
        int contentHeight = node.getDepth();
        if (bodyView.toggleSize.height > contentHeight) {
            return bodyView.toggleSize.height + 1;
        } else {
            return contentHeight + 1;
        }
    }

    /**
     * Same fallback as getRowHeight without the per-node height or the width override.
     */
    protected int getDefaultRowHeight(TreeNode rowNode) {
        int contentHeight = rowNode.getDepth();
        if (bodyView.toggleSize.height > contentHeight) {
            return bodyView.toggleSize.height + 1;
        } else {
            return contentHeight + 1;
        }

    }

    /**
     * Detaching the old focus node drops its listener, selection and components; attaching the new
     * one queues it for measurement and for the deferred re-sort.
     */
    public void setFocusNode(TreeNode node) {
        if (focusNode != null) {
            detachNodeComponents(focusNode);
        }
        focusNode = node;
        if (focusNode != null) {
            attachNode(focusNode, null);
        }
    }

    public TreeNode getFocusNode() {
        return focusNode;
    }

    /**
     * After the root's insertChild, registers as embedded any Component that oldNode holds at a
     * floating display column's index, checked from the last column to the first.
     */
    public void replaceNode(TreeNode oldNode, TreeNode newNode) {
        rootNode.insertChild(oldNode, newNode);
        for (int i = getColumnCount() - 1; i >= 0; i--) {
            LayoutNode col = getDisplayColumn(i);
            if (col != null && col.isFloating()) {
                Object value = oldNode.getItem(i);
                if (value instanceof Component && !isEmbedded(value)) {
                    addEmbedded(value);
                }
            }
        }
    }

    /**
     * Removes every item of the row from the embedded list; items that were never embedded are
     * unaffected.
     */
    public void detachNode(TreeNode oldItem) {
        rootNode.removeChild(oldItem);
        for (int i = oldItem.itemCount() - 1; i >= 0; i--) {
            removeEmbedded(oldItem.getItem(i));
        }
    }

    /**
     * Only takes the column's editor out of the header and clears it; the column stays in columns
     * and displayColumns. removeColumnImpl removes it completely.
     */
    public void removeColumn(LayoutNode column) {
        headerView.remove(column.getEditor());
        column.setEditor(null);
        doLayout();
        refreshAll();
    }

//-------------------------------------------------------------------------
// remove the specified column from the list
//-------------------------------------------------------------------------

    public void removeColumnImpl(LayoutNode column, boolean refresh) {
        // Clears every reference the table keeps to the column: listener, header editor, pressed
        // column, type-ahead column, both lists, measured width, current sort column, selected
        // column and floating panel, so nothing later refers to a removed column.
        column.removeImmediateListener(this);
        ActionComponent editor = column.getEditor();
        if (editor != null) {
            headerView.removeColumn(editor);
            headerView.remove(editor);
        }
        if (bodyView.pressedColumn == column) {
            bodyView.pressedColumn = null;
        }
        if (typeAheadColumn == column) {
            typeAheadColumn = null;
        }
        columns.removeElement(column);
        columnWidths.remove(column);
        if (currentColumn == column) {
            currentColumn = null;
        }
        if (selectedColumn == column) {
            setSelectedColumn(null);
        }
        displayColumns.removeElement(column);
        if (column.isFloating()) {
            bodyView.remove(column.getFloatingPanel());
            bodyView.removeChildComponent(column.getFloatingPanel());
        }
        if (refresh) {
            doLayout();
        }
        refreshAll();
    }

    public void removeColumn2(LayoutNode column) {
        removeColumnImpl(column, true);
    }

    /**
     * Item events are ignored during interactive editing and from any source that is not
     * SelectableItems. When the selection has been cleared and the controller rejects the focus
     * change, nothing is committed; otherwise the edit is committed and focus returns to the table
     * after a deselection.
     */
    public void itemStateChanged(ItemEvent e) {
        if (isInteractiveEditing()) {
            return;
        }
        if (!(e.getSource() instanceof SelectableItems)) {
            return;
        }

        boolean deselected = ((SelectableItems) e.getSource()).hasSelection() == false;
        if (deselected) {
            if (getClientController().isFocusRejected(null, null)) {
                return;
            }
        }

        commitEditor((SelectableItems) e.getSource(), false);
        if (deselected) {
            requestFocus();
        }
    }

    /**
     * With a selected value, listeners hear the first selected string, the editor's first item
     * becomes the old value, and unless cancelled applyEdit writes the value and stops editing. On
     * cancel or with no selection, completion is sent only if it was not already sent and only
     * when editor is the running editor, then editing stops. editCell must be set whenever the
     * editor has a selection.
     */
    public void commitEditor(SelectableItems editor, boolean cancel) {
        if (ignoringEvents == false) {
            return;
        }
        String oldValue = null;
        boolean completeEdit = false;
        if (editor != null) {
            Object[] selected = editor.getSelectedObjects();
            if (selected != null) {
                String s = (String) selected[0];
                fireEditComplete(editCell, s, editCell.slot.getRendererName(), cancel);
                completeEdit = true;
                oldValue = null;
                Object[] values = editor.getItems();
                if (values != null) {
                    oldValue = (String) values[0];
                }
                s = (String) editor.getSelectedObjects()[0];
                if (cancel == false) {
                    applyEdit(s, oldValue);
                    return;
                }
            }
        }
        if (editorComponent != null && editorComponent.equals(editor)) {
            if (completeEdit == false) {
                fireEditComplete(editCell, oldValue, editCell.slot.getRendererName(), cancel);
            }
        }
        stopEditing();
    }

    public void startEditing(TreeNode node, int columnIndex) {
        startEditing(node, columnIndex, false, null);
    }

    public void startEditing(TreeNode node, int columnIndex, Object value) {
        startEditing(node, columnIndex, false, value);
    }

    /**
     * Any running edit ends first, committed in interactive editing and cancelled otherwise. The
     * column's renderer component becomes the editor, the value defaults to the node's item, and
     * editing goes ahead only when a CellRenderer is registered for the value's class and reports
     * it editable.
     */
    public void startEditing(TreeNode node, int columnIndex, boolean editOnly, Object value) {
        if (editorComponent != null && isInteractiveEditing()) {
            commitEditor(editorComponent, false);
        } else {
            commitEditor(editorComponent, true);
        }
        LayoutNode col = getColumn(columnIndex);
        SelectableItems oldEditor = col.getRenderer();
        if (oldEditor == null) {
            return;
        }
        if (value == null) {
            value = getNodeValue(node, columnIndex);
        }

        editValue = value;
        CellRenderer renderer = findRenderer(value);
        if (renderer == null) {
            return;
        }
        StyleResolver sr = new StyleResolver(this, node, col, value, node.isLaidOut());
        String initialValue = null;
        boolean result = renderer.isEditable(sr);
        if (result == false) {
            return;
        }

        ClientComponent rendererComponent = (ClientComponent) oldEditor;
        initialValue = col.getRendererName();
        String text = renderer.getText(sr);
        ClientComponent newEditor = (ClientComponent) renderer.getComponent(sr);
        rendererComponent.setFallbackIndex(-99);

        editCell = new ComponentSlot(node, col);
        oldEditor.addItemListener(this);
        savedForegroundColor = rendererComponent.getForegroundColor();
        savedBackgroundPaint = rendererComponent.getBackgroundPaint();
        // The editor takes the renderer's foreground when it has none, and its background paint
        // when it has none or holds Style.LOCK; the saved values let endEdit restore the
        // foreground.
        if (savedForegroundColor == null) {
            rendererComponent.setForeground(newEditor.getForeground());
        }
        if (savedBackgroundPaint == null || savedBackgroundPaint == Style.LOCK) {
            rendererComponent.setBackgroundPaint(newEditor.resolveBackgroundPaint());
        }
        // Mouse listeners and the combo list's key listener are added only in interactive editing,
        // and endEdit repeats that same test when removing them.
        if (oldEditor instanceof ClientComponent) {
            rendererComponent.addKeyListener(bodyView);
            if (isInteractiveEditing()) {
                rendererComponent.addMouseListener(bodyView);
                if (oldEditor instanceof ComboBox) {
                    ((ComboBox) oldEditor).getList().addKeyListener(bodyView);
                }
            }
            rendererComponent.addActiveFocusListener(this);
        }
        // The editor is inserted at position 0 of the body view only when it is not already a
        // child.
        if (rendererComponent.getParent() != bodyView) {
            bodyView.add(rendererComponent, 0);
        }
        // select is called with ignoringEvents false so the item event it may raise is dropped by
        // commitEditor; the finally block puts the flag back even when select throws.
        try {
            ignoringEvents = false;
            oldEditor.select(text);
            fireEditStart(editCell, text, initialValue);
        } finally {
            ignoringEvents = true;
        }
        bodyView.onCellPrepared(rendererComponent, col, editValue);
        rendererComponent.requestFocus();
        repaint();
        editorComponent = oldEditor;
        // editOnly true skips switching the renderer into editing state; endEdit still calls
        // setEditing(false) on it.
        if (editOnly == false) {
            renderer.setEditing(true, sr);
        }

        //
        // scroll the editor component to a valid position
        //
        Rectangle cellBounds = getCellBounds(sr.localStyle, sr.inheritedStyle, true);
        cellBounds.y = cellBounds.y - getViewport().getViewOffset().y;
        cellBounds.x = cellBounds.x - getViewport().getViewOffset().x;
        scrollRectToVisible(cellBounds);
    }

    /**
     * Undoes what startEditing did: fallback index, zero size, item, focus, key and mouse
     * listeners, and renderer editing state. The renderer lookup expects the edit value to still
     * have a registered renderer, as startEditing required.
     */
    private void endEdit() {
        if (editorComponent == null) {
            return;
        }
        ((ClientComponent) editorComponent).setFallbackIndex(-99);
        ((Component) editorComponent).setSize(0, 0);
        editorComponent.removeItemListener(this);
        if (editorComponent instanceof ClientComponent) {
            ((ClientComponent) editorComponent).removeActiveFocusListener(this);
            ((ClientComponent) editorComponent).removeKeyListener(bodyView);
            if (isInteractiveEditing()) {
                ((ClientComponent) editorComponent).removeMouseListener(bodyView);
                if (editorComponent instanceof ComboBox) {
                    ((ComboBox) editorComponent).getList().removeKeyListener(bodyView);
                }
            }
        }
        CellRenderer renderer = findRenderer(editValue);
        StyleResolver sr = null;
        sr = new StyleResolver(this, editCell.container, editCell.slot, editValue, false);
        renderer.setEditing(false, sr);
        //
        // restore the saved foreground color
        //
        ((ClientComponent) editorComponent).setForeground(savedForegroundColor);
        editorComponent.clear();
        editorComponent = null;
        editCell = null;
        editValue = null;
    }

    public void stopEditing() {
        endEdit();
        repaint();
    }

    /**
     * Writes the value and fires onCellEdited only when the edited text differs from the
     * renderer's current text; a null result writes nothing. Editing stops in every case.
     */
    private void applyEdit(String editResult, String v2) {
        CellRenderer renderer = findRenderer(editValue);
        StyleResolver sr = new StyleResolver(this, editCell.container, editCell.slot, editValue, false);
        if (editResult != null) {
            String s = renderer.getText(sr);
            if (!editResult.equals(s)) {
                renderer.applyValue(editResult, v2, sr);
                fireCellEdited(editCell, editResult);
            }
        }
        stopEditing();
    }

    /**
     * A RichLabel editor that itself lost focus is committed. For other editors, interactive
     * editing commits and all other cases follow the comment below.
     */
    public void activeLost(FocusChangeEvent e) {
        if (e.getComponent() == editorComponent
                && (editorComponent instanceof RichLabel)) {
            commitEditor(editorComponent, false);
        } else if (editorComponent != null) {
            if (isInteractiveEditing()) {
                commitEditor(editorComponent, false);
            } else {
                //
                // commit when the focus goes to a combo box, otherwise cancel
                //
                commitEditor(editorComponent, !(e.getComponent() instanceof ComboBox));
            }
        }
        super.activeLost(e);
    }

    /**
     * Focus events from the editor itself are ignored. In interactive editing, a missing row
     * selection is filled first, and editing starts only when the table itself gained focus from
     * another component.
     */
    public void activeGained(FocusChangeEvent e) {
        if (e.getSource() == editorComponent) {
            return;
        }
        if (isInteractiveEditing()) {
            //
            // with no selected row, select the row of the first selected
            // cell or else the first row
            //
            if (selectedNode == null) {
                if (selectedCells != null && selectedCells.size() > 0) {
                    setSelectedNode(((ComponentSlot) selectedCells.elementAt(0)).container);
                } else {
                    setSelectedNode(rootNode.getNextNode());
                }
            }
            if (selectedNode != null
                    && this == e.getSource()) {
                if (e.getOppositeComponent() != null) {
                    //
                    // the focus came from another component so start editing
                    //
                    int colIndex = 0;
                    if (selectedColumn != null) {
                        colIndex = indexOfColumn(selectedColumn);
                    }
                    startEditing(selectedNode, colIndex);
                }
            }
        }
        super.activeGained(e);
    }

    /**
     * Skips nodes already queued so each row is measured once per pass.
     */
    void trackNode(TreeNode node) {
        if (!pendingRows.contains(node)) {
            pendingRows.addElement(node);
        }
    }

    /**
     * Registers the node and, through recursion, its whole subtree: container, property listener,
     * queue entry, expansion-handler notice for selected nodes, and decoration images. With style
     * bit 4, Element items whose selected attribute is "true" become selected cells, which also
     * moves the selected row and column.
     */
    void attachNode(TreeNode node, TreeNode oldItem) {
        node.setContainer(this);
        node.addImmediateListener(this);
        trackNode(node);
        if (node.isSelected()) {
            expansionHandler.onNodeSelected(node);
        }
        if ((styleFlags & 4) > 0) {
            for (int i = 0; i < getColumnCount(); i++) {
                Object value = node.getItem(i);
                if (value != null && value instanceof Element && "true".equals(((Element) value).getAttribute("selected"))) {
                    selectCell(node, getColumn(i), false);
                }
            }
        }
        if (node.hasComponents()) {
            setPendingRedraw(true);
        }

        if (node.getLeadingContent() != null) {
            addDecoration(node.getLeadingContent());
        }
        if (node.getTrailingContent() != null) {
            addDecoration(node.getTrailingContent());
        }

        if (node.getCenterContent() != null) {
            addDecoration(node.getCenterContent());
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode child = node.getChild(i);
            attachNode(child, node);
        }
        // Every node in the subtree sets the deferred sort and refreshes, so attaching n nodes
        // triggers n refreshAll calls.
        sortPending = true;
        refreshAll();
        repaint();
    }

    void setPendingRedraw(boolean b) {
        pendingRedraw = b;
    }

    /**
     * Reverses attachNode for the node and its subtree: it stops listening, removes the node from
     * the measurement queue, takes renderer components out of the body view and clears the node's
     * selection entries.
     */
    void detachNodeComponents(TreeNode node) {
        node.removeImmediateListener(this);
        pendingRows.removeElement(node);
        StyleResolver sr = new StyleResolver(this, node, null, null, false);
        for (int i = 0; i < node.itemCount(); i++) {
            CellRenderer renderer = findRenderer(node.getItem(i));
            if (renderer != null && renderer.usesComponent()) {
                sr.inheritedStyle = getColumn(i);
                sr.value = node.getItem(i);
                Component c = (Component) node.getItem(i);
                bodyView.remove(c);
            }
        }
        if (node.isSelected()) {
            selectedNodes.removeElement(node);
            if (node == anchorNode) {
                if (selectedNodes.size() > 0) {
                    anchorNode = (TreeNode) selectedNodes.elementAt(0);
                } else {
                    anchorNode = null;
                }
            }
        }
        // Walks backwards so that removing an entry does not skip the one after it.
        if (selectedCells.size() > 0) {
            for (int i = selectedCells.size() - 1; i >= 0; i--) {
                if (((ComponentSlot) selectedCells.elementAt(i)).container == node) {
                    selectedCells.removeElementAt(i);
                }
            }
        }
        // The selection moves to the most recently selected remaining row, or to null when no rows
        // remain selected.
        if (node == selectedNode) {
            selectLastExpanded();
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode child = node.getChild(i);
            detachNodeComponents(child);
        }
        refreshAll();
        repaint();
    }

    void selectLastExpanded() {
        if (selectedNodes.size() > 0) {
            setSelectedNode((TreeNode) selectedNodes.elementAt(
                    selectedNodes.size() - 1));
        } else {
            setSelectedNode(null);
        }
    }

    void removeValueComponent(TreeNode node, Object value) {
        if (value instanceof Component) {
            removeEmbedded(value);
            Container parent = ((Component) value).getParent();
            if (parent != null) {
                parent.remove((Component) value);
            }
        }
    }

    /**
     * True when any bit of flag is set in styleFlags; with the default 17, hasStyle(16) and
     * hasStyle(1) are true and hasStyle(4) is false.
     */
    boolean hasStyle(int flag) {
        return (flag & styleFlags) > 0;
    }

    public void addTableListener(ActivationListener listener) {
        if (selectionListeners.contains(listener)) {
            return;
        }
        selectionListeners.addElement(listener);
    }

    public void removeTableListener(ActivationListener listener) {
        selectionListeners.removeElement(listener);
    }

    /**
     * Row selection events go out only when style bit 16 is set.
     */
    protected void fireRowSelectionChanged(boolean enableSorting) {
        if ((styleFlags & 0x10) == 0) {
            return;
        }
        for (int i = 0; i < selectionListeners.size(); i++) {
            ActivationListener next =
                    (ActivationListener) selectionListeners.elementAt(i);
            next.onRowSelectionChanged(this, enableSorting);
        }
    }

    /**
     * Optional hook run on every cell selection change, before the style bit 4 check, so it runs
     * even when cell selection is off.
     */
    protected Callback selectionNotifier;

    protected void notifySelectionChanged() {
        if(selectionNotifier != null) {
            selectionNotifier.run();
        }
    }

    protected void fireCellSelectionChanged(boolean enableSorting) {
        notifySelectionChanged();
        if ((styleFlags & 4) == 0) {
            return;
        }
        for (int i = 0; i < selectionListeners.size(); i++) {
            ActivationListener next =
                    (ActivationListener) selectionListeners.elementAt(i);
            next.onCellSelectionChanged(this, enableSorting);
        }
    }

    protected void fireColumnSelectionChanged(boolean enableSorting) {
        if ((styleFlags & 8) == 0) {
            return;
        }
        for (int i = 0; i < selectionListeners.size(); i++) {
            ActivationListener next =
                    (ActivationListener) selectionListeners.elementAt(i);
            next.onColumnSelectionChanged(this, enableSorting);
        }
    }

    protected void fireCellMouseDown(MouseEvent e, TreeNode node, LayoutNode col, Object value) {
        for (int i = 0; i < selectionListeners.size(); i++) {
            ActivationListener next =
                    (ActivationListener) selectionListeners.elementAt(i);
            next.onCellMouseDown(e, this, node, col, value);
        }
    }

    protected void fireCellMouseUp(MouseEvent e, TreeNode node, LayoutNode col, Object value) {
        for (int i = 0; i < selectionListeners.size(); i++) {
            ActivationListener next =
                    (ActivationListener) selectionListeners.elementAt(i);
            next.onCellMouseUp(e, this, node, col, value);
        }
    }

    protected void fireCellClicked(MouseEvent e, TreeNode node, LayoutNode col, Object value) {
        for (int i = 0; i < selectionListeners.size(); i++) {
            ActivationListener next =
                    (ActivationListener) selectionListeners.elementAt(i);
            next.onCellClicked(e, this, node, col, value);
        }
    }

    protected void fireRowActivated(TreeNode node, boolean mouse) {
        if (!hasStyle(16)) {
            return;
        }
        for (int i = 0; i < selectionListeners.size(); i++) {
            ActivationListener next =
                    (ActivationListener) selectionListeners.elementAt(i);
            next.onRowActivated(this, node, mouse);
        }
    }

    private void fireAfterSort() {
        for (int i = 0; i < selectionListeners.size(); i++) {
            ActivationListener next =
                    (ActivationListener) selectionListeners.elementAt(i);
            next.onAfterSort(this);
        }
    }

    /**
     * Every listener is asked; the result is true unless at least one returns false. The sorting
     * flag covers the calls so propertyChange does not sort again while they run.
     */
    boolean fireColumnSorting(LayoutNode column) {
        boolean cancel = true;
        sorting = true;
        for (int i = 0; i < selectionListeners.size(); i++) {
            ActivationListener next =
                    (ActivationListener) selectionListeners.elementAt(i);
            if (next.onColumnSorted(this, column) == false) {
                cancel = false;
            }
        }
        sorting = false;
        return cancel;
    }

    protected void fireColumnsReordered(Vector displayCols) {
        for (int i = 0; i < selectionListeners.size(); i++) {
            ActivationListener next =
                    (ActivationListener) selectionListeners.elementAt(i);
            next.onColumnsReordered(this, displayCols);
        }
    }

    /**
     * Listeners receive the column's index in columns, not its display position.
     */
    protected void fireCellActivated(ComponentSlot slot, boolean remove) {
        if (!hasStyle(4)) {
            return;
        }
        for (int i = 0; i < selectionListeners.size(); i++) {
            ActivationListener next =
                    (ActivationListener) selectionListeners.elementAt(i);
            next.onCellActivated(this, slot.container, columns.indexOf(slot.slot), remove);
        }
    }

    protected void fireEditStart(ComponentSlot slot, String value, String id) {
        for (int i = 0; i < selectionListeners.size(); i++) {
            ActivationListener next =
                    (ActivationListener) selectionListeners.elementAt(i);
            next.onCellEditStart(this, slot.container, slot.slot, value, id);
        }
    }

    protected void fireEditComplete(ComponentSlot slot, String value, String id, boolean cancel) {
        for (int i = 0; i < selectionListeners.size(); i++) {
            ActivationListener next =
                    (ActivationListener) selectionListeners.elementAt(i);
            next.onCellEditComplete(this, slot.container, slot.slot, value, id, cancel);
        }
    }

    protected void fireCellEdited(ComponentSlot slot, String value) {
        for (int i = 0; i < selectionListeners.size(); i++) {
            ActivationListener next =
                    (ActivationListener) selectionListeners.elementAt(i);
            next.onCellEdited(this, slot.container, slot.slot, value);
        }
    }

    public boolean isCellSelected(ComponentSlot slot) {
        return selectedCells.contains(slot);
    }

    /**
     * The renderer is told about the deselection only when fire is true; the slot leaves the list
     * either way.
     */
    public void deselectCell(TreeNode node, LayoutNode column, boolean fire) {
        ComponentSlot slot = new ComponentSlot(node, column);
        if (!isCellSelected(slot)) {
            return;
        }

        CellRenderer renderer = getRenderer(node,
                indexOfColumn(column));
        if (renderer != null && fire) {
            renderer.setSelected(false,
                    new StyleResolver(this, node, column, getValueAt(node, column), false));
        }

        selectedCells.removeElement(slot);
        repaint();
    }

    public void ensureFocusCell() {
        if (focusCell == null) {
            focusCell = new ComponentSlot(getSelectedNode(), getSelectedColumn());
        }
    }

    /**
     * Does nothing unless style bit 4 is set. Without preserveAnchor the selected row and column
     * move to this cell, which also scrolls to it; with preserveAnchor, as in range selection,
     * only the cell is added and its renderer is marked selected.
     */
    public void selectCell(TreeNode container, LayoutNode column, boolean preserveAnchor) {
        if (!hasStyle(4)) {
            return;
        }

        if (preserveAnchor == false) {
            setSelectedNode(container);
            setSelectedColumn(column);
            ensureFocusCell();
        }
        ComponentSlot slot = new ComponentSlot(container, column);
        if (isCellSelected(slot)) {
            return;
        }
        // In single selection mode the other cells are cleared between a push and a pop of the
        // synchronization state, with the pop in finally, and then editing starts on the cell in
        // interactive editing or any running edit is cancelled.
        if (hasStyle(1)) {
            try {
                ThreadBasedSynchronizer.pushSynchronizationState(true);
                deselectAllCells();
            } finally {
                ThreadBasedSynchronizer.popSynchronizationState(true);
            }
            if (isInteractiveEditing()) {
                startEditing(container, indexOfColumn(column));
            } else {
                commitEditor(editorComponent, true);
            }
        }
        selectedCells.addElement(slot);
        CellRenderer renderer = getRenderer(container,
                indexOfColumn(column));
        if (renderer != null && preserveAnchor) {
            renderer.setSelected(true,
                    new StyleResolver(this, container, column, getValueAt(container, column), false));
        }
        fireCellSelectionChanged(false);
        repaint();
    }

    boolean selectItem(BaseElement node, boolean preserveAnchor) {
        if (node instanceof TreeNode) {
            return selectNode((TreeNode) node, preserveAnchor);
        }
        if (node instanceof LayoutNode) {
            return selectColumn((LayoutNode) node);
        }
        return false;
    }

    void deselectItem(BaseElement node) {
        if (node instanceof TreeNode) {
            deselectNode((TreeNode) node);
        } else if (node instanceof LayoutNode) {
            deselectColumn((LayoutNode) node);
        }
    }

    /**
     * Only updates the table's list and selected row; it does not change the node's own selected
     * state.
     */
    private void deselectNode(TreeNode node) {
        if (node.isSelected() == false) {
            return;
        }
        selectedNodes.removeElement(node);
        if (node == selectedNode) {
            setSelectedNode(null);
        }
        repaint();
    }

    /**
     * Requires style bit 16, and an already selected node returns true without changes. In single
     * selection mode all other rows are cleared first; row activation fires only when the sorted
     * flag and preserveAnchor are both set.
     */
    protected boolean selectNode(TreeNode node, boolean preserveAnchor) {
        if (!hasStyle(16)) {
            return false;
        }
        if (node.isSelected() == true) {
            return true;
        }
        if (hasStyle(1)) {
            try {
                ThreadBasedSynchronizer.pushSynchronizationState(true);
                deselectAllNodes();
            } finally {
                ThreadBasedSynchronizer.popSynchronizationState(true);
            }
        }
        selectedNodes.addElement(node);
        fireRowSelectionChanged(false);
        if (isSortedFlag() && preserveAnchor) {
            fireRowActivated(node, false);
        }
        repaint();
        return true;
    }

    private void deselectColumn(LayoutNode column) {
        if (column.isSelected() == false) {
            return;
        }
        selectedColumns.removeElement(column);
        repaint();
    }

    /**
     * Needs all three conditions; for example interactive with style flags 5 has bits 4 and 1 and
     * edits in place, while flags 4 alone does not.
     */
    public boolean isInteractiveEditing() {
        return interactive
                && hasStyle(4)
                && hasStyle(1);
    }

    /**
     * Requires style bit 8; a column already selected and listed returns true, and single
     * selection mode clears the others first.
     */
    protected boolean selectColumn(LayoutNode column) {
        if (!hasStyle(8)) {
            return false;
        }

        if (column.isSelected() && selectedColumns.contains(column)) {
            return true;
        }

        if (hasStyle(1)) {
            try {
                ThreadBasedSynchronizer.pushSynchronizationState(true);
                deselectAllColumns();
            } finally {
                ThreadBasedSynchronizer.popSynchronizationState(true);
            }
        }
        selectedColumns.addElement(column);
        repaint();
        return true;
    }

    public Vector getSelectedCells() {
        return selectedCells;
    }

    public Vector getSelectedNodes() {
        return selectedNodes;
    }

    /**
     * Walks backwards and checks the index again because setSelected(false) can shrink the list
     * while the loop runs.
     */
    public void deselectAllNodes() {
        for (int i = selectedNodes.size() - 1; i >= 0; i--) {
            if (i <= selectedNodes.size() - 1) {
                ((TreeNode) selectedNodes.elementAt(i)).setSelected(false);
            }
        }
        repaint();
    }

    public Vector getSelectedColumns() {
        return selectedColumns;
    }

    /**
     * Returns the display columns between the two, both included, in the order from left to right
     * argument; display indexes 3 and 1 give columns 3, 2, 1.
     */
    public Vector getColumnRange(LayoutNode leftNode, LayoutNode rightNode) {
        Vector columnRange = new Vector();
        int left = indexOfDisplayColumn(leftNode);
        int right = indexOfDisplayColumn(rightNode);
        if (left <= right) {
            for (int i = left; i <= right; i++) {
                columnRange.addElement(getDisplayColumn(i));
            }
            return columnRange;
        }
        for (int i = left; i >= right; i--) {
            columnRange.addElement(getDisplayColumn(i));
        }
        return columnRange;
    }

    /**
     * A null or level -1 start becomes the first row, and an empty tree gives an empty path. The
     * walk goes forward with getNextNode until it reaches toNode, null or the root, and then
     * backward in the same way if the forward walk failed. If neither walk reaches toNode, the
     * result holds the backward walk without toNode.
     */
    public Vector getNodePath(TreeNode fromNode, TreeNode toNode) {
        Vector nodePath = new Vector();
        if (fromNode == null || fromNode.getLevel() == -1) {
            fromNode = rootNode.getNextNode();
            if (fromNode == null || fromNode == rootNode) {
                return nodePath;
            }
        }
        if (fromNode == toNode) {
            nodePath.addElement(fromNode);
            return nodePath;
        }
        //
        // search forward first
        //
        TreeNode current = fromNode;
        while (current != toNode) {
            if (current != null && current != rootNode) {
                nodePath.addElement(current);
                current = current.getNextNode();
            } else {
                break;
            }
        }
        if (current == toNode) {
            nodePath.addElement(current);
            return nodePath;
        }
        nodePath.removeAllElements();
        //
        // else add going backward
        //
        current = fromNode;
        while (current != toNode) {
            if (current != null && current != rootNode) {
                nodePath.addElement(current);
                current = current.getPreviousNode();
            } else {
                break;
            }
        }
        if (current == toNode) {
            nodePath.addElement(current);
        }
        return nodePath;
    }

    /**
     * Clears the row selection, selects every node on the path from fromNode to toNode, and makes
     * toNode the selected node; equal ends select just that one row.
     */
    public void selectNodeRange(TreeNode fromNode, TreeNode toNode) {
        if (fromNode == null || fromNode.getLevel() == -1) {
            fromNode = rootNode.getNextNode();
            if (fromNode == null || fromNode == rootNode) {
                return;
            }
        }
        if (fromNode == toNode) {
            deselectAllNodes();
            fromNode.setSelected(true);
            setSelectedNode(toNode);
            return;
        }

        Vector nouns = getNodePath(fromNode, toNode);
        //
        // deselect all nodes before selecting the range
        //
        deselectAllNodes();
        for (int i = 0; i < nouns.size(); i++) {
            ((TreeNode) nouns.elementAt(i)).setSelected(true);
        }
        setSelectedNode(toNode);
        repaint();
    }
//-------------------------------------------------------------------------

    public void selectCellRange(ComponentSlot slotFrom, ComponentSlot slotTo) {
        // Works only for style flags exactly 6 or 10. 6 selects a block of cells across the
        // display columns between the two slots and the rows on the path between them, clearing
        // cells once before the first column; 10 selects the display columns between them. Any
        // other flag value does nothing.
        if (slotFrom == null
                || slotTo == null
                || slotFrom.slot == null
                || slotTo.slot == null) {
            return;
        }
        if (slotFrom.slot == null || slotTo.slot == null) {
            return;
        }
        TreeNode toNode = null;
        if (getStyleFlags() == 6) {
            int left = Math.min(indexOfDisplayColumn(slotFrom.slot),
                    indexOfDisplayColumn(slotTo.slot));
            int right = Math.max(indexOfDisplayColumn(slotFrom.slot),
                    indexOfDisplayColumn(slotTo.slot));
            Vector nodePath = getNodePath(slotFrom.container, slotTo.container);
            for (int i = left; i <= right; i++) {
                if (i == left) {
                    deselectAllCells();
                }
                for (int j = 0; j < nodePath.size(); j++) {
                    selectCell((TreeNode) nodePath.elementAt(j),
                            getDisplayColumn(i), true);
                }
            }
        } else if (getStyleFlags() == 10) {
            deselectAllColumns();
            Vector columnPath =
                    getColumnRange(slotFrom.slot,
                            slotTo.slot);
            for (int i = 0; i < columnPath.size(); i++) {
                ((LayoutNode) columnPath.get(i)).setSelected(true);
            }
        }
    }

    public void deselectAllColumns() {
        for (int i = selectedColumns.size() - 1; i >= 0; i--) {
            if (i <= selectedColumns.size() - 1) {
                ((LayoutNode) selectedColumns.elementAt(i)).setSelected(false);
            }
        }
        repaint();
    }

    /**
     * Each slot leaves the list before its renderer is told, and one StyleResolver is reused by
     * setting its row, column and value for each cell.
     */
    public void deselectAllCells() {
        StyleResolver sr;
        CellRenderer renderer;
        if (selectedCells.size() > 0) {
            sr = new StyleResolver(this, null, null, null, false);
            for (int i = selectedCells.size() - 1; i >= 0; i--) {
                ComponentSlot slot = (ComponentSlot) selectedCells.elementAt(i);
                selectedCells.removeElementAt(i);

                renderer = getRenderer(slot.container,
                        indexOfColumn(slot.slot));
                if (renderer != null) {
                    sr.localStyle = slot.container;
                    sr.inheritedStyle = slot.slot;
                    sr.value = getValueAt(slot.container, slot.slot);
                    renderer.setSelected(false, sr);
                }
            }
            repaint();
        }
    }

    public void addExpandListener(ExpandListener listener) {
        if (expandListeners.contains(listener)) {
            return;
        }
        expandListeners.addElement(listener);
    }

    public void removeExpandListener(ExpandListener listener) {
        expandListeners.removeElement(listener);
    }

    private void fireExpand(TreeNode node) {
        for (int i = 0; i < expandListeners.size(); i++) {
            ExpandListener next = (ExpandListener) expandListeners.elementAt(i);
            next.onExpand(this, node);
        }
    }

    private void fireCollapse(TreeNode node) {
        for (int i = 0; i < expandListeners.size(); i++) {
            ExpandListener next = (ExpandListener) expandListeners.elementAt(i);
            next.onCollapse(this, node);
        }
    }

    void fireFirstExpand(TreeNode node) {
        for (int i = 0; i < expandListeners.size(); i++) {
            ExpandListener next = (ExpandListener) expandListeners.elementAt(i);
            next.onFirstExpand(this, node);
        }
    }

    /**
     * A component not yet in the body view is shrunk to zero size and inserted: before the footer
     * pane for cells of the focus node, before the floating panel for floating columns, otherwise
     * at the end.
     */
    protected Component createCellComponent(CellRenderer renderer, StyleResolver sr) {
        Component c = renderer.getComponent(sr);
        if (renderer.usesComponent()
                && c.getParent() != bodyView) {
            //
            // make sure the component is not visible yet
            //
            c.setSize(0, 0);
            if (sr.getLocalStyle() != null
                    && sr.getLocalStyle() == focusNode) {
                int footerIndex = bodyView.indexOfChild(bodyView.footerPane);
                bodyView.add(c, footerIndex);
            } else if (sr.inheritedStyle != null
                    && sr.inheritedStyle.isFloating()) {
                int panelIndex = bodyView.indexOfChild(
                        sr.inheritedStyle.getFloatingPanel());
                bodyView.add(c, panelIndex);
            } else {
                bodyView.add(c);
            }
        }
        return c;
    }

    /**
     * Fixes the row height from the node or the width override when either is positive, and then
     * skips explicitly sized columns. Each other column widens to the largest preferred width
     * seen, with 20 pixels per level added in the first column, so a level 2 cell 80 wide needs
     * 120. Without a fixed height, the node's depth grows to the tallest cell.
     */
    private void measureRow(TreeNode node, StyleResolver sr) {
        int contentHeight = -1;
        int h = node.computeHeight(this);
        if (h > 0) {
            contentHeight = h;
        } else if (hasWidthOverride()) {
            contentHeight = computeColumnWidth();
        }
        sr.localStyle = node;
        for (int i = 0; i < getColumnCount(); i++) {
            Object value = getNodeValue(node, i);
            LayoutNode column = getColumn(i);
            if (!column.hasContent()) {
                setColumnWidth(column, 0);
                continue;
            }
            if (column.hasExplicitSize() && contentHeight > 0) {
                continue;
            }
            CellRenderer renderer = getRenderer(node, i);
            if (renderer != null) {
                Component c;
                sr.inheritedStyle = column;
                sr.value = value;
                c = renderer.getComponent(sr);
                // Component renderers have the node listen to the component only while its
                // preferred size is read.
                if (renderer.usesComponent()) {
                    node.listenComponent(c);
                }
                createCellComponent(renderer, sr);
                Dimension d = c.getPreferredSize();
                if (renderer.usesComponent()) {
                    node.unlistenComponent(c);
                }
                int preferredWidth = d.width;
                if (!column.hasExplicitSize()) {
                    if (i == 0) {
                        preferredWidth += (node.getLevel() * 20);
                    }
                    setColumnWidth(column, Math.max(
                            getColumnWidth(column),
                            preferredWidth));
                }
                if (contentHeight <= 0) {
                    node.setDepth(Math.max(node.getDepth(), d.height));
                }
            }
        }
    }

    /**
     * When no font is set on the table, it falls back to the owner frame's font, but only when
     * that frame is not an ancestor of the table.
     */
    public Font getFont() {
        Font ret = super.getFont();
        if (ret == null) {
            DesktopPaneComponent desktop = getOwnerFrame();
            if (desktop != null && !desktop.isAncestorOf(this)) {
                ret = desktop.getFont();
            }
        }
        return ret;
    }

    /**
     * Measures every queued row and marks it dirty, then widens each column that has content but
     * no explicit size to at least its header editor's preferred width, and finally empties the
     * queue. Profiler tokens are looked up before each step and registered after it.
     */
    protected void recalculateAllRowDimensions() {
        ensureProfiler();
        ComponentBase token =
                profiler.lookup("calculateAllRowDimensions()");
        for (int i = 0; i < pendingRows.size(); i++) {
            TreeNode node = (TreeNode) pendingRows.elementAt(i);
            StyleResolver sr = new StyleResolver(this, null, null, null, i % 2 != 0);
            ComponentBase token2 =
                    profiler.lookup("calculateAllRowDimensions.step1.calculateRowDimensions()");
            measureRow(node, sr);
            profiler.register(token2);
            node.markDirty();
        }
        for (int i = 0; i < getColumnCount(); i++) {
            LayoutNode column = getColumn(i);
            ComponentBase token2 =
                    profiler.lookup("calculateAllRowDimensions.step2.setColumnPreferredWidth()");
            if (!column.hasContent()) {
                setColumnWidth(column, 0);
            } else {
                if (!column.hasExplicitSize()) {
                    RichLabel label = column.getEditor();
                    if (label != null) {
                        Dimension d = label.getPreferredSize();
                        setColumnWidth(column, Math.max(getColumnWidth(column), d.width));
                    }
                }
                profiler.register(token2);
            }
        }
        pendingRows.removeAllElements();
        ComponentBase token2 = profiler.lookup("calculateAllRowDimensions.step3.repaint()");
        repaint();
        profiler.register(token2);
        profiler.register(token);
    }

    public void addDecoration(ImageResource image) {
        bodyView.updateRendererSize(image);
    }

    public void removeDecoration(ImageResource image) {
        bodyView.setLeafRenderer(image);
    }

    public void addFloatingItem(ImageResource image) {
        bodyView.setExpandedRenderer(image);
    }

    public void removeFloatingItem(ImageResource image) {
        bodyView.setCollapsedRenderer(image);
    }

    public void setBackgroundColor(Color backColour) {
        backgroundColor = backColour;
        repaint();
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
        repaint();
    }

    public Object getUserObject() {
        return userObject;
    }

    public void setForegroundColor(Color fontColour) {
        foregroundColor2 = fontColour;
        repaint();
    }

    public Color getForegroundColor2() {
        return foregroundColor2;
    }

    /**
     * Renderers keyed by value class, with rendererClasses keeping registration order for
     * findRenderer.
     */
    private Hashtable rendererMap = new Hashtable();
    private Vector rendererClasses = new Vector();

    /**
     * Registration order decides lookup: registering Object and then String gives String values
     * the Object renderer, because findRenderer returns the first registered class that matches.
     */
    public void registerRenderer(Class cls, CellRenderer renderer) {
        rendererMap.put(cls, renderer);
        rendererClasses.addElement(cls);
    }

    CellRenderer getRenderer(TreeNode container, int index) {
        return findRenderer(getNodeValue(container, index));
    }

    /**
     * Null values have no renderer, and a value whose class matches no registered class gets null.
     */
    CellRenderer findRenderer(Object value) {
        if (value == null) {
            return null;
        }
        for (int i = 0; i < rendererClasses.size(); i++) {
            if (((Class) rendererClasses.elementAt(i)).isAssignableFrom(value.getClass())) {
                return (CellRenderer) rendererMap.get(rendererClasses.elementAt(i));
            }
        }
        return null;
    }

    public void setTypeAheadTimeout(int t) {
        typeAheadTimeout = t;
    }

    public int getTypeAheadTimeout() {
        return typeAheadTimeout;
    }

    /**
     * Returns the row to jump to for a typed key, or null to stay. Type-ahead is off when the
     * timeout is negative or there are no columns, and TAB, CHAR_UNDEFINED and a zero char are
     * ignored. A gap longer than the timeout restarts the buffer, and if the current row already
     * starts with the key, that row is left out so a repeated letter moves on.
     */
    protected TreeNode findNodeByKey(KeyEvent e) {
        if (typeAheadTimeout < 0) {
            return null;
        }
        if (getColumnCount() <= 0) {
            return null;
        }
        char key = e.getKeyChar();
        if (key == KeyEvent.CHAR_UNDEFINED
                || key == KeyEvent.VK_TAB) {
            return null;
        }
        long eventTime = e.getWhen();
        TreeNode candidate = null;
        if (key == 0) {
            return null;
        }
        long elapsed = eventTime - lastKeyTime;
        lastKeyTime = eventTime;
        TreeNode firstNode = rootNode.getNextNode();
        String current = null;
        if (selectedNode != null) {
            if (typeAheadColumn == null) {
                current = getCellText(selectedNode, getDisplayColumn(0));
            } else {
                current = getCellText(selectedNode, typeAheadColumn);
            }
        }
        if (elapsed > typeAheadTimeout) {
            typeAheadBuffer = "";
            if (current != null && current.length() > 0
                    && current.charAt(0) == key) {
                current = null;
            }
        }
        // Backspace drops the last buffered character; any other key is appended to the buffer.
        if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            if (typeAheadBuffer.length() > 0) {
                typeAheadBuffer = typeAheadBuffer.substring(0, typeAheadBuffer.length() - 1);
            }
        } else {
            typeAheadBuffer += key;
        }
        // An exact-case prefix match on the current row keeps the selection. A case-insensitive
        // match holds it as the fallback only once the buffer has two or more characters.
        if (current != null && current.length() > 0) {
            if (current.startsWith(typeAheadBuffer)) {
                // exact case match, already at the node so return null
                return null;
            } else if (current
                    .toLowerCase()
                    .startsWith(typeAheadBuffer.toLowerCase())
                    && typeAheadBuffer.length() > 1) {
                candidate = selectedNode;
            }
        }
        // The search runs from the row after the selection to the end and then wraps from the
        // first row up to the selection. The first exact-case match wins, otherwise the first
        // case-insensitive one. With rows apple, Avocado and banana, apple selected and "a" typed
        // after a pause, apple is left out, Avocado matches only ignoring case, and the wrap has
        // no rows before apple, so Avocado is returned.
        TreeNode origin = null;
        if (selectedNode != null
                && selectedNode != rootNode) {
            origin = selectedNode;
            firstNode = selectedNode.getNextNode();
        }
        TreeNode node = firstNode;
        String value = null;
        while (node != null) {
            if (typeAheadColumn == null) {
                value = getCellText(node, getDisplayColumn(0));
            } else {
                value = getCellText(node, typeAheadColumn);
            }
            if (value != null) {
                if (value.startsWith(typeAheadBuffer)) {
                    // exact case match break out
                    return node;
                } else if (candidate == null
                        && value.toLowerCase().startsWith(typeAheadBuffer.toLowerCase())) {
                    candidate = node;
                }
            }
            node = node.getNextNode();
        }
        if (origin != null) {
            node = rootNode.getNextNode();
            while (node != origin && node != null) {
                if (typeAheadColumn == null) {
                    value = getCellText(node, getDisplayColumn(0));
                } else {
                    value = getCellText(node, typeAheadColumn);
                }
                if (value != null) {
                    if (value.startsWith(typeAheadBuffer)) {
                        // exact case match break out
                        return node;
                    } else if (candidate == null
                            && value
                            .toLowerCase()
                            .startsWith(typeAheadBuffer.toLowerCase())) {
                        candidate = node;
                    }
                }
                node = node.getNextNode();
            }
        }
        return candidate;
    }

    /**
     * Gets the text from the renderer for the item at the column's index in columns; null when no
     * renderer matches.
     */
    public String getCellText(TreeNode node, LayoutNode column) {
        int columnIndex = indexOfColumn(column);
        CellRenderer renderer = getRenderer(node, columnIndex);
        if (renderer == null) {
            return null;
        }
        StyleResolver sr = new StyleResolver(this, node, column, getNodeValue(node, columnIndex), false);
        return renderer.getText(sr);
    }

    /**
     * A pending sort runs before the superclass layout, forced and ascending on currentColumn;
     * otherwise only the pending body pass runs.
     */
    public void doLayout() {
        if (sortPending) {
            sortByColumn(currentColumn, sortPending, true);
        } else {
            refreshBodyIfNeeded();
        }
        super.doLayout();
    }

    /**
     * Adds the bounds of each parent up to the viewport's view to get the component's rectangle in
     * view coordinates. Embedded components keep x at 0, and other components are shifted left and
     * widened by each floating column's filled width. The focus row height is added, and the wheel
     * is turned back on after setSelectedNode turned it off.
     */
    public void scrollComponentToVisible(Component c) {
        if (!isAncestorOf(c)) {
            return;
        }
        Rectangle finalRect = c.getBounds();
        if (c == getViewport().getView()) {
            return;
        }
        while (c.getParent() != getViewport().getView()) {
            c = c.getParent();
            if (c == null) {
                return;
            }
            finalRect.x += c.getBounds().x;
            finalRect.y += c.getBounds().y;
        }
        if (embeddedComponents.contains(c)) {
            finalRect.x = 0;
        } else {
            finalRect.x = finalRect.x - getViewport().getViewOffset().x;
        }
        finalRect.y = finalRect.y - getViewport().getViewOffset().y;
        if (hasEmbeddedComponents) {
            for (int i = 0; i < columns.size(); i++) {
                LayoutNode tempColumn = (LayoutNode) columns.elementAt(i);
                if (tempColumn.isFloating() && !embeddedComponents.contains(c)) {
                    finalRect.x -= getColumnPreferredWidth(tempColumn, true);
                    finalRect.width += getColumnPreferredWidth(tempColumn, true);
                }
            }
        }
        if (focusNode != null) {
            finalRect.height += getRowHeight(focusNode);
        }
        setWheelEnabled(true);
        scrollRectToVisible(finalRect);
    }

    /**
     * Bit 1 shows the header and bit 2 the footer; 3 shows both and 2 only the footer.
     */
    public void setHeaderFlags(int flags) {
        headerVisible = ((flags & 1) != 0);
        footerVisible = ((flags & 2) != 0);
    }

    /**
     * The list is created again if it is null, and duplicates are skipped so each component
     * appears at most once.
     */
    public void addEmbedded(Object component) {
        if (embeddedComponents == null) {
            embeddedComponents = new Vector();
        }
        if (!isEmbedded(component)) {
            embeddedComponents.addElement(component);
        }
    }

    public void removeEmbedded(Object component) {
        if (embeddedComponents.contains(component)) {
            embeddedComponents.removeElement(component);
        }
    }

    public boolean isEmbedded(Object component) {
        return embeddedComponents.contains(component);
    }

    /**
     * The header viewport is created and disabled only once; later calls just swap the view inside
     * it.
     */
    public void setColumnHeaderView(Component c) {
        if (getColumnHeader() == null) {
            ScrollPanel viewport = createViewport();
            viewport.setEnabled2(false);
            setColumnHeader(viewport);
        }
        getColumnHeader().setView(c);
    }

    public void dispatchEvent(BaseMenu menu, Object attach, Object[] items) {
        fireContextMenu(menu, attach, items);
    }

    /**
     * Fires onAfterSort to every table listener of the given table, reaching the private
     * fireAfterSort from a static context.
     */
    static void notifyAfterSort(TreeTable2 table) {
        table.fireAfterSort();
    }
}
