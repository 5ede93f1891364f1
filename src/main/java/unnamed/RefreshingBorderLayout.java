package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

/**
 * Gap and constraint changes notify the container to lay out again. Nothing is notified until
 * setContainer has been called, or for a container that is not a ClientComponent.
 */
public class RefreshingBorderLayout extends BorderLayout implements ContainerProcessor {
    // The container refreshed when gaps or constraints change.
    private Container container;

    public void setContainer(Container container) {
        this.container = container;
    }

    public void setHgap(int hgap) {
        super.setHgap(hgap);
        refreshContainer(container);
    }

    public void setVgap(int vgap) {
        super.setVgap(vgap);
        refreshContainer(container);
    }

    public static void refreshContainer(Container container) {
        if (container != null) {
            // When the gaps change, we want to validate again.
            if (container instanceof ClientComponent) {
                ((ClientComponent) container).notifyLayoutChanged();
            }
        }
    }

    /**
     * Re-adds a component with new constraints and refreshes the container.
     *
     * @param comp The comp to add.
     * @param constraints The constraints to add it with.
     */
    public void addRefreshing(Component comp, Object constraints) {
        // Removing first clears the component from its previous region before it is added under
        // the new constraints.
        removeLayoutComponent(comp);
        addLayoutComponent(comp, constraints);
        refreshContainer(container);
    }

}
