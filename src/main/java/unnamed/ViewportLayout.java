package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;

/**
 * Layout of a ScrollPanel: the single view gets its preferred size (at least the size of
 * the panel) and is placed at the panel's view offset.
 */
public class ViewportLayout implements LayoutManager {

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        return ((ScrollPanel) parent).getContentPreferredSize();
    }

    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(0, 0);
    }

    public void layoutContainer(Container parent) {
        ScrollPanel panel = (ScrollPanel) parent;
        Component view = panel.getView();
        if (view == null) {
            return;
        }
        Dimension extent = panel.getViewportSize();
        Dimension size = panel.computePreferredSize(extent.width);
        size = new Dimension(Math.max(size.width, extent.width), Math.max(size.height, extent.height));

        // keep the offset, but never scroll past the end of the view
        Point offset = panel.getViewOffset();
        offset.x = Math.max(0, Math.min(offset.x, size.width - extent.width));
        offset.y = Math.max(0, Math.min(offset.y, size.height - extent.height));
        view.setBounds(-offset.x, -offset.y, size.width, size.height);
    }
}
