package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.displayservice.FocusService;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.Element;

import java.awt.Component;

/**
 * Client focus manager implementation. Relies on a {@link FocusController}
 * to provide actual focus control.
 */
public class FocusManager implements FocusService {

    /**
     * Used only to look up content handlers, the UI content handler and the default focus owner.
     */
    private ClientSessionImpl session;
    /**
     * Taken from the window manager at construction; every search and activation below goes
     * through it.
     */
    private FocusManager2 focusController;

    public FocusManager(ClientSessionImpl clientSession) {
        this.session = clientSession;
        this.focusController = session.getClientContext().getWindowManager();
    }

    /**
     * Marks the given xml node as focused, removing the focused attribute
     * from the element of the currently focused component.
     */
    public void setFocused(Element xmlNode) {
        // A null target (for example, when a search found nothing) leaves every focused attribute
        // as it is.
        if (xmlNode == null) {
            return;
        }

        Component focusedPeer = getFocusedComponent();
        if (focusedPeer != null) {
            Element keyElement = getElementForComponent(focusedPeer);
            // Identity check: the element mapped from the focus owner is already the target, so
            // nothing is removed or set.
            if (keyElement == xmlNode) {
                //Xml component has ui peer that is in focus, so we're done.
                return;
            } else {
                //Something else is focused, so remove its focused attribute.
                if (keyElement != null) {
                    keyElement.removeAttribute(XalTokens.FOCUSED);
                }
            }
        }

        // Only the xml attribute changes here; the real UI focus is not moved.
        xmlNode.setAttribute(XalTokens.FOCUSED, XalTokens.TRUE);
    }

    /**
     * Marks the next element as focused without moving UI focus; transferFocusNext moves the real
     * focus. Returns null when nothing maps to an element.
     */
    public Element focusNext() {
        Element next = getElementForComponent(focusController.findNextFocusable(getTraversableFocusOwner()));
        setFocused(next);
        return next;
    }

    /**
     * Returns null when the element has no Component peer, before any search is made.
     */
    public Element focusNext(Element from) {
        Component fromCmp = getTraversableComponent(from);
        if (fromCmp == null) {
            return null;
        }
        Element next = getElementForComponent(focusController.findNextFocusable(fromCmp));
        setFocused(next);
        return next;
    }

    public Element focusPrevious() {
        Element previous = getElementForComponent(focusController.findPreviousFocusable(getTraversableFocusOwner()));
        setFocused(previous);
        return previous;
    }

    public Element focusPrevious(Element from) {
        Component fromCmp = getTraversableComponent(from);
        if (fromCmp == null) {
            return null;
        }
        Element prev = getElementForComponent(focusController.findPreviousFocusable(fromCmp));
        setFocused(prev);
        return prev;
    }

    public Element focusNextWindow() {
        Element next = getElementForComponent(focusController.findNextScope(getTraversableFocusOwner()));
        setFocused(next);
        return next;
    }

    public Element focusPreviousWindow() {
        Element previous = getElementForComponent(focusController.findPreviousScope(getTraversableFocusOwner()));
        setFocused(previous);
        return previous;
    }

    public Element focusNextWindow(Element from) {
        Component fromCmp = getTraversableComponent(from);
        if (fromCmp == null) {
            return null;
        }
        Element next = getElementForComponent(focusController.findNextScope(fromCmp));
        setFocused(next);
        return next;
    }

    public Element focusPreviousWindow(Element from) {
        Component fromCmp = getTraversableComponent(from);
        if (fromCmp == null) {
            return null;
        }
        Element next = getElementForComponent(focusController.findPreviousScope(fromCmp));
        setFocused(next);
        return next;
    }

    /**
     * Returns the element for the last focus owner, or for the session default when there is none,
     * and null when neither exists.
     */
    public Element getCurrentFocus() {
        Component focused = getFocusedComponent();
        if (focused == null) {
            return null;
        }
	// Use the panel that belongs to the component, if there is one.
        if (focused instanceof ClientComponent) {
            // When the panel exists, its element is reported instead of the component's own
            // element.
            Component child = ((ClientComponent) focused).getParentPanel();
	    if (child != null) {
		focused = child;
	    }
        }
        return  getElementForComponent(focused);
    }

    /**
     * Shareable utility methods (for use by transfer-related implementation methods).
     */


    /**
     * Return the UI peer given by from. If from is transfer-isFocusOwner(), done;
     * otherwise, Walk up from's parent tree looking for the first ancestor that
     * also is transfer-isFocusOwner(). If no such ancestor exists, return from.
     */
    private Component getTraversableComponent(Element from) {
        // Returns null when the element has no handler or its peer is not a Component.
        AbstractTagImpl currentHandler = session.getUiContentHandler().getHandlerForElement(from);
        if (currentHandler == null) {
            return null;
        }
        Object uiPeer = currentHandler.getPeer();
        if (!(uiPeer instanceof Component)) {
            return null;
        }
        // May resolve to an enclosing component, so callers can get a different element back than
        // the one passed in.
        Component transferOwner = findTraversableAncestor((Component) uiPeer);
        return transferOwner;
    }

    /**
     * Return the UI peer of the given element, or null if it has no
     * component peer.
     */
    private Component getPeerForElement(Element from) {
        AbstractTagImpl currentHandler = session.getUiContentHandler().getHandlerForElement(from);
        if (currentHandler == null) return null;
        Object uiPeer = currentHandler.getPeer();
        return uiPeer instanceof Component ? (Component)uiPeer : null;
    }

    /**
     * Return the Xml component that the provided <code>from</code> component
     * is mapped to. If <code>from</code> is not mapped, walk up the logical
     * parent tree looking for the first mapped ui component.
     * If no such xml component exists, return null.
     */
    private Element getElementForComponent(Component from) {
        if (from == null) {
            return null;
        }
        // Components with no handler, such as inner parts of a composite, are resolved through
        // their logical parents up to the first mapped one. Returns null when the chain ends
        // first.
        AbstractTagImpl handler = session.getUiContentHandler().getHandlerForPeer(from);
        while (handler == null) {
            from = ClientComponent.getLogicalParentOf(from);
            if (from == null) {
                return null;
            }
            handler = session.getUiContentHandler().getHandlerForPeer(from);
        }
        if (handler == null) {
            return null;
        }
        return handler.getElement();
    }


    /**
     *  Return the currently focused component, falling back to the
     *  session's default focus owner.
     */
    private Component getFocusedComponent()
    {
        // The controller's last focus owner wins; the session default is used only when it is
        // null. Both may be null.
        Component focusedPeer = focusController.getLastFocusOwner();
        if (focusedPeer == null) {
            focusedPeer = session.getDefaultFocusOwner();
        }
        return focusedPeer;
    }

    /**
     * Return the currently focused component, looking up the ui parent
     * tree to find the first ancestor that isFocusTraversable().
     */
    private Component getTraversableFocusOwner()
    {
        return findTraversableAncestor(getFocusedComponent());
    }

    /**
     * Find the first enclosing focus-transfer-component (if
     * c is one, return c; otherwise, walk up the
     * parent tree until an appropriate ancestor is found).
     */
    private Component findTraversableAncestor(Component transferOwner) {
        // Walks the AWT parent chain, but a ClientComponent whose preferred index is -99 jumps to
        // its logical parent. TabCard reports -99 whenever it is not the selected tab, so
        // unselected tabs never own traversal.
        Component c = transferOwner;
        while (c != null) {
            if (c.isFocusTraversable()) {
                if (c.isEnabled()) {
                    if (c instanceof ClientComponent && ((ClientComponent)c).getPreferredIndex() == -99) {
                        c = ((ClientComponent)c).getLogicalParent();
                        continue;
                    }
                    else {
                        // A component qualifies only when it is both focus traversable and
                        // enabled.
                        return c;
                    }
                }
            }
            c = c.getParent();
        }
        // With no qualifying ancestor, the starting component comes back unchanged, which is null
        // when it started null.
        return transferOwner;
    }

    /**
     * Add the given character (string) to the list of characters that
     * can be used to transfer focus between components.
     */
    public void addFocusTransferKey(String keyStroke, boolean global) {
        focusController.addKeyHandler(keyStroke, global);
    }

    /**
     * Remove the given character (string) from the list of characters
     * that can be used to transfer focus between components.
     */
    public void removeFocusTransferKey(String keyStroke) {
        focusController.removeKeyHandler(keyStroke);
    }

    /**
     * Request focus on the given component, unless the focus
     * controller rejects it.
     */
    private void requestFocusOn(Component c) {
        // The focus controller can veto; activate is called only when the request is not rejected.
        boolean reject = focusController.isFocusRejected(c, null);
        if (reject) {
            return;
        }
        focusController.activate(c, null);
    }

    /**
     * Transfer focus to the UI tag represented by this xml component handler.
     * @param xmlNode  The xml component to transfer focus to.
     */
    public void transferFocus(Element xmlNode) {
        if (xmlNode == null) {
            return;
        }
        Component c = getPeerForElement(xmlNode);
        if (c == null) {
            return;
        }
        requestFocusOn(c);
    }

    /**
     * Transfer focus to the "next" owned component.
     */
    public void transferFocusNext() {
        // The next element is mapped back to a traversable component before focus is requested, so
        // focus may land on an ancestor of the element's own peer.
        Element next = getElementForComponent(focusController.findNextFocusable(getTraversableFocusOwner()));
        if (next == null) {
            return;
        }
        Component cmp = getTraversableComponent(next);
        if (cmp == null) {
            return;
        }
        requestFocusOn(cmp);
    }

    /**
     * Transfer focus to the "previous" owned component.
     */
    public void transferFocusPrevious() {
        Element previous = getElementForComponent(focusController.findPreviousFocusable(getTraversableFocusOwner()));
        if (previous == null) {
            return;
        }
        Component cmp = getTraversableComponent(previous);
        if (cmp == null) {
            return;
        }
        requestFocusOn(cmp);
    }

} /* FocusManager */
