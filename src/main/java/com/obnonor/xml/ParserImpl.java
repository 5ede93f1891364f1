package com.obnonor.xml;

import com.obnonor.util.UidProvider;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import unnamed.UidProvidable;
import unnamed.XmlDocumentParser;

/**
 * The client's XML parser: a pull parser with the XmlPull event numbers
 * ({@link #START_DOCUMENT} 0, {@link #END_DOCUMENT} 1, {@link #START_TAG} 2,
 * {@link #END_TAG} 3, {@link #TEXT} 4) on top of the JDK's StAX reader, and the
 * tree builder that turns the events into {@link XmlDocument}s. While a tree is
 * built, elements of a namespace that has a {@link NamespaceHandler} are
 * dispatched to it, and the registered {@link ElementProcessor}s see every
 * other element first.
 */
public class ParserImpl implements XmlDocumentParser
{
    public static final int START_DOCUMENT = 0;
    public static final int END_DOCUMENT = 1;
    public static final int START_TAG = 2;
    public static final int END_TAG = 3;
    public static final int TEXT = 4;

    private static final String FEATURE_PROCESS_NAMESPACES = "http://xmlpull.org/v1/doc/features.html#process-namespaces";

    /** The processors every parse with a registry runs. */
    private static final Vector elementProcessors = new Vector();

    static
    {
        elementProcessors.addElement(new RootPaneInserter());
    }

    private Reader input;
    private XMLStreamReader reader;
    private boolean processNamespaces = false;
    private Hashtable entities = new Hashtable();
    private int eventType = START_DOCUMENT;
    private String text;
    private XmlDocument currentDocument;

    public ParserImpl()
    {
    }

    /**
     * Adds a processor that sees the elements of every parse with a registry.
     */
    public static void addElementProcessor(ElementProcessor processor)
    {
        // Equal processors are registered once; a second add is ignored.
        if (!elementProcessors.contains(processor))
            elementProcessors.addElement(processor);
    }

    public static void removeElementProcessor(ElementProcessor processor)
    {
        elementProcessors.removeElement(processor);
    }

    // ------------------------------------------------------------------ Parser

    /**
     * Parses markup into a document without dispatching its elements.
     */
    public Document parseXml(String xml) throws ParserException
    {
        return new XmlDocument(new StringReader(xml), this, true);
    }

    public Document createEmptyDocument()
    {
        return new XmlDocument();
    }

    /**
     * Parses markup into a document, dispatching the elements of registered
     * namespaces and running the element processors against the registry.
     */
    public Document parseDocument(Reader in, DocumentRegistry registry, String pathID, Vector descendentRegistries)
        throws ParserException
    {
        // Ids continue the registry's own sequence when it provides one; otherwise this parse gets
        // a provider of its own.
        UidProvider uidProvider = registry instanceof UidProvidable
            ? ((UidProvidable) registry).getUidProvider() : new UidProvider();
        return new XmlDocument(in, this, false, registry, descendentRegistries, uidProvider);
    }

    /**
     * Runs an element that was parsed already through the namespace handlers:
     * an element of a registered namespace is dispatched, and the children of
     * any other element are resolved in turn.
     */
    public void resolveElement(Element e, DocumentRegistry registry) throws ParserException
    {
        NamespaceHandlerManager manager = NamespaceHandlerManager.getInstance();
        String ns = e.getNamespaceUri();
        if (ns != null && manager.isNamespaceRegistered(ns))
        {
            if (manager.isTagHandled(ns, e.getLocalName()))
                manager.dispatch(e, registry);
            else
                manager.handleUnknownTagInNamespace(e, registry);
            return;
        }
        // Walks a copy, so children added or removed during dispatch don't disturb the loop.
        Vector children = (Vector) e.getChildren().clone();
        for (int i = 0; i < children.size(); i++)
        {
            if (children.elementAt(i) instanceof Element)
                resolveElement((Element) children.elementAt(i), registry);
        }
    }

    // ------------------------------------------------------------------ pull parser

    public void setInput(Reader in)
    {
        input = in;
        reader = null;
        eventType = START_DOCUMENT;
        text = null;
    }

    public void setFeature(String name, boolean state)
    {
        // Any other feature name is ignored without error.
        if (FEATURE_PROCESS_NAMESPACES.equals(name))
            processNamespaces = state;
    }

    /**
     * Defines an entity that may be used in the markup without a DTD, such as
     * <code>&amp;nbsp;</code>.
     */
    public void defineEntity(String name, String replacement)
    {
        // Takes effect only if defined before the first next() on an input, because entities are
        // replaced when the reader is opened.
        entities.put(name, replacement);
    }

    public void require(int type, String namespace, String name) throws ParserException
    {
        // A null namespace or name matches anything; only the event type is always checked.
        if (type != getEventType()
            || (namespace != null && !namespace.equals(getNamespaceUri()))
            || (name != null && !name.equals(getName())))
            throw new ParserException("unexpectedParserState", new Object[] {String.valueOf(type),
                String.valueOf(getEventType()), String.valueOf(getLineNumber()), String.valueOf(getColumnNumber())});
    }

    public int getEventType()
    {
        return eventType;
    }

    /**
     * Moves to the next start tag, end tag, text or the end of the document;
     * comments, processing instructions and the DTD are skipped.
     */
    public int next() throws ParserException, IOException
    {
        open();
        // Once the end is reached, further calls keep returning END_DOCUMENT without reading.
        if (eventType == END_DOCUMENT)
            return eventType;
        try
        {
            while (true)
            {
                int e = reader.next();
                switch (e)
                {
                    case XMLStreamConstants.START_ELEMENT:
                        text = null;
                        return eventType = START_TAG;
                    case XMLStreamConstants.END_ELEMENT:
                        text = null;
                        return eventType = END_TAG;
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.CDATA:
                    case XMLStreamConstants.SPACE:
                        text = reader.getText();
                        return eventType = TEXT;
                    case XMLStreamConstants.END_DOCUMENT:
                        text = null;
                        return eventType = END_DOCUMENT;
                    // Skipped events fall out of the switch and the loop reads on.
                    default:
                        break;	// comment, processing instruction, DTD
                }
            }
        }
        catch (XMLStreamException e)
        {
            // An I/O failure wrapped by StAX is rethrown as IOException rather than reported as
            // malformed markup.
            Throwable cause = e.getNestedException();
            if (cause instanceof IOException)
                throw (IOException) cause;
            throw new ParserException("malformedXml", new Object[] {e.getMessage()}, e);
        }
    }

    public String getText()
    {
        return text;
    }

    /** The encoding named in the XML declaration, or null. */
    public String getInputEncoding()
    {
        // Null until the first next() opens the reader.
        return reader == null ? null : reader.getCharacterEncodingScheme();
    }

    /** The namespace URI of the current tag, "" when it has none. */
    public String getNamespaceUri()
    {
        // Null outside tag events; "" for a tag without a namespace, which isDispatched relies on
        // to skip such tags.
        if (reader == null || (eventType != START_TAG && eventType != END_TAG))
            return null;
        String ns = reader.getNamespaceURI();
        return ns == null ? "" : ns;
    }

    /** The local name of the current tag. */
    public String getName()
    {
        if (reader == null || (eventType != START_TAG && eventType != END_TAG))
            return null;
        return reader.getLocalName();
    }

    /** The prefix of the current tag, or null. */
    public String getPrefix()
    {
        if (reader == null || (eventType != START_TAG && eventType != END_TAG))
            return null;
        String prefix = reader.getPrefix();
        // An empty prefix is reported as null, the same as no prefix.
        return prefix == null || prefix.length() == 0 ? null : prefix;
    }

    public int getLineNumber()
    {
        Location location = reader == null ? null : reader.getLocation();
        // -1 before the first next(), and also when the document was blank.
        return location == null ? -1 : location.getLineNumber();
    }

    public int getColumnNumber()
    {
        Location location = reader == null ? null : reader.getLocation();
        return location == null ? -1 : location.getColumnNumber();
    }

    /**
     * Returns a new id for an element of the document being parsed.
     */
    public String generateId()
    {
        // Ids come from the current document's provider so they share its sequence; outside a
        // parse a standalone auto id is made.
        if (currentDocument != null && currentDocument.getUidProvider() != null)
            return currentDocument.getUidProvider().nextId();
        return UidProvider.AUTO_ID_PREFIX + UidProvider.createId();
    }

    private void open() throws ParserException, IOException
    {
        if (reader != null)
            return;
        // The whole input is read into memory, because entity replacement works on the complete
        // text.
        String markup = readAll(input);
        if (!entities.isEmpty())
            markup = replaceEntities(markup);
        // Blank input ends the document at once instead of raising a StAX error about a missing
        // root; the reader stays null.
        if (markup.trim().length() == 0)
        {
            eventType = END_DOCUMENT;	// nothing to parse: the document is empty
            return;
        }
        Reader in = new StringReader(markup);
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.valueOf(processNamespaces));
        // Coalescing delivers adjacent character data and CDATA as one TEXT event.
        factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        try
        {
            reader = factory.createXMLStreamReader(in);
        }
        catch (XMLStreamException e)
        {
            throw new ParserException("malformedXml", new Object[] {e.getMessage()}, e);
        }
    }

    private static String readAll(Reader in) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        char[] buf = new char[4096];
        int n;
        // read() returns -1 at end of input, which ends the loop.
        while ((n = in.read(buf)) > 0)
            sb.append(buf, 0, n);
        return sb.toString();
    }

    private String replaceEntities(String s)
    {
        for (Enumeration names = entities.keys(); names.hasMoreElements();)
        {
            String name = (String) names.nextElement();
            // For the name "nbsp" this looks for "&nbsp;"; every occurrence is replaced.
            String ref = "&" + name + ";";
            String value = (String) entities.get(name);
            int i;
            while ((i = s.indexOf(ref)) >= 0)
                s = s.substring(0, i) + value + s.substring(i + ref.length());
        }
        return s;
    }

    // ------------------------------------------------------------------ tree building

    /**
     * Builds the document's root element from the current start tag and its
     * content, then makes it the root of the document.
     */
    static void parseDocument(ParserImpl parser, XmlDocument document, DocumentRegistry registry,
        Vector pendingStartElements, boolean skipElements)
        throws ParserException, IOException
    {
        // Set first, so that generateId during this parse draws from this document's provider.
        parser.currentDocument = document;
        // Without a registry, or when skipping, nothing is dispatched and no processor runs.
        boolean process = registry != null && !skipElements;
        if (process)
        {
            for (int i = 0; i < elementProcessors.size(); i++)
                ((ElementProcessor) elementProcessors.elementAt(i)).initialize(registry);
        }
        Vector whiteSpace = new Vector();
        // A root in a handled namespace goes wholly to its handler; no root element is set and
        // onDocumentAttached is not called.
        if (process && isDispatched(parser))
        {
            NamespaceHandlerManager.getInstance().dispatch(parser, null, document, registry, whiteSpace);
            return;
        }
        ElementImpl root = newElement(parser, document);
        // A processor returning false takes over the root: its content is not parsed here and no
        // root is set.
        if (process && !runProcessors(root, null, 0, document, registry, parser, pendingStartElements, skipElements))
            return;
        parseFragment(parser, document, registry, pendingStartElements, skipElements, root, !process);
        // The root is attached only after all its content is parsed.
        document.setRootElement(root);
        if (process)
        {
            for (int i = 0; i < elementProcessors.size(); i++)
                ((ElementProcessor) elementProcessors.elementAt(i)).onDocumentAttached(document, registry);
        }
    }

    /**
     * Parses the content of the element whose start tag is the current event
     * into that element, up to and including its end tag. In a raw fragment
     * (instruction content) nothing is dispatched; the processors still run.
     */
    static void parseFragment(ParserImpl parser, XmlDocument document, DocumentRegistry registry,
        Vector pendingStartElements, boolean skipElements, ElementImpl element, boolean raw)
        throws ParserException
    {
        Vector whiteSpace = new Vector();
        try
        {
            while (true)
            {
                int event = parser.next();
                if (event == TEXT)
                {
                    String t = parser.getText();
                    // White-space-only text is held back and prepended to the next real text, e.g.
                    // "\n  " then "abc" gives "\n  abc".
                    if (t.trim().length() == 0)
                        whiteSpace.addElement(t);
                    else
                    {
                        element.appendChild(join(whiteSpace) + t);
                        whiteSpace.removeAllElements();
                    }
                }
                else if (event == START_TAG)
                {
                    // white space between tags is kept only in mixed content
                    if (whiteSpace.size() > 0 && element.getFirstTextChild() != null)
                        element.appendChild(join(whiteSpace));
                    // Cleared in both cases, so white space between element children is dropped.
                    whiteSpace.removeAllElements();
                    if (!raw && !skipElements && isDispatched(parser))
                    {
                        NamespaceHandlerManager.getInstance().dispatch(parser, element, document, registry, whiteSpace);
                        continue;
                    }
                    ElementImpl child = newElement(parser, document);
                    // Because the child is appended here, index getChildCount() - 1 is its
                    // position in the parent.
                    element.appendChild(child);	// the processors see the element in its place
                    if (registry != null && !runProcessors(child, element, element.getChildCount() - 1, document,
                        registry, parser, pendingStartElements, skipElements))
                        continue;
                    parseFragment(parser, document, registry, pendingStartElements, skipElements, child, raw);
                    String ns = child.getNamespaceUri();
                    // Reaching here with a registered namespace means isDispatched rejected the
                    // tag, so the tag is unknown to the handler. The fully parsed element is taken
                    // back out of the tree.
                    if (!raw && !skipElements && ns != null && NamespaceHandlerManager.getInstance().isNamespaceRegistered(ns))
                    {
                        // an element of an instruction namespace whose tag its handler doesn't know
                        element.removeChild(child);
                        NamespaceHandlerManager.getInstance().handleUnknownTagInNamespace(child, registry);
                    }
                }
                else if (event == END_TAG)
                {
                    // White-space-only content is kept only when it is the element's sole content,
                    // e.g. "<a> </a>" keeps " ".
                    if (whiteSpace.size() > 0 && element.getChildCount() == 0)
                        element.appendChild(join(whiteSpace));
                    return;
                }
                else
                    throw new ParserException("unexpectedEndOfDocument");
            }
        }
        catch (IOException e)
        {
            // I/O errors reach callers only as ParserException.
            throw new ParserException("ioexceptionParsing", e);
        }
    }

    /**
     * Builds the element of the current start tag with its whole content.
     * Used by {@link NamespaceHandler} for the elements it is dispatched.
     */
    static ElementImpl createElement(ParserImpl parser, ElementImpl parent, XmlDocument document,
        DocumentRegistry registry, Vector whiteSpace, boolean skipElements, boolean raw)
        throws ParserException
    {
        ElementImpl element = newElement(parser, document);
        // Handler-built elements have no pending start elements.
        parseFragment(parser, document, registry, null, skipElements, element, raw);
        return element;
    }

    private static String join(Vector strings)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < strings.size(); i++)
            sb.append((String) strings.elementAt(i));
        return sb.toString();
    }

    /** True if the current start tag belongs to a handled tag of a namespace with a handler. */
    private static boolean isDispatched(ParserImpl parser)
    {
        String ns = parser.getNamespaceUri();
        NamespaceHandlerManager manager = NamespaceHandlerManager.getInstance();
        // Tags without a namespace are never dispatched.
        return ns != null && ns.length() > 0 && manager.isNamespaceRegistered(ns) && manager.isTagHandled(ns, parser.getName());
    }

    private static boolean runProcessors(ElementImpl element, ElementImpl parent, int index, XmlDocument document,
        DocumentRegistry registry, ParserImpl parser, Vector pendingStartElements, boolean skipElements)
        throws ParserException
    {
        for (int i = 0; i < elementProcessors.size(); i++)
        {
            ElementProcessor processor = (ElementProcessor) elementProcessors.elementAt(i);
            // The first processor to return false stops the rest for this element.
            if (!processor.processElement(element, parent, index, document, registry, parser, pendingStartElements, skipElements))
                return false;
        }
        return true;
    }

    /** A new element with the name, namespace and attributes of the current start tag. */
    private static ElementImpl newElement(ParserImpl parser, XmlDocument document)
    {
        XMLStreamReader r = parser.reader;
        // Precondition: the current event is a start tag, since the name and attributes are read
        // straight from the reader.
        ElementImpl element = new ElementImpl(r.getLocalName(), document.getUidProvider());
        String ns = r.getNamespaceURI();
        if (ns != null && ns.length() > 0)
            element.setNamespaceUri(ns);
        element.setPrefix(parser.getPrefix());
        for (int i = 0; i < r.getAttributeCount(); i++)
        {
            String prefix = r.getAttributePrefix(i);
            String name = r.getAttributeLocalName(i);
            // Attributes are keyed by qualified name, e.g. "xlink:href"; attribute namespace URIs
            // are not kept.
            if (prefix != null && prefix.length() > 0)
                name = prefix + ":" + name;
            element.setAttribute(name, r.getAttributeValue(i));
        }
        return element;
    }
}
