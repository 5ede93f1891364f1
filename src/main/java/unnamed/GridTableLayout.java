package unnamed;

import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.Element;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A layout manager for giving position to elements of
 * a table view.
 * <p>
 * The main function of this class is to perform row spanning.
 */
public class GridTableLayout extends SpanGridLayout {
    /**
     * Rebuilt by every preferredLayoutSize call; each entry is a StyleResolver for one row or
     * header cell.
     */
    private SpanTableView model;
    private GridPanel tableView;

    /**
     * Keyed by the cell value (an Element or a component) and filled by setComponentBounds. All
     * four tables are cleared at the start of each layoutContainer call.
     */
    private Hashtable elementBounds = new Hashtable();
    private Hashtable elementSpans = new Hashtable();
    private Hashtable componentBounds = new Hashtable();
    private Hashtable componentSpans = new Hashtable();

    /**
     * Reset in preferredLayoutSize and set by getConstraints when any cell has a row span greater
     * than 1.
     */
    private boolean rowSpanning = false;

    static Log log = LogFactory.getLog("gridTable");

    public GridTableLayout(SpanTableView model, GridPanel tableView) {
        super();
        this.model = model;
        this.tableView = tableView;
        // No gaps between cells. Instead, setComponentBounds takes one pixel off each cell's width
        // and height.
        hgap = 0;
        vgap = 0;
    }

    /**
     * Return the Element object for the element at the
     * specified position in the table-view.
     *
     * @param p A point within the table-view component
     * @return the <b>Element</b> object for the
     * specified position or <b>null</b>
     */
    public Element getElementAt(Point p) {
        Element retVal = null;
        // The bounds lookup expects every Element cell to have been laid out since the last clear.
        for (int i=0; i<cells2.size(); i++) {
            StyleResolver cell = (StyleResolver) cells2.elementAt(i);
            if (cell.value instanceof Element) {
                Element elem = (Element) cell.value;
                // work on a copy of the stored bounds, since cells in
                // fixed columns are shifted by the view's location.
                Rectangle bounds = (Rectangle) elementBounds.get(elem);
                Rectangle rect = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
                // A floating cell that matches is returned at once, even over an earlier
                // non-floating match. Among non-floating cells, the last match wins.
                if (cell.inheritedStyle.isFloating()) {
                    rect.x -= tableView.getLocation().x;
                    if (rect.contains(p)) return elem;
                }
                else if (rect.contains(p)) retVal = elem;
            }
        }
        return retVal;
    }

    /**
     * Return the bounds of the specified <b>Element</b>.
     * If the bounds of the <b>Element</b> cannot be found
     * then <b>null</b> is returned.
     *
     * @param e An <b>Element</b> object
     * @return The <b>Rectangle</b> bounds of the specified <b>Element</b>
     * or <b>null</b>
     */
    public Rectangle getElementBounds(Element e) {
        return (Rectangle) elementBounds.get(e);
    }

    /**
     * Return the bounds of the specified <b>Component</b>.
     * If the bounds of the <b>Component</b> cannot be found
     * then <b>null</b> is returned.
     *
     * @param c An <b>Component</b> object
     * @return The <b>Rectangle</b> bounds of the specified <b>Component</b>
     * or <b>null</b>
     */
    public Rectangle getComponentBounds(Component c) {
        return (Rectangle) componentBounds.get(c);
    }

    /**
     * Return the (row,column) coordinates of the specified <b>Element</b>.
     * If the <b>Element</b> cannot be found
     * then <b>null</b> is returned.
     *
     * @param e An <b>Element</b> object
     * @return The coordinates (row,column) of the specified <b>Element</b>
     * or <b>null</b>
     */
    public int[] getElementSpan(Element e) {
        return (int [])elementSpans.get(e);
    }

    /**
     * Return the (row,column) coordinates of the specified <b>Component</b>.
     * If the <b>Component</b> cannot be found
     * then <b>null</b> is returned.
     *
     * @param c An <b>Component</b> object
     * @return The coordinates (row,column) of the specified <b>Component</b>
     * or <b>null</b>
     */
    public int[] getComponentSpan(Component c) {
        return (int [])componentSpans.get(c);
    }

    /**
     * Get our visible component for the specified component.
     * This is used to determine a column's width. In SpanGridLayout,
     * these component widths are used in the case where a column's width is not set.
     *
     * @param container The parent container of the component.
     * @param cellIdx this is the index into cells2 where the component is located.
     * @param row The row index of the component
     * @param column The column index of the component
     * @return A <b>Component</b> object or <b>null</b>
     * to indicate no rendered component.
     */
    protected Component getVisibleComponent2(Container container, int cellIdx, int row, int column) {
        ComponentBase profile4 = profiler.lookup("getVisibleComponent()");
        StyleResolver cell = (StyleResolver) cells2.elementAt(cellIdx);
        CellRenderer cr;
        // The column style is set on the cell before the renderer is asked for a component, so the
        // renderer sees it.
        cell.inheritedStyle = model.getColumn(column);
        cr = model.findRenderer(cell.value);

        // Profiler entries are registered innermost first.
        ComponentBase profile3 = profiler.lookup("getVisibleComponent.getComponent(" + cr.getClass().getName() + ")");
        Component retVal = cr.getComponent(cell);
        profiler.register(profile3);
        profiler.register(profile4);
        return retVal;
    }

    // Collects the cells of all rows, followed by the header row if there is one.
    private void buildCells() {
        boolean alternate = false;
        // Cells are stored row by row, with header cells last. A row with fewer items than columns
        // adds fewer cells. Items beyond the column count are dropped.
        cells2.removeAllElements();
        TreeNode root = model.getRootNode();
        int columnCount = model.getColumnCount();
        int rowCount = root.getChildCount();
        for (int row = 0; row < rowCount; row++) {
            TreeNode node = root.getChild(row);
            int valueCount = node.itemCount();
            for (int col = 0; col < valueCount && col < columnCount; col++) {
                Object value = node.getItem(col);
                StyleResolver cell = new StyleResolver(model, node, model.getColumn(col), value, alternate);
                cells2.addElement(cell);
            }
            // only visible rows take part in the alternating row style
            if (node.hasContent()) {
                alternate = !alternate;
            }
        }
        TreeNode header = model.getFocusNode();
        if (header != null) {
            int valueCount = header.itemCount();
            for (int col = 0; col < valueCount && col < columnCount; col++) {
                Object value = header.getItem(col);
                // Header cells never use the alternate style.
                StyleResolver cell = new StyleResolver(model, header, model.getColumn(col), value, false);
                cells2.addElement(cell);
            }
        }
    }

    public StyleResolver getCell(int index) {
        return (StyleResolver) cells2.elementAt(index);
    }

    public int getCellCount() {
        return cells2.size();
    }

    /**
     * Return <B>true</B> if this table has row spanning.
     *
     * @return <B>true</B> if this table has row spanning<BR>
     * <B>false</B> if this table does not have row spanning.
     */
    public boolean isRowSpanning() {
        return rowSpanning;
    }

    // Returns the row at the given index; the index just past the last row
    // is the header row, if there is one.
    private TreeNode getRow(int index) {
        // Index equal to the child count is the header row. Any larger index, or that index with
        // no header, gives null.
        if (index < model.getRootNode().getChildCount()) {
            return model.getRootNode().getChild(index);
        } else if (index == model.getRootNode().getChildCount() && model.getFocusNode() != null) {
            return model.getFocusNode();
        }
        return null;
    }

    protected void setComponentBounds(Object o, int x, int y, int cw, int ch, int row, int col) {
        // The header row is marked with y = Integer.MAX_VALUE. Its bounds are still recorded, but
        // the check below never calls setBounds on its component.
        if (row == model.getRootNode().getChildCount()) y = Integer.MAX_VALUE;

        if (o instanceof Element) {
            elementBounds.put(o, new Rectangle(x, y, cw-1, ch-1));
            elementSpans.put(o, new int[] {row, col});
        } else {
            componentBounds.put(o, new Rectangle(x, y, cw-1, ch-1));
            componentSpans.put(o, new int[] {row, col});
            // Components in floating columns are not moved by this layout. Only their bounds are
            // recorded.
            if (!model.getColumn(col).isFloating() && y != Integer.MAX_VALUE) {
                ((Component) o).setBounds(x, y, cw-1, ch-1);
            }
        }
    }

    protected boolean hasExtraSpace() {
        return true;
    }

    /** Indicate if the specified row has a fixed height.
     *  @param row The row index of the row to test.
     *  @return The fixed row height, or 0 for a hidden row.
     *          If the row does not have a fixed row height then return -1.
     */
    protected int getFixedRowHeight(int row) {
        TreeNode treeNode;

        treeNode = getRow(row);

        if (treeNode != null) {
            // A hidden row takes no height.
            if (treeNode.hasContent() == false) {
                return 0;
            } else {
                // Get the table view row specific height.
                int rowHeight = treeNode.computeHeight(model);
                if (rowHeight > 0) {
                    return rowHeight;
                }
            }
        }

        // By this point, we don't have a fixed row height defined
        // for the row. So, returning our defined table view row
        // height, if we have one, or just return -1 to use the
        // default height.
        if (this.model.hasWidthOverride()) {
            return this.model.computeColumnWidth();
        } else {
            return -1;
        }

    }

    private Vector cells2 = new Vector();

    /**
     * The view's cells are not child components, so the count comes from the table view.
     */
    protected int countComponents(Container parent) {
        // container.getComponentCount() can not tell us how many cells in there.
        return tableView.getVisibleCellCount();
    }

    protected Object getComponent(Container parent, int cellIdx, int row, int column) {
        // return the value from TableView, rather than a component.
        StyleResolver cell = (StyleResolver) cells2.elementAt(cellIdx);
        cell.inheritedStyle  = model.getColumn(column);
        return cell.value;
    }

    protected int[] getFixedColumnWidths() {
        int[] widths = new int[model.getColumnCount()];
        // Widths are read from the header view's layout, which must be a SpanGridLayout.
        SpanGridLayout layout = (SpanGridLayout) model.headerView.getLayout();
        for (int i=0; i<widths.length; i++) widths[i] = layout.getColumnWidth(i);
        return widths;
    }

    public Dimension preferredLayoutSize(Container parent) {
        // rowSpanning is cleared and the cells are rebuilt before the superclass sizes them.
        // getConstraints sets rowSpanning again while constraints are gathered.
        rowSpanning = false;
        buildCells();
        setSpanCount(model.getColumnCount());
        return super.preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        // Clears the tables so entries for cells that are gone do not linger. setComponentBounds
        // refills them during the superclass layout.
        elementBounds.clear();
        componentBounds.clear();
        elementSpans.clear();
        componentSpans.clear();
        super.layoutContainer(parent);
    }

    public int getRowSpan(Element e) {
        // gridRowSpan takes precedence over rowSpan. An unparsable value yields 1, and the other
        // attribute is not tried. For example, gridRowSpan="x" with rowSpan="2" gives 1. Zero or
        // negative values are returned as parsed.
        int rsInt = 1;
        String rs = e.getAttribute("gridRowSpan");
        if (rs == null) {
            rs = e.getAttribute("rowSpan");
        }
        if (rs != null) {
            try {
                rsInt = Integer.parseInt(rs);
            } catch (NumberFormatException nfe) {
                if (e.getAttribute("gridRowSpan") != null) {
                    // report an error, since an explicit gridSpan was provided
                    if (log.shouldLog((short) 3)) {
                        log.log((short) 3, "Invaild gridRowSpan attribute value : " + rs);
                    }
                }
                else if (e.getAttribute("rowSpan") != null) {
                    nfe.printStackTrace();
                }
            }
        }
        return rsInt;
    }

    public int getColumnSpan(Element e) {
        // Same rules as getRowSpan, using gridColumnSpan and colSpan.
        int csInt = 1;
        String cs = e.getAttribute("gridColumnSpan");
        if (cs == null) {
            cs = e.getAttribute("colSpan");
        }
        if (cs != null) {
            try {
                csInt = Integer.parseInt(cs);
            } catch (NumberFormatException nfe) {
                if (e.getAttribute("gridColumnSpan") != null) {
                    // report an error, since an explicit gridSpan was provided
                    if (log.shouldLog((short) 3)) {
                        log.log((short) 3, "Invaild gridColumnSpan attribute value : " + cs);
                    }
                }
                else if (e.getAttribute("colSpan") != null) {
                    nfe.printStackTrace();
                }
            }
        }
        return csInt;
    }

    // Shared constraints for cells that span a single row and column.
    private static final LayoutSpec defaultConstraints = new LayoutSpec(1,1,3,3,false,false,0);

    protected LayoutSpec getConstraints(Object value) {
        Element e = null;
        int rowSpanInt = 1;
        int columnSpanInt = 1;
        if (value instanceof Element) {
            e = (Element) value;
        } else {
            // For a non-Element value, the Element comes from the tag handler for that peer. With
            // no handler, both spans stay 1.
            AbstractTagImpl impl = model.getClient().getClientSession().getUiContentHandler().getHandlerForPeer(value);
            if (impl != null) {
                e = impl.getElement();
            }
        }
        if (e != null) {
            rowSpanInt = getRowSpan(e);
            // Only row spans set rowSpanning. Column spans alone do not.
            if (rowSpanInt > 1) {
                rowSpanning = true;
            }
            columnSpanInt = getColumnSpan(e);
        }
        if (rowSpanInt > 1 || columnSpanInt > 1) {
            return new LayoutSpec(rowSpanInt,columnSpanInt,3,3,false,false,0);
        } else {
            return defaultConstraints;
        }
    }

    /**
     * Caches preferred sizes of non-Component cell values by value. An entry is dropped only
     * through removeCachedSize.
     */
    private Hashtable preferredSizes2 = new Hashtable();

    void removeCachedSize(Object obj) {
        preferredSizes2.remove(obj);
    }

    protected Dimension measureComponent(Object value, int cellIdx, int row, int column) {

        ComponentBase profile1 = profiler.lookup("getPreferredSize()");
        Dimension dim = null;

        // Components are measured fresh each time. Other values are measured once through their
        // renderer and then cached.
        if (value instanceof Component) {
            Component comp = (Component) value;
            dim = comp.getPreferredSize();
        }
        else {
             dim = (Dimension)preferredSizes2.get(value);
             if (dim == null) {
                 ComponentBase profile2 = profiler.lookup("getPreferredSize.getVisibleComponent()");
                 Component comp = getVisibleComponent2(tableView, cellIdx, row, column);
                 profiler.register(profile2);
                 dim = comp.getPreferredSize();
                 preferredSizes2.put(value, dim);
             }
        }
        profiler.register(profile1);
        // Adds one pixel of height only, against the pixel setComponentBounds removes from each
        // cell's height.
        return new Dimension(dim.width, dim.height + 1);
    }

}
