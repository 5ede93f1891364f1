/*
 * Flow layout that lines visible components up in rows (orientation 2) or columns (orientation 1)
 * and wraps to a new row or column when the next component would pass the available width or
 * height. layoutContainer sizes each component to its preferred size, groups them into runs, and
 * hands each run to placeComponents, which offsets the run by the alignment and centres each
 * component across the run. preferredLayoutSize and minimumLayoutSize assume a single unwrapped
 * line, while computeWrappedSize repeats the wrap pass against a size hint to report the space
 * needed. Setters store the value and then call RefreshingBorderLayout.refreshContainer on the
 * container given to setContainer.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

public class OrientedFlowLayout implements LayoutManager, CustomLayoutSizer
{
  // 0 = left/top, 1 = center, 2 = right/bottom
  private int alignment = 0;
  // 2 = horizontal, 1 = vertical
  private int orientation = 2;
  /**
   * Used between neighbours and also as an outer margin on both sides of the content.
   */
  private int horizontalGap;
  private int verticalGap;
  private Container container;


  public OrientedFlowLayout()
  {
    // Left/top alignment with 5-pixel gaps; orientation stays horizontal.
    this(0, 5, 5);
  }

  public OrientedFlowLayout(int alignment)
  {
    this(alignment, 5, 5);
  }

  public void setContainer(Container container)
  {
    this.container = container;
  }


  public OrientedFlowLayout(int alignment, int hgap, int vgap)
  {
    horizontalGap = hgap;
    verticalGap = vgap;
    this.alignment = alignment;
  }

  public void setAlignment(int align)
  {
    this.alignment = align;

    RefreshingBorderLayout.refreshContainer(container);
  }

  public void setOrientation(int orient)
  {
    this.orientation = orient;

    RefreshingBorderLayout.refreshContainer(container);
  }

  public int getOrientation()
  {
    return this.orientation;
  }

  public void setHorizontalGap(int hgap)
  {
    this.horizontalGap = hgap;
    RefreshingBorderLayout.refreshContainer(container);
  }

  public void setVerticalGap(int vgap)
  {
    this.verticalGap = vgap;
    RefreshingBorderLayout.refreshContainer(container);
  }

  public void addLayoutComponent(String name, Component comp)
  {
  }

  public void removeLayoutComponent(Component comp)
  {
  }

  public Dimension calculateSize(Container target, Dimension hint)
  {
    // A null hint or one with no positive side falls back to the single-line preferred size.
    if (hint != null && (hint.width > 0 || hint.height > 0))
    {
      return computeWrappedSize(target, hint);
    }
    else
    {
      return preferredLayoutSize(target);
    }
  }


  public Dimension preferredLayoutSize(Container target)
  {
    synchronized (target.getTreeLock())
    {
      Dimension dim = new Dimension(0, 0);

      int n = target.getComponentCount();

      // The gap goes only between visible components, so hidden ones add none. Example: visible
      // widths 10, 20 and 30 with gap 5 give 10+5+20+5+30 = 70, plus 2*5 margin = 80 with zero
      // insets.
      boolean firstVisibleComponent = true;
      for (int compIdx = 0; compIdx < n; compIdx++)
      {
        Component m = ClientComponent.getVisibleComponent(target, compIdx);

        if (null != m)
        {
          Dimension d = m.getPreferredSize();


          if (orientation == 2)
          {
            dim.height = Math.max(dim.height, d.height);
            if (firstVisibleComponent)
            {
              firstVisibleComponent = false;
            }
            else
            {
              dim.width += horizontalGap;
            }
            dim.width += d.width;
          }
          else if (orientation == 1)
          {
            dim.width = Math.max(dim.width, d.width);
            if (firstVisibleComponent)
            {
              firstVisibleComponent = false;
            }
            else
            {
              dim.height += verticalGap;
            }
            dim.height += d.height;
          }
        }
      }

      Insets insets = target.getInsets();
      // The gaps are added twice as margins on both sides.
      dim.width += insets.left + insets.right + horizontalGap * 2;
      dim.height += insets.top + insets.bottom + verticalGap * 2;


      return dim;
    }
  }

  public Dimension minimumLayoutSize(Container target)
  {
    synchronized (target.getTreeLock())
    {
      Dimension dim = new Dimension(0, 0);
      int n = target.getComponentCount();

      for (int compIdx = 0; compIdx < n; compIdx++)
      {
        Component m = ClientComponent.getVisibleComponent(target, compIdx);

        if (null != m)
        {
          Dimension d = m.getMinimumSize();

          if (orientation == 2)
          {
            dim.height = Math.max(dim.height, d.height);
            if (compIdx > 0)
            {
              dim.width += horizontalGap;
            }
            dim.width += d.width;
          }
          else if (orientation == 1)
          {
            dim.width = Math.max(dim.width, d.width);
            if (compIdx > 0)
            {
              dim.height += verticalGap;
            }
            dim.height += d.height;
          }
        }
      }
      Insets insets = target.getInsets();
      dim.width += insets.left + insets.right + horizontalGap * 2;
      dim.height += insets.top + insets.bottom + verticalGap * 2;
      return dim;
    }
  }

  /**
   * Positions the elements in the specified row or column according to the alignment,
   * distributing any slack.
   *
   * @param target   the container being laid out
   * @param x        the x coordinate
   * @param y        the y coordinate
   * @param width    the width dimensions
   * @param height   the height dimensions
   * @param rowStart the beginning of the row
   * @param rowEnd   the the ending of the row
   */
  private void placeComponents(Container target,
                               int x, int y, int width, int height,
                               int rowStart, int rowEnd)
  {
    synchronized (target.getTreeLock())
    {
      // Alignment shifts the run start by the slack passed in as width or height, not by the full
      // row size: with slack 40, centre (1) adds 20 and right (2) adds 40.
      if (orientation == 2)
      {
        switch (alignment)
        {
          case 1:
          {
            x += width / 2;
            break;
          }
          case 2:
          {
            x += width;
            break;
          }
          default:
          {
            // leave x alone
            break;
          }
        }
        // Relies on the sizes set by layoutContainer before this call, since positions come from
        // getBounds.
        for (int i = rowStart; i < rowEnd; i++)
        {
          Component m = ClientComponent.getVisibleComponent(target, i);
          int popupAdj = 0;
          // Popup buttons sit verticalGap higher than the centred position.
          if (m instanceof PopupButton)
          {
            popupAdj = verticalGap;
          }


          if (null != m)
          {
            Rectangle bounds = m.getBounds();
            // Centred in the row height: a 20-high component in a 30-high row lands 5 below y.
            m.setLocation(x, y + (height - bounds.height) / 2 - popupAdj);
            x += bounds.width + horizontalGap;
          }
        }
      }
      else if (orientation == 1)
      {
        switch (alignment)
        {
          case 1:
          {
            y += height / 2;
            break;
          }
          case 2:
          {
            y += height;
            break;
          }
          default:
          {
            // leave y alone
            break;
          }
        }
        for (int i = rowStart; i < rowEnd; i++)
        {
          Component m = ClientComponent.getVisibleComponent(target, i);

          if (null != m)
          {
            Rectangle bounds = m.getBounds();
            // Centred across the column width, the vertical counterpart of the row case.
            m.setLocation(x + (width - bounds.width) / 2, y);
            y += bounds.height + verticalGap;
          }
        }
      }
    }
  }

  public void layoutContainer(Container target)
  {
    // Container bounds are read before taking the tree lock.
    Rectangle bounds = target.getBounds();
    synchronized (target.getTreeLock())
    {


      Insets insets = target.getInsets();
      int nmembers = target.getComponentCount();


      if (orientation == 2)
      {
        // Width left for components after insets and the two outer gap margins.
        int maxWidth = bounds.width - (insets.left + insets.right + horizontalGap * 2);

        // x is the width used in the current row; it starts at 0 so the first component of a row
        // always fits, even when wider than maxWidth.
        int x = 0;
        int y = insets.top + verticalGap;
        int rowh = 0;
        int start = 0;

        Component m = null;
        Dimension d = null;

        int uniformHeight = 0;
        // Inside a WrapPanel every component gets the height of the tallest visible one.
        if (target instanceof WrapPanel)
        {
          for (int i = 0; i < nmembers; i++)
          {
            m = ClientComponent.getVisibleComponent(target, i);
            if (m != null)
            {
              Dimension testDim = m.getPreferredSize();
              uniformHeight = Math.max(uniformHeight, testDim.height);
            }

          }


        }

        for (int i = 0; i < nmembers; i++)
        {
          m = ClientComponent.getVisibleComponent(target, i);
          if (null != m)
          {
            d = m.getPreferredSize();

            // preferred width; height is uniform inside a WrapPanel, preferred otherwise
            if (target instanceof WrapPanel)
            {
              m.setSize(d.width, uniformHeight);
            }
            else
            {
              m.setSize(d.width, d.height);
            }

            // Example with maxWidth 100 and gap 5: x = 50 and a 40-wide component gives 90 <= 100,
            // so it joins the row and x becomes 95; a further 10-wide one gives 105 and starts a
            // new row.
            if ((x == 0) || ((x + d.width) <= maxWidth))
            {
              if (x > 0)
              {
                x += horizontalGap;
              }
              x += d.width;
              rowh = Math.max(rowh, m.getSize().height);
            }
            else
            {
              // Flushes components start to i-1, then opens a new row holding only the current
              // component, placed one gap below the previous row.
              placeComponents(target,
                              insets.left + horizontalGap, y,
                              maxWidth - x, rowh, start, i);
              x = d.width;
              y += verticalGap + rowh;
              rowh = m.getSize().height;
              start = i;
            }
          }
        }
        // The last row is always flushed; with no visible components the range holds nothing to
        // place.
        placeComponents(target,
                        insets.left + horizontalGap, y,
                        maxWidth - x, rowh, start, nmembers);


        // d is non-null only if a visible component was seen; the reported height is the bottom of
        // the last row, y + rowh, without the bottom inset.
        if (d != null && target instanceof WrapPanel)
        {
          // report the laid-out height to the panel while it is marked busy
          ((WrapPanel) target).setBusy(true);
          ((ClientComponent) target).setFixedHeight(y + rowh);
          ((WrapPanel) target).setBusy(false);
        }
      }
      else if (orientation == 1)
      {
        // Columns mirror rows: x here is the height used in the current column and y is the left
        // edge of the column.
        int maxHeight = bounds.height - (insets.top + insets.bottom + verticalGap * 2);
        int x = 0;
        int y = insets.left + horizontalGap;
        int columnWidth = 0;
        int start = 0;

        for (int i = 0; i < nmembers; i++)
        {
          Component m = ClientComponent.getVisibleComponent(target, i);
          if (null != m)
          {
            Dimension d = m.getPreferredSize();
            m.setSize(d.width, d.height);

            if ((x == 0) || ((x + d.height) <= maxHeight))
            {
              if (x > 0)
              {
                x += verticalGap;
              }
              x += d.height;
              columnWidth = Math.max(columnWidth, d.width);
            }
            else
            {
              // Passes the column left edge as x and the vertical slack as height, so alignment
              // shifts the column down.
              placeComponents(target,
                              y, insets.top + verticalGap,
                              columnWidth, maxHeight - x, start, i);
              x = d.height;
              y += horizontalGap + columnWidth;
              columnWidth = d.width;
              start = i;
            }
          }
        }
        placeComponents(target,
                        y, insets.top + verticalGap,
                        columnWidth, maxHeight - x, start, nmembers);
      }
    }
  }


  /**
   * Calculate the size required to fit all the elements in the
   * container without clipping.
   *
   * @param target the container which needs to be laid out
   * @param hint   the width and/or height to wrap to, where greater than zero
   */
  public Dimension computeWrappedSize(Container target, Dimension hint)
  {
    // A side with no positive hint stays at Integer.MAX_VALUE, so that direction never wraps.
    Rectangle bounds = new Rectangle(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
    if (hint.width > 0)
    {
      bounds.width = hint.width;
    }
    if (hint.height > 0)
    {
      bounds.height = hint.height;
    }
    synchronized (target.getTreeLock())
    {


      Insets insets = target.getInsets();
      // Starts at the insets alone, which is also the result when no component is visible or the
      // orientation is neither 1 nor 2.
      Dimension totalDim = new Dimension(insets.left + insets.right, insets.top + insets.bottom);
      int nmembers = target.getComponentCount();


      if (orientation == 2)
      {
        int maxWidth = bounds.width - (insets.left + insets.right + horizontalGap * 2);
        int x = 0;
        int y = insets.top + verticalGap;
        int rowh = 0;


        for (int i = 0; i < nmembers; i++)
        {
          Component m = ClientComponent.getVisibleComponent(target, i);
          if (null != m)
          {
            Dimension d = m.getPreferredSize();


            if ((x == 0) || ((x + d.width) <= maxWidth))
            {
              if (x > 0)
              {
                x += horizontalGap;
              }
              x += d.width;
              rowh = Math.max(rowh, d.height);

              // Width counts both insets and both gap margins; height adds the bottom inset and
              // one gap because y already holds the top inset and gap. Example with zero insets
              // and gap 5: a 20-high first row gives 5+20+5 = 30; a 30-high second row starts at y
              // = 30 and gives 30+30+5 = 65.
              totalDim.width = Math.max(totalDim.width, x + insets.left + insets.right + horizontalGap * 2);
              totalDim.height = Math.max(totalDim.height, y + rowh + insets.bottom + verticalGap);

            }
            else
            {
              x = d.width;
              y += verticalGap + rowh;
              rowh = d.height;

              totalDim.width = Math.max(totalDim.width, x + insets.left + insets.right + horizontalGap * 2);
              totalDim.height = Math.max(totalDim.height, y + rowh + insets.bottom + verticalGap);
            }
          }
        }

      }
      else if (orientation == 1)
      {
        int maxHeight = bounds.height - (insets.top + insets.bottom + verticalGap * 2);
        int x = 0;
        int y = insets.left + horizontalGap;
        int columnWidth = 0;


        for (int i = 0; i < nmembers; i++)
        {
          Component m = ClientComponent.getVisibleComponent(target, i);
          if (null != m)
          {
            Dimension d = m.getPreferredSize();


            if ((x == 0) || ((x + d.height) <= maxHeight))
            {
              if (x > 0)
              {
                x += verticalGap;
              }
              x += d.height;
              columnWidth = Math.max(columnWidth, d.width);
              // Column case: height grows with the column contents, width with each new column
              // edge plus its widest member.
              totalDim.height = Math.max(totalDim.height, x + insets.top + insets.bottom + verticalGap * 2);
              totalDim.width = Math.max(totalDim.width, y + columnWidth + insets.right + horizontalGap);

            }
            else
            {
              x = d.height;
              y += horizontalGap + columnWidth;
              columnWidth = d.width;

              totalDim.height = Math.max(totalDim.height, x + insets.top + insets.bottom + verticalGap * 2);
              totalDim.width = Math.max(totalDim.width, y + columnWidth + insets.right + horizontalGap);
            }
          }
        }
      }

      return totalDim;

    }
  }
}
