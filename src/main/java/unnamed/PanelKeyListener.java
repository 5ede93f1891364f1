/*
 * Focus manager for a client panel that orders components by tab index. Client components report
 * their own preferred index, and other Swing components read an Integer client property. Anything
 * else, or a Swing component without that property, gets -1.
 */
package unnamed;

import com.obnonor.client.applet.ClientPanel;

import java.awt.Component;
import java.awt.event.KeyListener;

import javax.swing.JComponent;

public class PanelKeyListener extends FocusManager2 implements KeyListener {
  protected PanelKeyListener(ClientPanel panel) {
    super(panel);
  }

  protected int getTabIndex(Component component) {
    if (component instanceof ClientComponent) {
      return ((ClientComponent) component).getPreferredIndex();
    } else {
      if (this.isFocusRoot(component)) {
        Integer tabIndex = (Integer) ((JComponent) component).getClientProperty(AttributeNames.CLIENT_PROPERTY);
        if (tabIndex != null) {
          return tabIndex;
        }
      }

      return -1;
    }
  }

  protected boolean isFocusRoot(Component component) {
    return component instanceof JComponent;
  }
}
