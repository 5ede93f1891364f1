package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.Vector;

/**
 * Lays out the cells of a SpanTableView on a span grid with one span per table column. The grid
 * constraints are rebuilt only after markDirty().
 */
public class ColumnWidthLayout extends SpanGridLayout {

    private SpanTableView table;
    private Vector cells3 = new Vector();
    private boolean dirty = true;

    public ColumnWidthLayout(SpanTableView table_in) {

	table = table_in;

	// The column layout keeps no internal margins, it is always flush.
	hgap = 0;
	vgap = 0;
    }

    /**
     * Returns the cell size. A positive width from the column node wins over the preferred width.
     * A column without content collapses to zero width but keeps its height.
     */
    protected Dimension measureComponent(Object component_in, int forcedWidth, int r, int c)
    {
	Dimension d = null;

	LayoutNode m = null;

	ComponentBase total = profiler.lookup("getPreferredSize()");
	ComponentBase step1 = profiler.lookup("getPreferredSize().step1.getComponentPreferredSize()");

	// Measure the preferred size of the component.
	Component component  = (Component)component_in;
	Dimension pd = component.getPreferredSize();

	profiler.register(step1);

	ComponentBase step2 = profiler.lookup("getPreferredSize().step2.getColumnForHeader()");

	// Check the LayoutNode used by the column
	d = new Dimension(pd.width, pd.height);
	m = table.headerView.getColumn(component);

	profiler.register(step2);

	// The component is not a column header here, so its preferred size is used unchanged.
	if (m == null)
	    return d;

	if (!m.hasContent()) {

	    // Columns without content take no width
	    return new Dimension(0, pd.height);
	}

	// Adjust according the the layout node
	if (m.getChildCount() == 0)
	    d = new Dimension(pd.width + 1, pd.height);

	ComponentBase step3 = profiler.lookup("getPreferredSize().step3.calcWidth()");

	// Get the preferred width. We trust the m width
	// over Component preferred size

	int m_width = m.measureWidth(table);
	if (m_width > 0) {

	    d.width = m_width;

	} else {

	    // The node reports no width, so the column keeps the widest width seen so far and stores
	    // it back. Column widths therefore only grow. Example: preferred width 40 on a leaf column
	    // becomes 41; with a stored width of 55 the result is 55.
	    d.width = Math.max(d.width, table.getColumnWidth(m));

	    // Remember the width for the column
	    table.setColumnWidth(m, d.width);
	}

	profiler.register(step3);

	profiler.register(total);

	return d;
    }

    public void layoutContainer(Container parent_in) {

	// Floating cells are moved after the grid has placed them, so this call must come first.
	super.layoutContainer(parent_in);

	// Realign the floating components
    int m_count = table.getCellCount();
    for (int i = 0; i < m_count; i++)
	{
	    LayoutNode n = table.getCell(i);
	    if (n.isFloating()) {
		adjustLocation(n, parent_in);
	    }
	}
    }

    public Dimension preferredLayoutSize(Container arg)
    {
	// The table's cells are re-read only when dirty; otherwise the last built constraints are
	// reused. Call markDirty() after cells or columns change.
	if(dirty) {

	    setSpanCount(table.getColumnCount());
	
	    // cells3 is the grid order that getComponent reads; clearing it first keeps a rebuild from
	    // duplicating entries.
	    cells3.removeAllElements();

	    Vector z = new Vector();
	    Vector i = new Vector();

	    for (int j = 0; j < table.getCellCount(); j++) {

		LayoutNode lc1 = table.getCell(j);
		i.addElement(lc1);
	    }

	    // All cells start as a single group at level 0.
	    z.addElement(i);

	    // Make sure the cells appear in the correct order in the column.
	    buildLayoutTree(z, 0);

	    dirty = false;
	}
	return super.preferredLayoutSize(arg);
    }

    protected boolean hasExtraSpace()
    {
	return true;
    }

    protected Object getComponent(Container c_in, int position_in, int col_in, int span_in)
    {
	Component component = null;

	// Positions past the end of cells3 yield null.
	if ((cells3 != null) && (position_in <= (cells3.size() - 1)))
	    component = ((LayoutNode)cells3.elementAt(position_in)).getEditor();

	return component;
    }

    // Adds the nodes level by level; nodes deeper than the resolved level
    // are carried over to the next level.
    private void buildLayoutTree(Vector rb, int resolved) {
	
	Vector nextLevel = new Vector();

	for (int i = 0; i < rb.size(); i++) {

	    Vector t = (Vector)rb.elementAt(i);
	    
	    for (int j = 0; j < t.size(); j++) {
	    
		LayoutNode n = (LayoutNode)t.elementAt(j);

		// A node is placed once the level reaches its offset, and its children become the next
		// group. Other nodes are carried over alone. cells3 therefore ends up ordered by level,
		// then by group. Recursion depth grows with the largest offset.
		if (n.getOffset2() <= resolved) {
			
		    cells3.addElement(n);

		    nextLevel.addElement(n.getChildren());

		    int rows = n.getLineCount();
		    // Each cell spans n.getSpan() columns and getLineCount() rows.
		    setConstraints(n.getEditor(), new LayoutSpec(n.getSpan(), rows, 3, 3, false, true, 0));

		} else {

		    Vector p = new Vector();
		    p.addElement(n);

		    nextLevel.addElement(p);
		}
	    }
	}
	
	if (nextLevel.size() > 0)
	    buildLayoutTree(nextLevel, resolved + 1);
    }

    public void markDirty() {
	dirty = true;
    }

    private void adjustLocation(LayoutNode n, Container parent)
    {
	Component c = n.getEditor();

	// Only x is shifted, by the parent's x; y is kept. Children are shifted the same way.
	c.setLocation(c.getLocation().x - parent.getLocation().x, 
		      c.getLocation().y);

	LayoutNode child = null;
	for (int i = 0; i < n.getChildCount(); i++) {
	    child = n.getChild(i);
	    adjustLocation(child, parent);
	}
    }
}
