/*
 * Runnable, queued by AppletPanel.scheduleFocusUpdate, that turns on accessibility support for the
 * session's focused component when it is a ClientComponent with an accessible helper; otherwise
 * running it does nothing.
 */
package com.obnonor.client.applet;

import java.awt.Component;

import unnamed.AccessibleSupport;
import unnamed.ClientComponent;

class ComponentFocusTask implements Runnable
{
  private final AppletPanel panel;
  
  ComponentFocusTask(AppletPanel panel) {
    this.panel = panel;
  }
  public void run()
  {
    if (panel.session.getUiContext().getFocusManager().getFocusedComponent() != null) {
      Component focusedComponent = panel.session.getUiContext().getFocusManager().getFocusedComponent();
      if (focusedComponent instanceof ClientComponent) {
        AccessibleSupport support = ((ClientComponent)focusedComponent).getAccessibleHelper();
        if (support != null)
          support.setAccessibleEnabled(true);
      }
    }
  }
}
