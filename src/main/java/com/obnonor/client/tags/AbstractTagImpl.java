package com.obnonor.client.tags;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.xal.generic.GenericAttributeChangeEvent;
import com.obnonor.client.mco.Container;
import com.obnonor.client.mco.ContainerLifecycleObject;
import com.obnonor.client.xml.InvalidXmlException;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AbstractNetService;
import unnamed.DragDropListener;
import unnamed.ImageResource;
import unnamed.NamedObjectRegistry;

/**
 * Base of every tag bridge. A bridge is created by the PluginDocumentHandler for
 * an element of a parsed document, listens on its element for attribute and
 * structure changes and keeps the peer object (usually an AWT component) that
 * the element stands for.
 */
public abstract class AbstractTagImpl implements AttributeChangeListener, StructureChangeListener, DragDropListener, ContainerLifecycleObject {

    /** one image registry per net service: the registry is the service's cache listener */
    private static final Hashtable s_imageRegistries = new Hashtable();

    /**
     * A zero-length array has nothing to change, so every bridge can return this one instance.
     */
    private static final String[] NO_URL_ATTRIBUTES = new String[0];

    private ClientSession _session;
    private Element _element;
    private Object _peer;
    private String _pluginKey;
    private AbstractTagImpl _masterBridge;
    /**
     * True only while writeBackAttribute or writeBackRemoveAttribute changes the element;
     * onAttributeSet then skips the event so the peer is not set to the value it already shows.
     */
    private boolean _writingBack = false;

    public AbstractTagImpl() {
    }

    /* SESSION, ELEMENT AND PEER */

    public ClientSession getSession() {
        return _session;
    }

    public void setSession(ClientSession session) {
        _session = session;
    }

    /** A bridge without an element (a cell renderer) takes the session of the mco container it is put into. */
    public void addedToContainer(Container container, String name) {
        // Only fills a missing session; a bridge that already has one keeps it.
        if (_session == null)
            _session = container.getSession();
    }

    public void removedFromContainer(Container container, String name) {
    }

    public Element getElement() {
        return _element;
    }

    public void setElement(Element element) {
        _element = element;
    }

    public Object getPeer() {
        return _peer;
    }

    public void setPeer(Object peer) {
        _peer = peer;
    }

    /**
     * Returns the peer of the bridge that handles the given element, or null.
     */
    public Object getPeer(Element element) {
        // Null when no bridge is registered for the element.
        AbstractTagImpl bridge = getPluginDocumentHandler().getHandlerForElement(element);
        return bridge == null ? null : bridge.getPeer();
    }

    public void setPluginKey(String pluginKey) {
        _pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return _pluginKey;
    }

    /**
     * Sets the bridge this bridge works for (a layout pane uses an internal panel bridge).
     */
    public void setMasterBridge(AbstractTagImpl masterBridge) {
        _masterBridge = masterBridge;
    }

    public AbstractTagImpl getMasterBridge() {
        return _masterBridge;
    }

    /**
     * The name under which the bridge is registered as an MCO, or null.
     */
    public String getName() {
        return _session.getMcoContainer().getName(this);
    }

    /**
     * True if the element opens a sub context of the context containers.
     */
    public boolean isSubContainer() {
        return false;
    }

    public UiContentHandler getUiContentHandler() {
        return _session.getUiContentHandler();
    }

    public PluginDocumentHandler getPluginDocumentHandler() {
        return getUiContentHandler();
    }

    public Document getUiDocument() {
        return _session.getDocumentRegistry().getUiDocument();
    }

    /**
     * The URL of the document being processed by the current thread; relative
     * URLs of attributes are resolved against it.
     */
    public String getUrlContext() {
        // The session must be a ClientSessionImpl. The context is kept per thread, so the same
        // bridge can resolve against different documents on different threads.
        return ((ClientSessionImpl) _session).getThreadDocumentUrl(Thread.currentThread());
    }

    /* LIFE CYCLE */

    public abstract void init();

    /**
     * Called when the element is removed from its document.
     */
    public void unload() {
    }

    /**
     * Sends every attribute of the element to attributeSet, as if each had just been set.
     */
    protected void parseInitialAttributes(Element el) {
        Enumeration names = el.getAttributeNames();
        while (names.hasMoreElements()) {
            // Interned because bridges compare attribute names by identity, as
            // ElementImpl.setAttribute also interns them.
            String name = ((String) names.nextElement()).intern();
            String value = el.getAttribute(name);
            // A name whose value is gone by the time it is read is not applied. This calls
            // attributeSet directly, so _writingBack does not suppress initial attributes.
            if (value != null) {
                attributeSet(new AttributeChangeEvent(el, name, value));
            }
        }
    }

    /**
     * Creates the bridges of the child elements and reports each child to this
     * bridge as added.
     */
    protected void parseInitialChildren(Element el) {
        PluginDocumentHandler handler = getPluginDocumentHandler();
        // A child that already has a bridge is not parsed again, but every child, element or text,
        // is still reported to onChildAdded with its index.
        for (int i = 0; i < el.getChildCount(); i++) {
            Object child = el.getChildAt(i);
            if (child instanceof Element) {
                if (handler.getHandlerForElement((Element) child) == null) {
                    handler.parseChild((Element) child);
                }
                onChildAdded(new StructureChangeEvent(el, child, i, StructureChangeEvent.ELEMENT));
            } else {
                onChildAdded(new StructureChangeEvent(el, child, i, StructureChangeEvent.TEXT));
            }
        }
    }

    /* ATTRIBUTE CHANGES */

    public void beforeAttributeSet(AttributeChangeEvent e) {
    }

    public void onAttributeSet(AttributeChangeEvent e) {
        if (_writingBack) {
            return;
        }
        attributeSet(e);
    }

    /**
     * Applies an attribute to the peer. Subclasses handle the attributes they
     * know and pass the others on; an attribute that reaches this method is not
     * handled by any bridge class.
     */
    protected void attributeSet(AttributeChangeEvent e) {
        // Reaching the base class means no subclass knew the attribute, so a generic event is
        // marked as not handled.
        if (e instanceof GenericAttributeChangeEvent) {
            ((GenericAttributeChangeEvent) e).setPropertyHandled(false);
        }
    }

    public void beforeAttributeRemoved(AttributeChangeEvent e) {
    }

    public void onAttributeRemoved(AttributeChangeEvent e) {
    }

    /**
     * Sets an attribute on the element without applying it to the peer again
     * (the peer already has the value).
     */
    public void writeBackAttribute(String name, String value) {
        // The DOM lock keeps other threads that take it from changing the document while the flag
        // is up, so only this change skips the peer.
        synchronized (getUiDocument().getDomSynchronizationObject()) {
            _writingBack = true;
            try {
                _element.setAttribute(name, value);
            } finally {
                // Reset even if setAttribute throws, or later events from the element would never
                // reach the peer.
                _writingBack = false;
            }
        }
    }

    public void writeBackRemoveAttribute(String name) {
        synchronized (getUiDocument().getDomSynchronizationObject()) {
            _writingBack = true;
            try {
                _element.removeAttribute(name);
            } finally {
                _writingBack = false;
            }
        }
    }

    /**
     * Safe with ElementImpl.getAttributeNames of the same target, because that enumeration runs
     * over a copy of the names.
     */
    protected void removeAttributes(Enumeration names, Element target) {
        while (names.hasMoreElements()) {
            target.removeAttribute((String) names.nextElement());
        }
    }

    /**
     * True if another child of the element's parent already holds the value
     * that the event sets.
     */
    protected boolean childElementOfParentHasValue(AttributeChangeEvent e) {
        Element parent = _element.getParent();
        // An element without a parent, or a removal (null new value), never matches.
        if (parent == null || e.getNewValue() == null) {
            return false;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            Object child = parent.getChildAt(i);
            // The element itself is skipped by identity, and text children are skipped. When the
            // name is the id, reading an ElementImpl sibling's id may assign it an automatic one.
            if (child instanceof Element && child != _element
                && e.getNewValue().equals(((Element) child).getAttribute(e.getName()))) {
                return true;
            }
        }
        return false;
    }

    public Element cloneUiElement(boolean deep) {
        // With deep false, ElementImpl copies only the name, namespace and attributes. The copy
        // has no parent and no document.
        return (Element) _element.deepClone(deep);
    }

    /**
     * Names of the attributes whose values are URLs.
     */
    public String[] getUrlAttributeNames() {
        return NO_URL_ATTRIBUTES;
    }

    /* STRUCTURE CHANGES */

    public void beforeChildAdded(StructureChangeEvent e) {
    }

    public void onChildAdded(StructureChangeEvent e) {
    }

    public void beforeChildRemoved(StructureChangeEvent e) {
    }

    public void onChildRemoved(StructureChangeEvent e) {
        // Subclasses that override onChildRemoved should call afterChildRemoved, or the removed
        // subtree keeps its bridges.
        afterChildRemoved(e);
    }

    /**
     * Drops the bridges of a removed child element and its subtree.
     */
    protected void afterChildRemoved(StructureChangeEvent e) {
        // Text children have no bridges to drop.
        if (e.getChange() instanceof Element) {
            getPluginDocumentHandler().deregister((Element) e.getChange());
        }
    }

    /* EVENTS */

    /**
     * Fires the handler that the element names in the given event attribute.
     */
    public Object fireEvent(String eventAttr, ClientEvent event) {
        String handler = _element.getAttribute(eventAttr);
        // An element without a handler for this event fires nothing and returns null.
        if (handler == null) {
            return null;
        }
        return fireEvent(eventAttr, handler, _element, event);
    }

    protected Object fireEvent(String eventAttr, String handler, Element target, ClientEvent event) {
        if (event == null) {
            // A missing event is replaced by one whose source is the target element.
            event = new ClientEvent(target);
        }
        return ((ClientSessionImpl) _session).getEventHandler().fireEvent(eventAttr, handler, target, event);
    }

    protected String createModifiersString(int modifiers) {
        // The order is always shift, ctrl, alt, meta, whatever the bit order. SHIFT_MASK|ALT_MASK
        // gives "shift,alt", and 0 gives "".
        StringBuffer sb = new StringBuffer();
        if ((modifiers & InputEvent.SHIFT_MASK) != 0) {
            sb.append("shift,");
        }
        if ((modifiers & InputEvent.CTRL_MASK) != 0) {
            sb.append("ctrl,");
        }
        if ((modifiers & InputEvent.ALT_MASK) != 0) {
            sb.append("alt,");
        }
        if ((modifiers & InputEvent.META_MASK) != 0) {
            sb.append("meta,");
        }
        if (sb.length() > 0) {
            // Drops the trailing comma left by the last name.
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    protected void reportInvalidXmlException(String attr, String value, Element el, Exception e) {
        // A null value or message becomes the text "null"; with no exception the last argument is
        // empty.
        InvalidXmlException ex = new InvalidXmlException("invalidXmlAttributeValue",
            new String[] { attr, String.valueOf(value), InvalidXmlException.toString(el),
                           e == null ? "" : String.valueOf(e.getMessage()) });
        _session.handleException(9, ex);
    }

    /* URLS AND IMAGES */

    protected String createQualifiedUrlAsString(String url) throws MalformedURLException {
        // Without a document context the url must already be absolute, or MalformedURLException is
        // thrown.
        String context = getUrlContext();
        if (context == null) {
            return new URL(url).toString();
        }
        return new URL(new URL(context), url).toString();
    }

    /**
     * URL of a file that lies beside the plug-in file of this tag (or beside
     * the bridge class when the tag has no plug-in key).
     */
    public String createPluginJarUrl(String fileName) {
        String base = _pluginKey;
        if (base == null) {
            String name = getClass().getName();
            int index = name.lastIndexOf('.');
            base = index > 0 ? name.substring(0, index).replace('.', '/') : "";
        }
        // An empty key, or a class in the default package, puts the file at the classpath root.
        if (base.length() == 0) {
            return "classpath://" + fileName;
        }
        return "classpath://" + base + "/" + fileName;
    }

    public ImageResource loadImage(String url) {
        if (url == null) {
            return null;
        }
        // Only names with no colon and no leading slash are resolved; "http:..." and "/img/a.gif"
        // are passed on unchanged.
        if (url.indexOf(':') == -1 && !url.startsWith("/")) {
            try {
                url = createQualifiedUrlAsString(url);
            } catch (MalformedURLException e) {
                // keep the url as written
            }
        }
        // The request service must be an AbstractNetService.
        AbstractNetService service = (AbstractNetService) _session.getRequestService();
        NamedObjectRegistry registry;
        // The get-then-put must be atomic, or two threads could create two registries for one
        // service. Registries are only ever added to this table, never removed.
        synchronized (s_imageRegistries) {
            registry = (NamedObjectRegistry) s_imageRegistries.get(service);
            if (registry == null) {
                registry = new NamedObjectRegistry(service);
                s_imageRegistries.put(service, registry);
            }
        }
        return registry.getEntry(url);
    }

    /* DRAG AND DROP */

    private ClientEvent createDragEvent(int x, int y) {
        ClientEvent ce = new ClientEvent(_element);
        // Coordinates are passed to the handler as decimal strings.
        ce.setParameter("x", "" + x);
        ce.setParameter("y", "" + y);
        return ce;
    }

    public void onDragStart(Object source, int xDelta, int yDelta, MouseEvent e, Vector rows) {
        fireEvent("onDragStart", createDragEvent(xDelta, yDelta));
    }

    public void onDragEnd(Object source, int xDelta, int yDelta, MouseEvent e, Vector rows) {
        fireEvent("onDragEnd", createDragEvent(xDelta, yDelta));
    }

    public void onDrop(Object source, int x, int y, MouseEvent e, Object cookie, Vector rows) {
        ClientEvent ce = createDragEvent(x, y);
        // The cookie is the dragged peer; its bridge's element id becomes dragSource, and a
        // missing id gives "null".
        AbstractTagImpl dragged = cookie == null ? null : getPluginDocumentHandler().getHandlerForPeer(cookie);
        if (dragged != null && dragged.getElement() != null) {
            ce.setParameter("dragSource", String.valueOf(dragged.getElement().getAttribute("id")));
        }
        fireEvent("onDrop", ce);
    }

    public void onExternalDrop(Object source, int x, int y, DropTargetDropEvent dtde) {
        fireEvent("onExternalDrop", createDragEvent(x, y));
    }

    public boolean onExternalDragEnter(Object source, int x, int y, DropTargetDragEvent dtde) {
        // External drags are always accepted here.
        return true;
    }
}
