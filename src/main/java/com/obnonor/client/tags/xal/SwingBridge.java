/*
 * Connects a Swing container tree to the client session's event services. When the UI component is
 * set, the container's own mouse listeners are lifted into _htListeners, and the whole tree is
 * then walked so that this bridge is attached as key, mouse and container listener while each node
 * is registered with the view manager and window manager. Container events repeat that setup or
 * teardown for sub-containers added or removed later, and unload undoes it for the root. Mouse
 * presses go through focus handling or a queued SwingBridgeFocusTask before the lifted listeners
 * are replayed, while clicks and releases are forwarded straight to them. Width, height, a numeric
 * client property and mouse pass-through attributes are handled here; others go to the superclass.
 */
package com.obnonor.client.tags.xal;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.SwingBridgeFocusListener;
import com.obnonor.client.tags.SwingBridgeFocusTask;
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
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.swing.JComponent;

import unnamed.AttributeNames;
import unnamed.FocusManager2;

public abstract class SwingBridge extends ContainerBridge implements ContainerListener, SwingBridgeFocusListener {

	/**
	 * Sizes parsed from the width and height attributes, kept at -1 until set, so a preferred size
	 * is only applied once both are positive.
	 */
	private int _setHeight = -1;
	private int _setWidth = -1;

	/**
	 * When true, presses are gathered into one queued focus task instead of going straight to the
	 * window manager.
	 */
	private boolean _passMouseEventsToParent = false;

	/**
	 * Maps each container to the mouse listeners taken off it, keyed by the component so the mouse
	 * handlers can look them up from the event source; containers that had no listeners get no
	 * entry.
	 */
	Hashtable _htListeners = new Hashtable();

	/**
	 * Non-null while a focus task is queued; while it is set, further presses only update that
	 * task instead of queuing another.
	 */
	private SwingBridgeFocusTask _swingBridgeFocusTask = null;

	public void setUiComponent(Container c) {
		super.setUiComponent(c);
		// The superclass call comes first so the component is stored before the listener tree walk
		// starts.
		registerAllInternalListeners(c);
	}

	/**
	 * Containers recurse and take the listener at the top of their own call, and leaf components
	 * take it directly, so each node in the tree is registered once.
	 */
	public void addKeyListener(Container parent) {
		parent.addKeyListener(this);

		Component comp = null;
		Component[] comps = parent.getComponents();
		if(comps!=null) {
			for (int i = 0; i < comps.length; i++) {
				comp = comps[i];
				if (comp instanceof Container) {
					addKeyListener((Container) comp);

				} else {
					comp.addKeyListener(this);
				}
			}
		}
	}

	/**
	 * Mirrors addKeyListener over the current tree; children that have left the tree are not
	 * reached.
	 */
	public void removeKeyListener(Container parent) {
		parent.removeKeyListener(this);

		Component comp = null;
		Component[] comps = parent.getComponents();
		if(comps!=null) {
			for (int i = 0; i < comps.length; i++) {
				comp = comps[i];
				if (comp instanceof Container) {
					removeKeyListener((Container) comp);
				} else {
					comp.removeKeyListener(this);
				}

			}
		}
	}

	/**
	 * The event dispatcher gets a copy whose source is this bridge's UI component, while the
	 * window manager gets the original event.
	 */
	public void keyPressed(KeyEvent e) {
		// Re-target the key event at this bridge's UI component
		KeyEvent keyToSend = new KeyEvent(getUiComponent(), e.getID(), e.getWhen(), e.getModifiers(),
				e.getKeyCode(), e.getKeyChar());

		((ClientSessionImpl) getSession()).getClientServices().getEventDispatcher().keyPressed(keyToSend);
		((ClientSessionImpl) getSession()).getClientServices().getWindowManager().keyPressed(e);
	}

	/**
	 * Key releases are not forwarded anywhere.
	 */
	public void keyReleased(KeyEvent e) {
	}

	public void addMouseListener(Container parent) {
		parent.addMouseListener(this);
		Component comp = null;

		Component[] comps = parent.getComponents();
		if(comps!=null) {
			for (int i = 0; i < comps.length; i++) {
				comp = comps[i];
				if (comp instanceof Container) {
					addMouseListener((Container) comp);

				} else {
					comp.addMouseListener(this);
				}
			}
		}
	}

	public void removeMouseListener(Container parent) {
		parent.removeMouseListener(this);

		Component comp = null;
		Component[] comps = parent.getComponents();
		if(comps!=null) {
			for (int i = 0; i < comps.length; i++) {
				comp = comps[i];
				if (comp instanceof Container) {
					removeMouseListener((Container) comp);

				} else {
					comp.removeMouseListener(this);
				}

			}
		}
	}

	/**
	 * Each node in the tree, containers and leaves alike, is handed to the view manager.
	 */
	public void registerGlobalEventListener(Container parent) {
		((ClientSessionImpl) getSession()).getClientServices().getViewManager().addListeners(parent);

		Component comp = null;
		Component[] comps = parent.getComponents();
		if(comps!=null) {
			for (int i = 0; i < comps.length; i++) {
				comp = comps[i];
				if (comp instanceof Container) {
					registerGlobalEventListener((Container) comp);

				} else {
					((ClientSessionImpl) getSession()).getClientServices().getViewManager().addListeners(comp);
				}
			}
		}
	}

	public void unregisterGlobalEventListener(Container parent) {
		((ClientSessionImpl) getSession()).getClientServices().getViewManager().removeListeners(parent);

		Component comp = null;
		Component[] comps = parent.getComponents();
		if(comps!=null) {
			for (int i = 0; i < comps.length; i++) {
				comp = comps[i];
				if (comp instanceof Container) {
					unregisterGlobalEventListener((Container) comp);
				} else {
					((ClientSessionImpl) getSession()).getClientServices().getViewManager().removeListeners(comp);
				}
			}
		}
	}

	/**
	 * Only containers take the container listener, since only they can report children being added
	 * or removed.
	 */
	public void registerContainerListener(Container parent) {
		parent.addContainerListener(this);

		Component comp = null;
		Component[] comps = parent.getComponents();
		if(comps!=null) {
			for (int i = 0; i < comps.length; i++) {
				comp = comps[i];
				if (comp instanceof Container) {
					registerContainerListener((Container) comp);
				}
			}
		}
	}

	public void unregisterContainerListener(Container parent) {
		parent.removeContainerListener(this);

		Component comp = null;
		Component[] comps = parent.getComponents();
		if(comps!=null) {
			for (int i = 0; i < comps.length; i++) {
				comp = comps[i];
				if (comp instanceof Container) {
					unregisterContainerListener((Container) comp);
				}

			}
		}
	}

	protected void registerWithPopupManager(Container parent) {
		((ClientSessionImpl) getSession()).getClientServices().getWindowManager().addListeners(parent);

		Component comp = null;
		Component[] comps = parent.getComponents();
		if(comps!=null) {
			for (int i = 0; i < comps.length; i++) {
				comp = comps[i];
				if (comp instanceof Container) {
					registerWithPopupManager((Container) comp);
				} else {
					((ClientSessionImpl) getSession()).getClientServices().getWindowManager().addListeners(comp);
				}
			}
		}
	}

	/**
	 * The null check skips teardown when no UI component was ever set.
	 */
	public void unload() {
		if (getUiComponent() != null) {
			deregisterAllInternalListeners(getUiComponent());
		}

		super.unload();
	}

	protected void unregisterWithPopupManager(Container parent) {
		((ClientSessionImpl) getSession()).getClientServices().getWindowManager().removeListeners(parent);

		Component comp = null;
		Component[] comps = parent.getComponents();
		if(comps!=null) {
			for (int i = 0; i < comps.length; i++) {
				comp = comps[i];
				if (comp instanceof Container) {
					unregisterWithPopupManager((Container) comp);
				} else {
					((ClientSessionImpl) getSession()).getClientServices().getWindowManager().removeListeners(comp);
				}
			}
		}
	}

	public void attributeSet(AttributeChangeEvent ev) {
		String sAttr = ev.getName();
		String sValue = ev.getNewValue();

		JComponent component = (JComponent) getUiComponent();

		// Names are compared with ==, so only the same String instances as the tokens match; any
		// other name falls through to the superclass.
		if (sAttr == XalTokens.WIDTH) {
			// The other side keeps its current bounds value; for example, width "200" before any
			// height gives size 200 by the current height, and the preferred size stays unset
			// because _setHeight is still -1.
			_setWidth = getAttributeValueConverter().getMeasure(sValue);
			component.setSize(_setWidth, component.getBounds().height);

			// The preferred size is only set once both dimensions are known
			if (_setHeight > 0 && _setWidth > 0) {
				component.setPreferredSize(new Dimension(_setWidth, _setHeight));
			}

		} else if (sAttr == XalTokens.HEIGHT) {
			_setHeight = getAttributeValueConverter().getMeasure(sValue);
			component.setSize(component.getBounds().width, _setHeight);

			if (_setHeight > 0 && _setWidth > 0) {
				component.setPreferredSize(new Dimension(_setWidth, _setHeight));
			}

		} else if (sAttr == AttributeNames.NUMERIC_CLIENT_PROPERTY) {
			// The sentinel value is stored as -99; any other value goes through
			// AttributeConverter.toInteger.
			if (AttributeNames.SENTINEL_VALUE.equals(sValue)) {
				component.putClientProperty(AttributeNames.NUMERIC_CLIENT_PROPERTY, new Integer(-99));

			} else {
				component.putClientProperty(AttributeNames.NUMERIC_CLIENT_PROPERTY, new Integer(AttributeConverter.toInteger(sValue)));
			}

		} else if (sAttr == AttributeNames.PASS_MOUSE_EVENTS_TO_PARENT) {
			// Read by mousePressed to choose between the queued focus task and direct window
			// manager handling.
			_passMouseEventsToParent = AttributeConverter.toBoolean(sValue);
		} else {
			super.attributeSet(ev);
		}
	}

	public void registerAllInternalListeners(Container c) {
		// Existing listeners are read and stored before this bridge adds itself, so the stored
		// array never holds the bridge; they are then removed from the component so they only
		// receive events replayed from this bridge's handlers.
		MouseListener[] mlListeners = getMouseListeners(c);
		if (mlListeners.length > 0) {
			_htListeners.put(c, mlListeners);
			for (int i = mlListeners.length - 1; i >= 0; i--) {
				c.removeMouseListener(mlListeners[i]);
			}
		}

		registerContainerListener(c);
		registerGlobalEventListener(c);
		registerWithPopupManager(c);
		addKeyListener(c);
		addMouseListener(c);
	}

	/**
	 * The listeners are read by reflection and only on a 1.4 or newer JVM; any failure or other
	 * result type leaves the empty array, so nothing is lifted or stored.
	 */
	protected MouseListener[] getMouseListeners(Container c) {
		MouseListener[] mlListeners = new MouseListener[0];
		if (PlatformInfo.isJvmPlus("1.4")) {
			Object methodResult = null;
			try {
				Method method = c.getClass().getMethod("getMouseListeners", null);
				methodResult = method.invoke(c, null);
				if (methodResult != null && methodResult instanceof MouseListener[]) {
					mlListeners = (MouseListener[]) methodResult;
				}
			} catch (Exception e) {
				//Swallow the exception.
			}
		}
		return mlListeners;
	}

	/**
	 * Teardown runs in the reverse order of registerAllInternalListeners.
	 */
	public void deregisterAllInternalListeners(Container c) {
		removeMouseListener(c);
		removeKeyListener(c);

		unregisterWithPopupManager(c);
		unregisterGlobalEventListener(c);
		unregisterContainerListener(c);
	}

	/**
	 * Only added containers are wired up; a plain component added later gets no listeners from
	 * here.
	 */
	public void componentAdded(ContainerEvent e) {
		Component c = e.getChild();
		if (c instanceof Container) {
			registerAllInternalListeners((Container) c);
		}
	}

	public void componentRemoved(ContainerEvent e) {
		Component c = e.getChild();
		if (c instanceof Container) {
			deregisterAllInternalListeners((Container) c);
		}
	}

	public void onBridgeFocusChange() {
		_swingBridgeFocusTask = null;
	}

	public void mousePressed(MouseEvent e) {
		// Sources that are not JComponents count as accepting focus and are always handled.
		boolean consume = true;

		// Only components that accept focus requests are routed through the focus handling.
		Component component = e.getComponent();
		if (component instanceof JComponent) {
			consume = ((JComponent) component).isRequestFocusEnabled();
		}

		if (consume) {
			if (_passMouseEventsToParent) {
				// The first press creates and queues a task; later presses before
				// onBridgeFocusChange clears it only replace the task's event when
				// isChildOfCurrentMouseEvent accepts the component.
				if (_swingBridgeFocusTask == null) {
					FocusManager2 fm2 = ((ClientSessionImpl) getSession()).getClientServices().getWindowManager();

					_swingBridgeFocusTask = new SwingBridgeFocusTask(e, fm2, this);

					((ClientSessionImpl) getSession()).getClientServices().getUiUpdateQueue().invokeLater(_swingBridgeFocusTask);
				} else {
					if (_swingBridgeFocusTask.isChildOfCurrentMouseEvent(component)) {
						_swingBridgeFocusTask.setMouseEvent(e);
					}
				}

			} else {
				((ClientSessionImpl) getSession()).getClientServices().getWindowManager().handleMousePressed(e);

			}
		}

		// Lifted listeners see the press only if no earlier handling consumed it, and only those
		// taken off the exact source component.
		if (!e.isConsumed()) {
			MouseListener[] listeners = (MouseListener[]) _htListeners.get(e.getSource());
			if (listeners != null) {
				for (int i = 0; i < listeners.length; i++) {
					listeners[i].mousePressed(e);
				}
			}
		}
	}

	/**
	 * Clicks are forwarded to the lifted listeners whether or not the event was consumed.
	 */
	public void mouseClicked(MouseEvent e) {
		MouseListener[] listeners = (MouseListener[]) _htListeners.get(e.getSource());
		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				listeners[i].mouseClicked(e);
			}
		}
	}

	/**
	 * Releases follow the same lookup by source as clicks, with no consumption check.
	 */
	public void mouseReleased(MouseEvent e) {
		MouseListener[] listeners = (MouseListener[]) _htListeners.get(e.getSource());
		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				listeners[i].mouseReleased(e);
			}
		}
	}

	/**
	 * Always true for every bridge of this kind.
	 */
	public boolean isSubContainer() {
		return true;
	}
}
