package com.obnonor.xml;

import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.UidProvider;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.ChangeRejectedException;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.NotificationObserver;

/**
 * <P> Representation of an XML document.</P>
 *
 */
public class XmlDocument
	 implements Document
{
	/** The root element of this document; may be <code>null</code>. */
	private ElementImpl rootElement = null;

	/** The parser used to analyze this document. */
	private ParserImpl parserImpl = null;

	/** The value for the encoding attribute, or null if none was found in the parse. */
	private String encoding = null;

	/** This list contains a set of object+type pairs, where the type indicates which
	 * sort of listener this is, and the object is a listener based on that type. */
	private Vector postListeners = null;
	/** This list contains a set of object+type pairs, where the type indicates which
	 * sort of listener this is, and the object is a listener based on that type. */
	private Vector preListeners = null;

	/** Table for looking up elements by their unique IDs. */
	private Hashtable elementsById = null;

	/** Table of namespace URIs by namespace prefix. */
	private Hashtable prefixNamespaces = null;

	/**
	 * An object used for synchronization on DOM changes.  All changes to the DOM
	 * should happen with a synchronization on returned object.  Generally, lock
	 * on {@link Document}s, not on {@link Element}s--the DOM tree should be locked
	 * as a whole, and locks on {@link Element}s will overlap.
	 */
	private Object domLock = new Object();
	/**
	 * When set, its beforeNotification and afterNotification calls bracket each round of
	 * post-listener events. Every use checks it for null first.
	 */
	private NotificationObserver changeNotifier = null;

	/** The UidProvider to use to ensure XML IDs are unique in the session. */
	private UidProvider uidProvider = null;

	/**
	* A flag specifying whether two elements with the same id should be allowed
	* in the same document.
	*/
	private boolean enforceUniqueIds = true;

	/**
	 * Create a new Document with the specified root element.
	 */
	public XmlDocument(Element rootElement)
	{
		// A document built this way gets its own UidProvider. The parsing constructors may instead
		// share one passed in.
		this.uidProvider = new UidProvider();
		this.rootElement = (ElementImpl) rootElement;
		if (this.rootElement != null)
		{
			this.rootElement.setRootDocument(this);		// Point the element at this document.
			// Registering throws IllegalStateException on a duplicate id while enforcement is on.
			// It also throws when one prefix is bound to two namespaces.
			registerSubtree(this.rootElement);		// Register the element and all its descendants.
		}
	}

	/**
	 * Create a new empty Document, with no root element yet.
	 */
	XmlDocument()
	{
		this.uidProvider = new UidProvider();
	}

	/**
	 * Constructs a new Document whose content comes from the characters in the
	 * specified Reader.
	 * @param aReader The Reader from which to obtain the XML
	 * @param aParser An object implementing the Parser interface to parse the XML
	 * @param skipElements whether element processing is skipped during the parse.
	 */
	XmlDocument(Reader aReader, Parser aParser, boolean skipElements, DocumentRegistry registry, Vector pendingStartElements, UidProvider uidProvider)
		throws ParserException
	{
		// Unique ids are enforced by default.
		this(aReader, aParser, skipElements, true, registry, pendingStartElements, uidProvider);
	}

	/**
	 * Constructs a new Document whose content comes from the characters in the
	 * specified Reader.
	 * @param aReader The Reader from which to obtain the XML
	 * @param aParser An object implementing the Parser interface to parse the XML
	 * @param skipElements whether element processing is skipped during the parse.
	 */
	XmlDocument(Reader aReader, Parser aParser, boolean skipElements, boolean enforceUniqueIds, DocumentRegistry registry, Vector pendingStartElements, UidProvider uidProvider)
		throws ParserException
	{
		try
		{
			// Only ParserImpl is accepted, because the parse relies on its static helpers.
			if (!(aParser instanceof ParserImpl))
				throw new ParserException("parserMustBeParserImpl");
			this.enforceUniqueIds = enforceUniqueIds;
			this.uidProvider = uidProvider;

			parserImpl = (ParserImpl) aParser;	// keep the parser used for handy reference

			// Set the Reader for the parser so it can pull the XML from there.
			parserImpl.setInput(aReader);

			// Enable namespace processing.
			parserImpl.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);

			// Check that the parser is at the start of the document (0) and scan past the non-elements up to the start tag (2) of the root.
			parserImpl.require(0, null, null);
			// Set to 1 once non-blank text appears before the root. This tells input that holds
			// only text apart from input that is empty or blank.
			int nonWhiteSpaceOutsideOfRoot = 0;
			// The end-of-document check inside the loop stops it from running past the input when
			// there is no start tag.
			while (parserImpl.next() != 2)
			{
				// 4: text
				if (parserImpl.getEventType() == 4 && parserImpl.getText().trim().length() != 0)
					nonWhiteSpaceOutsideOfRoot = 1;
				// 1: end of the document
				if (parserImpl.getEventType() == 1)
				{
					if (nonWhiteSpaceOutsideOfRoot != 0)
						throw new ParserException("The Document did not contain valid XML, only text");
					else	// the reader was totally empty or just entirely white space
						throw new EmptyDocumentException("documentHasNoStartTag");
				}
			}

			parserImpl.require(2, null, null);
			encoding = parserImpl.getInputEncoding();	// obtain the encoding from the XML declaration, if present

			// Parse and assign the root element for this document.
			ParserImpl.parseDocument(parserImpl, this, registry, pendingStartElements, skipElements);

			// After the root element only the end of the document (1) may follow.
			if (parserImpl.next() != 1)
				throw new ParserException("onlyOneRootElementCanExist");
		}
		catch (IOException e)
		{
			// The checked exceptions are wrapped, so the parsing constructors throw only
			// ParserException.
			throw new ParserException("ioexceptionParsing", e);
		}
		catch (ChangeRejectedException e)
		{
		  	throw new ParserException("changeRejectedDuringParse", e);
		}
	}

	/**
	 * Constructs a new Document whose content comes from the characters in the
	 * specified Reader.
	 * @param aReader The Reader from which to obtain the XML
	 * @param aParser An object implementing the Parser interface to parse the XML
	 * @param skipElements whether element processing is skipped during the parse.
	 */
	XmlDocument(Reader aReader, Parser aParser, boolean skipElements)
		throws ParserException
	{
		// Uses a fresh UidProvider and no registry or pending elements.
		this(aReader, aParser, skipElements, null, null, new UidProvider());
	}

	/**
	 * Constructs a new Document whose content comes from the characters in the
	 * specified Reader.
	 * @param aReader The Reader from which to obtain the XML
	 * @param aParser An object implementing the Parser interface to parse the XML
	 * @param skipElements whether element processing is skipped during the parse.
	 */
	XmlDocument(Reader aReader, Parser aParser, boolean skipElements, boolean enforceUniqueIds)
		throws ParserException
	{
		this(aReader, aParser, skipElements, enforceUniqueIds, null, null, new UidProvider());
	}

	/**
	 * <p> Create a new empty element in this Document, with the
	 * specified local name and no namespace URI.  The element may be
	 * added to the Document as the root element or as a child of another
	 * Element.</p>
	 * @param localName the local name of the new element.
	 * @return an element with no namespace URI.
	 * @exception IllegalArgumentException if
	 * <code>localName</code> is null.
	 */
	public Element createElement(String localName)
	{
		if (localName == null)
			throw new IllegalArgumentException(ResourceDictionary.getMessage("nullLocalname", XmlDocument.class));
		ElementImpl newElem = new ElementImpl(localName, uidProvider);
		newElem.applyDefaultNamespace();
		return newElem;
	}

	/**
	 * <p> Create a new empty element in this Document, with the
	 * specified local name and namespace URI.  The element may be
	 * added to the Document as the root element or as a child of another
	 * Element.</p>
	 * @param localName the local name of the new element.
	 * @param namespaceUri the uri of the namepace of the new element.
	 * @return an element with the specified namespace URI and local name.
	 * @exception IllegalArgumentException if
	 * <code>localName</code> or <code>namespaceUri</code> is null.
	 */
	public Element createElement(String localName, String namespaceUri)
	{
		if (localName == null)
			throw new IllegalArgumentException(ResourceDictionary.getMessage("nullLocalname", XmlDocument.class));
		if (namespaceUri == null)
			throw new IllegalArgumentException(ResourceDictionary.getMessage("nullNamespace", XmlDocument.class));
		ElementImpl newElem = new ElementImpl(localName, uidProvider);
		newElem.setNamespaceUri(namespaceUri);
		return newElem;
	}

	/**
	 * <p> Create a new empty element in this Document, with the
	 * specified local name, namespace prefix, and namespace URI.
	 * The element may be added to the Document as the root element,
	 * or as a child of another Element.</p>
	 * @return an element with the specified namespace URI, namespace prefix, and local name.
	 * @param localName the local name of the new element.
	 * @param prefix the namespace prefix of the new element.
	 * @param namespaceUri the uri of the namepace of the new element.
	 * @exception IllegalArgumentException if <code>localName</code>,
	 * <code>prefix</code> or <code>namespaceUri</code> is null.
	 */
	public Element createElement(String localName, String prefix, String namespaceUri)
	{
		if (localName == null)
			throw new IllegalArgumentException(ResourceDictionary.getMessage("nullLocalname", XmlDocument.class));
		if (namespaceUri == null)
			throw new IllegalArgumentException(ResourceDictionary.getMessage("nullNamespace", XmlDocument.class));
		if (prefix == null)
			throw new IllegalArgumentException(ResourceDictionary.getMessage("nullPrefix", XmlDocument.class));
		ElementImpl newElem = new ElementImpl(localName, uidProvider);
		newElem.setPrefix(prefix);
		newElem.setNamespaceUri(namespaceUri);
		return newElem;
	}

	/**
	 * Only later registrations are affected. Ids already registered are not checked again.
	 */
	public void setEnforceUniqueIds(boolean value)
	{
		enforceUniqueIds = value;
	}

	public boolean getEnforceUniqueIds()
	{
		return enforceUniqueIds;
	}

	public Element getRootElement()
	{
		return rootElement;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void addAttributeChangeListener(AttributeChangeListener listener)
	{
		addPostListener(listener, AttributeChangeListener.class);
	}

	public boolean removeAttributeChangeListener(AttributeChangeListener listener)
	{
		return removePostListener(listener, AttributeChangeListener.class);
	}

	public void addStructureChangeListener(StructureChangeListener listener)
	{
		addPostListener(listener, StructureChangeListener.class);
	}

	public boolean removeStructureChangeListener(StructureChangeListener listener)
	{
		return removePostListener(listener, StructureChangeListener.class);
	}

	/**
	 * Returns null until some element has been registered.
	 */
	public Element getElementById(String id)
	{
		if (elementsById == null)
			return null;
		return (Element) elementsById.get(id);
	}

	/**
	 * Order matters: the old root is detached with its events first. Then the new one goes through
	 * before-add events, is taken out of its old place, attached and registered, and finally the
	 * added events fire.
	 */
	public void setRootElement(Element element)
	{
		// Nothing happens when both the old and the new root are null.
		if (element != null || rootElement != null)
		{
			detachRootElement();
			if (element != null)
			{
				StructureChangeEvent event = new StructureChangeEvent(element);
				// The event codes are those handled in fireStructureEvent: 0 before add, 2 added,
				// 1 before remove, 3 removed.
				fireStructureEvent(preListeners, event, (short) 0);
				// Only the post listeners are bracketed by the notifier. afterNotification runs
				// even if a listener throws.
				if (changeNotifier != null)
					changeNotifier.beforeNotification();
				try
				{
					fireStructureEvent(postListeners, event, (short) 0);
				}
				finally
				{
					if (changeNotifier != null)
						changeNotifier.afterNotification();
				}
				// The root taken is the one the event holds after the before-add listeners, not
				// the argument itself.
				rootElement = (ElementImpl) event.getChange();	// Set the root element to the new one.
				// If the element is being reused (for example, if it was just detached), remove it from its current location.
				if (rootElement.getParent() != null)
					rootElement.getParent().removeChild(rootElement);
				else if (rootElement.getOwnerDocument() != null && rootElement.getOwnerDocument().getRootElement() == rootElement)
					rootElement.getOwnerDocument().setRootElement(null);
				// Attached only after being removed from its old parent or document, so the
				// element is not left in two places.
				rootElement.setRootDocument(this);		// Point the element at this document.
				registerSubtree(rootElement);		// Register the new element and all its descendants.
				fireStructureEvent(preListeners, event, (short) 2);
				if (changeNotifier != null)
					changeNotifier.beforeNotification();
				try
				{
					fireStructureEvent(postListeners, event, (short) 2);
				}
				finally
				{
					if (changeNotifier != null)
						changeNotifier.afterNotification();
				}
			}
			else
				rootElement = null;
		}
	}

	/**
	 * <p> Returns a String representation of this document. </p>
	 *
	 * @return a String of XML.
	 */
	public String toXml(boolean indent)
	{
		// toXml includes auto-assigned ids. toString and toXmlWithoutAutoAssignedIds leave them
		// out.
		return serialize(indent, true);
	}

	public String toXmlWithoutAutoAssignedIds(boolean indent)
	{
		return serialize(indent, false);
	}

	public Object getDomSynchronizationObject()
	{
		return domLock;
	}

	/**
	 * <p> Returns a String representation of this document. </p>
	 *
	 * @return a String of XML.
	 */
	public String toString()
	{
        // Always indented, and auto-assigned ids are left out.
        return serialize(true, false);
	}

	public Parser getParser()
	{
		return parserImpl;
	}

	public UidProvider getUidProvider()
	{
		return uidProvider;
	}

	public NotificationObserver getChangeNotifier()
	{
		return changeNotifier;
	}

	public void addPreAttributeChangeListener(AttributeChangeListener listener)
	{
		addPreListener(listener, AttributeChangeListener.class);
	}

	public boolean removePreAttributeChangeListener(AttributeChangeListener listener)
	{
		return removePreListener(listener, AttributeChangeListener.class);
	}

	public void addPreStructureChangeListener(StructureChangeListener listener)
	{
		addPreListener(listener, StructureChangeListener.class);
	}

	public boolean removePreStructureChangeListener(StructureChangeListener listener)
	{
		return removePreListener(listener, StructureChangeListener.class);
	}

	/**
	 * These return the live lists, which stay null until a listener of that kind is added.
	 */
	final Vector getPostListeners()
	{
		return postListeners;
	}

	final Vector getPreListeners()
	{
		return preListeners;
	}

	/**
	 * <p> Register an element and all of its descendant elements.</p>
	 */
	final void registerSubtree(Element element)
	{
		// Register the given Element's id.
		registerId(element.getAttribute("id"), element);
		registerPrefix(element);
		((ElementImpl) element).attachToDocument(this);
		// Only child elements are recursed into. Other children are skipped.
		for (int i=0; i < element.getChildCount(); ++i)
		{
			Object child = element.getChildAt(i);
			if (child instanceof Element)
				registerSubtree((Element) child);
		}
	}

	/**
	 * <p> Unregister an element and all of its descendant elements. </p>
	 */
	final void unregisterSubtree(Element element)
	{
		elementsById.remove(element.getAttribute("id"));
		((ElementImpl) element).detachFromDocument(this);
		for (int i=0; i < element.getChildCount(); ++i)
		{
			Object child = element.getChildAt(i);
			if (child instanceof Element)
				unregisterSubtree((Element) child);
		}
	}

	//****************************** Private Methods *******************************//

	private void detachRootElement()
	{
		if (rootElement != null)
		{
			StructureChangeEvent event = new StructureChangeEvent(rootElement);
			fireStructureEvent(preListeners, event, (short) 1);
			if (changeNotifier != null)
				changeNotifier.beforeNotification();
			try
			{
				fireStructureEvent(postListeners, event, (short) 1);
			}
			finally
			{
				if (changeNotifier != null)
					changeNotifier.afterNotification();
			}
			rootElement.setRootDocument(null);		// Remove the pointer to this document.
			unregisterSubtree(rootElement);	// Unregister this and all of the element's descendents.
			fireStructureEvent(preListeners, event, (short) 3);
			if (changeNotifier != null)
				changeNotifier.beforeNotification();
			try
			{
				fireStructureEvent(postListeners, event, (short) 3);
			}
			finally
			{
				if (changeNotifier != null)
					changeNotifier.afterNotification();
			}
		}
	}

	/**
	 * <p> Notify the structure change listeners in the given list. </p>
	 */
	private void fireStructureEvent(Vector handlers, StructureChangeEvent event, short what)
	{
		// A listener list holds pairs: the listener at an even index and its Class at the next odd
		// index, so the loop steps by 2.
		if (handlers != null)
		{
			// Locked on the list so that adds and removes from other threads wait. A handler
			// removing itself in its callback runs on the same thread and re-enters the lock.
			synchronized (handlers)
			{
				// If a handler removes its own pair during the callback, the next pair shifts into
				// slot i, so i is stepped back by 2 to visit it. For example, removing the pair at
				// 2 and 3 moves the pair at 4 and 5 down to 2 and 3.
				for (int i=0; i < handlers.size(); i+=2)
				{
					// Only pairs registered with StructureChangeListener are called. An object
					// also registered as an AttributeChangeListener is therefore not called twice.
					if (handlers.elementAt(i) instanceof StructureChangeListener
						&& handlers.elementAt(i+1) == StructureChangeListener.class)
					{
						StructureChangeListener handler = (StructureChangeListener) handlers.elementAt(i);
						switch (what)
						{
							case 0:	// a child is about to be added
								handler.beforeChildAdded(event);
								break;
							case 2:	// a child was added
								handler.onChildAdded(event);
								break;
							case 1:	// a child is about to be removed
								handler.beforeChildRemoved(event);
								break;
							case 3:	// a child was removed
								handler.onChildRemoved(event);
								break;
						}

						// If the handler was removed, "i" has to be adjusted.
						if (i >= handlers.size() || handlers.elementAt(i) != handler)
							i -= 2;
					}
				}
			}
		}
	}

	/**
	 * <p> Register an element id.  Throw an Exception if the id is already in use. </p>
	 */
	private void registerId(String id, Element element)
	{
		if (elementsById == null)
			elementsById = new Hashtable();
		// With enforcement off, a later element with the same id replaces the earlier one in the
		// table.
		if (enforceUniqueIds && elementsById.containsKey(id))
			throw new IllegalStateException(ResourceDictionary.getMessage("idConflict", XmlDocument.class, id));
		elementsById.put(id, element);
	}

	/**
	 * Register the namespace URI of a namespace prefix.  Throw an
	 * Exception if another URI is already registered for the same
	 * prefix.
	 */
	private void registerPrefix(Element element)
	{
		// Only elements with prefixes are relevant.
		if (element.getPrefix() == null)
			return;
		if (prefixNamespaces == null)
			prefixNamespaces = new Hashtable();
		// A prefix stays bound to the first namespace seen for it for the life of the document.
		// unregisterSubtree does not free it.
		if (prefixNamespaces.containsKey(element.getPrefix()))
		{
			String oldNamespace = (String) prefixNamespaces.get(element.getPrefix());
			String newNamespace = element.getNamespaceUri();
			if (!oldNamespace.equals(newNamespace))
			{
				throw new IllegalStateException(ResourceDictionary.getMessage("prefixConflict", XmlDocument.class, new String[] {element.getPrefix(), oldNamespace, element.getPrefix(), newNamespace}));
			}
		}
		else
			prefixNamespaces.put(element.getPrefix(), element.getNamespaceUri());
	}

	/**
	 * <p> Add a listener.  Make sure that there's no duplicate
	 * entry for any given pair of listener and <code>Class</code>.</p>
	 * @param listener listener to be added.
	 * @param eventClass type of listener.
	 */
	private void addPostListener(Object listener, Class eventClass)
	{
		// Only the lazy creation runs under the document lock. The add itself locks the list.
		synchronized (this)
		{
			if (postListeners == null)
				postListeners = new Vector();
		}

		addToListenerList(listener, eventClass, postListeners);
	}

	/**
	 * <p> Add a listener.  Make sure that there's no duplicate
	 * entry for any given pair of listener and <code>Class</code>.</p>
	 * @param listener Listener to be added.
	 * @param eventClass type of listener.
	 */
	private void addPreListener(Object listener, Class eventClass)
	{
		synchronized (this)
		{
			if (preListeners == null)
				preListeners = new Vector();
		}
		addToListenerList(listener, eventClass, preListeners);
	}

	/**
	 * <p> Remove a listener of the given type.</p>
	 * @param listener listener to be removed.
	 * @param eventClass type of listener.
	 */
	private boolean removePostListener(Object listener, Class eventClass)
	{
		return removeFromListenerList(listener, eventClass, postListeners);
	}

	/**
	 * <p> Remove a listener of the given type.</p>
	 * @param listener listener to be removed.
	 * @param eventClass type of listener.
	 */
	private boolean removePreListener(Object listener, Class eventClass)
	{
		return removeFromListenerList(listener, eventClass, preListeners);
	}

	private void addToListenerList(Object listener, Class eventClass, Vector listeners)
	{
		synchronized (listeners)
		{
			// See if the pair already exists, and if so, return without doing anything
			int index = 0;
			// The same listener with another Class is a separate pair. For example, one object
			// registered as both listener types takes four slots.
			while (true)
			{
				// Get the index where the element is inside the vector
				index = listeners.indexOf(listener, index);

				// If element is not inside the vector
				if (index == -1)
				{
					// Add the element and the associated value
					listeners.addElement(listener);
					listeners.addElement(eventClass);
					break;
				}

				// If the value is also the same
				if (listeners.elementAt(index + 1) == eventClass)
					break; // element already inside the structure

				// Increase the index by 1, and search for other entries
				index += 1;
			}
		}
	}

	private boolean removeFromListenerList(Object listener, Class eventClass, Vector listeners)
	{
		// A null list means nothing was ever added, so there is nothing to remove.
		synchronized (this)
		{
			if (listeners == null)
				return false;
		}

		synchronized (listeners)
		{
			// See if the Element exists, and if so, remove the pair from the vector
			int index = 0;
			while (true)
			{
				// Get the index where the element is inside the vector
				index = listeners.indexOf(listener, index);

				// If element is not inside the vector, don't continue to remove
				// anything, since there's no element inside the structure
				if (index == -1)
					return false;

				// If the value is also the same
				if (listeners.elementAt(index + 1) == eventClass)
				{
					// Remove the pair from the vector structure
					listeners.removeElementAt(index + 1);
					// The Class at index + 1 was removed first, so index still points at the
					// listener.
					listeners.removeElementAt(index);
					return true; // Removed the element
				}

				// Increase the index by 1, and search for other entries
				index += 1;
			}
		}
	}

	/**
	 * <p> Returns a String representation of this document. </p>
	 *
	 * @return a String of XML.
	 */
	private String serialize(boolean needIndents, boolean autoAssignIfNeeded)
	{
		String xmlData = "";
		// The root element may be null.
		if (rootElement != null)
		{
			if (autoAssignIfNeeded)
				xmlData = rootElement.toXml(needIndents);
			else
				xmlData = rootElement.toXmlWithoutAutoAssignedIds(needIndents);
		}

		StringBuffer serializedDocument = null;
		if (encoding == null)		// no encoding was specified
		{
			// The capacity covers the body, the 21-character declaration and 2 spare. For example,
			// a 100-character body gives 123.
			serializedDocument = new StringBuffer(xmlData.length() + "<?xml version=\"1.0\"?>".length() + 2);
			serializedDocument.append("<?xml version=\"1.0\"?>");
		}
		else						// an explicit encoding must have been specified
		{
			// The extra 12 covers ' encoding=""'. For example, "UTF-8" with a 100-character body
			// gives 100 + 21 + 12 + 5 + 2 = 140.
			serializedDocument = new StringBuffer(xmlData.length() + "<?xml version=\"1.0\"?>".length() + 12 + encoding.length() + 2);
			// MessageFormat is not synchronized, so the shared static instance is used under its
			// own lock.
			synchronized (XML_DECL_FORMAT)
			{
				serializedDocument.append(XML_DECL_FORMAT.format(new String[] {encoding}));
			}
		}
		// The newline after the declaration is written only when indenting.
		if (needIndents == true)
			serializedDocument.append('\n');
		serializedDocument.append(xmlData);
		return serializedDocument.toString();
	}

    /**
     * <p>Format of an XML declaration with an encoding.</p>
     */
	private static final MessageFormat XML_DECL_FORMAT = new MessageFormat("<?xml version=\"1.0\" encoding=\"{0}\"?>");

} // End of class
