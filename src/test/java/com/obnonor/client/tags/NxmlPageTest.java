/*
 * Builds a ClientPanel in a Frame without a server, registers Errors as the session's exception
 * handler through the "exception-handler-1" parameter, and feeds NXML markup into the UI document
 * with processContent on the event thread. Tests look elements up by id, take their bridge from
 * the UI content handler and the bridge's peer, and check classes, layouts, styles, resource
 * bundles, error reports, print copies and child order. DOM changes are made on the event thread
 * while holding the document's synchronization object. Errors.seen is static and cleared in each
 * Page constructor, so a test sees only the exceptions of its own page.
 */
package com.obnonor.client.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.ExceptionContext;
import com.obnonor.client.ExceptionHandler;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.bridges.GradientTagHandler;
import com.obnonor.client.resource.ResourceContainer;
import com.obnonor.client.xml.InvalidXmlException;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.ClientComponent;
import unnamed.InternalWindow;
import unnamed.RadioButton;
import unnamed.RichLabel;

/**
 * NXML pages parsed into the session's UI document: every tag of the page gets its
 * bridge and component, stylesheets and resource-bundle tags are applied, and wrong
 * markup takes the error paths of the tag layer.
 */
public class NxmlPageTest
{
    /** Collects the exceptions that the session hands to its exception handlers. */
    public static class Errors extends ExceptionHandler
    {
        /**
         * Static so that the handler the session creates from its class name and the test share
         * one list; a Vector is synchronized.
         */
        static final Vector seen = new Vector();

        public boolean handleException(ExceptionContext context)
        {
            seen.addElement(context.getException());
            return true;
        }
    }

    /** A client panel in a frame with its session, as the program builds them. */
    static class Page
    {
        final Frame frame = new Frame();
        final ClientPanel panel;
        final ClientSessionImpl session;

        Page() throws Exception
        {
            // Cleared before the session exists, so exceptions from an earlier test are not
            // counted.
            Errors.seen.clear();
            Hashtable params = new Hashtable();
            params.put("exception-handler-1", Errors.class.getName());
            panel = ClientPanel.instance(null, params);
            frame.add(panel);
            // A fixed size so that frame.validate gives real sizes and locations; the root panel's
            // size is compared against the panel's.
            frame.setSize(800, 600);
            panel.init();
            session = (ClientSessionImpl) panel.getClientSession();
            frame.setVisible(true);
        }

        void close() throws Exception
        {
            // destroy and dispose run on the event thread, the thread the components were built
            // on.
            EventQueue.invokeAndWait(new Runnable() {
                public void run()
                {
                    panel.destroy();
                    frame.dispose();
                }
            });
        }

        /** Parses markup into the UI document the way the session takes in a response. */
        void parse(final String markup) throws Exception
        {
            // invokeAndWait returns only after the components are built; a checked exception is
            // wrapped in a RuntimeException, which invokeAndWait hands back as an
            // InvocationTargetException and fails the test.
            EventQueue.invokeAndWait(new Runnable() {
                public void run()
                {
                    try
                    {
                        session.processContent(new StringReader(markup), false, "page");
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                    // Lays out the frame after the content is processed, so sizes and locations
                    // are set before any assertion reads them.
                    frame.validate();
                }
            });
        }

        Document ui()
        {
            return session.getDocumentRegistry().getUiDocument();
        }

        AbstractTagImpl bridge(String id)
        {
            // Fails if the id is absent; the returned bridge may be null when the tag has no
            // handler, as with the unknown tag.
            Element element = ui().getElementById(id);
            assertNotNull("element " + id, element);
            return session.getUiContentHandler().getHandlerForElement(element);
        }

        Object peer(String id)
        {
            AbstractTagImpl bridge = bridge(id);
            assertNotNull("bridge of " + id, bridge);
            return bridge.getPeer();
        }

        void setAttribute(final String id, final String name, final String value) throws Exception
        {
            EventQueue.invokeAndWait(new Runnable() {
                public void run()
                {
                    // Holds the document's synchronization object while the attribute changes, as
                    // the insertion in childInsertedAfterTextViewKeepsItsPlace also does.
                    synchronized (ui().getDomSynchronizationObject())
                    {
                        ui().getElementById(id).setAttribute(name, value);
                    }
                }
            });
        }

        /** Checks "id Bridge Peer" rows; components must hang in the panel's tree. */
        void assertTags(String rows, String notInTree)
        {
            // Rows are separated by ", " and cells by single spaces, so each row must be exactly
            // "id Bridge Peer" using simple class names.
            String[] row = rows.split(", ");
            for (int i = 0; i < row.length; i++)
            {
                String[] cell = row[i].split(" ");
                assertEquals("bridge of " + cell[0], cell[1], bridge(cell[0]).getClass().getSimpleName());
                Object peer = peer(cell[0]);
                assertNotNull("peer of " + cell[0], peer);
                assertEquals("peer of " + cell[0], cell[2], peer.getClass().getSimpleName());
                // notInTree is searched for the id with a space on each side, so in " cmi mi " the
                // id mi matches only its own entry, never inside cmi.
                if (peer instanceof Component && notInTree.indexOf(" " + cell[0] + " ") < 0)
                    assertTrue(cell[0] + " is added to its parent", SwingUtilities.isDescendingFrom((Component) peer, panel));
            }
        }
    }

    static String resource(String name) throws Exception
    {
        // Resources are read from /tags/ on the classpath as UTF-8; a missing one fails on its
        // name.
        InputStream in = NxmlPageTest.class.getResourceAsStream("/tags/" + name);
        assertNotNull(name, in);
        return new String(in.readAllBytes(), "UTF-8");
    }

    private Page page;

    @Before
    public void open() throws Exception
    {
        page = new Page();
    }

    @After
    public void close() throws Exception
    {
        page.close();
    }

    @Test
    public void everyNxmlTagCreatesItsBridgeAndComponent() throws Exception
    {
        page.parse(resource("nxml-page.xml"));
        // cmi and mi are exempt from the tree check; the test checks separately that their parent
        // is the menu's MenuPanel.
        page.assertTags(""
            + "root PanelBridge ClientComponent, tb ToolbarBridge WrapPanel, tbb ButtonBridge ActionComponent, tabs TabbedPaneBridge TabbedPane, "
            + "tab1 TabBridge TabCard, pFree PanelBridge ClientComponent, lab LabelBridge RichLabel, tv LabelBridge RichLabel, "
            + "tf TextFieldBridge TextFieldComponent, pf TextFieldBridge TextFieldComponent, ta TextFieldBridge TextFieldComponent, btn ButtonBridge ActionComponent, "
            + "lnk ButtonBridge ActionComponent, cb ToggleButtonBridge RadioButton, rb ToggleButtonBridge RadioButton, combo ComboboxBridge ComboBox, "
            + "ci1 ListItemBridge TreeNode, lb ListboxBridge TreeTable2, li1 ListItemBridge TreeNode, df DateFieldBridge DateField, "
            + "menu MenuBridge PopupButton, cmi ToggleButtonBridge RadioButton, mi ButtonBridge ActionComponent, pm PopupMenuBridge MenuPanel, "
            + "pmi ButtonBridge ActionComponent, pGrid PanelBridge ClientComponent, pFlow PanelBridge ClientComponent, pBox PanelBridge ClientComponent, "
            + "pCard PanelBridge ClientComponent, cd1 LabelBridge RichLabel, sp ScrollPaneBridge ScrollPane, inner LabelBridge RichLabel, "
            + "tbl TableBridge TreeTable2, col1 ColumnBridge LayoutNode, r1 RowBridge TreeNode, c11 CellBridge ElementImpl, "
            + "tree TableBridge TreeTable2, tr2 RowBridge TreeNode, tt TableBridge TreeTable2, desk DesktopPaneBridge DesktopPaneComponent, "
            + "win WindowBridge InternalWindow, wl LabelBridge RichLabel, dlg DialogBridge ModalDialog, dlgb ButtonBridge ActionComponent", " cmi mi ");
        // drag set up by the markup; the popup menu named by contextMenu is the label's context menu
        assertTrue(((ClientComponent) page.peer("lnk")).isDragEnabled());
        assertSame(page.peer("pm"), ((ClientComponent) page.peer("ctx")).getContextMenu());
        // the items of a menu are in the menu's panel, which pops up when the menu opens
        assertEquals("MenuPanel", ((Component) page.peer("cmi")).getParent().getClass().getSimpleName());
        // An empty Vector prints as "[]"; comparing strings makes a failure list the exceptions
        // that occurred.
        assertEquals("no exception while the page was built", "[]", Errors.seen.toString());
        // a gradient is the background of the panel that names it
        assertNotNull(((GradientTagHandler) page.bridge("grad")).getGradient());
        assertSame(((GradientTagHandler) page.bridge("grad")).getGradient(), ((ClientComponent) page.peer("pGrid")).getBackgroundPaint());

        // layouts: the root panel fills the root pane (borderLayout), free layout places by x/y,
        // a card layout shows its first card only
        Component root = (Component) page.peer("root");
        assertEquals(page.panel.getSize(), root.getSize());
        assertEquals(new java.awt.Point(5, 5), ((Component) page.peer("lab")).getLocation());
        assertEquals(100, ((Component) page.peer("tf")).getWidth());
        assertTrue(((Component) page.peer("cd1")).isVisible());
        assertFalse(((Component) page.peer("cd2")).isVisible());

        // later attribute changes reach the components
        assertEquals("abc", ((RichLabel) page.peer("tf")).getText());
        page.setAttribute("lab", "text", "changed");
        page.setAttribute("tf", "text", "typed");
        page.setAttribute("cb", "selected", "true");
        page.setAttribute("btn", "visible", "false");
        assertEquals("changed", ((RichLabel) page.peer("lab")).getText());
        assertEquals("typed", ((RichLabel) page.peer("tf")).getText());
        assertTrue(((RadioButton) page.peer("cb")).isSelected());
        assertFalse(((Component) page.peer("btn")).isVisible());
    }

    @Test
    public void stylesheetStylesTagsByTagAndClass() throws Exception
    {
        // The stylesheet is loaded before parsing, so the styles apply as the elements are built.
        EventQueue.invokeAndWait(new Runnable() {
            public void run()
            {
                try
                {
                    page.session.getDisplayService().loadStyleSheet("classpath://tags/style.xml");
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        });
        page.parse("<nxml><panel id='p'><freeLayout/><label id='a' text='a'/>"
            + "<label id='b' text='b' class='big'/><button id='c' text='c' class='big' foreground='#0000ff'/></panel></nxml>");
        Element a = page.ui().getElementById("a"), b = page.ui().getElementById("b"), c = page.ui().getElementById("c");
        // by tag (label), by class (.big); an attribute of the markup wins over the stylesheet
        assertEquals("#ff0000", a.getAttribute("foreground"));
        assertNull(a.getAttribute("backgroundColor"));
        assertEquals("#ff0000", b.getAttribute("foreground"));
        assertEquals("#00ff00", b.getAttribute("backgroundColor"));
        assertEquals("#0000ff", c.getAttribute("foreground"));
        assertEquals(Color.red, ((RichLabel) page.peer("a")).getForeground2());
        // c's green background comes from .big, while its own #0000ff foreground overrides the
        // class.
        assertEquals(Color.green, ((ClientComponent) page.peer("c")).getInheritedBackground());
        // A second parse adds a window whose content pane takes a style of its own.
        page.parse("<nxml><window id='w' title='w' x='0' y='0' width='200' height='120'/></nxml>");
        assertEquals("a window's .contentPane style", Color.blue, ((InternalWindow) page.peer("w")).getContentPane().getInheritedBackground());
        assertEquals("[]", Errors.seen.toString());
    }

    @Test
    public void resourceBundleTagRegistersItsStrings() throws Exception
    {
        page.parse("<nxml><resourceBundle id='msgs' src='tags.Messages' locale='de'/>"
            + "<resourceBundle id='nosrc'/></nxml>");
        ResourceContainer msgs = (ResourceContainer) page.session.getContainer("msgs");
        assertNotNull("the bundle is a container of the session under its id", msgs);
        // With locale de the bundle's German text is used; after setLocale(Locale.ROOT) the same
        // key formats from the base bundle.
        assertEquals("Hallo Ann", msgs.getResource("greeting").format(new Object[] {"Ann"}));
        // the reference "msgs:greeting" of event and mco attributes finds the string
        assertSame(msgs.getResource("greeting"), page.session.findObject("msgs:greeting"));
        msgs.setLocale(Locale.ROOT);
        assertEquals("Hello Ann", msgs.getResource("greeting").format(new Object[] {"Ann"}));
        // a bundle tag without src is reported and registers nothing
        assertNull(page.session.getContainer("nosrc"));
    }

    @Test
    public void unknownTagAndBadAttributeValuesTakeTheErrorPaths() throws Exception
    {
        // Markup order sets the report order: the label's bad width comes before the gradient's
        // bad startX.
        page.parse("<nxml><panel id='p'><freeLayout/><frobnicate id='unknown'/>"
            + "<label id='a' text='a' width='wide'/>"
            + "<linearGradient id='g' startX='left'><stop offset='0%' stopColor='red'/></linearGradient>"
            + "<label id='b' text='b'/></panel></nxml>");
        // an unknown tag gets no bridge; its siblings are built
        assertNull(page.bridge("unknown"));
        assertTrue(SwingUtilities.isDescendingFrom((Component) page.peer("b"), page.panel));
        // a value a bridge can't convert: the conversion exception of the label, the
        // invalid-markup report of the gradient, both handed to the session's handlers
        assertEquals(Errors.seen.toString(), 2, Errors.seen.size());
        assertEquals(AttributeConversionException.class, Errors.seen.elementAt(0).getClass());
        assertTrue(Errors.seen.elementAt(0).toString().contains("wide"));
        assertEquals(InvalidXmlException.class, Errors.seen.elementAt(1).getClass());
        assertTrue(Errors.seen.elementAt(1).toString().contains("startX"));
    }

    @Test
    public void printCopyOfTableWithHiddenRowAndFooterRow() throws Exception
    {
        page.parse("<nxml><panel id='p'><gridLayout columns='1'/><table id='tb'><column text='A'/>"
            + "<row id='r1'><cell text='1'/></row><row id='r2' visible='false'><cell text='2'/></row>"
            + "<row id='r3'><cell text='3'/></row><footerRow id='f'><cell text='f'/></footerRow></table></panel></nxml>");
        // A one-element array so the anonymous Runnable can hand its result out; it can only read
        // effectively final locals, not assign them.
        final Element[] copy = new Element[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run()
            {
                copy[0] = com.obnonor.client.printservice.impl.PrintServiceUtil.getPreprocessedElement(page.session, page.ui().getElementById("tb"));
            }
        });
        // the rows are put in visual order between the column and the footer row, which stay in place
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < copy[0].getChildCount(); i++)
            ids.append(((Element) copy[0].getChildAt(i)).getLocalName()).append(' ');
        // The hidden row r2 stays in the copy: all three rows sit between the column and the
        // footer row, which keeps index 4.
        assertEquals("column row row row footerRow ", ids.toString());
        assertEquals("f", ((Element) copy[0].getChildAt(4)).getAttribute("id"));
    }

    @Test
    public void childInsertedAfterTextViewKeepsItsPlace() throws Exception
    {
        page.parse("<nxml><panel id='p'><freeLayout/><textView id='t' x='110' y='5'>t</textView><label id='z' text='z'/></panel></nxml>");
        EventQueue.invokeAndWait(new Runnable() {
            public void run()
            {
                synchronized (page.ui().getDomSynchronizationObject())
                {
                    Element n = page.ui().createElement("label");
                    n.setAttribute("id", "n");
                    // Children of p are freeLayout, t and z, so index 2 puts n after the text view
                    // and before z.
                    page.ui().getElementById("p").insertChildAt(2, n);
                }
            }
        });
        java.awt.Container p = (java.awt.Container) page.peer("p");
        Component host = ((RichLabel) page.peer("t")).getHost();
        // the new label goes right after the text view's scroll host, which stays in place
        assertEquals(1, java.util.Arrays.asList(p.getComponents()).indexOf(page.peer("n")));
        assertSame(host, p.getComponent(0));
        assertEquals(new java.awt.Point(110, 5), host.getLocation());
    }
}
