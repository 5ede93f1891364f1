/*
 * Panel used in the applet that hands input-method requests to the session's platform layer,
 * detaches that layer before the inherited teardown, and queues a ComponentFocusTask on the
 * session's UI update queue.
 */
package com.obnonor.client.applet;

import java.applet.Applet;
import java.awt.im.InputMethodRequests;
import java.util.Hashtable;

public class AppletPanel extends ClientPanel
{
  protected AppletPanel(Applet applet, Hashtable params) { super(applet, params); }
  
  public InputMethodRequests getInputMethodRequests() {
    if (session != null) {
      return session.getUiContext().getPlatformLayer();
    }
    
    return null;
  }
  
  public void destroy() {
    session.getUiContext().getPlatformLayer().detach();
    super.destroy();
  }
  
  protected void scheduleFocusUpdate() {
    if (session != null)
      session.getUiUpdateQueue().invokeLater(new ComponentFocusTask(this));
  }
}
