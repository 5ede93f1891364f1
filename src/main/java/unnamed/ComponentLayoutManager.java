/*
 * Lays out children at their own positions rather than arranging them. Layout moves a
 * ClientComponent that has a position binding to its bound location, then sizes every child to its
 * preferred size, ignoring the parent's size. The preferred container size reaches the farthest
 * right and bottom edges of the visible children. The minimum size is always zero.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

public class ComponentLayoutManager implements LayoutManager {
    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public void layoutContainer(Container parent) {
        // Adjust the width and height of each component
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component cmp = parent.getComponent(i);
            // Adjust the position of this component
            if (cmp instanceof ClientComponent && ((ClientComponent) cmp).hasPositionBinding())
                cmp.setLocation(((ClientComponent) cmp).getBoundLocation());
            // Runs on every layout, so a child's size is reset each time and any size set by other
            // code is lost.
            cmp.setSize(cmp.getPreferredSize());
        }
    }

    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(0, 0);
    }

    public Dimension preferredLayoutSize(Container parent) {
        int maxWidth = 0;
        int maxHeight = 0;
        Insets insets = parent.getInsets();
        Dimension size = new Dimension(0, 0);
        Component children[] = parent.getComponents();
        for (int i = 0; i < children.length; i++) {
            Component prefChild = children[i];
            // Invisible children and ImeTextField children do not count.
            if (prefChild.isVisible() && !(prefChild instanceof ImeTextField)) {
                Rectangle bounds = prefChild.getBounds();
                // Takes the larger of the preferred and current size; e.g. a child at x=10 with
                // width 40 and preferred width 60 reaches 70.
                bounds.width = Math.max(prefChild.getPreferredSize().width, bounds.width);
                bounds.height = Math.max(prefChild.getPreferredSize().height, bounds.height);
                if (maxWidth < bounds.x + bounds.width)
                    maxWidth = bounds.x + bounds.width;
                if (maxHeight < bounds.y + bounds.height)
                    maxHeight = bounds.y + bounds.height;
            }
        }
        // Only the right and bottom insets are added, because child x and y already count from the
        // container's top-left corner.
        size.width = maxWidth + insets.right;
        size.height = maxHeight + insets.bottom;
        return size;
    }
}
