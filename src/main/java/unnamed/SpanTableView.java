/*
 * Table view whose rows and columns are tied together by cell spans, so that selecting one row or
 * column also selects the rows or columns a span reaches. It plugs a LayoutPanel header, a
 * GridPanel body and a ColumnLayout expansion handler into the base table, flattens grouping
 * columns into header editors and leaf data columns, and keeps top-level columns in its own list.
 * Selection changes arrive as "selected" property events: collectRowGroup and collectCellGroup
 * gather the span-linked rows or columns, and the propagatingRows and propagatingCells flags stop
 * the resulting events from propagating again or clearing the selection being built. Row spans
 * come from the grid layout, column spans from each cell element's colSpan attribute.
 */
package unnamed;

import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.ClientContext;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Element;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.util.Hashtable;
import java.util.Vector;

public class SpanTableView extends TreeTable2
{
    /**
     * Top-level columns only, in the order addColumn received them; nested columns go to the
     * header and data columns instead. getCellCount and getCell read this list.
     */
    private NodeVector cells = new NodeVector();
    /**
     * True while propertyChange pushes a selection onto span-linked rows; it blocks nested
     * propagation, skips the single-selection clearing in selectNode and makes setSelectedNode
     * ignore calls while a node is already selected.
     */
    private boolean propagatingRows = false;
    /**
     * Column counterpart of propagatingRows, checked by propertyChange and selectColumn.
     */
    private boolean propagatingCells = false;
    /**
     * Rows already added to the vector collectRowGroup is building; the helpers share it, so
     * collectRowGroup is synchronized and replaces it with a fresh table on every call.
     */
    private Hashtable visitedRows = new Hashtable();
    /**
     * Same role for columns in collectCellGroup.
     */
    private Hashtable visitedCells = new Hashtable();

    public SpanTableView(ClientContext cc)
    {
        super(cc);
    }

    /**
     * When the grid layout has no row spanning and a current column is set, any item of the parent
     * whose grid constraints are wider than one cell triggers resetSpans before the child is
     * attached. resetSpans also clears currentColumn, so the check does not run again until that
     * column is set anew.
     */
    void attachNode(TreeNode parent, TreeNode child)
    {
        if (!getModel().getGridLayout().isRowSpanning() && super.currentColumn != null)
        {
            Object item = null;
            for (int i = 0; i < parent.itemCount(); i++)
            {
                if (getModel().getGridLayout().getConstraints(parent.getItem(i)).width > 1)
                {
                    resetSpans();
                    break;
                }
            }
        }
        super.attachNode(parent, child);
    }

    void detachNodeComponents(TreeNode parent)
    {
        // Cached grid sizes for each of the parent's items are dropped before the base class
        // detaches the components.
        for (int i = parent.itemCount() - 1; i >= 0; i--)
            getModel().getGridLayout().removeCachedSize(parent.getItem(i));

        super.detachNodeComponents(parent);
    }

    protected ColumnLayout2 createHeaderView(ClientContext cc)
    {
        return new LayoutPanel(cc, this);
    }

    protected TreeTable createBodyView(ClientContext cc)
    {
        return new GridPanel(cc, this);
    }

    /**
     * Assumes the body view is the GridPanel made by createBodyView; any other body view fails the
     * cast.
     */
    protected void refreshBodyIfNeeded()
    {
        ((GridPanel)bodyView).attachCellComponents();
    }

    /**
     * A new panel is added at index 0 under the COLUMN_HEADER constraint, and the previous panel
     * is removed only when null is passed. Layout listeners are notified and the view repainted in
     * both cases.
     */
    public void setColumnHeader(ScrollPanel panel)
    {
        ScrollPanel oldPanel = getColumnHeader();
        super.columnHeader = panel;
        if (panel != null)
            this.add(panel, "COLUMN_HEADER", 0);
        else if (oldPanel != null)
            this.remove(oldPanel);

        notifyLayoutChanged();
        repaint();
    }

    protected ExpansionHandler createExpansionHandler()
    {
        return new ColumnLayout(this);
    }

    protected void invalidateViews()
    {
        // Intentionally empty.
    }

    public boolean isRowSelectable()
    {
        return false;
    }

    /**
     * Flattens a column tree: a grouping column contributes its editor as a header column and
     * recurses into its children, while a leaf becomes a data column appended at the end.
     */
    public void addColumn(int index, LayoutNode col)
    {
        // Top-level columns are tracked in the cells list.
        if (col.getParent() == null)
        {
            cells.addElement(col);
            // A floating top-level column with children shows its floating panel inside the body,
            // registered both as an AWT child and as an embedded child component, and marks the
            // table as having embedded components.
            if (col.isFloating() && col.getChildCount() > 0)
            {
                bodyView.add(col.getFloatingPanel());
                bodyView.addChildComponent(col.getFloatingPanel());
                hasEmbeddedComponents = true;
            }
        }

        if (col.getChildCount() != 0)
        {
            Component editor = col.getEditor();
            headerView.addColumn(editor, col, -1);

            // The header's mouse and motion listeners are taken off action editors, so the header
            // does not react to mouse events on those editors.
            if (editor instanceof ActionComponent)
            {
                editor.removeMouseListener(headerView);
                editor.removeMouseMotionListener(headerView);
            }

            // recursively add columns.
            for (int i = 0; i < col.getChildCount(); i++)
            {
                this.addColumn(col.getChild(i));
            }
        } else
            // This is a leaf column which is represented by a data column.
            super.insertColumn( -1, col, false);
    }

    /**
     * Mirror of addColumn: a top-level column leaves the cells list, a grouping column's header
     * editor is removed and its children are removed recursively, and a leaf is removed as a data
     * column.
     */
    public void removeColumn2(LayoutNode col)
    {
        // Top-level columns are tracked in the cells list.
        if (col.getParent() == null)
            cells.removeElement(col);

        // This is a grouping column.
        if (col.getChildCount() != 0)
        {
            ActionComponent editor = col.getEditor();
            headerView.removeColumn(editor);

            for (int i = 0; i < col.getChildCount(); i++)
                this.removeColumn2(col.getChild(i));
            return;
        } else
            // This is a leaf column which is represented by a data column.
            super.removeColumnImpl(col, false);
    }

    /**
     * The height is chosen in order: zero for the root and for nodes without content, then the
     * node's own computed height if positive, then the overridden column width when a width
     * override is set, and otherwise the grid layout's height for the row index.
     */
    protected int getRowHeight(TreeNode node)
    {
        TreeNode root = getRootNode();
        if (node == root)
            return 0;

        if (!node.hasContent())
            return 0;

        int height = node.computeHeight(this);
        if (height > 0)
            return height;

        if (hasWidthOverride())
            return computeColumnWidth();

        // The focus node asks for the index one past the last row (5 when rows 0 to 4 exist);
        // other nodes use indexInParent, which resetSpans renumbers.
        int defaultIndex = -1;
        if (node == getFocusNode())
            defaultIndex = root.getChildCount();
        else
            defaultIndex = node.indexInParent;

        return getModel().getGridLayout().getRowHeight(defaultIndex);
    }

    /**
     * Falls back to the base lookup when there is no body view. A miss triggers one layout pass
     * and a second lookup before -1 is returned; the result is the second entry of the index pair
     * from getIndicesFor.
     */
    public int indexOfValue(TreeNode parent, Object value)
    {
        GridPanel model = this.getModel();
        if (model == null)
            return super.indexOfValue(parent, value);
        int[] keys = model.getIndicesFor(value);
        if (keys == null)
        {
            model.layout();
            keys = model.getIndicesFor(value);
            if (keys == null)
                return -1;
        }
        return keys[1];
    }

    public Object getValueAt(TreeNode node, LayoutNode column)
    {
        return getModel().getCellValueOf(node, column);
    }

    public Object getNodeValue(TreeNode node, int index)
    {
        return getModel().getCellValueAt(node, index);
    }

    /**
     * With style flags exactly 6 the base range selection is replaced by a span-aware one: each
     * cell of the rectangle between the two slots is selected, columns linked by column spans are
     * added when the range covers more than one row, and rows covered by row spans from the last
     * row are appended to the range.
     */
    public void selectCellRange(ComponentSlot start, ComponentSlot end)
    {
        if (this.getStyleFlags() != 6)
            super.selectCellRange(start, end);
        else
        {
            int lowerX;
            int higherX;
            int lowerY;
            int higherY;

            TreeNode node_last;

            // A missing endpoint or slot leaves the selection unchanged.
            if (start == null || end == null || start.slot == null || end.slot == null || start.slot == null || end.slot == null)
                return;

            // check x
            lowerX = Math.min(indexOfDisplayColumn(start.slot), indexOfDisplayColumn(end.slot));
            higherX = Math.max(indexOfDisplayColumn(start.slot), indexOfDisplayColumn(end.slot));
            // check y
            lowerY = Math.min(start.container.getIndexInParent(), end.container.getIndexInParent());
            higherY = Math.max(start.container.getIndexInParent(), end.container.getIndexInParent());
            // grab the lowest y-node for hScan
            node_last = lowerY == start.container.getIndexInParent() ? start.container : end.container;
            // iterate smallest column first
            for (int x = lowerX; x <= higherX; x++)
            {
                // when we get out of column, grab first selected again and move down
                TreeNode node = node_last;

                // Existing cell selections are cleared once, before the first cell is selected.
                if (x == lowerX)
                    deselectAllCells();
                // trigger to fire selection code for cell
                boolean triggered = false;
                int adjYIndex = 0;
                // iterate lowest row first
                for (int y = lowerY; y <= higherY; y++)
                {
                    // defaults to only selecting node
                    boolean doScan = false;

                    // if triggered, force hScan for throw down for nodes beneath top node
                    if (triggered)
                        doScan = true;

                    // select all columns if we hit a merged cell
                    if (doScan)
                    {
                        // Rows added by a row-span extension get every column of the range
                        // selected.
                        for (int x2 = lowerX; x2 <= higherX; x2++)
                        {
                            // column selection, not throwdown
                            int adjXIndex = x2;
                            this.selectCell(node, getDisplayColumn(adjXIndex), true);

                        }
                    } else
                    // just select this one node
                    {
                        int adjXIndex = x;
                        this.selectCell(node, getDisplayColumn(adjXIndex), true);
                        // With more than one row in the range, columns linked to this one by
                        // column spans within rows lowerY to higherY, as collectCellGroup finds
                        // them, are also selected on this node.
                        int yDiff = java.lang.Math.abs(lowerY - higherY);
                        if (this instanceof SpanTableView && yDiff > 0)
                        {
                            Vector cells_to_select = collectCellGroup(getDisplayColumn(adjXIndex), lowerY, higherY);
                            for (int ij = 0; ij < cells_to_select.size(); ij++)
                                this.selectCell(node, (LayoutNode)cells_to_select.elementAt(ij), true);
                        }
                        triggered = false;
                    }

                    // do case on last time through where we check for
                    //  merged cells underneath last column selected.
                    if (y == higherY && x == higherX && !triggered)
                    {
                        // Runs once, at the last cell of the range. It scans the last row's items
                        // from lowerX, pulls the scan's end in by rowSpan minus 1 for each item
                        // passed, and keeps the largest row span. Example: for columns 2 to 3 on
                        // row 4 with a span of 3 on the item at column 2, k becomes 2, the scan
                        // stops, and higherY grows to 6, so rows 5 and 6 get every column.
                        // triggered then stays true, so the range is extended only once.
                        int k = 0;
                        int maxSpan = 0;

                        int col;
                        for (col = lowerX; col <= (higherX - k); col++)
                        {
                            // Display column indices are used directly as item indices of the row.
                            Element currElt = (Element)node.getItem(col);

                            int span = getModel().getGridLayout().getRowSpan(currElt);
                            k += getModel().getGridLayout().getRowSpan(currElt) - 1;
                            if (span > maxSpan)
                                maxSpan = span;

                        }
                        maxSpan = maxSpan - 1;
                        if (maxSpan != 0)
                        {
                            triggered = true;
                            // extend the range over the rows the merged cells cover
                            higherY = higherY + maxSpan;
                        }

                    }

                    // now iterate to next node
                    node = node.getNextNode();
                }
            }
        }
    }

    /**
     * Mode 1 is always allowed; any other mode is allowed only for leaf columns and only while the
     * grid layout has no row spanning.
     */
    boolean canReorderColumn(LayoutNode col, int mode)
    {
        if (mode != 1)
            return ((col.getChildCount() == 0) && !getModel().getGridLayout().isRowSpanning());
        else
            // allow to indent grouping columns
            return true;
    }

    /**
     * The base class handles the event first. A real change of a row's or column's selected flag
     * is then copied to its span group, with the matching propagating flag raised around each
     * setSelected so the events those calls fire are not propagated again.
     */
    public void propertyChange(PropertyChangeEvent prop)
    {
        Object source = prop.getSource();
        String propname = prop.getPropertyName();

        super.propertyChange(prop);

        if (source instanceof TreeNode && isRowSelectionEnabled() && !propagatingRows)
        {
            TreeNode node = (TreeNode)source;

            // determine whether to propagate the selection or not
            if (propname.equals("selected"))
            {
                boolean sel = ((Boolean)prop.getNewValue()).booleanValue();
                // Events whose old and new values are equal are ignored; the new value must be a
                // Boolean.
                if (!prop.getNewValue().equals(prop.getOldValue()))
                {
                    Vector group = collectRowGroup(node);
                    for (int i = 0; i < group.size(); i++)
                    {
                        propagatingRows = true;
                        ((TreeNode)group.elementAt(i)).setSelected(sel);
                        propagatingRows = false;
                    }

                    // to include the node that generated this prop change too..
                    if (sel == true)
                    {
                        group.addElement(source);
                        scrollToNodes(group);
                    }
                }
            }
        } else if (source instanceof LayoutNode && isCellSelectionEnabled() && !propagatingCells)
        {
            LayoutNode col = (LayoutNode)source;
            if (propname.equals("selected"))
            {
                boolean sel = ((Boolean)prop.getNewValue()).booleanValue();
                if (!prop.getNewValue().equals(prop.getOldValue()))
                {
                    // Start and end of -1 make colSpanOf inspect every row.
                    Vector group = collectCellGroup(col, -1, -1);
                    for (int i = 0; i < group.size(); i++)
                    {
                        propagatingCells = true;
                        ((LayoutNode)group.elementAt(i)).setSelected(sel);
                        propagatingCells = false;
                    }
                }
            }
        }
    }

    /**
     * While a row group is being propagated and a node is already selected, the call is ignored,
     * so the group's setSelected calls do not replace the selected node.
     */
    public void setSelectedNode(TreeNode selectedNode)
    {
        if (propagatingRows && this.selectedNode != null)
        {
            return;
        }

        super.setSelectedNode(selectedNode);
    }

    /**
     * Requires style 8, and an already selected column reports success unchanged. Under style 1
     * the other columns are deselected first inside a pushed synchronization state that the
     * finally block pops even if deselection throws; this is skipped while column propagation
     * runs, so group members accumulate. The column is then appended and the view repainted, with
     * no selection event fired here.
     */
    protected boolean selectColumn(LayoutNode col)
    {
        if (!hasStyle(8))
            return false;
        else if (col.isSelected())
            return true;
        else
        {
            if (hasStyle(1))
            {
                if (isCellSelectionEnabled() && propagatingCells)
                {
                    // do nothing
                } else
                    try
                    {
                        ThreadBasedSynchronizer.
                            pushSynchronizationState(true);
                        deselectAllColumns();
                    } finally
                    {
                        ThreadBasedSynchronizer.popSynchronizationState(
                            true);
                    }
            }

            selectedColumns.addElement(col);

            this.repaint();
            return true;
        }
    }

    /**
     * Row counterpart of selectColumn, gated by style 16 and propagatingRows; after appending it
     * fires a row selection change, plus a row activation when the sorted flag is set and dbl is
     * true.
     */
    protected boolean selectNode(TreeNode node, boolean dbl)
    {
        if (!hasStyle(16))
            return false;
        else if (node.isSelected())
            return true;
        else
        {
            if (hasStyle(1))
            {
                if (isRowSelectionEnabled() && propagatingRows)
                {
                    // do nothing and continue allowing multiselection.
                } else
                    try
                    {
                        ThreadBasedSynchronizer.
                            pushSynchronizationState(true);
                        deselectAllNodes();
                    } finally
                    {
                        ThreadBasedSynchronizer.popSynchronizationState(
                            true);
                    }
            }

            selectedNodes.addElement(node);

            fireRowSelectionChanged(false);
            if (isSortedFlag() && dbl)
                fireRowActivated(node, false);

            this.repaint();
            return true;
        }
    }

    protected boolean acceptsNode(TreeNode node)
    {
        // Accepted only when the selected nodes are exactly this node and
        // the rows grouped with it by spans.
        if (!isRowSelectionEnabled())
            return false;
        else
        {
            // The node itself can come back in the group when a span reaches over it, so it is
            // added only when absent. Example: row 0 spanning two rows yields a group of rows 1
            // and 0, and the check passes only when exactly those two rows are selected.
            Vector group = collectRowGroup(node);

            if (group.indexOf(node) == -1)
                group.addElement(node);

            if (group.size() != selectedNodes.size())
                return false;
            else
                for (int i = 0; i < group.size(); i++)
                    if (selectedNodes.indexOf(group.elementAt(i)) == -1)
                        return false;

            return true;
        }
    }

    /**
     * Assumes the body view is the GridPanel made by createBodyView.
     */
    public GridPanel getModel()
    {
        return (GridPanel)bodyView;
    }

    public int getCellCount()
    {
        return cells.size();
    }

    public LayoutNode getCell(int index)
    {
        return (LayoutNode)cells.elementAt(index);
    }

    public boolean isRowSelectionEnabled()
    {
        // Both style bits must be set; style 32 is also required by isCellSelectionEnabled.
        return hasStyle(16) && hasStyle(32);
    }

    public boolean isCellSelectionEnabled()
    {
        return hasStyle(8) && hasStyle(32);
    }

    /**
     * Starts from the rows spanned over or from the given node, then expands each collected row in
     * turn. The loop rereads size() on each pass, so rows appended during the walk are expanded
     * too, and visitedRows keeps each row to one entry, which ends the walk. The start node is not
     * marked visited first, so it is included only if some expansion adds it. Rows come back in
     * discovery order.
     */
    public synchronized Vector collectRowGroup(TreeNode node)
    {
        // Rows pulled in by spans are expanded in turn until no new rows are found.
        this.visitedRows = new Hashtable();
        Vector rowsWithSpan = new Vector();
        collectRowsAbove(node, rowsWithSpan);
        collectRowsBelow(node, rowsWithSpan);
        // trickle down the effects
        TreeNode currentNode = null;
        for (int i = 0; i < rowsWithSpan.size(); i++)
        {
            currentNode = (TreeNode)rowsWithSpan.elementAt(i);
            collectRowsAbove(currentNode, rowsWithSpan);
            collectRowsBelow(currentNode, rowsWithSpan);
        }
        return rowsWithSpan;
    }

    /**
     * Checks each earlier child of the root whose largest row span reaches the given row and adds
     * every row that span covers, including the spanning row and the given row, stopping at the
     * last child. Example: a span of 3 on row 1 reaches row 3 because 3 + 1 > 3, so rows 1, 2 and
     * 3 are added if not yet visited. A node that is not a direct child of the root gets index -1
     * and adds nothing.
     */
    private void collectRowsAbove(TreeNode locationNode, Vector rowNodesToBeSpanned)
    {
        // locationNode: the node to be analyzed for merged cells
        // rowNodesToBeSpanned: receives the rows spanned over it from above
        int yIndexOfInterest = 0;
        TreeNode iterNode = null;
        TreeNode rootNode = this.getRootNode();

        yIndexOfInterest = rootNode.getChildren2().indexOf(locationNode);
        int maxSpan = 0;

        for (int searchYIndex = 0; searchYIndex < yIndexOfInterest; searchYIndex++)
        {
            maxSpan = maxRowSpan(rootNode.getChild(searchYIndex));
            if (maxSpan > 1 && maxSpan + searchYIndex > yIndexOfInterest)
            {
                for (int yInc = searchYIndex; yInc < searchYIndex + maxSpan; yInc++)
                {
                    // stop when out of bounds
                    if (yInc >= rootNode.getChildren2().size())
                        break;
                    iterNode = rootNode.getChild(yInc);
                    if (visitedRows.get(iterNode) == null)
                    {
                        rowNodesToBeSpanned.addElement(iterNode);
                        this.visitedRows.put(iterNode, iterNode);
                    }
                }
            }
        }
    }

    /**
     * Adds the siblings after the node that its own largest row span covers, e.g. rows 3 and 4 for
     * a span of 3 on row 2, bounded by the parent's child count. A node without spans, or one
     * missing from its parent's children, adds nothing. This side uses the node's parent, while
     * collectRowsAbove uses the root.
     */
    private void collectRowsBelow(TreeNode locationNode, Vector rowNodesToBeSpanned)
    {
        int maxSpan = -1;
        TreeNode iterNode = null;

        TreeNode parentNode = locationNode.getParent();
        // first of all determine whether clicked node has a span attribute specified
        maxSpan = maxRowSpan(locationNode);
        if (maxSpan == 1)
            return;

        int yIndexOfInterest = parentNode.getChildren2().indexOf(locationNode);
        if (yIndexOfInterest == -1)
            return;
        for (int searchYIndex = yIndexOfInterest + 1; searchYIndex < parentNode.getChildren2().size() && searchYIndex < yIndexOfInterest + maxSpan; searchYIndex++)
        {
            iterNode = parentNode.getChild(searchYIndex);
            if (visitedRows.get(iterNode) == null)
            {
                rowNodesToBeSpanned.addElement(iterNode);
                this.visitedRows.put(iterNode, iterNode);
            }
        }
    }

    /**
     * Column counterpart of collectRowGroup, using column spans that colSpanOf finds in the rows
     * from startY to endY; -1 for either bound means the full range. visitedCells is rebuilt on
     * each call, and appended columns are expanded until none are new.
     */
    public synchronized Vector collectCellGroup(LayoutNode colStart, int startY, int endY)
    {
        visitedCells = new Hashtable();
        // Columns pulled in by spans are expanded in turn until no new columns are found.
        Vector cellsWithSpan = new Vector();
        collectCellsAbove(colStart, cellsWithSpan, startY, endY);
        collectCellsBelow(colStart, cellsWithSpan, startY, endY);

        LayoutNode currentNode = null;
        for (int i = 0; i < cellsWithSpan.size(); i++)
        {
            currentNode = (LayoutNode)cellsWithSpan.elementAt(i);
            collectCellsAbove(currentNode, cellsWithSpan, startY, endY);
            collectCellsBelow(currentNode, cellsWithSpan, startY, endY);
        }

        return cellsWithSpan;
    }

    /**
     * Adds every column covered by a column span that starts left of the given column and reaches
     * it, including the starting column, bounded by the column count.
     */
    private void collectCellsAbove(LayoutNode locationNode, Vector cellNodesToBeSpanned, int startY, int endY)
    {
        // locationNode: the column to be analyzed for merged cells
        // cellNodesToBeSpanned: receives the columns spanned over it from the left
        int xIndexOfInterest = 0;
        LayoutNode iterNode = null;

        xIndexOfInterest = this.indexOfColumn(locationNode);
        int colSpan = 0;

        for (int searchXIndex = 0; searchXIndex < xIndexOfInterest; searchXIndex++)
        {
            colSpan = colSpanOf(getColumn(searchXIndex), startY, endY);
            if (colSpan > 1 && colSpan + searchXIndex > xIndexOfInterest)
            {
                for (int xInc = searchXIndex; xInc < searchXIndex + colSpan; xInc++)
                {
                    // check places
                    if (xInc < this.getColumnCount())
                    {
                        iterNode = this.getColumn(xInc);
                    } else
                        break;

                    if (visitedCells.get(iterNode) == null)
                    {
                        cellNodesToBeSpanned.addElement(iterNode);
                        this.visitedCells.put(iterNode, iterNode);
                    }
                }
            }
        }
    }

    /**
     * Adds the columns to the right that the given column's own span covers; a span of 1 or less,
     * or an index of -1, adds nothing.
     */
    private void collectCellsBelow(LayoutNode locationNode, Vector cellNodesToBeSpanned, int startY, int endY)
    {
        int colSpan = -1;
        LayoutNode iterNode = null;
        // first of all determine whether clicked node has a span attribute specified
        colSpan = colSpanOf(locationNode, startY, endY);
        if (colSpan <= 1)
            return;
        int xIndexOfInterest = this.indexOfColumn(locationNode);
        if (xIndexOfInterest == -1)
        {
            return;
        }

        for (int searchXIndex = xIndexOfInterest + 1; searchXIndex < this.getColumnCount() && searchXIndex < xIndexOfInterest + colSpan; searchXIndex++)
        {
            iterNode = this.getColumn(searchXIndex);
            if (visitedCells.get(iterNode) == null)
            {
                cellNodesToBeSpanned.addElement(iterNode);
                this.visitedCells.put(iterNode, iterNode);
            }
        }
    }

    /**
     * Largest grid-layout row span among the row's items, at least 1. An item that is not an
     * Element is mapped to one through the UI content handler registered for that peer; items
     * without a handler are skipped.
     */
    private int maxRowSpan(TreeNode locationNode)
    {
        int maxSpan = 1;

        for (int i = 0; i < locationNode.itemCount(); i++)
        {
            Element e = null;
            Object o = locationNode.getItem(i);

            if (o instanceof Element)
                e = (Element)o;
            else
            {
                AbstractTagImpl impl = this.getClient().getClientSession().
                    getUiContentHandler().getHandlerForPeer(o);
                if (impl != null)
                    e = impl.getElement();
            }

            if (e != null)
                maxSpan = Math.max(this.getModel().getGridLayout().getRowSpan(e), maxSpan);
        }

        return maxSpan;
    }

    /**
     * Largest colSpan attribute among the column's cells that do not continue from the column to
     * the left, defaulting to 1.
     */
    private int colSpanOf(LayoutNode loc, int startY, int endY)
    {
        // Only cells that differ from the cell to their left in the row range are inspected.
        int xIndex = this.indexOfColumn(loc);
        // pCellSet holds this column's cell value for every row, indexed by row.
        Vector pCellSet = new Vector();
        Vector pTestSet = new Vector();

        // construct the pCellSet
        for (int yIter = 0; yIter < this.getRootNode().getChildCount(); yIter++)
        {
            pCellSet.addElement(this.getModel().getCellValue(yIter, xIndex));
        }

        // A negative startY becomes 0; a negative endY or one past the row count becomes the row
        // count, and the end is exclusive.
        if (startY < 0)
        {
            startY = 0;
        }

        if (endY < 0)
        {
            endY = this.getRootNode().getChildCount();
        } else if (endY > this.getRootNode().getChildCount())
        {
            endY = this.getRootNode().getChildCount();
        }

        // A cell counts as starting in this column when it is a different object, compared by
        // reference, from the cell to its left in the same row; a cell that spans in from the left
        // is the same object in both columns and is skipped. When xIndex is 0 or less the row
        // range is not applied and every row's cell is tested.
        if (xIndex > 0)
            for (int checkIndex = startY; checkIndex < endY; checkIndex++)
            {
                if (this.getModel().getCellValue(checkIndex, xIndex - 1) !=
                    pCellSet.elementAt(checkIndex))
                {
                    pTestSet.addElement(pCellSet.elementAt(checkIndex));
                }
            }
        else
            // we have nothing to dismiss as accounting for repeat columns in the table.
            pTestSet = pCellSet;

        int colSpan = 1;
        for (int pCellIter = 0; pCellIter < pTestSet.size(); pCellIter++)
        {
            Object obj = pTestSet.elementAt(pCellIter);
            Element e = null;

            if (obj instanceof Element)
                e = (Element)obj;
            else
            {
                AbstractTagImpl impl = this.getClient().getClientSession()
                    .getUiContentHandler().getHandlerForPeer(obj);

                if (impl != null)
                    e = impl.getElement();
            }

            // Elements are resolved as in maxRowSpan; a colSpan value that is not a decimal
            // integer makes parseInt throw NumberFormatException.
            if (e != null)
            {
                String spanValue = e.getAttribute("colSpan");
                if (spanValue != null)
                    colSpan = Math.max(Integer.parseInt(spanValue), colSpan);
            }
        }
        return colSpan;
    }

    /**
     * Clears selection mode 1 on the column and, recursively, on every descendant column.
     */
    private void resetCellSpan(LayoutNode col)
    {
        col.setSelectionMode(1, false);

        for (int i = 0; i < col.getChildCount(); i++)
            resetCellSpan(col.getChild(i));
    }

    /**
     * Resets each column tree, renumbers the root's children so indexInParent matches their
     * position for getRowHeight, and clears currentColumn. A missing root skips the renumbering.
     */
    void resetSpans()
    {
        // reset cells.
        for (int i = 0; i < getColumnCount(); i++)
            resetCellSpan(getColumn(i));

        TreeNode rootNode = getRootNode();
        if (rootNode != null)
        {
            for (int j = 0; j < rootNode.getChildCount(); j++)
            {
                TreeNode child = rootNode.getChild(j);
                child.indexInParent = j;
            }
        }

        this.currentColumn = null;
    }
}
