package unnamed;

import static org.junit.Assert.*;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.standalone.StandaloneClient;
import com.obnonor.client.tags.UiContentHandler;
import com.obnonor.xml.Element;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import stubs.server.AppServerStandIn;

/** Widget state set from markup: grid table selection mode, hiding an NXML dialog, showing a page with tabs. */
public class WidgetStateTest
{
    /**
     * Set only by offline; it stays null in the panel tests, and stop then skips the teardown.
     */
    private StandaloneClient client;
    private ClientSessionImpl session;

    @After
    public void stop() throws Exception
    {
        if (client != null)
            onUi(() -> {
                client.destroy();
                // Disposes every window in the JVM, dialogs included, so no window outlives the
                // test.
                for (Window w : Window.getWindows())
                    w.dispose();
            });
    }

    /** The standalone client started offline on a page of widgetstate/, as its main method starts it. */
    private StandaloneClient offline(String page)
    {
        // The flags go in as command-line arguments: a page under widgetstate/ on the classpath
        // and a 400 by 200 window; callers call start.
        client = new StandaloneClient(new String[] {"-initialPage", "classpath://widgetstate/" + page, "-offlineMode", "clientOnly",
            "-width", "400", "-height", "200"});
        session = (ClientSessionImpl) client.getClientSession();
        return client;
    }

    private Element element(String id)
    {
        return session.getDocumentRegistry().getUiDocument().getElementById(id);
    }

    private Object peer(String id)
    {
        Element e = element(id);
        // Returns null until the element exists, which lets callers poll for the page to load.
        return e == null ? null : ((UiContentHandler) session.getUiContentHandler()).getHandlerForElement(e).getPeer();
    }

    private static void onUi(Runnable r) throws Exception
    {
        java.awt.EventQueue.invokeAndWait(r);
    }

    @Test
    public void gridTableInSingleCellModeSelectsTheClickedCell() throws Exception
    {
        assertEquals(StandaloneClient.STARTUP_OK, offline("grid.xal").start());
        // Runs up to 100 event-thread round trips until cell c21 has a peer.
        for (int i = 0; i < 100 && peer("c21") == null; i++)
            onUi(() -> {});
        TreeTable2 table = (TreeTable2) peer("gt");
        // The bounds of row r2 in column 0; the press lands 5 pixels in and at half the height.
        Rectangle pear = table.getCellBounds((TreeNode) peer("r2"), table.getColumn(0));
        final Component c = table.bodyView;
        final int x = pear.x + 5, y = pear.y + pear.height / 2;
        onUi(() -> {
            long t = System.currentTimeMillis();
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, x, y, 1, false, MouseEvent.BUTTON1));
        });
        // Lets the tasks posted by the press and release run before the attributes are read.
        onUi(() -> {});
        assertEquals("the cell is selected", "true", element("c21").getAttribute("selected"));
        // Single-cell mode marks the cell selected and leaves the row's selected attribute unset.
        assertNull("not its row", element("r2").getAttribute("selected"));
    }

    @Test
    public void errorDialogClosesWithItsCloseButton() throws Exception
    {
        AppServerStandIn server = new AppServerStandIn(new File("src/test/resources/services"), "/App", false);
        server.start(0);
        Hashtable params = new Hashtable();
        params.put("server", "http://127.0.0.1:" + server.getPort());
        params.put("appcontext", "/App");
        params.put("initialPage", "markup.xal");
        params.put("headless", "true");
        // With the dialog exception handler installed, the failing service call shows its error in
        // a dialog.
        params.put("exception-handler-1", "com.obnonor.client.DialogExceptionHandler");
        ClientPanel panel = ClientPanel.instance(null, params);
        try
        {
            panel.init();
            panel.start();
            session = (ClientSessionImpl) panel.getClientSession();
            onUi(() -> ((ActionComponent) peer("fail")).emulateClick());
            List<String> texts = new ArrayList<String>();
            // Polls the dialog texts up to 100 times until one appears.
            for (int i = 0; i < 100 && texts.isEmpty(); i++)
            {
                onUi(() -> {});
                ServicesFromMarkupTest.dialogTexts(panel, false, texts);
            }
            assertTrue("the error is shown: " + texts, texts.get(0).startsWith("Error in McoService"));
            // The Close button is found only after the dialog shows, by searching the panel's
            // component tree for its text.
            ActionComponent close = button(panel, "Close");
            onUi(() -> close.emulateClick());
            onUi(() -> {});
            texts.clear();
            ServicesFromMarkupTest.dialogTexts(panel, false, texts);
            assertEquals("Close closed the dialog", "[]", texts.toString());
        }
        finally
        {
            panel.destroy();
            // Waits up to 5 seconds for the server's sessions to end before stopping it.
            for (int i = 0; i < 50 && !server.getSessionIds().isEmpty(); i++)
                Thread.sleep(100);
            server.stop();
        }
    }

    /**
     * Depth-first search for the first ActionComponent whose text equals text; it returns null
     * when none matches.
     */
    private static ActionComponent button(Container c, String text)
    {
        for (Component k : c.getComponents())
        {
            if (k instanceof ActionComponent && text.equals(((ActionComponent) k).getText()))
                return (ActionComponent) k;
            ActionComponent found = k instanceof Container ? button((Container) k, text) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void frameShowsAPageWithTabsWhileTheUiThreadUpdatesTheTabButtons() throws Exception
    {
        Hashtable params = new Hashtable();
        params.put("initialPage", "classpath://widgetstate/tabs.xal");
        params.put("offlineMode", "clientOnly");
        final ClientPanel panel = ClientPanel.instance(null, params);
        final Frame frame = new Frame();
        frame.add(panel);
        frame.setSize(400, 200);
        panel.init();
        panel.start();
        session = (ClientSessionImpl) panel.getClientSession();
        // Waits, as above, until the page's element one has a peer.
        for (int i = 0; i < 100 && peer("one") == null; i++)
            onUi(() -> {});
        final OverflowListener overflow = TabbedPane.resizeListenerOf((TabbedPane) peer("tabs"));
        // StandaloneClient.start shows its frame on the main thread while the UI thread is in an overflow update (RefreshTask),
        // which goes on to take the tree lock (setEnabled, applyFont): main must not wait for that update holding the tree lock
        final Thread main = new Thread(() -> frame.show(), "main");
        final boolean[] mainWaited = {false};
        // For up to 5 seconds the event thread reads main's thread info; if main is blocked on a
        // lock whose name starts with OverflowListener's class name, mainWaited is set.
        java.awt.EventQueue.invokeLater(() -> {
            synchronized (overflow)
            {
                main.start();
                long end = System.currentTimeMillis() + 5000;
                while (main.isAlive() && !mainWaited[0] && System.currentTimeMillis() < end)
                {
                    ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(main.getId());
                    mainWaited[0] = info != null && String.valueOf(info.getLockName()).startsWith(OverflowListener.class.getName());
                }
                // The overflow update runs, still under the monitor, only when main never waited.
                if (!mainWaited[0])
                    overflow.updateOverflow();
            }
        });
        // Gives main up to 10 seconds to finish.
        for (int i = 0; i < 100 && main.getState() != Thread.State.TERMINATED; i++)
            Thread.sleep(100);
        assertFalse("frame.show() waited, holding the tree lock, for the overflow update: a deadlock", mainWaited[0]);
        assertEquals(Thread.State.TERMINATED, main.getState());
        // Lets pending event-thread tasks run before checking that the page shows.
        onUi(() -> {});
        assertTrue("the page shows", ((Component) peer("one")).isShowing());
        onUi(() -> {
            panel.destroy();
            frame.dispose();
        });
    }
}
