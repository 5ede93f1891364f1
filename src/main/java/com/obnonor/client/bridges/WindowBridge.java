/*
 * Bridges a window element to an InternalWindow, and places child components in the window's
 * content pane rather than in the window itself. When the component is first set, it also builds
 * ButtonBridge children for the minimize, maximize and close buttons and a PanelBridge for the
 * content pane, and registers the bridge as a window-state and drop listener. Minimized or
 * maximized attributes met during initial parsing are stored in initialState and applied after
 * parsing; later changes act at once. Window-state callbacks fire script events, let a Boolean
 * false result consume the event, and write minimized and maximized attributes back to the
 * element.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentListener;

import unnamed.AttributeNames;
import unnamed.ClientComponent;
import unnamed.ConsumableEvent;
import unnamed.InternalWindow;
import unnamed.WindowStateListener;
import unnamed.RichLabel;

public class WindowBridge extends PanelBridge implements WindowStateListener {
  private ButtonBridge minimizeBridge;
  private ButtonBridge maximizeBridge;
  private ButtonBridge closeBridge;
  private PanelBridge contentBridge;
  
  private ComponentListener componentListener;

  /**
   * This is true only while parseInitialAttributes delegates to the superclass. While it is set,
   * the apply*State methods record the target state in initialState instead of changing the
   * window.
   */
  private boolean initializing = false;
  // 1 = minimized, 2 = maximized, 3 = restored
  private int initialState = 3;

  protected void createUiComponent() {
    final InternalWindow window = new InternalWindow(getApplicationContext());
    setUiComponent(window);

    // The listener is kept in a field so unload can remove the same instance. It writes the
    // window's location and size back to the element.
    componentListener = new WindowComponentListener(this);
    window.addComponentListener(componentListener);
  }

  protected void parseInitialAttributes(Element elem) {
    // If the initial attributes set both minimized and maximized to true, whichever is parsed last
    // decides initialState.
    initializing = true;
    super.parseInitialAttributes(elem);
    initializing = false;
    
    // The state is applied after every initial attribute has been parsed. For example,
    // maximized=true during parsing leaves initialState at 2. Because the flag is already cleared,
    // applyMaximizedState then calls maximize(false) directly.
    if (initialState != 3) {
      final InternalWindow window = (InternalWindow)getUiComponent();
      if (initialState == 2) {
        applyMaximizedState(window);
      } else {
        applyMinimizedState(window);
      }
    }
  }

  public void setUiComponent(ClientComponent comp) {
    // Only the initialization -- no clear up logic executed in here
    if (getUiComponent() == null) {
      super.setUiComponent(comp);
  
      final InternalWindow window = (InternalWindow)comp;
      // Each built-in part of the window gets its own bridge, configured with a child type and a
      // fixed id from AttributeNames.
      minimizeBridge = new ButtonBridge();
      configureChildBridge(minimizeBridge, window.getMinimizeButton(), AttributeNames.childButtonType, AttributeNames.minimizeButtonId);
  
      maximizeBridge = new ButtonBridge();
      configureChildBridge(maximizeBridge, window.getMaximizeButton(), AttributeNames.childButtonType, AttributeNames.maximizeButtonId);
  
      closeBridge = new ButtonBridge();
      configureChildBridge(closeBridge, window.getCloseButton(), AttributeNames.childButtonType, AttributeNames.closeButtonId);
  
      contentBridge = new PanelBridge();
      configureChildBridge(contentBridge, window.getContentPane(), AttributeNames.childPanelType, AttributeNames.contentPaneId);
      
      window.addListener(this);
  
      window.getContentPane().addDropListener(this);
    }
  }

  public void unload() {
    final InternalWindow window = (InternalWindow)getUiComponent();
    window.removeListener(this);
    window.getContentPane().removeDropListener(this);
    window.removeComponentListener(componentListener);
    super.unload();
  }

  public void componentBridgeAdded(StructureChangeEvent structureChangeEvt, AwtComponentBridge bridge) {
    // getPlacedComponent supplies the AWT component to insert for the child's UI component, which
    // goes into the content pane.
    final Container window = ((InternalWindow)getUiComponent()).getContentPane();
    final Component child = RichLabel.getPlacedComponent(bridge.getUiComponent());

    Object constraints = null;
    // Layout constraints are requested only for ContainerBridge children when a layout bridge is
    // set; otherwise null is passed.
    if (getLayoutBridge() != null && bridge instanceof ContainerBridge) {
      constraints = getLayoutBridge().getConstraintForChild((ContainerBridge) bridge);
    }

    // The DOM index is translated to a position inside the content pane before insertion.
    window.add(child, constraints, translateIndexToContainerIndex(structureChangeEvt.getIndex(), window));
  }

  public void layoutBridgeAdded(StructureChangeEvent structureChangeEvt, LayoutBridge layoutBridge) {
    final InternalWindow window = (InternalWindow)getUiComponent();
    // The layout governs the content pane, not the window frame.
    setLayoutBridge(layoutBridge, window.getContentPane());
  }

  private void applyMinimizedState(InternalWindow window) {
    // During initial parsing only the target state is stored. Afterwards the window changes state
    // immediately, with an argument of false.
    if (initializing) {
      initialState = 1;
    } else {
      window.minimize(false);
    }
  }
  
  private void applyMaximizedState(InternalWindow window) {
    if (initializing) {
      initialState = 2;
    } else {
      window.maximize(false);
    }
  }

  private void applyRestoredState(InternalWindow window) {
    if (initializing) {
      initialState = 3;
    } else {
      window.restore(false);
    }
  }

  public void attributeSet(AttributeChangeEvent changeEvt) {
    final String attr_name = changeEvt.getName();
    final String attr_val = changeEvt.getNewValue();
    final InternalWindow window = (InternalWindow)getUiComponent();

    if (attr_name == AttributeNames.titleAttribute) {
      window.setTitle(attr_val);
    } else if (attr_name == AttributeNames.minimizeIconAttribute) {
      window.setMinimizeIcon(loadImage(attr_val));
    } else if (attr_name == AttributeNames.maximizeIconAttribute) {
      window.setMaximizeIcon(loadImage(attr_val));
    } else if (attr_name == AttributeNames.closeIconAttribute) {
      window.setCloseIcon(loadImage(attr_val));
    } else if (attr_name == AttributeNames.restoreIconAttribute) {
      window.setRestoreIcon(loadImage(attr_val));
    } else if (attr_name == AttributeNames.iconAttribute) {
      window.setIconImage(loadImage(attr_val));
    } else if (attr_name == AttributeNames.resizableAttribute) {
      window.setResizable(AttributeConverter.toBoolean(attr_val));
    } else if (attr_name == AttributeNames.minimizeVisibleAttribute) {
      window.setMinimizeVisible(AttributeConverter.toBoolean(attr_val));
    } else if (attr_name == AttributeNames.maximizeVisibleAttribute) {
      window.setMaximizeVisible(AttributeConverter.toBoolean(attr_val));
    } else if (attr_name == AttributeNames.closeVisibleAttribute) {
      window.setCloseVisible(AttributeConverter.toBoolean(attr_val));
    } else if (attr_name == AttributeNames.minimizedAttribute) {
      // minimized=false restores only when the window is currently minimized (state 1), so it
      // cannot undo a maximize. The maximized branch below works the same way with state 2.
      if (AttributeConverter.toBoolean(attr_val)) {
        applyMinimizedState(window);
      } else if (window.getState() == 1) {
        applyRestoredState(window);
      }
    } else if (attr_name == AttributeNames.maximizedAttribute) {
      if (AttributeConverter.toBoolean(attr_val)) {
        applyMaximizedState(window);
      } else if (window.getState() == 2) {
        applyRestoredState(window);
      }
    } else if (attr_name == AttributeNames.lockedAttribute) {
      window.setLocked(AttributeConverter.toBoolean(attr_val));
    } else if (attr_name == AttributeNames.backgroundAttribute) {
      window.getTitleBar().setBackgroundPaint(loadPattern(attr_val));
    } else if (attr_name == AttributeNames.foregroundAttribute) {
      window.getTitleBar().setForeground(AttributeConverter.toColor(attr_val));
    } else if (attr_name == AttributeNames.borderInsetsAttribute) {
      // Four integers become the content pane's border margins.
      window.getContentPane().getBorderHelper().setMargins(AttributeConverter.toIntegers(attr_val, 4));
    } else if (attr_name == AttributeNames.selectableAttribute) {
      window.getContentPane().setSelectable(AttributeConverter.toBoolean(attr_val));
    } else if (attr_name == AttributeNames.visibleAttribute) {
      // The visible attribute toggles only the title bar here, not the whole window.
      window.getTitleBar().setVisible(AttributeConverter.toBoolean(attr_val));
    } else {
      super.attributeSet(changeEvt);
    }
  }

  public void onAttributeRemoved(AttributeChangeEvent changeEvt) {
    final String attr_name = changeEvt.getName();
    final InternalWindow window = (InternalWindow)getUiComponent();

    if (attr_name == AttributeNames.titleAttribute) {
      window.setTitle(null);
    } else {
      super.onAttributeRemoved(changeEvt);
    }
  }

  public void componentBridgeRemoved(StructureChangeEvent structureChangeEvt, AwtComponentBridge bridge) {
    final InternalWindow window = (InternalWindow)getUiComponent();
    final Component child = RichLabel.getPlacedComponent(bridge.getUiComponent());

    // The child is removed from the content pane, mirroring where componentBridgeAdded placed it.
    window.getContentPane().remove(child);
  }

  public void layoutBridgeRemoved(StructureChangeEvent structureChangeEvt, LayoutBridge layoutBridge) {
    final InternalWindow window = (InternalWindow)getUiComponent();

    setLayoutBridge(null, window.getContentPane());
  }

  public void windowClosed(ConsumableEvent evt) {
    // Fire windowClosed event
    fireEvent(AttributeNames.closedEvent, null);
    // removing itself from the DOM
    final Element elem = getElement();
    // After the closed event the element detaches itself from its parent, while an element without
    // a parent is left alone.
    if (elem.getParent() != null) {
      elem.getParent().removeChild(elem);
    }
  }

  public void windowClosing(ConsumableEvent evt) {
    Object eval = fireEvent(AttributeNames.closingEvent, null);
    // A script result of Boolean false vetoes the close by consuming the event. Any other result,
    // including null, goes on to fireWindowClosed, which leads to windowClosed.
    if (eval instanceof Boolean && !((Boolean)eval).booleanValue()) {
      evt.consume();
    } else {
      ((InternalWindow)getUiComponent()).fireWindowClosed();
    }
  }

  public void windowMinimizing(ConsumableEvent evt) {
    Object eval = fireEvent(AttributeNames.minimizingEvent, null);
    if (eval instanceof Boolean && !((Boolean)eval).booleanValue()) {
      evt.consume();
    }
  }

  public void windowMinimized(ConsumableEvent evt) {
    Object eval = fireEvent(AttributeNames.minimizedEvent, null);
    if (eval instanceof Boolean && !((Boolean)eval).booleanValue()) {
      evt.consume();
    }
    // The write-back runs whether or not the event was consumed. Maximized is removed before
    // minimized is set, so after this call the element carries only minimized.
    writeBackRemoveAttribute(AttributeNames.maximizedAttribute);
    writeBackAttribute(AttributeNames.minimizedAttribute, AttributeNames.trueValue);
  }

  public void windowMaximizing(ConsumableEvent evt) {
    Object eval = fireEvent(AttributeNames.maximizingEvent, null);
    if (eval instanceof Boolean && !((Boolean)eval).booleanValue()) {
      evt.consume();
    }
  }

  public void windowMaximized(ConsumableEvent evt) {
    Object eval = fireEvent(AttributeNames.maximizedEvent, null);
    if (eval instanceof Boolean && !((Boolean)eval).booleanValue()) {
      evt.consume();
    }
    writeBackRemoveAttribute(AttributeNames.minimizedAttribute);
    writeBackAttribute(AttributeNames.maximizedAttribute, AttributeNames.trueValue);
  }

  public void windowRestoring(ConsumableEvent evt) {
    Object eval = fireEvent(AttributeNames.restoringEvent, null);
    if (eval instanceof Boolean && !((Boolean)eval).booleanValue()) {
      evt.consume();
    }
  }

  public void windowRestored(ConsumableEvent evt) {
    Object eval = fireEvent(AttributeNames.restoredEvent, null);
    if (eval instanceof Boolean && !((Boolean)eval).booleanValue()) {
      evt.consume();
    }

    // Restoring clears both flags, and no attribute is written for the restored state.
    writeBackRemoveAttribute(AttributeNames.minimizedAttribute);
    writeBackRemoveAttribute(AttributeNames.maximizedAttribute);
  }
}
