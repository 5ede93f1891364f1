/*
 * Before each test an AppServerStandIn serves src/test/resources/services and a headless
 * ClientPanel session opens markup.xal with DialogExceptionHandler installed; the panel is placed
 * in a Frame that stays hidden unless a test shows it. Buttons are clicked by id through
 * emulateClick on the event thread. The nested Probe MCO records arguments, throws, or logs, so
 * tests can check what markup passed to it and where errors and log messages end up. Results are
 * read from the element tree, from services in the session's system container and from the texts
 * of visible modal dialogs.
 */
package unnamed;

import static org.junit.Assert.*;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.mco.AbstractMco;
import com.obnonor.client.tags.UiContentHandler;
import com.obnonor.xml.Element;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.AppServerStandIn;

/** The services called from markup (services/markup.xal), and the error and log dialogs. */
public class ServicesFromMarkupTest
{
    /** The page's MCO. */
    public static class Probe extends AbstractMco
    {
        /**
         * Static, so a test can read it with no instance; each record call overwrites it, and
         * nothing resets it between tests.
         */
        static Object[] recorded;

        public void record(Object[] values)
        {
            recorded = values;
        }

        /**
         * The error test expects the resulting dialog text to start with "Error in McoService".
         */
        public void fail(String why)
        {
            throw new IllegalStateException(why);
        }

        public void log(String message)
        {
            // Logs at error level under the name Probe; the error test expects the line "[ERROR]
            // Probe: to the log dialog".
            getSession().getLogProvider().getLog("Probe").error(message);
        }
    }

    private AppServerStandIn server;
    private ClientPanel panel;
    private ClientSessionImpl session;
    private Frame frame;

    @Before
    public void start() throws Exception
    {
        server = new AppServerStandIn(new File("src/test/resources/services"), "/App", false);
        server.start(0);
        Hashtable params = new Hashtable();
        params.put("server", "http://127.0.0.1:" + server.getPort());
        params.put("appcontext", "/App");
        params.put("initialPage", "markup.xal");
        params.put("headless", "true");
        // Installs the handler that shows exceptions in dialogs, which the error test reads.
        params.put("exception-handler-1", "com.obnonor.client.DialogExceptionHandler");
        panel = ClientPanel.instance(null, params);
        panel.init();
        panel.start();
        session = (ClientSessionImpl) panel.getClientSession();
        frame = new Frame();
        frame.add(panel);
        // Sized but not shown here; only the focus test makes the frame visible.
        frame.setBounds(0, 0, 420, 340);
    }

    @After
    public void stop() throws Exception
    {
        // Destroying the panel ends the session; the loop below then waits up to five seconds for
        // the server to drop it.
        panel.destroy();
        frame.dispose();
        for (int i = 0; i < 50 && !server.getSessionIds().isEmpty(); i++)
            Thread.sleep(100);
        server.stop();
    }

    private Element element(String id)
    {
        return session.getDocumentRegistry().getUiDocument().getElementById(id);
    }

    private Object peer(String id)
    {
        return ((UiContentHandler) session.getUiContentHandler()).getHandlerForElement(element(id)).getPeer();
    }

    private void click(String id) throws Exception
    {
        final ActionComponent button = (ActionComponent) peer(id);
        // The click runs on the event thread, and the second empty call lets whatever the click
        // queued finish first.
        EventQueue.invokeAndWait(() -> button.emulateClick());
        EventQueue.invokeAndWait(() -> { });
    }

    /** The texts shown in the dialogs on the panel's modal layer. */
    static void dialogTexts(java.awt.Component c, boolean inDialog, List<String> texts)
    {
        // inDialog turns true below a visible ModalDialog and stays true for all its descendants,
        // so text fields outside any visible dialog are skipped.
        if (inDialog && c instanceof TextFieldComponent)
            texts.add(((TextFieldComponent) c).getText());
        if (c instanceof java.awt.Container)
            for (java.awt.Component k : ((java.awt.Container) c).getComponents())
                dialogTexts(k, inDialog || (c instanceof ModalDialog && c.isVisible()), texts);
    }

    @Test
    public void xpathAndTypeConversionFromMarkup() throws Exception
    {
        click("query");
        // Types matter here: the list compares equal only if the value is an Integer 2 and a Long
        // 42.
        assertEquals(Arrays.asList("start", 2, Boolean.TRUE, 42L), Arrays.asList(Probe.recorded));
    }

    @Test
    public void layoutOfAPaneChangedAtRunTime() throws Exception
    {
        LayoutPaneManager layouts = (LayoutPaneManager) session.getSystemContainer().get("LayoutService");
        // The layout service reports type 1 for inner before the click and 2 after it.
        assertEquals(1, layouts.getLayoutType("inner"));
        click("relayout");
        assertEquals("a border pane now", "borderPane", element("inner").getLocalName());
        assertEquals("the child moved over", "inner", element("inLab").getParent().getAttribute("id"));
        assertEquals(2, layouts.getLayoutType("inner"));
    }

    @Test
    public void focusMovedByElementAndFocusedAttributeFollows() throws Exception
    {
        FocusManager focus = (FocusManager) session.getSystemContainer().get("FocusService");
        // The frame is made visible before the focus click.
        frame.setVisible(true);
        click("focus");
        assertEquals("true", element("f2").getAttribute("focused"));
        // The attribute is asserted at once, but the focus manager's current focus is polled up to
        // 100 times, 10 ms apart.
        for (int i = 0; i < 100 && focus.getCurrentFocus() != element("f2"); i++)
            Thread.sleep(10);
        assertSame(element("f2"), focus.getCurrentFocus());
        click("focusBack");
        assertEquals("true", element("f1").getAttribute("focused"));
        assertNull(element("f2").getAttribute("focused"));
        assertSame(element("f1"), focus.getCurrentFocus());
    }

    @Test
    public void errorInErrorDialogAndLogMessageInLogDialog() throws Exception
    {
        click("fail");
        click("logIt");
        List<String> texts = new ArrayList<String>();
        // Each round drains the event queue and collects again from scratch, so no text is counted
        // twice; it stops once two texts are found or after 100 rounds.
        for (int i = 0; i < 100 && texts.size() < 2; i++)
        {
            EventQueue.invokeAndWait(() -> { });
            texts.clear();
            dialogTexts(panel, false, texts);
        }
        assertEquals(2, texts.size());
        // The error text may be either of the two, since the dialog order is not fixed.
        assertTrue(texts.toString(), texts.get(0).startsWith("Error in McoService") || texts.get(1).startsWith("Error in McoService"));
        assertTrue(texts.toString(), texts.contains("[ERROR] Probe: to the log dialog"));
    }
}
