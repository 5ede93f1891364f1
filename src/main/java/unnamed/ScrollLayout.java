/*
 * Keeps one component per constraint name and arranges them around the viewport. The preferred
 * size sums the insets, the full content size, the header sizes and, only in always-visible mode,
 * the scroll bar sizes. layoutContainer decides which bars are needed by measuring the ScrollPanel
 * content at the available width, then gives every part its bounds from the space that remains.
 * The parent must be a ScrollPane and the viewport a ScrollPanel, because both are cast.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Layout of a ScrollPane: the viewport in the middle, the column header above it, the row
 * header to its left, the scroll bars right and below (shown only when the view does not
 * fit, or always when the pane asks for it) and the two corners between them.
 * Components are added with the constraints "VIEWPORT", "VERTICAL_SCROLLBAR",
 * "HORIZONTAL_SCROLLBAR", "COLUMN_HEADER", "ROW_HEADER", "LOWER_RIGHT_CORNER" and
 * "UPPER_RIGHT_CORNER".
 */
public class ScrollLayout implements LayoutManager {
    private Component viewport;
    private Component verticalScrollBar;
    private Component horizontalScrollBar;
    private Component columnHeader;
    private Component rowHeader;
    private Component lowerRightCorner;
    private Component upperRightCorner;

    /**
     * Unknown names are ignored, and a second component under the same name replaces the first.
     */
    public void addLayoutComponent(String name, Component comp) {
        if ("VIEWPORT".equals(name)) {
            viewport = comp;
        } else if ("VERTICAL_SCROLLBAR".equals(name)) {
            verticalScrollBar = comp;
        } else if ("HORIZONTAL_SCROLLBAR".equals(name)) {
            horizontalScrollBar = comp;
        } else if ("COLUMN_HEADER".equals(name)) {
            columnHeader = comp;
        } else if ("ROW_HEADER".equals(name)) {
            rowHeader = comp;
        } else if ("LOWER_RIGHT_CORNER".equals(name)) {
            lowerRightCorner = comp;
        } else if ("UPPER_RIGHT_CORNER".equals(name)) {
            upperRightCorner = comp;
        }
    }

    /**
     * Matched by identity; only the first slot holding the component is cleared.
     */
    public void removeLayoutComponent(Component comp) {
        if (comp == viewport) {
            viewport = null;
        } else if (comp == verticalScrollBar) {
            verticalScrollBar = null;
        } else if (comp == horizontalScrollBar) {
            horizontalScrollBar = null;
        } else if (comp == columnHeader) {
            columnHeader = null;
        } else if (comp == rowHeader) {
            rowHeader = null;
        } else if (comp == lowerRightCorner) {
            lowerRightCorner = null;
        } else if (comp == upperRightCorner) {
            upperRightCorner = null;
        }
    }

    public Dimension preferredLayoutSize(Container parent) {
        Insets insets = parent.getInsets();
        Dimension size = new Dimension(insets.left + insets.right, insets.top + insets.bottom);
        if (viewport != null) {
            // Uses the size of the whole content rather than the viewport's own preferred size, so
            // the pane asks for room for everything.
            Dimension view = ((ScrollPanel) viewport).getContentPreferredSize();
            size.width += view.width;
            size.height += view.height;
        }
        if (rowHeader != null) {
            size.width += rowHeader.getPreferredSize().width;
        }
        if (columnHeader != null) {
            size.height += columnHeader.getPreferredSize().height;
        }
        if (((ScrollPane) parent).isScrollbarsAlwaysVisible()) {
            if (verticalScrollBar != null) {
                size.width += verticalScrollBar.getPreferredSize().width;
            }
            if (horizontalScrollBar != null) {
                size.height += horizontalScrollBar.getPreferredSize().height;
            }
        }
        return size;
    }

    public Dimension minimumLayoutSize(Container parent) {
        Insets insets = parent.getInsets();
        Dimension size = new Dimension(insets.left + insets.right, insets.top + insets.bottom);
        // The minimum leaves no room for the view or the headers, only the insets and the bars.
        if (verticalScrollBar != null) {
            size.width += verticalScrollBar.getMinimumSize().width;
        }
        if (horizontalScrollBar != null) {
            size.height += horizontalScrollBar.getMinimumSize().height;
        }
        return size;
    }

    public void layoutContainer(Container parent) {
        ScrollPane pane = (ScrollPane) parent;
        Insets insets = parent.getInsets();
        int x = insets.left;
        int y = insets.top;
        int width = pane.getWidth() - insets.left - insets.right;
        int height = pane.getHeight() - insets.top - insets.bottom;

        // Hidden headers take no space, but they are still given zero-sized bounds below.
        int headerHeight = columnHeader != null && columnHeader.isVisible()
                ? columnHeader.getPreferredSize().height : 0;
        int headerWidth = rowHeader != null && rowHeader.isVisible()
                ? rowHeader.getPreferredSize().width : 0;
        int barWidth = verticalScrollBar != null ? verticalScrollBar.getPreferredSize().width : 0;
        int barHeight = horizontalScrollBar != null ? horizontalScrollBar.getPreferredSize().height : 0;

        int viewWidth = width - headerWidth;
        int viewHeight = height - headerHeight;
        boolean always = pane.isScrollbarsAlwaysVisible();
        boolean vertical = verticalScrollBar != null && always;
        boolean horizontal = horizontalScrollBar != null && always;
        // Example with 16-pixel bars and a 200x100 view: content measuring 210x90 needs no
        // vertical bar at first, then needs a horizontal one (210 > 200), and that makes a
        // vertical one needed too (90 > 100 - 16).
        if (viewport != null && !always) {
            ScrollPanel panel = (ScrollPanel) viewport;
            Dimension content = panel.computePreferredSize(viewWidth);
            vertical = verticalScrollBar != null && content.height > viewHeight;
            if (vertical) {
                // The content is measured again at the narrower width, since content that wraps
                // can grow taller or wider.
                content = panel.computePreferredSize(viewWidth - barWidth);
            }
            horizontal = horizontalScrollBar != null && content.width > viewWidth - (vertical ? barWidth : 0);
            if (horizontal && !vertical) {
                // The content is not measured again here, so the horizontal decision stays based
                // on the wider measurement.
                vertical = verticalScrollBar != null && content.height > viewHeight - barHeight;
            }
        }
        if (vertical) {
            viewWidth -= barWidth;
        }
        if (horizontal) {
            viewHeight -= barHeight;
        }
        // Clamped so that a pane smaller than its headers and bars never gives a negative size.
        viewWidth = Math.max(0, viewWidth);
        viewHeight = Math.max(0, viewHeight);

        int viewX = x + headerWidth;
        int viewY = y + headerHeight;
        if (viewport != null) {
            viewport.setBounds(viewX, viewY, viewWidth, viewHeight);
        }
        if (columnHeader != null) {
            columnHeader.setBounds(viewX, y, viewWidth, headerHeight);
        }
        if (rowHeader != null) {
            rowHeader.setBounds(x, viewY, headerWidth, viewHeight);
        }
        // Bars get bounds whether they are shown or hidden, so showing one later needs no extra
        // layout step.
        if (verticalScrollBar != null) {
            verticalScrollBar.setVisible(vertical);
            verticalScrollBar.setBounds(viewX + viewWidth, viewY, barWidth, viewHeight);
        }
        if (horizontalScrollBar != null) {
            horizontalScrollBar.setVisible(horizontal);
            horizontalScrollBar.setBounds(viewX, viewY + viewHeight, viewWidth, barHeight);
        }
        if (upperRightCorner != null) {
            // The upper corner is shown only when there is a vertical bar and a visible column
            // header to sit next to it.
            upperRightCorner.setVisible(vertical && headerHeight > 0);
            upperRightCorner.setBounds(viewX + viewWidth, y, barWidth, headerHeight);
        }
        if (lowerRightCorner != null) {
            // The lower corner fills the square where the two bars meet, so it is shown only when
            // both are.
            lowerRightCorner.setVisible(vertical && horizontal);
            lowerRightCorner.setBounds(viewX + viewWidth, viewY + viewHeight, barWidth, barHeight);
        }
    }
}
