package com.obnonor.xml;

import static org.junit.Assert.*;

import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathImpl;
import com.obnonor.xml.xupdate.XmlUpdate;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import unnamed.XmlDocumentParser;

/**
 * The XML core through the first commit's classes: ParserFactory, XmlDocument,
 * NamespaceHandlerManager, XPathImpl and XmlUpdate.
 */
public class XmlCoreTest
{
    private static final String UI = "<xal xmlns='http://openxal.org/ui/java'>"
        + "<panel id='main'><label id='l1' text='Name'/>Hello<button text='OK'/></panel>"
        + "<panel id='side'><button text='Cancel'/></panel></xal>";

    /** A registry holding the documents of a test. */
    static class Registry implements DocumentRegistry
    {
        Hashtable docs = new Hashtable();

        public Document getUiDocument()
        {
            return (Document) docs.get("ui");
        }

        public Document findDocument(String name)
        {
            return (Document) docs.get(name);
        }

        public String[] getUserDocumentNames(DocumentLocation location)
        {
            return new String[0];
        }
    }

    /** A handler that records what it is dispatched. */
    static class RecordingHandler extends NamespaceHandler
    {
        Vector received = new Vector();

        public void receiveDispatch(Element element, DocumentRegistry registry)
        {
            received.addElement(element);
        }

        public boolean isTagHandled(String tagName)
        {
            return "note".equals(tagName);
        }
    }

    private static Document parse(String markup, DocumentRegistry registry) throws ParserException
    {
        return ((XmlDocumentParser) ParserFactory.getParser()).parseDocument(new StringReader(markup), registry, null, new Vector());
    }

    @Test
    public void parsesIntoXmlDocumentWithIdsAndDispatchesNamespaces() throws Exception
    {
        RecordingHandler handler = new RecordingHandler();
        NamespaceHandlerManager.getInstance().setHandlerForNamespace("urn:test:notes", handler);
        Document doc = parse("<xal xmlns='http://openxal.org/ui/java' xmlns:n='urn:test:notes'>"
            + "<panel id='p'><n:note level='2'>text</n:note><label/></panel></xal>", new Registry());

        assertTrue(doc instanceof XmlDocument);
        Element root = doc.getRootElement();
        assertSame("xal", root.getLocalName());
        assertSame("http://openxal.org/ui/java", root.getNamespaceUri());
        Element panel = doc.getElementById("p");
        assertEquals(1, panel.getChildCount());	// the note went to its handler
        Element label = (Element) panel.getChildAt(0);
        String id = label.getAttribute("id");
        assertTrue(ElementImpl.isAutoAssignedId(id));
        assertSame(label, doc.getElementById(id));
        assertNotNull(root.getAttribute("id"));
        assertEquals(1, handler.received.size());
        Element note = (Element) handler.received.elementAt(0);
        assertEquals("2", note.getAttribute("level"));
        assertEquals("text", note.getFirstTextChild());
        assertTrue(doc.toXml(false).indexOf("id=\"" + id + "\"") > 0);
        assertEquals(-1, doc.toXmlWithoutAutoAssignedIds(false).indexOf(id));
    }

    @Test
    public void evaluatesXPathWithPredicatesAndFunctions() throws Exception
    {
        Document doc = ParserFactory.getParser().parseXml(UI);
        XPath path = new XPathImpl("//panel[@id='main']/*[position() = last()]");
        Vector result = path.evaluate(doc);
        assertEquals(1, result.size());
        assertEquals("OK", ((Element) result.elementAt(0)).getAttribute("text"));
        assertEquals(3, new XPathImpl("count(//button) + count(//label)").evaluateAsInteger(doc));
        assertEquals("Hello", new XPathImpl("id('main')/text()").evaluateAsString(doc));
        assertEquals("Cancel", new XPathImpl("//panel[starts-with(@id, 'si')]/button/@text").evaluateAsString(doc));
        assertTrue(new XPathImpl("not(//label[@text != 'Name'])").evaluateAsBoolean(doc));
        assertEquals(2, new XPathImpl("//label/following::button").evaluate(doc).size());
        assertEquals("l1", new XPathImpl("//panel[@id='side']/preceding::label/@id").evaluateAsString(doc));
        assertEquals(0, new XPathImpl("/xal/following-sibling::*").evaluate(doc).size());
    }

    @Test
    public void evaluatesLangAgainstTheNearestXmlLang() throws Exception
    {
        Document doc = ParserFactory.getParser().parseXml("<xal xml:lang='en-GB'><panel id='p'/><panel id='q' xml:lang='de'/></xal>");
        assertEquals("p", new XPathImpl("//panel[lang('en')]/@id").evaluateAsString(doc));
    }

    @Test
    public void detachedElementsTakeTheDefaultNamespaceWhereInserted() throws Exception
    {
        Document ui = ParserFactory.getParser().parseXml(UI);
        Element panel = ui.createElement("panel");
        Element layout = ui.createElement("borderLayout");
        panel.appendChild(layout);
        ui.getElementById("side").appendChild(panel);
        assertEquals("http://openxal.org/ui/java", layout.getNamespaceUri());
    }

    @Test
    public void appliesModificationsAndNotifiesListeners() throws Exception
    {
        Registry registry = new Registry();
        Document ui = parse(UI, registry);
        registry.docs.put("ui", ui);
        final Vector structure = new Vector();
        final Vector attributes = new Vector();
        ui.addStructureChangeListener(new StructureChangeListener()
        {
            public void beforeChildAdded(StructureChangeEvent e) {}
            public void onChildAdded(StructureChangeEvent e) { structure.addElement("+" + e.getIndex() + e.getChange()); }
            public void beforeChildRemoved(StructureChangeEvent e) {}
            public void onChildRemoved(StructureChangeEvent e) { structure.addElement("-" + e.getIndex() + e.getChange()); }
        });
        ui.getElementById("l1").addAttributeChangeListener(new AttributeChangeListener()
        {
            public void beforeAttributeSet(AttributeChangeEvent e) {}
            public void onAttributeSet(AttributeChangeEvent e) { attributes.addElement(e.getName() + "=" + e.getNewValue()); }
            public void beforeAttributeRemoved(AttributeChangeEvent e) {}
            public void onAttributeRemoved(AttributeChangeEvent e) { attributes.addElement("-" + e.getName()); }
        });

        Element mods = ParserFactory.getParser().parseXml("<xu:modifications xmlns:xu='http://obnonor.com/xupdate'"
            + " xmlns='http://openxal.org/ui/java'>"
            + "<xu:insert-at select='#main' index='0'><checkBox id='c1'/></xu:insert-at>"
            + "<xu:append select=\"id('side')\"><label id='l2'/></xu:append>"
            + "<xu:set-attribute select='#l1'><xu:attribute name='text' value='First name'/></xu:set-attribute>"
            + "<xu:remove-attribute select=\"id('l1')/@text\"/>"
            + "<xu:remove-element select=\"id('main')/node()[3]\"/>"
            + "<xu:remove-element select=\"//panel[@id='side']/button\"/>"
            + "</xu:modifications>").getRootElement();
        new XmlUpdate(mods).execute(registry);

        Element main = ui.getElementById("main");
        assertSame(ui.getElementById("c1"), main.getChildAt(0));
        assertEquals("http://openxal.org/ui/java", ui.getElementById("c1").getNamespaceUri());
        assertEquals(3, main.getChildCount());	// checkBox, label, button: the text is gone
        assertNull(main.getFirstTextChild());
        assertNull(ui.getElementById("l1").getAttribute("text"));
        Element side = ui.getElementById("side");
        assertEquals(1, side.getChildCount());
        assertSame(ui.getElementById("l2"), side.getChildAt(0));
        assertEquals(4, structure.size());
        assertTrue(((String) structure.elementAt(0)).startsWith("+0<checkBox"));
        assertEquals("-2Hello", structure.elementAt(2));
        assertEquals("[text=First name, -text]", attributes.toString());
    }

    @Test(expected = ParserException.class)
    public void rejectsMalformedMarkup() throws Exception
    {
        ParserFactory.getParser().parseXml("<xal><panel></xal>");
    }
}
