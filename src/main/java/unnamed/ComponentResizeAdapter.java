package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Component adapter for resize event of root pane
 * 
 */
class ComponentResizeAdapter extends ComponentAdapter {

  private final RootPane owner;
  
  ComponentResizeAdapter(final RootPane owner) {
    super();
    this.owner = owner;
  }
  
  public void componentResized(final ComponentEvent event) {
    owner.getResizeHandler().handleResize(event.getComponent());
  }
}
