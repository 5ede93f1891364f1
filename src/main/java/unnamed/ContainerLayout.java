/*
 * Lays out the children of a container: the owner component fills the area inside the insets,
 * BaseMenu children get their preferred size, and InternalWindow children are sized and placed
 * according to their state and their moved, resized and locked flags. Any other child keeps its
 * bounds. Only visible children, as returned by ClientComponent.getVisibleComponent, are touched.
 * The minimum and preferred sizes reported for the container are always 0 by 0, and adding or
 * removing components leaves no state here.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

public class ContainerLayout implements LayoutManager
{
    /**
     * Null until setOrowner is called; while null, no child gets the fill-the-insets treatment.
     */
    private ClientComponent owner;
    
    public ContainerLayout() {
        this.owner = null;
    }
    
    public void layoutContainer(final Container container) {
        final Rectangle bounds = container.getBounds();
        final Insets insets = container.getInsets();
        for (int i = 0; i < container.getComponentCount(); ++i) {
            final Component visibleComponent = ClientComponent.getVisibleComponent(container, i);
            if (null != visibleComponent) {
                if (visibleComponent == this.owner) {
                    // Example: a 400 by 300 container with insets of 5 on each side gives the
                    // owner the bounds (5, 5, 390, 290).
                    visibleComponent.setBounds(insets.left, insets.top, bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
                }
                else if (visibleComponent instanceof BaseMenu) {
                    visibleComponent.setSize(visibleComponent.getPreferredSize());
                }
                else if (visibleComponent instanceof InternalWindow) {
                    final InternalWindow internalWindow = (InternalWindow)visibleComponent;
                    // The border widths are read by index with the Style font constants; the same
                    // entries are added to the window's height in both the state 2 and the state 1
                    // branches.
                    final int[] borderWidths = internalWindow.getBorderHelper().getWidths();
                    final Dimension preferredSize = internalWindow.getPreferredSize();
                    if (internalWindow.getState() == 2) {
                        // fill the container, pushing the border outside its bounds
                        internalWindow.setLocation(-borderWidths[Style.FONT_BOLD_ITALIC], -borderWidths[Style.FONT_PLAIN]);
                        internalWindow.setSize(bounds.width + borderWidths[Style.FONT_BOLD_ITALIC] + borderWidths[Style.FONT_BOLD], bounds.height + borderWidths[Style.FONT_PLAIN] + borderWidths[Style.FONT_ITALIC]);
                    }
                    else if (internalWindow.getState() == 1) {
                        // State 1 keeps the current width and shrinks the height to the title
                        // bar's preferred height plus the two border widths.
                        internalWindow.setSize(internalWindow.getSize().width, internalWindow.getTitleBar().getPreferredSize().height + borderWidths[Style.FONT_PLAIN] + borderWidths[Style.FONT_ITALIC]);
                    }
                    else if (!internalWindow.isResized()) {
                        internalWindow.setSize(preferredSize);
                        if (!internalWindow.isMoved()) {
                            if (internalWindow.isLocked()) {
                                // Centers a locked window, clamped at 0: a 300-wide window in an
                                // 800-wide container goes to x 250, a 900-wide one to x 0 rather
                                // than -50.
                                internalWindow.setLocation(Math.max(0, (bounds.width - internalWindow.getBounds().width) / 2), Math.max(0, (bounds.height - internalWindow.getBounds().height) / 2));
                            }
                            else if (internalWindow.hasPositionBinding()) {
                                internalWindow.setLocation(internalWindow.getBoundLocation());
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returning 0 by 0 leaves the container's own size to its parent.
     */
    public Dimension minimumLayoutSize(final Container container) {
        return new Dimension(0, 0);
    }
    
    public Dimension preferredLayoutSize(final Container container) {
        return new Dimension(0, 0);
    }
    
    public void removeLayoutComponent(final Component component) {
    }
    
    public void addLayoutComponent(final String s, final Component component) {
    }
    
    public void setOwner(final ClientComponent owner) {
        this.owner = owner;
    }
}
