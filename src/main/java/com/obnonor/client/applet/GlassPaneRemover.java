/*
 * Runnable that pops the display service's glass pane, then shows or hides the panel content as
 * fixed at construction.
 */
package com.obnonor.client.applet;

class GlassPaneRemover implements Runnable
{
  private ClientPanel panel;
  private boolean visible;
  
  public GlassPaneRemover(ClientPanel panel, boolean visible){
    this.panel = panel;
    this.visible = visible;
  }
  
  public void run() {
    panel.getClientSession().getDisplayService().popGlassPane();
    panel.setContentVisible(visible);
  }
}
