/*
 * Runs keyboard and mouse focus for the components of a ClientPanel. It listens on registered
 * components, itself and through an InputForwarder, and turns Tab, Ctrl+Tab, their Shift forms and
 * configured shortcut keys into a target. The target is found by walking the component tree in
 * tab-index order, forward or backward, climbing through logical parents and wrapping at the top.
 * Every focus move passes through changeFocus, which fires focus-change events and switches the
 * active state of the enclosing ClientComponents. lastFocusOwner and focusedComponent are the
 * shared state those paths read and update.
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.bridges.PanelBridge;
import com.obnonor.util.PlatformInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

public class FocusManager2 extends MouseAdapter implements KeyListener {
    /**
     * lastFocusOwner is set only when a real focus change completes, and it is cleared while the
     * old ancestors are deactivated. focusedComponent is set at the start of every changeFocus,
     * dry runs included.
     */
    private Component lastFocusOwner;
    private ClientPanel panel;
    private InputForwarder focusListener;
    private Hashtable namedKeyHandlers = new Hashtable();
    /**
     * Primary shortcuts move focus forward like Tab and secondary ones move it backward like
     * Shift+Tab. namedKeyHandlers maps each shortcut string to its KeyShortcut in one of these
     * lists.
     */
    private Vector primaryKeyHandlers = new Vector(2);
    private Vector secondaryKeyHandlers = new Vector(2);
    private Component focusedComponent;
    private Vector bridges = new Vector();
    /**
     * Class objects loaded lazily and cached; they are used as type filters in the searches.
     */
    static Class componentClass;
    static Class focusScopeClass;

    public void addKeyHandler(String keyHandler, boolean primary) {
        // Removing first keeps one entry per name, even when the same name switches between the
        // primary and secondary lists.
        this.removeKeyHandler(keyHandler);
        KeyShortcut key = new KeyShortcut(keyHandler);
        this.namedKeyHandlers.put(keyHandler, key);
        if (primary) {
            this.primaryKeyHandlers.add(key);
        } else {
            this.secondaryKeyHandlers.add(key);
        }

    }

    public void removeKeyHandler(String keyHandler) {
        KeyShortcut key = (KeyShortcut)this.namedKeyHandlers.remove(keyHandler);
        if (key != null) {
            this.primaryKeyHandlers.removeElement(key);
            this.secondaryKeyHandlers.removeElement(key);
        }

    }

    public static FocusManager2 create(ClientPanel panel_) {
        // Builds a PanelKeyListener on JVM 1.2 or later and a plain FocusManager2 otherwise.
        return (FocusManager2)(PlatformInfo.isJvm12Plus() ? new PanelKeyListener(panel_) : new FocusManager2(panel_));
    }

    protected FocusManager2(ClientPanel panel_) {
        // With a null panel, requestFocusOn and changeFocus are never reached from requestFocusOn.
        if (panel_ != null) {
            this.panel = panel_;
        }

        this.focusListener = new InputForwarder(this);
    }

    public void addListeners(Component c) {
        c.addKeyListener(this.focusListener);
        c.addMouseListener(this.focusListener);
        c.addKeyListener(this);
        c.addMouseListener(this);
    }

    /**
     * Removes exactly the four listeners that addListeners registers.
     */
    public void removeListeners(Component c) {
        c.removeKeyListener(this.focusListener);
        c.removeMouseListener(this.focusListener);
        c.removeKeyListener(this);
        c.removeMouseListener(this);
    }

    public Component getLastFocusOwner() {
        return this.lastFocusOwner;
    }

    public void requestFocusOn(Component c, InputEvent ev) {
        // A ClientComponent's focus delegate takes its place when that delegate is itself a
        // ClientComponent.
        if (c != null && c instanceof ClientComponent) {
            Component delegate = ((ClientComponent)c).getFocusDelegate();
            if (delegate instanceof ClientComponent) {
                c = (ClientComponent)delegate;
            }
        }

        if (this.panel != null) {
            if (c instanceof ClientComponent) {
                this.panel.requestFocusOn((ClientComponent)c);
            }

            this.changeFocus(c, true, ev);
        }

    }

    public void restoreFocus(ClientComponent c) {
        // Only acts when c still owns focus; focus then moves to the next focusable component
        // after c.
        if (this.getLastFocusOwner() == c) {
            Component fc = this.findNextFocusable(c);
            if (fc != null) {
                fc.requestFocus();
            }
        }

    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }

    public void activate(Component target, InputEvent event) {
        // ClientComponents handle the request themselves through requestFocusFrom. Other
        // components get AWT focus and are also routed through requestFocusOn.
        if (target != null) {
            if (target instanceof ClientComponent) {
                ((ClientComponent)target).requestFocusFrom(event);
            } else {
                target.requestFocus();
                this.requestFocusOn(target, event);
            }

        }
    }

    public void keyPressed(KeyEvent e) {
        // Key code 9 is VK_TAB and 10 is VK_ENTER. A focus target consumes the event, so Enter
        // only clicks a button when no focus rule matched. A default button that is the source
        // itself is clicked and consumes the event; otherwise the button found from the source is
        // clicked only when enabled, and the event is left unconsumed.
        if (!e.isConsumed()) {
            int code = e.getKeyCode();
            Component c = this.findKeyTarget(e);
            if (c != null) {
                e.consume();
                this.activate(c, e);
            }

            if (code == 10 && !e.isConsumed()) {
                Component source = (Component)e.getSource();
                if (source instanceof ActionComponent && ((ActionComponent)source).isDefaultButton()) {
                    e.consume();
                    ((ActionComponent)source).emulateClick();
                } else {
                    ActionComponent button = ActionComponent.findButton(source);
                    if (button != null && button.isEnabled()) {
                        button.emulateClick();
                    }
                }
            }

        }
    }

    public void handleMousePressed(MouseEvent e) {
        // The forwarder sees the press before this manager's own handler runs.
        this.focusListener.mousePressed(e);
        this.mousePressed(e);
    }

    public void mousePressed(MouseEvent e) {
        if (!e.isConsumed()) {
            this.requestFocusFor((Component)e.getSource(), e);
        }
    }

    public Component findPreviousFocusable(Component c) {
        // Filtering on java.awt.Component accepts any component. all is false, so the search
        // neither enters nor climbs out of InternalWindows and MessageDialogs.
        return this.findPrevious(c, componentClass == null ? (componentClass = loadClass("java.awt.Component")) : componentClass, true, false);
    }

    public Component findNextFocusable(Component c) {
        return this.findNext(c, componentClass == null ? (componentClass = loadClass("java.awt.Component")) : componentClass, true, false);
    }

    private boolean matchesPrimaryKey(KeyEvent e) {
        for(int i = 0; i < this.primaryKeyHandlers.size(); ++i) {
            if (((KeyShortcut)this.primaryKeyHandlers.elementAt(i)).matches(e)) {
                return true;
            }
        }

        return false;
    }

    private boolean matchesSecondaryKey(KeyEvent e) {
        for(int i = 0; i < this.secondaryKeyHandlers.size(); ++i) {
            if (((KeyShortcut)this.secondaryKeyHandlers.elementAt(i)).matches(e)) {
                return true;
            }
        }

        return false;
    }

    Component findKeyTarget(KeyEvent e) {
        Component source = (Component)e.getSource();
        Component result = null;
        // Modifier bit 2 is CTRL_MASK and bit 1 is SHIFT_MASK. Ctrl+Tab moves between
        // InternalWindow scopes and returns null inside a window that allows child focus or while
        // a modal window is open. If no other scope is found from within window w, the next or
        // previous focusable after w's parent is used.
        if (e.getKeyCode() == 9) {
            if ((e.getModifiers() & 2) > 0) {
                InternalWindow w = InternalWindow.findWindow(source);
                if (w != null && w.allowsChildFocus()) {
                    return null;
                }

                if (((ClientSessionImpl)this.panel.getClientSession()).getWindowManager().getModalWindow() != null) {
                    return null;
                }

                if ((e.getModifiers() & 1) > 0) {
                    if (w == null) {
                        result = this.findPreviousScope(source);
                    } else {
                        result = this.findPreviousScope(w);
                        if (result == null) {
                            result = this.findPreviousFocusable(w.getParent());
                        }
                    }
                } else if (w == null) {
                    result = this.findNextScope(source);
                } else {
                    result = this.findNextScope(w);
                    if (result == null) {
                        result = this.findNextFocusable(w.getParent());
                    }
                }
            } else if ((e.getModifiers() & 1) > 0) {
                // A FocusProxy source is replaced by its first target for backward moves and its
                // last target for forward moves, so the search starts past the proxy's group. A
                // FocusProxy result is replaced by its forward target.
                if (source instanceof FocusProxy) {
                    source = ((FocusProxy)source).getFirstTarget();
                }

                result = this.findPreviousFocusable(source);
                if (result instanceof FocusProxy) {
                    result = ((FocusProxy)result).getForwardTarget();
                }
            } else {
                if (source instanceof FocusProxy) {
                    source = ((FocusProxy)source).getLastTarget();
                }

                result = this.findNextFocusable(source);
                if (result instanceof FocusProxy) {
                    result = ((FocusProxy)result).getForwardTarget();
                }
            }
        } else if (this.matchesPrimaryKey(e)) {
            if (source instanceof FocusProxy) {
                source = ((FocusProxy)source).getLastTarget();
            }

            result = this.findNextFocusable(source);
            if (result instanceof FocusProxy) {
                result = ((FocusProxy)result).getForwardTarget();
            }
        } else if (this.matchesSecondaryKey(e)) {
            if (source instanceof FocusProxy) {
                source = ((FocusProxy)source).getFirstTarget();
            }

            result = this.findPreviousFocusable(source);
            if (result instanceof FocusProxy) {
                result = ((FocusProxy)result).getForwardTarget();
            }
        }

        return result;
    }

    private static boolean isTraversable(Component c) {
        return false || c.isFocusTraversable() && c.isEnabled();
    }

    private boolean isFocusCandidate(Component c) {
        // A ClientComponent decides through canTakeFocus. Any other component qualifies only when
        // isFocusRoot accepts it and it is focus-traversable; isFocusRoot returns false here
        // unless a subclass overrides it.
        if (c instanceof ClientComponent) {
            return ((ClientComponent)c).canTakeFocus();
        } else {
            return this.isFocusRoot(c) ? c.isFocusTraversable() : false;
        }
    }

    /**
     * Depth-first search in tab order for the first focus candidate of type cls after c, or from
     * the start when c is null. A candidate is returned before its own children are tried, and a
     * container that does not match is searched inside. InternalWindows and MessageDialogs are
     * skipped unless root is true, and dismissed BaseMenus are always skipped.
     */
    private Component findNextIn(Container container, Component c, Class cls, boolean root) {
        if (container.getComponentCount() == 0) {
            return null;
        } else {
            boolean start = false;
            if (c == null) {
                start = true;
            }

            Vector focusables = this.collectFocusables(container);

            for(int j = 0; j < focusables.size(); ++j) {
                Component candidate = (Component)focusables.elementAt(j);
                if (candidate == c) {
                    start = true;
                } else if (start && (!(candidate instanceof InternalWindow) && !(candidate instanceof MessageDialog) || root) && (!(candidate instanceof BaseMenu) || !((BaseMenu)candidate).isDismissed())) {
                    if (this.isFocusCandidate(candidate) && cls.isInstance(candidate)) {
                        return candidate;
                    }

                    if (candidate instanceof Container) {
                        Component next = this.findNextIn((Container)candidate, (Component)null, cls, root);
                        if (next != null) {
                            return next;
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Reverse tab-order search. A container's children are tried before the container itself, so
     * the deepest last focusable comes first, which is the mirror of findNextIn.
     */
    private Component findPreviousIn(Container container, Component c, Class cls, boolean root) {
        if (container.getComponentCount() == 0) {
            return null;
        } else {
            Component result = null;
            boolean start = false;
            if (c == null) {
                start = true;
            }

            Vector vector = this.collectFocusables(container);

            for(int i = vector.size() - 1; i >= 0; --i) {
                Component element = (Component)vector.elementAt(i);
                if (element == c) {
                    start = true;
                } else if (start) {
                    if (element instanceof Container) {
                        if ((element instanceof InternalWindow || element instanceof MessageDialog) && !root
                                || element instanceof BaseMenu && ((BaseMenu)element).isDismissed()) {
                            continue;
                        }

                        Component next = this.findPreviousIn((Container)element, (Component)null, cls, root);
                        if (next != null) {
                            return next;
                        }

                        result = element;
                    }

                    if (result != null && this.isFocusCandidate(result) && cls.isInstance(result)) {
                        return result;
                    }
                }
            }

            return null;
        }
    }

    public InternalWindow findNextScope(Component c) {
        return (InternalWindow)this.findNext(c, focusScopeClass == null ? (focusScopeClass = InternalWindow.class) : focusScopeClass, true, true);
    }

    /**
     * Searches inside c first, then among the following siblings of c and of each ancestor.
     */
    private Component findNext(Component c, Class cls, boolean children, boolean all) {
        Component result = null;
        if (c instanceof Container) {
            result = this.findNextIn((Container)c, (Component)null, cls, all);
        }

        return result != null ? result : this.findNextAncestor(c, cls, children, all);
    }

    private Component findNextAncestor(Component c, Class cls, boolean children, boolean all) {
        Component result = null;

        // Climbing stops at a ClientComponent that allows child focus, at an InternalWindow or
        // MessageDialog unless all is true, at a dismissed BaseMenu, and at a Dialog whose class
        // name is NResponseDialog.
        for(Container container = ClientComponent.getLogicalParentOf(c); container != null && (!(c instanceof ClientComponent) || !((ClientComponent)c).allowsChildFocus()) && (!(c instanceof InternalWindow) && !(c instanceof MessageDialog) || all) && (!(c instanceof BaseMenu) || !((BaseMenu)c).isDismissed()) && (!(c instanceof Dialog) || !c.getClass().getName().equals("com.obnonor.client.component.NResponseDialog")); container = ClientComponent.getLogicalParentOf(container)) {
            result = this.findNextIn(container, c, cls, all);
            if (result != null) {
                return result;
            }

            c = container;
        }

        // Nothing was found after c, so the search restarts at the top of the highest container
        // reached; this makes Tab wrap around.
        if (children) {
            result = this.findNextIn((Container)c, (Component)null, cls, all);
        }

        return result;
    }

    public InternalWindow findPreviousScope(Component c) {
        return (InternalWindow)this.findPrevious(c, focusScopeClass == null ? (focusScopeClass = InternalWindow.class) : focusScopeClass, true, true);
    }

    /**
     * Mirrors findNextAncestor, except that after each level the ancestor itself becomes a
     * candidate, since in reverse order a parent comes before its children.
     */
    private Component findPrevious(Component c, Class cls, boolean children, boolean all) {
        Component result = null;
        Container container = ClientComponent.getLogicalParentOf(c);

        while (container != null && (!(c instanceof ClientComponent) || !((ClientComponent)c).allowsChildFocus()) && (!(c instanceof InternalWindow) && !(c instanceof MessageDialog) || all) && (!(c instanceof BaseMenu) || !((BaseMenu)c).isDismissed()) && (!(c instanceof Dialog) || !c.getClass().getName().equals("com.obnonor.client.component.NResponseDialog"))) {
            result = this.findPreviousIn(container, c, cls, all);
            if (result != null) {
                return result;
            }

            c = container;
            container = ClientComponent.getLogicalParentOf(container);
            // Moving backward out of a window, dialog or dismissed menu stops the climb before
            // that container is offered as a result.
            if ((c instanceof InternalWindow || c instanceof MessageDialog) && !all
                    || c instanceof BaseMenu && ((BaseMenu)c).isDismissed()) {
                break;
            }

            if (this.isFocusCandidate(c) && cls.isInstance(c)) {
                return c;
            }
        }

        // The search wraps to the last focusable inside the highest container reached.
        if (children) {
            result = this.findPreviousIn((Container)c, (Component)null, cls, all);
        }

        return result;
    }

    protected int getTabIndex(Component c) {
        return c instanceof ClientComponent ? ((ClientComponent)c).getPreferredIndex() : -1;
    }

    protected boolean isFocusRoot(Component c) {
        return false;
    }

    private Vector collectFocusables(Container parent) {
        Vector focusables = new Vector();
        // An InternalWindow in state 1 gives no focusables.
        if (parent instanceof InternalWindow && ((InternalWindow)parent).getState() == 1) {
            return focusables;
        } else {
            int max = parent.getComponentCount();

            for(int i = 0; i < max; ++i) {
                Component child = parent.getComponent(i);
                // Only children that are showing and do not have a 0x0 size are kept, and a tab
                // index of -99 leaves the child out.
                if (child.isShowing() && (child.getSize() == null || child.getSize().width != 0 || child.getSize().height != 0)) {
                    int index = this.getTabIndex(child);
                    if (index != -99) {
                        int j = 0;

                        int size;
                        // Stable insertion sort: each child goes after every entry with an index
                        // less than or equal to its own. Indices 2, -1, 2, 0 in container order
                        // give -1, 0, 2, 2, and the two 2s keep their order.
                        for(size = focusables.size(); j < size && index >= this.getTabIndex((Component)focusables.elementAt(j)); ++j) {
                        }

                        if (j != size) {
                            focusables.insertElementAt(child, j);
                        } else {
                            focusables.addElement(child);
                        }
                    }
                }
            }

            return focusables;
        }
    }

    public Component getFocusedComponent() {
        return this.focusedComponent;
    }

    /** The modal dialog shown over the frame of the focused component, or null. */
    public ModalDialog getModalWindow() {
        if (this.focusedComponent == null) {
            return null;
        }
        DesktopPaneComponent frame = ClientComponent.findOwnerFrame(this.focusedComponent);
        return frame == null ? null : frame.getModalDialog();
    }

    /** Keeps a bridge made outside the document (a drag outline's) until it is unloaded. */
    public void registerBridge(PanelBridge bridge) {
        if (!this.bridges.contains(bridge)) {
            this.bridges.addElement(bridge);
        }
    }

    public void removeBridge(PanelBridge bridge) {
        this.bridges.removeElement(bridge);
    }

    public boolean isFocusRejected(Component newOwner, InputEvent ev) {
        // Runs changeFocus as a dry run, where actual is false. It returns true when some ancestor
        // of the current owner refuses, through fireBeforeActiveFocusLost, to give up active
        // focus.
        return !this.changeFocus(newOwner, false, ev);
    }

    boolean changeFocus(Component next, boolean actual, InputEvent ev) {
        Component previous = this.lastFocusOwner;
        // focusedComponent is set first. A listener fired below may call changeFocus again and
        // overwrite it, and each later check against next then makes this call return true without
        // finishing.
        this.focusedComponent = next;
        // 1005 is FocusEvent.FOCUS_LOST and 1004 is FOCUS_GAINED.
        if (previous != null && previous != this.focusedComponent && actual) {
            if (previous instanceof ClientComponent) {
                ((ClientComponent)previous).fireActiveFocusChanged(new FocusChangeEvent(previous, 1005, this.focusedComponent, ev));
            }
        }

        if (this.focusedComponent != next) {
            return true;
        } else {
            // Walks up from the old owner through effective parents, using the enclosing
            // ClientComponent for plain AWT containers. It stops at the first ancestor that also
            // contains the new owner, unless the new owner is a dismissed menu. A real change
            // deactivates each ancestor it passes, while a dry run asks each one for permission
            // and returns false at the first refusal.
            for(Container c = (Container)previous; c != null; c = ((ClientComponent)c).getEffectiveParent()) {
                if (!(c instanceof ClientComponent)) {
                    c = ClientComponent.findEnclosingComponent(c);
                    if (c == null) {
                        break;
                    }
                }

                if (this.focusedComponent != null && ((ClientComponent)c).isAncestorOf2(this.focusedComponent) && !this.isSkipped(this.focusedComponent)) {
                    break;
                }

                if (actual) {
                    this.lastFocusOwner = null;
                    ((ClientComponent)c).setActive(false, this.focusedComponent, ev);
                    if (this.focusedComponent != next) {
                        return true;
                    }
                } else {
                    FocusChangeEvent fce = new FocusChangeEvent(c, 1005, this.focusedComponent, ev);
                    if (!((ClientComponent)c).fireBeforeActiveFocusLost(fce)) {
                        // On that JVM, a RichLabel that keeps focus is told it gained active focus
                        // again.
                        if (PlatformInfo.isJvm11MS() && previous instanceof RichLabel) {
                            ((RichLabel)previous).activeFocusGained(null);
                        }

                        return false;
                    }
                }
            }

            if (!actual) {
                return true;
            } else {
                // The new owner is recorded, then it and its ancestors are activated from the
                // bottom up, stopping at the first ancestor already active.
                this.lastFocusOwner = next;
                if (this.focusedComponent instanceof ClientComponent) {
                    ((ClientComponent)this.focusedComponent).fireActiveFocusChanged(new FocusChangeEvent(this.focusedComponent, 1004, previous, ev));
                }

                Container c = (Container)this.focusedComponent;

                while (c != null) {
                    if (!(c instanceof ClientComponent)) {
                        c = ClientComponent.findEnclosingComponent(c);
                        if (c == null) {
                            break;
                        }
                    }

                    if (((ClientComponent)c).isActive()) {
                        break;
                    }

                    if (this.focusedComponent != next) {
                        return true;
                    }

                    ((ClientComponent)c).setActive(true, previous, ev);
                    c = ((ClientComponent)c).getEffectiveParent();
                }

                return true;
            }
        }
    }

    boolean isSkipped(Component c) {
        // Only a dismissed BaseMenu counts as skipped.
        return c instanceof BaseMenu ? ((BaseMenu)c).isDismissed() : false;
    }

    Component findFocusable(Component c) {
        // Climbs AWT parents to the first enabled, focus-traversable component. It gives null at a
        // MessageDialog or when the top is reached.
        if (c instanceof MessageDialog) {
            return null;
        } else if (isTraversable(c)) {
            return c;
        } else {
            Container parent = c.getParent();
            return parent != null ? this.findFocusable(parent) : null;
        }
    }

    private void requestFocusFor(Component source, InputEvent ev) {
        source = this.findFocusable(source);
        if (source != null) {
            if (source instanceof ClientComponent) {
                ((ClientComponent)source).requestFocusFrom(ev);
            } else {
                source.requestFocus();
                this.requestFocusOn(source, ev);
            }

            // A click on the panel itself clears the panel's focused component and makes the panel
            // the focus owner.
            if (source == this.panel) {
                this.panel.requestFocusOn((ClientComponent)null);
                this.changeFocus(this.panel, true, ev);
            }
        }

    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Rethrown as an Error, so callers need no checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
