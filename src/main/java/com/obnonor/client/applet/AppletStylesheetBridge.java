/*
 * Keeps the panel's root component and the UI document in step with the session. Structure events
 * on the document's children set the panel root when a top-level desktop-pane peer is added, and
 * clear it when the element behind the current root pane is removed. As a stylesheet listener it
 * appends a stylesheet's defs element, when there is one, to the UI document root. init replays
 * this for stylesheets already registered, so it needs the session's stylesheet manager to be
 * available.
 */
package com.obnonor.client.applet;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.stylesheet.StylesheetListener;
import com.obnonor.client.stylesheet.StylesheetManager;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;

import unnamed.DesktopPaneComponent;
import unnamed.StyleSheet;

public class AppletStylesheetBridge extends AbstractTagImpl implements StylesheetListener
{
  private ClientPanel panel;
  private ClientSessionImpl session;
  
  public ClientPanel getPanel() {
    return panel;
  }
  
  public AppletStylesheetBridge(ClientPanel panel, ClientSessionImpl session) {
    this.panel = panel;
    this.session = session;
  }
  
  public void init()
  {
    StylesheetManager stylesheetManager = session.getStylesheetManager();
    // Walks indexes 0 to stylesheetCount() - 1, feeding each name through stylesheetAdded as if it
    // had just been added.
    for (int i = 0; i < stylesheetManager.stylesheetCount(); i++)
      stylesheetAdded(stylesheetManager.getStylesheet(i).getName());
  }
  
  public void onChildAdded(StructureChangeEvent scEvent)
  {
    // Events of type 1 are dropped before any peer lookup.
    if (scEvent.getType() == 1) return;

    Element newChild = (Element)scEvent.getChange();
    DesktopPaneComponent comp = (DesktopPaneComponent) session.getUiContentHandler().convertElementToPeer(newChild, DesktopPaneComponent.class);
    // A peer that is missing or not top-level leaves the current root unchanged.
    if (comp != null && comp.isTopLevel())
      getPanel().setRootComponent(comp);
  }
  
  public void onChildRemoved(StructureChangeEvent scEvent)
  {
    if (scEvent.getType() == 1) return;
    
    Element oldChild = (Element) scEvent.getChange();
    if ((Container) session.getUiContentHandler().convertElementToPeer(oldChild, Container.class) == getPanel().getRootPane())
      getPanel().setRootComponent(null);
    
    afterChildRemoved(scEvent);
  }
  
  public void stylesheetRemoved(String stylesheetName) {
  }
  
  public void stylesheetAdded(String stylesheetName) {
    StyleSheet stylesheet = session.getStylesheetManager().findStylesheet(stylesheetName);
    Document document = getUiDocument();
    synchronized (document.getDomSynchronizationObject())
    {
      Element defs = stylesheet.getDefsElement();
      // This return comes before the push, so there is nothing to pop; a stylesheet without defs
      // adds nothing.
      if (defs == null) return;
      
      try {
        // The state is pushed false around the append and popped in finally, so it is restored
        // even when appendChild throws; such exceptions are printed, not rethrown.
        ThreadBasedSynchronizer.pushSynchronizationState(false);
        document.getRootElement().appendChild(defs);
      } catch (Exception ioe) {
        ioe.printStackTrace();
      } finally {
        ThreadBasedSynchronizer.popSynchronizationState(false);
      }
    }
  }
}
