package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;

/** Grid layout manager whose cells may span several rows and columns. It does the bulk of the work
    calculating preferred sizes. */
public class SpanGridLayout implements LayoutManager2, ContainerProcessor {

  /** Indicates the size of the grid (i.e. the number of columns). */
  private int spanCount = 1;

  /** Indicates whether the cells should all have the same size. */
  private boolean equalSize = false;

  /** The storage for all the constraints bound to components. */
  private Hashtable constraintsMap = new Hashtable();

  /** Gap between rows. */
  protected int hgap = 5;

  /** Gap between columns. */
  protected int vgap = 10;

  /** Column widths and row heights, package visible for subclasses. */
  int[]  columnWidths;
  /**
   * One Integer per grid row; null until preferredLayoutSize first runs, so getRowHeight depends
   * on that call.
   */
  Vector rowHeights;

  /** Just a convenience. */
  protected static final Dimension zeroSize = new Dimension(0,0);

  /** The default cell constraints, used as a marker for empty components. */
  protected static final LayoutSpec defaultConstraints = new LayoutSpec();

  /** A constant used as a marker for empty continuation cells. */
  protected static final Object emptyMarker = new Object();

  /** A two-dimensional table used to track which components should be put in a particular table
      cell. It is used as a helper structure in the public methods and may be left behind with
      invalid data. */
  private Vector cells = new Vector();

  /** The cell constraints for all components added to the layout. This is used as a temporary cache
      while the layout is done. Data may be invalid outside of layout related methods. */
  private Vector cellConstraints = new Vector();

  /** The preferred sizes of all the components in the container. Cached for performance
      optimization. Data may be invalid. */
  private Vector preferredSizes = new Vector();

  /** The container. */
  private java.awt.Container container;

  /** Indexed by column, indicates if that column is set to be expanded. */
  boolean[] expandColumns = new boolean[spanCount];

  /** This is the expanded rows structure. */
  Vector expandRows = new Vector();

  /** The profiler which will track how long the layout methods take to run. */
  protected Registry profiler = null;

  /** create the profiler instance. this needs to be called in preferredLayoutSize */
  protected void ensureProfiler() {
    // measureComponent uses profiler unconditionally, so this must run before any component is
    // measured.
    if (profiler == null) {
      profiler = Logger.getInstance().logWithObject("NGridLayout", this);
      profiler.setTimeout(100L);
      profiler.setPriority(25);
    }
  }

  /** Sets the span count. This indicates how many columns are in the grid. */
  public void setSpanCount (int spanCount) {
    this.spanCount = spanCount;
    RefreshingBorderLayout.refreshContainer(container);
  }

  /** Returns true if the last used column should take up extra space. Always false in here. */
  protected boolean hasExtraSpace() {
    return false;
  }

  /** Just sets a constraints object on a given component. */
  public void setConstraints (Component component, Object constraints) {
    // Identity comparison: passing the same object again skips the refresh. The lookup also
    // installs a default entry for an unknown component.
    if (getConstraints(component) != constraints) {
      constraintsMap.remove(component);
      constraintsMap.put(component, constraints);
      RefreshingBorderLayout.refreshContainer(container);
    }
  }

  /** Retrieves the layout constraint object for the specified component. This method always returns
      a non-null object. If no constraints are configured, a default set is installed. */
  protected LayoutSpec getConstraints (Object component) {
    // Looking a component up has a side effect: a fresh default LayoutSpec is stored for it if
    // none exists.
    LayoutSpec cs = (LayoutSpec)constraintsMap.get(component);
    if (cs == null) {
      cs = new LayoutSpec();
      constraintsMap.put(component,cs);
    }
    return cs;
  }

  /** Sets the container for this layout. */
  public void setContainer (Container container) {
    this.container = container;
  }

  /** Sets whether the cells should all have equal size. */
  public void setEqualSize (boolean equalSize) {
    this.equalSize = equalSize;
    RefreshingBorderLayout.refreshContainer(container);
  }

  /** Sets the horizontal gap size. */
  public void setHgap (int hgap) {
    this.hgap = hgap;
    RefreshingBorderLayout.refreshContainer(container);
  }

  /** Sets the vertical gap size. */
  public void setVgap (int vgap) {
    this.vgap = vgap;
    RefreshingBorderLayout.refreshContainer(container);
  }

  /** Sets a component and constraints pair in the table of components. This is only used as a
      helper method in the layout managers. */
  private void fillCells (int row, int col, int width, int height, Object component) {
    // first, ensure the table is large enough to include all rows
    // covered by the current component
    while (cells.size() < row + width) {
      // Here width counts rows and height counts columns, matching callers that pass cs.width as
      // the row span. New rows are sized by the current spanCount.
      cells.addElement( new Object[spanCount] );
    }

    // now add the specified cell to the table, spanning the full width
    for (int r = row; r < row + width; r++) {
      Object[] cell = (Object[])cells.elementAt(r);
      for (int c = col; c < col + height; c++) {
        // A column range past spanCount would overflow the row array; every caller clamps the
        // column span to spanCount - col first.
        cell[c] = component;
      }
    }
  }

  /** Retrieve the component at the given cell position (row, column), taking spanning into
      account. */
  public Object getCell (int row, int column) {
    if (cells.size() <= row) {
      return null;
    }

    Object[] rowcells = (Object[])cells.elementAt(row);
    if (rowcells.length <= column) {
      return null;
    }

    return rowcells[column];
  }

  /** Looks into the table to find the next empty cell. Used when looking where to insert a new
      component. If no free cell exists, a position in a new row after the last one is returned. */
  private Point findNextEmpty (int row, int col) {
    // for the current row, search for another empty cell
    Object[] rowcells = (Object[])cells.elementAt(row);
    // Point.x carries the row and Point.y the column. The row passed in must already exist in
    // cells, which the preceding fillCells ensures for a row span of at least 1.
    for (int c = col + 1; c < rowcells.length; c++) {
      if (rowcells[c] == null) {
        return new Point(row, c);
      }
    }

    // for all subsequent rows, search for any empty cell
    for (int r = row + 1; r < cells.size(); r++) {
      rowcells = (Object[])cells.elementAt(r);
      for (int c = 0; c < rowcells.length; c++) {
        if (rowcells[c] == null) {
          return new Point(r, c);
        }
      }
    }

    // no empty spot found
    // if the current row is the last one in the table, start a new row
    if (row + 1 >= cells.size()) {
      // A new row index is always returned here, so this method never yields null; both fallbacks
      // equal cells.size().
      return new Point(row + 1, 0);
    }

    // all later rows are full, start a new row after them
    return new Point(cells.size(), 0);
  }


  /** Get the visible component at a particular position. Can be overriden by subclasses to do some
      component replacement. The row and column are hints for direct lookups inside the table
      array. */
  protected Object getComponent (Container parent, int idx, int row, int col) {
    // A null result marks an index with no visible component; callers skip it but keep its slot in
    // the per-index tables.
    return ClientComponent.getVisibleComponent(parent, idx);
  }

  /** Returns the size to use for a component. Subclasses can provide other sizes; the method must
      return a Dimension object. */
  protected Dimension measureComponent (Object component, int idx, int row, int col) {
    ComponentBase handle = profiler.lookup("getPreferredSize()");
    Dimension result = ((java.awt.Component)component).getPreferredSize();
    profiler.register(handle);

    return result;
  }

  /** Counts how many visible components we will get here. This method can be overridden by
      subclasses to optimize the work. The default implementation just calls getComponentCount. */
  protected int countComponents (Container parent) {
    return parent.getComponentCount();
  }

  /**
   * Returns the computed width of <tt>column</tt>, or 0 if there is no such column.
   *
   * @param column the column number we are interested in
   * @return the width of that column (0 if unknown).
   */
  public int getColumnWidth (int column) {
    if (columnWidths != null && column < columnWidths.length) {
      return columnWidths[column];
    } else {
      return 0;
    }
  }

  /**
   * @return array of fixed width for each column (or null if no widths specified).
   */
  protected int[] getFixedColumnWidths () {
    return null;
  }

  /**
   * Returns the fixed height of a row, 0-based.  -1 indicates no enforced height.
   * Default implementation returns -1.
   *
   * @param row the row we are interested in.
   * @return the fixed height for this row (-1 if unspecified).
   */
  protected int getFixedRowHeight (int row) {
    // floating default value
    return -1;
  }

  /** Gets a row's height. */
  public int getRowHeight (int row) {
    if (row >= rowHeights.size()) {
      return 0;
    }
    return ((Integer)rowHeights.elementAt(row)).intValue();
  }

  /** LayoutManager. Computes the preferred size of the container. */
  public Dimension preferredLayoutSize (Container parent) {
    // row and col track the cell the next component is placed in, advanced by findNextEmpty.
    int col = 0;
    int row = 0;
    int columnRefWidth = 0;

    ensureProfiler();

    ComponentBase handle = profiler.lookup("preferredLayoutSize()");

    // initialize the row elements
    rowHeights       = new Vector();
    // Every per-pass table is rebuilt so data from an earlier pass, or an older spanCount, is not
    // reused.
    cells            = new Vector();
    expandColumns    = new boolean[spanCount];
    expandRows       = new Vector();

    //create structure which is used temporarily for manual column and row widths
    columnWidths = new int[spanCount];

    // The fixed widths array must not be longer than spanCount, since it is copied into
    // columnWidths index by index.
    int fixedWidths[] = getFixedColumnWidths();
    if (fixedWidths != null) {
        for (int i = 0; i < fixedWidths.length; i++) {
            columnWidths[i] = fixedWidths[i];
        }
    }

    // preferredSizes, cellConstraints and cellComponent get exactly one entry per index, so
    // layoutContainer can read them by component index.
    int count = countComponents(parent);
    preferredSizes   = new Vector(count);
    cellConstraints  = new Vector(count);

    // first pass over the components. We fill all the cells with their own
    // constraints and collect the widths of single-column components.
    Vector cellComponent = new Vector(count);

    ComponentBase lookup1 = profiler.lookup("preferredLayoutSize.step1.firstPass()");

    for (int idx = 0; idx < count; idx++) {
      Object component = getComponent(parent, idx, row, col);
      if (null == component) {
        preferredSizes.addElement(zeroSize);
        cellConstraints.addElement(defaultConstraints);
        cellComponent.addElement(emptyMarker);
      } else {
        LayoutSpec cs = getConstraints(component);

        ComponentBase handle1 = profiler.lookup("preferredLayoutSize.step1a.getPreferredSize()");

        Dimension preferredSize = measureComponent(component, idx, row, col);

        profiler.register(handle1);

        cellComponent.addElement(component);

        // the element [idx] in all three tables is an element belonging to the same component
        preferredSizes.addElement(preferredSize);
        cellConstraints.addElement(cs);

        // adjust column widths to fit the current component
        int startColWidth = cs.height;

        // Can't use more columns than exist
        if (startColWidth > spanCount - col) startColWidth = spanCount - col;

        // cs.height is the column span and cs.width the row span throughout; the span was clamped,
        // so at column 3 of 4 only 1 remains. Only single-column components widen columns in this
        // first pass.
        if (startColWidth == 1) {
          if (fixedWidths == null) {
            // With fixed widths the measured width is ignored; only the reference width follows
            // the fixed column.
            columnWidths[col] = Math.max(columnWidths[col], preferredSize.width);
            // columnRefWidth tracks the widest single column and becomes every column's width when
            // equalSize is set.
            columnRefWidth    = Math.max(columnRefWidth, preferredSize.width);
          } else {
            columnRefWidth    = Math.max(columnRefWidth, columnWidths[col]);
          }
        }

        // fill the table of component references with the appropriate
        // component, even if it does not take up the correct number of
        // columns and may distort the layout. This avoids NullPointerExceptions
        fillCells(row, col, cs.width, startColWidth, component);

        // find the next empty cell
        Point np = findNextEmpty(row, col);
        if (np != null) {
          row = np.x;
          col = np.y;
        }
      }
    }

    profiler.register(lookup1);

    // second pass: for the size of rows and columns, now consider the constraints
    // item width of columns spanning multiple columns is recalculated to contain all
    //      columns (taking the minsize of previous columns into account)
    // item height of rows spanning multiple rows is split to all rows

    // reinitialize the cells structure to be filled up in the following steps
    // and used in the last pass
    cells            = new Vector();

    // The second pass replays placement from the first cell into a fresh cells table, so each
    // component lands where the first pass put it.
    int currRow = 0;
    int currCol = 0;

    ComponentBase handle2 = profiler.lookup("preferredLayoutSize.step2.secondPass()");

    for (int i = 0; i < count; i++) {
      LayoutSpec cs =(LayoutSpec)cellConstraints.elementAt(i);

      // ignore free cells
      if (cs == defaultConstraints) {
        // Only null components carry this marker, since getConstraints always installs a new
        // LayoutSpec.
        continue;
      }

      Dimension d = (Dimension)preferredSizes.elementAt(i);
      Object component = cellComponent.elementAt(i);

      // adjust column widths to fit the current component
      int colWidth = cs.height;

      // Can't use more columns than exist
      if (colWidth > spanCount - currCol) {
        colWidth = spanCount - currCol;
      }

      // A multi-column component widens only the last column it covers, by whatever the covered
      // columns lack. E.g. widths 40 and 30 with a 100-wide component: the last becomes 60.
      if (colWidth > 1 && fixedWidths == null) {
        int w = d.width;
        for (int c = currCol; c < currCol + colWidth; c++) {
          w -= columnWidths[c];
          if (w <= 0) {
            break;
          }
          if (c == currCol + colWidth - 1) {
            columnWidths[c] += w;
            columnRefWidth = Math.max(columnRefWidth, columnWidths[c]);
          }
        }
      }

      // if we expand this column, memorize to do so later
      if (cs.expand) {
        // remember that we want to expand the *last* column of the covered range
        expandColumns[currCol + colWidth - 1] = true;
      }

      // adjust row heights to fit the current component
      int rowHeight = cs.width;
      // cs.width must be at least 1. The height is split evenly over the spanned rows with integer
      // division: 51 across 2 rows gives 25 each.
      int baseHeight = d.height / rowHeight;
      for (int r = currRow; r < currRow + rowHeight; r++) {
        // Rows are created lazily with height 0 and no expansion, keeping rowHeights and
        // expandRows the same length.
        if (rowHeights.size() <= r) {
          rowHeights.addElement(new Integer(0));
          expandRows.addElement(new Boolean(false));
        }

        int useHeight = getFixedRowHeight(r);
        if (useHeight >= 0) {
          // A fixed height replaces the measured one, even when the component is taller.
          rowHeights.setElementAt(new Integer(useHeight),r);
        } else {
          if (baseHeight > ((Integer)rowHeights.elementAt(r)).intValue()) {
            rowHeights.setElementAt(new Integer(baseHeight), r);
          }
        }
      }

      // if we fill this row, remember expansion
      if (cs.fill && getFixedRowHeight(currRow + rowHeight - 1) <= 0) {
        // Fill expands only the last spanned row, and is skipped when that row has a fixed height
        // above 0.
        expandRows.setElementAt(new Boolean(true), currRow + rowHeight - 1);
      }

      // fill the table of component references with the appropriate
      // component, even if it does not take up the correct number of
      // columns and may distort the layout. This avoids NullPointerExceptions
      fillCells(currRow, currCol, rowHeight, colWidth, component);

      // find the next empty cell
      Point np = findNextEmpty(currRow, currCol);
      if (np != null) {
        currRow = np.x;
        currCol = np.y;
      }
    }

    profiler.register(handle2);

    // now that we have calculated all columns and rows, we can
    // easily finish our calculations by adding up all column widths
    // and row heights
    Dimension dim = new Dimension();
    if (!equalSize) {
        for (int i = 0; i < spanCount; i++)
            dim.width += columnWidths[i];
    } else {
        // Equal size uses the widest single column for all; e.g. 80 across 3 columns gives 240.
        dim.width = columnRefWidth * spanCount;
    }
    for (int i = 0; i < rowHeights.size(); i++)
       dim.height += ((Integer)rowHeights.elementAt(i)).intValue();

    // account for the insets of the container and margins
    Insets ins = parent.getInsets();
    dim.width  += ins.left + ins.right;
    dim.height += ins.top + ins.bottom;

    // account for additional row and column gaps
    dim.width  += vgap * (spanCount - 1);
    // hgap separates rows and vgap separates columns here; cells.size() is the row count built by
    // the second pass.
    dim.height += hgap * (cells.size() - 1);

    // we may need to redistribute to fill container
    if (hasExtraSpace()) {
        // Runs after the expand flags are collected and only adds to them: the rightmost column
        // with nonzero width is marked.
        for (int i = columnWidths.length - 1; i >= 0; i--) {
            if (columnWidths[i] > 0) {
                expandColumns[i] = true;
                break;
            }
        }
    }

    profiler.register(handle);

    return dim;
  }

  /** LayoutManager. Computes the minimum window size. We just return 10x10. */
  public Dimension minimumLayoutSize (Container parent) {
    return new Dimension(10,10);
  }

  /** LayoutManager. Computes the maximum window size. */
  public Dimension maximumLayoutSize (Container parent) {
    return new Dimension(32767,32767);
  }

  /** LayoutManager. */
  public void removeLayoutComponent (java.awt.Component comp) {
  }

  /** LayoutManager. */
  public void addLayoutComponent (String name, Component comp)
  {
    // nothing to do here...
  }

  /** We store a copy of the constraints in a table. */
  public void addLayoutComponent (java.awt.Component comp, Object constraints) {
    // Other constraint types, including null, are ignored; the component then gets defaults on
    // first lookup.
    if (!(constraints instanceof LayoutSpec)) {
      return;
    }

    LayoutSpec cs = (LayoutSpec)constraints;

    // Constraints are copied into a new LayoutSpec, so later edits to the caller's object do not
    // reach this layout.
    constraintsMap.put(comp,
        new LayoutSpec(cs.width, cs.height, cs.x, cs.y, cs.expand, cs.fill,
                      0));
  }

  /** LayoutManager. Called by Swing/AWT to lay out the container. */
  public void layoutContainer (Container parent) {
    // first, compute all necessary sizes that we need for drawing
    Insets ins  = parent.getInsets();
    Dimension s = parent.getSize();
    s.width  -= ins.left + ins.right;
    s.height -= ins.top + ins.bottom;

    // This call rebuilds columnWidths, rowHeights, the expand flags and cellConstraints read
    // below, so it must come first.
    Dimension d = preferredLayoutSize(parent);
    d.width  -= ins.left + ins.right;
    d.height -= ins.top + ins.bottom;

    // calculate the width and height of the rows and columns
    int hspace  = 0;
    int vspace  = 0;
    int[] rsizes= new int[spanCount];

    for (int i = 0; i < rsizes.length; i++)
       rsizes[i] = columnWidths[i];

    // Gaps are removed from both sizes, so hspace and vspace below measure only spare space.
    s.width  -= vgap * (spanCount - 1);
    s.height -= hgap * (cells.size() - 1);
    d.width  -= vgap * (spanCount - 1);
    d.height -= hgap * (cells.size() - 1);
    if (equalSize) {
      // the integer division may leave a few pixels of the container width unused
      for (int v = 0; v < spanCount; v++) {
        rsizes[v] = s.width / spanCount;
      }
    } else {
      // hspace is negative when the container is smaller than preferred, which then shrinks the
      // expanding columns.
      hspace = s.width - d.width;
      int       expandCount = 0;
      for (int c = 0; c < spanCount; c++) {
        if (expandColumns[c]) {
          expandCount++;
        }
      }

      if (expandCount > 0) {
        // Spare width is shared evenly; e.g. 51 over 2 expanding columns adds 25 each, leaving 1
        // pixel unused.
        int         dtemp = hspace / expandCount;
        for (int c = 0; c < spanCount; c++) {
          if (expandColumns[c]) {
            rsizes[c] += dtemp;
          }
        }
      }
    }

    // now do the same for the rows sizes
    int[] csizes = new int[rowHeights.size()];
    for (int i = 0; i < csizes.length; i++) {
      csizes[i] = ((Integer)rowHeights.elementAt(i)).intValue();
    }
    vspace = s.height - d.height;

    int expandcount = 0;

    for (int c = 0; c < expandRows.size(); c++) {
      if (((Boolean)expandRows.elementAt(c)).booleanValue()) {
        expandcount++;
      }
    }

    if (expandcount > 0) {
      // Rows share spare height the same way, including negative space when the container is
      // short.
      int l = vspace / expandcount;
      for (int c = 0; c < rowHeights.size(); c++) {
        if (((Boolean)expandRows.elementAt(c)).booleanValue()) csizes[c] += l;
      }
    }

    // finally we can calculate the bounding boxes and change
    // the components' bounds
    int row       = 0;
    int col       = 0;
    int x         = ins.left;
    int y         = ins.top;

    // the cell table is rebuilt while placing the components
    cells = new Vector();

    // Placement follows the same findNextEmpty sequence as preferredLayoutSize, so indexes line up
    // with the cached tables.
    int count = countComponents(parent);

    for (int idx = 0; idx < count; idx++) {
      Object component = getComponent(parent, idx, row, col);
      if (null == component) continue;

      // Read by component index, which works because the cached tables hold one entry per index
      // including null ones.
      LayoutSpec cs = (LayoutSpec)cellConstraints.elementAt(idx);

      int colSpan = cs.height;
      // Can't use more columns than exist
      if (colSpan > spanCount - col) colSpan = spanCount - col;

      // get the current cell's extent and target extent
      int cw = 0;
      int lcol = col + colSpan;
      // Spanned columns add their widths plus the gaps between them; e.g. 50 and 60 with vgap 10
      // give 120. Rows below add up the same way with hgap.
      cw = rsizes[col];
      for (int c = col + 1; c < lcol; c++) {
         cw += rsizes[c] + vgap;
      }

      int rowSpan = cs.width;
      int ch = 0;
      int lrow = row + rowSpan;
      ch = csizes[row];
      for (int r = row + 1; r < lrow; r++) {
        ch = ch + csizes[r] + hgap;
      }

      // get the current component's bounding box
      int tx = x;
      int ty = y;
      int tw = cw;
      int th = ch;

      // alignment 1 = center, 2 = right/bottom, 3 = fill the cell, otherwise left/top
      Dimension pss = (Dimension)preferredSizes.elementAt(idx);

      // cs.y is the horizontal and cs.x the vertical alignment. Unless it fills, the component
      // shrinks to its preferred size: cell 120, width 80, centred, gives offset 20.
      if (cs.y != 3) {
        tw = Math.min(tw, pss.width);
        if (cs.y == 1) tx += (cw - tw)/2;
        else if (cs.y == 2) tx += cw - tw;
      }
      if (cs.x != 3) {
        th = Math.min(th, pss.height);
        if (cs.x == 1) ty += (ch-th)/2;
        else if (cs.x == 2) ty += ch - th;
      }

      // set the bounds of the current component
      setComponentBounds(component, tx, ty, tw, th, row, col);

      fillCells(row, col, rowSpan, colSpan, component);

      // find the next empty cell
      Point np = findNextEmpty(row, col);
      if (np != null) {
        row = np.x;
        col = np.y;

        // recalculate x/y reference data
        x = ins.left;
        y = ins.top;
        // x and y are recomputed from the insets because the next cell may start a new row.
        for (int c = 0; c < col; c++) {
          x += rsizes[c] + vgap;
        }
        for (int r = 0; r < row; r++) {
          y += csizes[r] + hgap;
        }
      }
    }  //end for
  }

  /** Sets the bounds of the component. */
  protected void setComponentBounds (Object component,
                                     int x,
                                     int y,
                                     int width,
                                     int height,
                                     int row,
                                     int column) {
    Component comp = (Component)component;
    // Every object returned by getComponent must be a Component unless this method is overridden.
    comp.setBounds(x,y,width,height);
  }

  /** LayoutManager2. Another method we actually don't need to do anything with in here. */
  public void invalidateLayout (Container target) {
  }

  /** LayoutManager2. Not required for now. */
  public float getLayoutAlignmentX (Container target) {
    return 0f;
  }

  /** LayoutManager2. Another method we don't need to do anything with in here. */
  public float getLayoutAlignmentY (Container target) {
    return 0f;
  }

}
