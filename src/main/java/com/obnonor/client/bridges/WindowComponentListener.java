/*
 * Mirrors an InternalWindow's position and size into the owning WindowBridge's element. Each move
 * writes the x and y location attributes and each resize writes width and height, all as decimal
 * strings. Show and hide events are ignored.
 */
package com.obnonor.client.bridges;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import unnamed.AttributeNames;
import unnamed.InternalWindow;

class WindowComponentListener implements ComponentListener {
  private final WindowBridge bridge;
  
  WindowComponentListener(WindowBridge bridge) {
    this.bridge = bridge;
  }
  
  public void componentHidden(ComponentEvent componentEvent) {
  }
  
  public void componentShown(ComponentEvent componentEvent) {
  }
  
  public void componentMoved(ComponentEvent componentEvent) {
    // The cast requires the event source to be an InternalWindow, which is the only component
    // WindowBridge attaches this listener to.
    final InternalWindow comp = (InternalWindow)componentEvent.getComponent();
  
    bridge.writeBackAttribute(AttributeNames.locationXAttribute, comp.getLocation().x + "");
    bridge.writeBackAttribute(AttributeNames.locationYAttribute, comp.getLocation().y + "");
  }
  
  public void componentResized(ComponentEvent componentEvent) {
    final InternalWindow comp = (InternalWindow)componentEvent.getComponent();
  
    bridge.writeBackAttribute(AttributeNames.widthAttribute, comp.getSize().width + "");
    bridge.writeBackAttribute(AttributeNames.heightAttribute, comp.getSize().height + "");
  }
}
