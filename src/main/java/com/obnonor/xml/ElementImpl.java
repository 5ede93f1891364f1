/*
 * Keeps a mutable XML tree. Children are ElementImpl nodes or plain String text nodes, and
 * attributes keep the order in which they were first set. Every tree edit goes through
 * insertChildAt or removeChildAt. These unlink a moved child from its old parent, keep the owner
 * document's registration in step through registerSubtree and unregisterSubtree, and pass a
 * pending default namespace down the tree. Serialization recurses through the tree with a
 * per-prefix namespace scope, so xmlns declarations are written only where a binding changes.
 * Generated ids are either written out or left out.
 */
package com.obnonor.xml;

import com.obnonor.util.UidProvider;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.NotificationObserver;

/**
 * The implementation of {@link Element}. Changes fire attribute and structure
 * events to the element's own listeners and to the pre and post listeners of
 * the document it belongs to. An element without an explicit id gets one from
 * the {@link UidProvider} when its id is first asked for (at the latest when
 * it is attached to a document); such ids are left out by
 * {@link #toXmlWithoutAutoAssignedIds(boolean)}.
 */
public class ElementImpl implements Element
{
    private static final String ID = "id";

    /**
     * These phase codes are shared by both event kinds. In fire, BEFORE_ADD selects
     * beforeChildAdded for structure events and beforeAttributeSet for attribute events, and the
     * other three codes map the same way.
     */
    private static final int BEFORE_ADD = 0;
    private static final int BEFORE_REMOVE = 1;
    private static final int AFTER_ADD = 2;
    private static final int AFTER_REMOVE = 3;

    private String localName;
    private String prefix;
    private String namespaceUri;
    /**
     * Set by applyDefaultNamespace. It is cleared by setNamespaceUri, or by adoptDefaultNamespace
     * once that receives a non-null namespace.
     */
    private boolean useDefaultNamespace = false;

    /** The attribute names in their order, and their values. */
    private Vector attributeNames = new Vector();
    private Hashtable attributes = new Hashtable();
    /**
     * Cached generated id returned by getAttribute("id") while no explicit id is stored. It is
     * never put into attributes, which is how serialization tells a generated id from an explicit
     * one.
     */
    private String autoId;

    private Vector children = new Vector();
    private ElementImpl parent;
    private XmlDocument ownerDocument;
    /**
     * Non-null while this element is the root of that document. insertChildAt uses it to clear the
     * document's root when a parentless root element is moved under a parent.
     */
    private XmlDocument rootDocument;
    /**
     * May be null; newId then falls back to the owner document's provider and finally to
     * UidProvider.createId.
     */
    private UidProvider uidProvider;

    /** Pairs of listener and listener class, as in {@link XmlDocument}. */
    private Vector listeners;

    public ElementImpl(String localName, UidProvider uidProvider)
    {
        // Interned so identity comparisons of local names hold. A null local name fails here with
        // a NullPointerException.
        this.localName = localName.intern();
        this.uidProvider = uidProvider;
    }

    /** True for the ids this class assigns automatically. */
    public static boolean isAutoAssignedId(String id)
    {
        // Goes only by the prefix, so an explicit id that happens to start with it is also treated
        // as automatic.
        return id != null && id.startsWith(UidProvider.AUTO_ID_PREFIX);
    }

    // ------------------------------------------------------------------ names

    public String getLocalName()
    {
        return localName;
    }

    public String getNamespaceUri()
    {
        return namespaceUri;
    }

    public String getPrefix()
    {
        return prefix;
    }

    void setNamespaceUri(String namespaceUri)
    {
        // An explicit namespace cancels any pending default-namespace adoption.
        this.namespaceUri = namespaceUri == null ? null : namespaceUri.intern();
        useDefaultNamespace = false;
    }

    void setPrefix(String prefix)
    {
        this.prefix = prefix == null ? null : prefix.intern();
    }

    /**
     * The element takes the default namespace of the place it is inserted at:
     * the namespace of the nearest unprefixed ancestor.
     */
    void applyDefaultNamespace()
    {
        useDefaultNamespace = true;
    }

    /**
     * Runs at most once per pending flag. A null namespace leaves the flag set, so a later
     * insertion can still supply one. Only an element with neither a prefix nor a namespace takes
     * the namespace, and it then passes it on to its element children. Each child takes it only if
     * that child was itself marked by applyDefaultNamespace.
     */
    private void adoptDefaultNamespace(String ns)
    {
        if (!useDefaultNamespace || ns == null)
            return;
        useDefaultNamespace = false;
        if (prefix == null && namespaceUri == null)
        {
            namespaceUri = ns;
            for (int i = 0; i < children.size(); i++)
            {
                if (children.elementAt(i) instanceof ElementImpl)
                    ((ElementImpl) children.elementAt(i)).adoptDefaultNamespace(ns);
            }
        }
    }

    /**
     * Walks from this element upward to the first unprefixed element and returns its namespace,
     * which may be null. For example, with this being <p:a> inside <b xmlns="X">, p:a is skipped
     * and X is returned.
     */
    private String getDefaultNamespace()
    {
        for (ElementImpl e = this; e != null; e = e.parent)
        {
            if (e.prefix == null)
                return e.namespaceUri;
        }
        return null;
    }

    // ------------------------------------------------------------------ document

    public Document getOwnerDocument()
    {
        return ownerDocument;
    }

    void setOwnerDocument(XmlDocument document)
    {
        ownerDocument = document;
    }

    void setParentElement(ElementImpl parent)
    {
        this.parent = parent;
    }

    /** Marks this element as the root of the document, or of none. */
    void setRootDocument(XmlDocument document)
    {
        rootDocument = document;
    }

    void attachToDocument(XmlDocument document)
    {
        ownerDocument = document;
    }

    /**
     * Clears ownership only if the element still belongs to the given document, so detaching it
     * from an earlier document does not undo a newer attachment.
     */
    void detachFromDocument(XmlDocument document)
    {
        if (ownerDocument == document)
            ownerDocument = null;
    }

    // ------------------------------------------------------------------ tree

    public Element getParent()
    {
        return parent;
    }

    public Vector getChildren()
    {
        // This is the live vector itself. Edits made through it fire no events and skip document
        // registration.
        return children;
    }

    public Object getChildAt(int index)
    {
        return children.elementAt(index);
    }

    public int getChildCount()
    {
        return children.size();
    }

    /**
     * Compares by identity, so an equal but distinct element gives -1.
     */
    public int indexOfChild(Element child)
    {
        for (int i = 0; i < children.size(); i++)
        {
            if (children.elementAt(i) == child)
                return i;
        }
        return -1;
    }

    public String getFirstTextChild()
    {
        for (int i = 0; i < children.size(); i++)
        {
            if (children.elementAt(i) instanceof String)
                return (String) children.elementAt(i);
        }
        return null;
    }

    public void appendChild(Element child)
    {
        insertChildAt(children.size(), child);
    }

    public void appendChild(String text)
    {
        insertChildAt(children.size(), text);
    }

    public void insertChildAt(int index, Element child)
    {
        ElementImpl element = (ElementImpl) child;
        // Walking from this element up to the root rejects inserting the child into itself or into
        // any of its descendants, which would create a cycle.
        for (ElementImpl e = this; e != null; e = e.parent)
        {
            if (e == element)
                throw new IllegalArgumentException("An element cannot be inserted into itself or its descendants.");
        }
        StructureChangeEvent event = new StructureChangeEvent(this, child, index, StructureChangeEvent.ELEMENT);
        // The before-add event carries the requested index. For a move within the same parent, the
        // after-add event is rebuilt with the corrected index.
        fireStructureEvent(event, BEFORE_ADD);
        // A child that is in a tree already is moved.
        if (element.parent != null)
        {
            ElementImpl oldParent = element.parent;
            int oldIndex = oldParent.indexOfChild(element);
            oldParent.removeChildAt(oldIndex);
            // Removing the child from the same parent at a lower position shifts the later
            // children left, so the target index drops by one. For example, moving b to index 3 in
            // [a,b,c,d] leaves [a,c,d], then inserts at 2, giving [a,c,b,d].
            if (oldParent == this && oldIndex < index)
                index--;
            event = new StructureChangeEvent(this, child, index, StructureChangeEvent.ELEMENT);
        }
        else if (element.rootDocument != null)
            element.rootDocument.setRootElement(null);
        // Position, parent link, namespace adoption and document registration happen in that
        // order. As a result, after-add listeners see the child fully attached.
        children.insertElementAt(element, index);
        element.parent = this;
        // The child takes the default namespace in scope here only if it was marked by
        // applyDefaultNamespace.
        element.adoptDefaultNamespace(getDefaultNamespace());
        // Registration happens only when this element already belongs to a document.
        if (ownerDocument != null)
            ownerDocument.registerSubtree(element);
        fireStructureEvent(event, AFTER_ADD);
    }

    public void insertChildAt(int index, String text)
    {
        // Text nodes need no cycle check, parent link or registration; only the two add events
        // fire.
        StructureChangeEvent event = new StructureChangeEvent(this, text, index, StructureChangeEvent.TEXT);
        fireStructureEvent(event, BEFORE_ADD);
        children.insertElementAt(text, index);
        fireStructureEvent(event, AFTER_ADD);
    }

    public void removeChild(Element child)
    {
        int index = indexOfChild(child);
        if (index >= 0)
            removeChildAt(index);
    }

    public void removeChild(String text)
    {
        // Searches by identity first and by equals second. Among several equal text nodes, the
        // exact instance passed in is removed if present; otherwise the first equal one is
        // removed.
        int index = -1;
        for (int i = 0; i < children.size() && index < 0; i++)
        {
            if (children.elementAt(i) == text)
                index = i;
        }
        for (int i = 0; i < children.size() && index < 0; i++)
        {
            if (text.equals(children.elementAt(i)))
                index = i;
        }
        if (index >= 0)
            removeChildAt(index);
    }

    public Object removeChildAt(int index)
    {
        // Vector throws for an invalid index here, before any event has fired.
        Object child = children.elementAt(index);
        int type = child instanceof String ? StructureChangeEvent.TEXT : StructureChangeEvent.ELEMENT;
        StructureChangeEvent event = new StructureChangeEvent(this, child, index, type);
        fireStructureEvent(event, BEFORE_REMOVE);
        children.removeElementAt(index);
        // Only element children are unlinked from this parent and unregistered from this element's
        // document. Text children are simply dropped.
        if (child instanceof ElementImpl)
        {
            ElementImpl element = (ElementImpl) child;
            element.parent = null;
            if (ownerDocument != null)
                ownerDocument.unregisterSubtree(element);
        }
        fireStructureEvent(event, AFTER_REMOVE);
        return child;
    }

    public void replaceChildAt(int index, String text)
    {
        // Implemented as a removal followed by an insertion, so listeners see a remove pair and
        // then an add pair. The replaced child may be an element.
        removeChildAt(index);
        insertChildAt(index, text);
    }

    public void setFirstTextChild(String text)
    {
        for (int i = 0; i < children.size(); i++)
        {
            if (children.elementAt(i) instanceof String)
            {
                replaceChildAt(i, text);
                return;
            }
        }
        appendChild(text);
    }

    public void normalize()
    {
        for (int i = 0; i < children.size(); i++)
        {
            if (!(children.elementAt(i) instanceof String))
                continue;
            StringBuffer merged = null;
            // Each following text sibling is removed, firing its own remove events, and appended
            // to the buffer. The first node is then replaced once with the merged string. For
            // example, ["a","b",<x/>,"c"] becomes ["ab",<x/>,"c"]. A lone text node leaves merged
            // null and is not touched.
            while (i + 1 < children.size() && children.elementAt(i + 1) instanceof String)
            {
                if (merged == null)
                    merged = new StringBuffer((String) children.elementAt(i));
                merged.append((String) removeChildAt(i + 1));
            }
            if (merged != null)
                replaceChildAt(i, merged.toString());
        }
    }

    public Object deepClone(boolean deep)
    {
        // Copies the name, prefix, namespace, pending default flag and explicit attributes in
        // their order. The generated id, listeners, owner document and root marker are not copied,
        // so the copy gets a new id when one is asked for. Text children are shared String
        // instances.
        ElementImpl copy = new ElementImpl(localName, uidProvider);
        copy.prefix = prefix;
        copy.namespaceUri = namespaceUri;
        copy.useDefaultNamespace = useDefaultNamespace;
        for (int i = 0; i < attributeNames.size(); i++)
        {
            Object name = attributeNames.elementAt(i);
            copy.attributeNames.addElement(name);
            copy.attributes.put(name, attributes.get(name));
        }
        if (deep)
        {
            for (int i = 0; i < children.size(); i++)
            {
                Object child = children.elementAt(i);
                if (child instanceof ElementImpl)
                {
                    ElementImpl childCopy = (ElementImpl) ((ElementImpl) child).deepClone(true);
                    childCopy.parent = copy;
                    copy.children.addElement(childCopy);
                }
                else
                    copy.children.addElement(child);
            }
        }
        return copy;
    }

    // ------------------------------------------------------------------ attributes

    public String getAttribute(String name)
    {
        String value = (String) attributes.get(name);
        // Only a missing id is synthesized. The generated value is cached in autoId, so repeated
        // calls on the same element return the same id.
        if (value == null && ID.equals(name))
        {
            if (autoId == null)
                autoId = newId();
            return autoId;
        }
        return value;
    }

    /**
     * Looks for a provider in this order: the element's own, then the owner document's. Failing
     * both, it builds a client-unique string that still carries the automatic prefix, so
     * isAutoAssignedId recognizes it.
     */
    private String newId()
    {
        UidProvider provider = uidProvider;
        if (provider == null && ownerDocument != null)
            provider = ownerDocument.getUidProvider();
        if (provider != null)
            return provider.nextId();
        return UidProvider.AUTO_ID_PREFIX + UidProvider.createId();
    }

    public void setAttribute(String name, String value)
    {
        name = name.intern();	// the bridges compare attribute names by identity
        // A null value is treated as a removal, so remove events fire instead of set events.
        if (value == null)
        {
            removeAttribute(name);
            return;
        }
        String oldValue = (String) attributes.get(name);
        AttributeChangeEvent event = new AttributeChangeEvent(this, name, value);
        event.setOldValue(oldValue);
        fireAttributeEvent(event, BEFORE_ADD);
        XmlDocument document = ownerDocument;
        // The comparison uses getAttribute, which may generate the automatic id. Setting an id
        // equal to the current effective id therefore skips re-registration. Otherwise the element
        // is unregistered under its old id and registered again after the new value is stored.
        boolean idChange = ID.equals(name) && document != null && !value.equals(getAttribute(ID));
        if (idChange)
            document.unregisterSubtree(this);
        // Only a new name is appended, so overwriting a value keeps the attribute's original
        // position in the serialized order.
        if (oldValue == null)
            attributeNames.addElement(name);
        attributes.put(name, value);
        if (idChange)
            document.registerSubtree(this);
        fireAttributeEvent(event, AFTER_ADD);
    }

    public void removeAttribute(String name)
    {
        name = name.intern();
        String oldValue = (String) attributes.get(name);
        // An absent attribute fires nothing; this also covers an id that is only automatically
        // assigned.
        if (oldValue == null)
            return;
        AttributeChangeEvent event = new AttributeChangeEvent(this, name, null);
        event.setOldValue(oldValue);
        fireAttributeEvent(event, BEFORE_REMOVE);
        XmlDocument document = ownerDocument;
        boolean idChange = ID.equals(name) && document != null;
        if (idChange)
            document.unregisterSubtree(this);
        attributeNames.removeElement(name);
        attributes.remove(name);
        if (idChange)
            document.registerSubtree(this);	// with a new automatic id
        fireAttributeEvent(event, AFTER_REMOVE);
    }

    /** The names of the explicit attributes (an automatic id is not one). */
    public Enumeration getAttributeNames()
    {
        // Returns a snapshot, so callers may set or remove attributes while enumerating.
        return ((Vector) attributeNames.clone()).elements();
    }

    public int getAttributeCount()
    {
        // the id counts as an attribute also while it is still to be auto-assigned (see getAttribute)
        return attributeNames.size() + (attributes.get(ID) == null ? 1 : 0);
    }

    // ------------------------------------------------------------------ listeners

    public void addAttributeChangeListener(AttributeChangeListener listener)
    {
        addListener(listener, AttributeChangeListener.class);
    }

    public boolean removeAttributeChangeListener(AttributeChangeListener listener)
    {
        return removeListener(listener, AttributeChangeListener.class);
    }

    public void addStructureChangeListener(StructureChangeListener listener)
    {
        addListener(listener, StructureChangeListener.class);
    }

    public boolean removeStructureChangeListener(StructureChangeListener listener)
    {
        return removeListener(listener, StructureChangeListener.class);
    }

    /**
     * Listeners are stored flat as listener, class, listener, class. A pair already present is not
     * added again, but one object may register once for each class.
     */
    private synchronized void addListener(Object listener, Class type)
    {
        if (listeners == null)
            listeners = new Vector();
        for (int i = 0; i < listeners.size(); i += 2)
        {
            if (listeners.elementAt(i) == listener && listeners.elementAt(i + 1) == type)
                return;
        }
        listeners.addElement(listener);
        listeners.addElement(type);
    }

    private synchronized boolean removeListener(Object listener, Class type)
    {
        if (listeners == null)
            return false;
        for (int i = 0; i < listeners.size(); i += 2)
        {
            if (listeners.elementAt(i) == listener && listeners.elementAt(i + 1) == type)
            {
                // The class entry is removed first so that index i still points at the listener
                // when it is removed.
                listeners.removeElementAt(i + 1);
                listeners.removeElementAt(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Notifies the document's pre listeners, then (between the change
     * notifier's brackets) this element's listeners and the document's post
     * listeners.
     */
    private void fireStructureEvent(StructureChangeEvent event, int what)
    {
        XmlDocument document = ownerDocument;
        if (document != null)
            fire(document.getPreListeners(), StructureChangeListener.class, event, what);
        // The notifier brackets only the element's own listeners and the document's post
        // listeners; pre listeners run before the bracket opens. The finally block closes the
        // bracket even when a listener throws.
        NotificationObserver notifier = document == null ? null : document.getChangeNotifier();
        if (notifier != null)
            notifier.beforeNotification();
        try
        {
            fire(listeners, StructureChangeListener.class, event, what);
            if (document != null)
                fire(document.getPostListeners(), StructureChangeListener.class, event, what);
        }
        finally
        {
            if (notifier != null)
                notifier.afterNotification();
        }
    }

    private void fireAttributeEvent(AttributeChangeEvent event, int what)
    {
        // Uses the same order and bracketing as fireStructureEvent, applied to attribute events.
        XmlDocument document = ownerDocument;
        if (document != null)
            fire(document.getPreListeners(), AttributeChangeListener.class, event, what);
        NotificationObserver notifier = document == null ? null : document.getChangeNotifier();
        if (notifier != null)
            notifier.beforeNotification();
        try
        {
            fire(listeners, AttributeChangeListener.class, event, what);
            if (document != null)
                fire(document.getPostListeners(), AttributeChangeListener.class, event, what);
        }
        finally
        {
            if (notifier != null)
                notifier.afterNotification();
        }
    }

    private static void fire(Vector list, Class type, Object event, int what)
    {
        if (list == null)
            return;
        Object[] pairs;
        // The list is copied under its own lock, so listeners added or removed during notification
        // do not affect this pass.
        synchronized (list)
        {
            pairs = list.toArray();
        }
        // The i + 1 bound ignores a trailing unpaired entry. Pairs registered for the other class
        // are skipped, so one list serves both listener kinds.
        for (int i = 0; i + 1 < pairs.length; i += 2)
        {
            if (pairs[i + 1] != type)
                continue;
            if (type == StructureChangeListener.class)
            {
                StructureChangeListener l = (StructureChangeListener) pairs[i];
                StructureChangeEvent e = (StructureChangeEvent) event;
                // type selects the callback interface and what selects the method. A code outside
                // the four phases calls nothing.
                switch (what)
                {
                    case BEFORE_ADD: l.beforeChildAdded(e); break;
                    case AFTER_ADD: l.onChildAdded(e); break;
                    case BEFORE_REMOVE: l.beforeChildRemoved(e); break;
                    case AFTER_REMOVE: l.onChildRemoved(e); break;
                }
            }
            else
            {
                AttributeChangeListener l = (AttributeChangeListener) pairs[i];
                AttributeChangeEvent e = (AttributeChangeEvent) event;
                switch (what)
                {
                    case BEFORE_ADD: l.beforeAttributeSet(e); break;
                    case AFTER_ADD: l.onAttributeSet(e); break;
                    case BEFORE_REMOVE: l.beforeAttributeRemoved(e); break;
                    case AFTER_REMOVE: l.onAttributeRemoved(e); break;
                }
            }
        }
    }

    // ------------------------------------------------------------------ serialization

    public String toXml(boolean indent)
    {
        StringBuffer sb = new StringBuffer();
        // Starts from an empty scope, so a root in a non-empty namespace always declares it, while
        // a root with no namespace declares nothing.
        serialize(sb, indent, 0, true, false, new Hashtable());
        return sb.toString();
    }

    public String toXmlWithoutAutoAssignedIds(boolean indent)
    {
        StringBuffer sb = new StringBuffer();
        serialize(sb, indent, 0, false, false, new Hashtable());
        return sb.toString();
    }

    /**
     * Like {@link #toXmlWithoutAutoAssignedIds(boolean)}, but attribute values
     * only escape the characters that would end them (<code>&amp; &lt; "</code>),
     * keeping line breaks and tabs as they are.
     */
    public String toXmlWithSimpleAttributeEncodingWithoutAutoAssignedIds(boolean indent)
    {
        StringBuffer sb = new StringBuffer();
        serialize(sb, indent, 0, false, true, new Hashtable());
        return sb.toString();
    }

    /**
     * Leaves out generated ids, so printing an element never creates one.
     */
    public String toString()
    {
        return toXmlWithoutAutoAssignedIds(false);
    }

    /**
     * @param inScope the namespace bound to each prefix ("" for the default
     * namespace) by the ancestors written so far.
     */
    private void serialize(StringBuffer sb, boolean indent, int depth, boolean autoIds, boolean simple, Hashtable inScope)
    {
        if (indent)
            for (int i = 0; i < depth; i++)
                sb.append("  ");
        String qName = prefix == null ? localName : prefix + ":" + localName;
        sb.append('<').append(qName);
        String key = prefix == null ? "" : prefix;
        String ns = namespaceUri == null ? "" : namespaceUri;
        Object bound = inScope.get(key);
        Hashtable scope = inScope;
        // An unbound prefix counts as the empty namespace, so xmlns is written only where the
        // namespace differs from the ancestors' binding for the same prefix. For example, in <a
        // xmlns="X"><b/></a>, a b in X writes nothing, while an unprefixed b with no namespace
        // writes xmlns="". The scope is cloned before it is changed, so siblings never see each
        // other's declarations.
        if (!ns.equals(bound == null ? "" : bound))
        {
            scope = (Hashtable) inScope.clone();
            scope.put(key, ns);
            sb.append(prefix == null ? " xmlns" : " xmlns:" + prefix).append("=\"").append(XmlUtils.encode(ns)).append('"');
        }
        // When ids are included, the generated id is written first, and calling getAttribute
        // creates it now if it did not exist yet.
        if (autoIds && attributes.get(ID) == null)
            appendAttribute(sb, ID, getAttribute(ID), simple);
        for (int i = 0; i < attributeNames.size(); i++)
        {
            String name = (String) attributeNames.elementAt(i);
            appendAttribute(sb, name, (String) attributes.get(name), simple);
        }
        // Elements without children are written as empty-element tags.
        if (children.isEmpty())
        {
            sb.append("/>");
            return;
        }
        sb.append('>');
        // Indentation is used only when every child is an element. A single text child turns
        // indentation off for this element's whole subtree, so no whitespace is ever added inside
        // mixed content.
        boolean elementsOnly = true;
        for (int i = 0; i < children.size() && elementsOnly; i++)
            elementsOnly = children.elementAt(i) instanceof ElementImpl;
        boolean indentChildren = indent && elementsOnly;
        for (int i = 0; i < children.size(); i++)
        {
            Object child = children.elementAt(i);
            if (indentChildren)
                sb.append('\n');
            if (child instanceof ElementImpl)
                ((ElementImpl) child).serialize(sb, indentChildren, depth + 1, autoIds, simple, scope);
            else
                appendText(sb, (String) child);
        }
        if (indentChildren)
        {
            sb.append('\n');
            for (int i = 0; i < depth; i++)
                sb.append("  ");
        }
        sb.append("</").append(qName).append('>');
    }

    private static void appendAttribute(StringBuffer sb, String name, String value, boolean simple)
    {
        // Values are never null here: setAttribute turns null into a removal, and getAttribute
        // always returns an id.
        sb.append(' ').append(name).append("=\"");
        if (!simple)
            sb.append(XmlUtils.encode(value));
        else
        {
            for (int i = 0; i < value.length(); i++)
            {
                char c = value.charAt(i);
                if (c == '&')
                    sb.append("&amp;");
                else if (c == '<')
                    sb.append("&lt;");
                else if (c == '"')
                    sb.append("&quot;");
                else
                    sb.append(c);
            }
        }
        sb.append('"');
    }

    private static void appendText(StringBuffer sb, String text)
    {
        // Text escapes &, < and > itself; quotes are left as they are because they cannot end text
        // content.
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '&')
                sb.append("&amp;");
            else if (c == '<')
                sb.append("&lt;");
            else if (c == '>')
                sb.append("&gt;");
            else
                sb.append(c);
        }
    }
}
