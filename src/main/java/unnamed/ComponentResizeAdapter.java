/*
 * Relays each resize event of the component it listens to into a doLayout call on the
 * LayeredContainer given at construction, so that container's layout is recomputed whenever the
 * size changes.
 */
package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Component adapter for resize event of root pane
 * 
 */
class ComponentResizeAdapter extends ComponentAdapter {

  private final LayeredContainer owner;
  
  ComponentResizeAdapter(final LayeredContainer owner) {
    super();
    this.owner = owner;
  }
  
  public void componentResized(final ComponentEvent event) {
    owner.doLayout();
  }
}
