package com.obnonor.client.applet;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.util.Hashtable;

import unnamed.ClientDisplayService;

/**
 * The applet a browser's applet container loads. It puts the client panel
 * (which reads the applet's parameters: server, appcontext, initialPage, ...)
 * into itself and drives it from the host's init/start/destroy calls.
 */
public class ClientApplet extends Applet
{
  private ClientPanel panel;

  public void init()
  {
    setLayout(new BorderLayout());
    panel = ClientPanel.instance(this, new Hashtable());
    add(panel, BorderLayout.CENTER);
    panel.init();
  }

  public void start()
  {
    panel.start();
    // the same licence check as the standalone start: no valid licence ends the session
    if (((ClientDisplayService) panel.getClientSession().getDisplayService()).isLicenseInvalid())
      panel.destroy();
    else
      validate();
  }

  public void destroy()
  {
    panel.destroy();
  }
}
