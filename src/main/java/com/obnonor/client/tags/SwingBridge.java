/*
 * Connects a bridge to a Swing/AWT component tree by recursively attaching this bridge as
 * container, key and mouse listener, plus the session's view-manager and window-manager listeners,
 * to a component and each of its descendants. Because each nested container also gets this bridge
 * as its ContainerListener, children added or removed later get the same listeners attached or
 * detached. Mouse listeners already on a component when it is registered are taken off and kept in
 * _htListeners; this bridge forwards presses, clicks and releases to them after its own focus
 * handling. Presses go either straight to the window manager or through a queued
 * SwingBridgeFocusTask, depending on the pass-mouse-events attribute.
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.util.PlatformInfo;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.JComponent;

import unnamed.AttributeNames;
import unnamed.FocusManager2;

public abstract class SwingBridge extends ContainerBridge
    implements ContainerListener, SwingBridgeFocusListener
{
    public SwingBridge() {
    }

    public void setUiComponent(Container component) {
        super.setUiComponent(component);
        // Registration starts as soon as the component is set; unload undoes it for whichever
        // component is current then.
        registerAllInternalListeners(component);
    }

    /**
     * Containers are handled by the recursive call, which adds the listener to the container
     * itself, and leaves get it directly, so one pass adds this listener once to each component;
     * calling it twice adds it twice.
     */
    public void addKeyListener(Container component) {
        component.addKeyListener(this);

        javax.swing.JComponent swingComponent = (component instanceof javax.swing.JComponent ? (javax.swing.JComponent)component : null);
        Component[] children = component.getComponents();
        if (children != null) {

            for(int i = 0; i < children.length; i++) {

                Component c = children[i];
                if (c instanceof Container) {
                    addKeyListener((Container)c);
                }
                else {
                    c.addKeyListener(this);
                }
            }
        }
    }

    public void removeKeyListener(Container component) {
        component.removeKeyListener(this);
        javax.swing.JComponent swingComponent = (component instanceof javax.swing.JComponent ? (javax.swing.JComponent)component : null);
        Component[] children = component.getComponents();
        if (children != null) {

            for(int i = 0; i < children.length; i++) {
                Component c = children[i];
                if (c instanceof Container) {
                    removeKeyListener((Container)c);
                }
                else {
                    c.removeKeyListener(this);
                }
            }
        }
    }

    public void keyPressed(KeyEvent e) {
        // The copy uses the bridge's own component as its source, so the dispatcher sees the
        // bridge rather than the child that had focus; the window manager still receives the
        // original event.
        KeyEvent newEvent =
            new KeyEvent(getUiComponent(),
                         e.getID(),
                         e.getWhen(),
                         e.getModifiers(),
                         e.getKeyCode(),
                         e.getKeyChar());
        ((ClientSessionImpl) getSession()).getEventServices().getEventDispatcher().keyPressed(newEvent);
        // Send this information to the focus stack for additional processing.
        ((ClientSessionImpl) getSession()).getEventServices().getWindowManager().keyPressed(e);
    }

    /**
     * Releases are not dispatched anywhere.
     */
    public void keyReleased(KeyEvent e) {
    }

    public void addMouseListener(Container component) {
        component.addMouseListener(this);
        javax.swing.JComponent swingComponent = (component instanceof javax.swing.JComponent ? (javax.swing.JComponent)component : null);
        Component[] children = component.getComponents();
        if( children != null) {
            for(int i = 0; i < children.length; i++) {
                Component c = children[i];
                if (c instanceof Container) {
                    addMouseListener((Container)c);
                }
                else {
                    c.addMouseListener(this);
                }
            }
        }
    }

    public void removeMouseListener(Container component) {
        component.removeMouseListener(this);
        javax.swing.JComponent swingComponent = (component instanceof javax.swing.JComponent ? (javax.swing.JComponent)component : null);
        Component[] children = component.getComponents();
        if( children != null) {
            for(int i = 0; i < children.length; i++) {
                Component c = children[i];
                if (c instanceof Container) {
                    removeMouseListener((Container)c);
                }
                else {
                    c.removeMouseListener(this);
                }
            }
        }
    }

    /**
     * Same recursion as for key listeners, but it attaches the view manager's listeners to each
     * component.
     */
    public void registerGlobalEventListener(Container component) {
        ((ClientSessionImpl) getSession()).getEventServices().getViewManager().addListeners(component);

        javax.swing.JComponent swingComponent = (component instanceof javax.swing.JComponent ? (javax.swing.JComponent)component : null);
        Component[] children = component.getComponents();
        if( children != null) {
            for(int i = 0; i < children.length; i++) {
                Component c = children[i];
                if (c instanceof Container) {
                    registerGlobalEventListener((Container)c);
                }
                else {
                        ((ClientSessionImpl) getSession()).getEventServices().getViewManager().addListeners(c);
                }
            }
        }
    }

    public void unregisterGlobalEventListener(Container component) {
        ((ClientSessionImpl) getSession()).getEventServices().getViewManager().removeListeners(component);

        javax.swing.JComponent swingComponent = (component instanceof javax.swing.JComponent ? (javax.swing.JComponent)component : null);
        Component[] children = component.getComponents();
        if( children != null) {
            for(int i = 0; i < children.length; i++) {
                Component c = children[i];
                if (c instanceof Container) {
                    unregisterGlobalEventListener((Container)c);
                }
                else {
                    ((ClientSessionImpl) getSession()).getEventServices().getViewManager().removeListeners(c);
                }
            }
        }
    }
		
    /**
     * Only containers get the container listener, since leaves cannot have children added.
     */
    public void registerContainerListener(Container component) {
        component.addContainerListener(this);

        javax.swing.JComponent swingComponent = (component instanceof javax.swing.JComponent ? (javax.swing.JComponent)component : null);
        Component[] children = component.getComponents();
        if( children != null) {
            for(int i = 0; i < children.length; i++) {
                Component c = children[i];
                if (c instanceof Container) {
                    registerContainerListener((Container)c);
                }
            }
        }
    }

    public void unregisterContainerListener(Container component) {
        component.removeContainerListener(this);

        javax.swing.JComponent swingComponent = (component instanceof javax.swing.JComponent ? (javax.swing.JComponent)component : null);
        Component[] children = component.getComponents();
        if( children != null) {
            for(int i = 0; i < children.length; i++) {
                Component c = children[i];
                if (c instanceof Container) {
                    unregisterContainerListener((Container)c);
                }
            }
        }
    }

    /**
     * Same recursion again, attaching the window manager's listeners to each component in the
     * tree.
     */
    protected void registerWithPopupManager(Container component) {
                ((ClientSessionImpl) getSession()).getEventServices().getWindowManager().addListeners(component);

                javax.swing.JComponent swingComponent = (component instanceof javax.swing.JComponent ? (javax.swing.JComponent)component : null);
                Component[] children = component.getComponents();
                if( children != null) {
                        for(int i = 0; i < children.length; i++) {
                                Component c = children[i];
                                if (c instanceof Container) {
                                        registerWithPopupManager((Container)c);
                                }
                                else {
                                        ((ClientSessionImpl) getSession()).getEventServices().getWindowManager().addListeners(c);
                                }
                        }
                }
        }

        /**
         * Deregisters the internal listeners and unloads the bridge.
         */
    public void unload() {
        // A bridge unloaded before any component was set skips deregistration.
        if (getUiComponent() != null) {
            deregisterAllInternalListeners(getUiComponent());
        }

        super.unload();
    }

    protected void unregisterWithPopupManager(Container component) {
        ((ClientSessionImpl) getSession()).getEventServices().getWindowManager().removeListeners(component);
        javax.swing.JComponent swingComponent = (component instanceof javax.swing.JComponent ? (javax.swing.JComponent)component : null);
        Component[] children = component.getComponents();
        if( children != null) {
            for (int i = 0; i < children.length; i++) {
                Component c = children[i];
                if (c instanceof Container) {
                    unregisterWithPopupManager((Container)c);
                }
                else {
                    ((ClientSessionImpl) getSession()).getEventServices().getWindowManager().removeListeners(c);
                }
            }
        }
    }

    public void attributeSet(AttributeChangeEvent e) {
        String name = e.getName();
        String value = e.getNewValue();
        JComponent component = (JComponent)getUiComponent();
        // Example: width "200" then height "100": the first call resizes to width 200 and keeps
        // the current height, leaving the preferred size alone because _setHeight is still -1; the
        // second also sets the preferred size to 200x100.
        if (name == AttributeNames.WIDTH) {
            _setWidth = AttributeConverter.toInteger(value);
            component.setSize(_setWidth, component.getBounds().height);
            if (_setHeight > 0 && _setWidth > 0) {
                component.setPreferredSize(new Dimension(_setWidth, _setHeight));
            }
        }
        else if (name == AttributeNames.HEIGHT) {
            _setHeight = AttributeConverter.toInteger(value);
            component.setSize(component.getBounds().width, _setHeight);
            if (_setHeight > 0 && _setWidth > 0) {
                component.setPreferredSize(new Dimension(_setWidth, _setHeight));
            }
        }
        else if( name == AttributeNames.CLIENT_PROPERTY ) {
            // The special value maps to a fixed -99; every other value goes through
            // AttributeConverter.toInteger.
            if( AttributeNames.SPECIAL_VALUE.equals(value) ) {
                component.putClientProperty(AttributeNames.CLIENT_PROPERTY, new Integer( -99));
            }
            else {
                component.putClientProperty(AttributeNames.CLIENT_PROPERTY, new Integer( AttributeConverter.toInteger(value)));
            }
        }
        else if (name == AttributeNames.PASS_MOUSE_EVENTS) {
            // Chooses between the queued focus task and direct window-manager handling in
            // mousePressed.
            _passMouseEventsToParent = AttributeConverter.toBoolean(value);
        }
        else {
            super.attributeSet(e);
        }
    }

    /*
     *  The component's own mouse listeners are removed and kept, so that
     *  they are called after this bridge has handled the mouse event;
     *  then the internal listeners are registered.
     */
    public void registerAllInternalListeners( Container component ) {
        // Only the top component's existing listeners are captured, not those of its descendants,
        // and they are kept under that component as key.
        MouseListener[] ml = getMouseListeners(component);

        if (ml.length > 0) {
            _htListeners.put( component, ml );
            for( int i = ml.length - 1; i >= 0; i-- ) {
                component.removeMouseListener( ml[ i ] );
            }
        }

        // The container listener goes on first, so later additions to the tree are covered; this
        // bridge's own mouse listener is added last, after the captured ones were removed.
        registerContainerListener(component);
        registerGlobalEventListener(component);				
        registerWithPopupManager(component);
        addKeyListener(component);
        addMouseListener(component);
    }

    protected MouseListener[] getMouseListeners( Container component ) {
        MouseListener[] ml = new MouseListener[ 0 ];

        // Component.getMouseListeners exists only from Java 1.4 on, so it is looked up by
        // reflection; on older JVMs, or on any failure, the empty array means nothing is captured.
        if (com.obnonor.util.PlatformInfo.isJvmPlus("1.4")) {
            try {
                java.lang.reflect.Method m = component.getClass().getMethod("getMouseListeners", null);
                Object temp = m.invoke(component, null);

                if (temp != null && temp instanceof MouseListener[]) {
                    ml = (MouseListener[]) temp;
                }
            }
            catch( Exception e ) {}
        }

        return ml;
    }

    /**
     * Removes the same set of listeners that registerAllInternalListeners adds, in reverse order.
     */
    public void deregisterAllInternalListeners(Container component) {
        removeMouseListener(component);
        removeKeyListener(component);
        unregisterWithPopupManager(component);
        unregisterGlobalEventListener(component);
        unregisterContainerListener(component);
    }

    public void componentAdded(ContainerEvent e) {
        Component childComponent = e.getChild();
        // Only containers are handled; any child added to a watched container gets the full
        // registration, including capture of its own mouse listeners.
        if (childComponent instanceof Container) {
            registerAllInternalListeners((Container)childComponent);
        }
    }

    public void componentRemoved(ContainerEvent e) {
        Component childComponent = e.getChild();
        if (childComponent instanceof Container) {
            deregisterAllInternalListeners((Container)childComponent);
        }
    }

    /* SwingBridgeFocusListener */
    public void onBridgeFocusChange() {
        // Need to null this out so that we will recreate it at the next mousePressed.
        _swingBridgeFocusTask = null;
    }

    /**
     * When the source is a JComponent with request-focus disabled, focus handling is skipped, but
     * the captured listeners still run. With pass-mouse-events on, the first press queues a focus
     * task; later presses, until onBridgeFocusChange clears it, only update that task, and only
     * when the source is a child of its current event.
     */
    public void mousePressed(MouseEvent e) {
        // Check if this component can even have the focus - if not then this component will not need to pass the focus up the focus stack.
        boolean bRequestFocusEnabled = true;
        Component eventSource = (Component) e.getComponent();

        // Default the bRequestFocusEnabled to true if not a subclass of JComponent - else, if it is a JComponent then leave this value alone..
        if (eventSource instanceof javax.swing.JComponent) {
            bRequestFocusEnabled = ((javax.swing.JComponent) eventSource).isRequestFocusEnabled();
        }

        if (bRequestFocusEnabled) {
            if (_passMouseEventsToParent) {
                if (_swingBridgeFocusTask == null) {
                    FocusManager2 focusStack = ((ClientSessionImpl) getSession()).getEventServices().getWindowManager();
                    _swingBridgeFocusTask = new SwingBridgeFocusTask(e, focusStack, this);
                    ((ClientSessionImpl) getSession()).getEventServices().getUiUpdateQueue().invokeLater(_swingBridgeFocusTask);
                }
                else {
                    if (!_swingBridgeFocusTask.isChildOfCurrentMouseEvent(eventSource)) {
                        // Don't pass this event along to the parent focus.
                    }
                    else {
                        _swingBridgeFocusTask.setMouseEvent(e);
                    }
                }
            }
            else {
                ((ClientSessionImpl) getSession()).getEventServices().getWindowManager().handleMousePressed(e);
            }
        }

        // Captured listeners run only if focus handling did not consume the event, and only for
        // sources whose listeners were captured.
        if (!e.isConsumed()) {
            MouseListener[] listeners = (MouseListener[]) _htListeners.get(e.getSource());
            if (listeners != null) {
                for (int i = 0; i < listeners.length; i++) {
                    ((MouseListener) listeners[ i]).mousePressed(e);
                }
            }
        }
    }

    public void mouseClicked( MouseEvent e ) {
        // Clicks and releases are forwarded whether or not the event was consumed.
        MouseListener[] listeners = (MouseListener[]) _htListeners.get(e.getSource());
        if (listeners != null) {
            for( int i = 0; i < listeners.length; i++ ) {
                ((MouseListener) listeners[ i]).mouseClicked(e);
            }
        }
    }

    public void mouseReleased( MouseEvent e ) {
        MouseListener[] listeners = (MouseListener[]) _htListeners.get(e.getSource());
        if (listeners != null) {
            for( int i = 0; i < listeners.length; i++ ) {
                ((MouseListener) listeners[ i]).mouseReleased(e);
            }
        }
    }

    /**
     * Returning true makes parseChild try to push a naming sub-context around this bridge's init.
     */
    public boolean isSubContainer() {
        return true;
    }

    /* PRIVATE */
        private int _setHeight = -1;
  /**
   * Both sizes stay -1 until set, and the preferred size is applied only once both are positive.
   */
  private int _setWidth = -1;
  private boolean _passMouseEventsToParent = false;
  /**
   * Maps each registered component to the mouse listeners taken off it, for forwarding.
   */
  Hashtable _htListeners = new Hashtable();
  /**
   * Null until a qualifying press creates it; onBridgeFocusChange resets it so the next press
   * queues a new task.
   */
  private SwingBridgeFocusTask _swingBridgeFocusTask;
}
