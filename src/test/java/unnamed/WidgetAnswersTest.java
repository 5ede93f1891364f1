/*
 * Starts the client panel offline on widgets/answers.xal inside a frame before each test, drives
 * its widgets with synthetic mouse events, and checks the page's element attributes or the painted
 * pixels. Tests reach a widget through element, which looks the id up in the session's UI
 * document, and peer, which asks the UI content handler for the peer behind that element.
 * Attribute writes and element removal hold the document's DOM synchronization object on the event
 * thread. onUi runs every component access on that thread and waits for it to finish.
 */
package unnamed;

import static org.junit.Assert.*;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.tags.UiContentHandler;
import com.obnonor.xml.Element;

import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The widgets of widgets/answers.xal started offline, answering the user's mouse. */
public class WidgetAnswersTest
{
    /**
     * Set anew by open before each test and torn down by close after it.
     */
    private ClientPanel panel;
    private ClientSessionImpl session;
    private Frame frame;

    @Before
    public void open() throws Exception
    {
        Hashtable params = new Hashtable();
        params.put("initialPage", "classpath://widgets/answers.xal");
        params.put("offlineMode", "clientOnly");
        params.put("headless", "true");
        // The panel gets no host object, only a table of string flags: the page from the
        // classpath, clientOnly offline mode and headless.
        panel = ClientPanel.instance(null, params);
        panel.init();
        panel.start();
        session = (ClientSessionImpl) panel.getClientSession();
        onUi(() -> {
            frame = new Frame();
            // The frame can't become the focused window, so the tests work through dispatched
            // mouse events alone.
            frame.setFocusableWindowState(false);
            frame.add(panel);
            frame.setBounds(0, 0, 660, 480);
            frame.setVisible(true);
        });
    }

    @After
    public void close() throws Exception
    {
        onUi(() -> {
            panel.destroy();
            frame.dispose();
        });
    }

    @Test
    public void comboOpensAndThePickIsWrittenBack() throws Exception
    {
        setAttribute("dlg", "visible", "false"); // the page's modal dialog would block it
        ComboBox combo = (ComboBox) peer("combo");
        // A press at (2, 2) of the editor opens the drop-down; press also drains the event queue,
        // so the assertion sees the result.
        press(combo.getEditor(), 2, 2);
        assertTrue("the drop-down is open", combo.isPopupShowing());
        TreeTable2 list = (TreeTable2) peer("list");
        Rectangle cherry = list.getRowBounds((TreeNode) peer("cherry"));
        // The press lands 5 pixels in and at mid-height of the cherry row: a row at y 40 with
        // height 20 gives y 50.
        press(list.bodyView, 5, cherry.y + cherry.height / 2);
        assertFalse("a pick closes it", combo.isPopupShowing());
        // The pick is written back into both the text and the value attribute of the combo
        // element.
        assertEquals("Cherry", element("combo").getAttribute("text"));
        assertEquals("c", element("combo").getAttribute("value"));
    }

    @Test
    public void imageGivenByAttributePaints() throws Exception
    {
        Component button = (Component) peer("imaged");
        int red = 0;
        // Polls up to 50 times, 100 ms apart, because the image may paint only after it loads; the
        // loop stops once 100 pure red pixels are counted.
        for (int i = 0; i < 50 && red < 100; i++)
        {
            Thread.sleep(100);
            // Each pass paints into a fresh image of the button's size, on the event thread.
            BufferedImage img = new BufferedImage(button.getWidth(), button.getHeight(), BufferedImage.TYPE_INT_RGB);
            onUi(() -> {
                Graphics g = img.getGraphics();
                button.paint(g);
                g.dispose();
            });
            // Counts the pixels whose RGB, with alpha masked off, is exactly 0xff0000.
            red = 0;
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++)
                    red += (img.getRGB(x, y) & 0xffffff) == 0xff0000 ? 1 : 0;
        }
        assertTrue("the red dot of widgets/dot.png is painted: " + red, red >= 100);
    }

    @Test
    public void movingTheSplitPaneFiresOnStateChange() throws Exception
    {
        setAttribute("dlg", "visible", "false");
        Component divider = ((SplitPane) peer("split")).EnterRedirect();
        onUi(() -> {
            long t = System.currentTimeMillis();
            // Press at x 2, drag to x 40, release at x 40, all at y 20, in one event-thread task,
            // so the state change is done before the assertion.
            divider.dispatchEvent(new MouseEvent(divider, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, 2, 20, 1, false, MouseEvent.BUTTON1));
            divider.dispatchEvent(new MouseEvent(divider, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK, 40, 20, 0, false, MouseEvent.BUTTON1));
            divider.dispatchEvent(new MouseEvent(divider, MouseEvent.MOUSE_RELEASED, t, 0, 40, 20, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals("moved", element("state").getAttribute("text"));
    }

    @Test
    public void modalDialogBlocksTheDesktopWhileShown() throws Exception
    {
        press((Component) peer("count"), 5, 5);
        assertEquals("the dialog of the page blocks", "idle", element("state").getAttribute("text"));
        Component hide = (Component) peer("hide");
        // Converts (5, 5) of the hide button to frame coordinates and checks that the frame's
        // deepest component there is the button or lies inside it.
        Point p = SwingUtilities.convertPoint(hide, 5, 5, frame);
        assertTrue("the dialog is over the window", SwingUtilities.isDescendingFrom(frame.findComponentAt(p), hide));
        press(hide, 5, 5);
        press((Component) peer("count"), 5, 5);
        assertEquals("hidden, it blocks no more", "clicked", element("state").getAttribute("text"));

        // Resets state so that a click blocked by the second dialog can be told apart from the
        // earlier one.
        setAttribute("state", "text", "idle");
        setAttribute("dlg2", "visible", "true");
        press((Component) peer("count"), 5, 5);
        assertEquals("shown later, it blocks", "idle", element("state").getAttribute("text"));
        onUi(() -> {
            // Removal holds the same DOM lock that setAttribute takes.
            synchronized (session.getDocumentRegistry().getUiDocument().getDomSynchronizationObject())
            {
                element("dlg2").getParent().removeChild(element("dlg2"));
            }
        });
        press((Component) peer("count"), 5, 5);
        assertEquals("removed, it blocks no more", "clicked", element("state").getAttribute("text"));
    }

    // ------------------------------------------------------------------------------------------------

    private static void onUi(Runnable r) throws Exception
    {
        // invokeAndWait blocks until r has run on the event thread and throws if it is called from
        // that thread.
        java.awt.EventQueue.invokeAndWait(r);
    }

    private Element element(String id)
    {
        Element e = session.getDocumentRegistry().getUiDocument().getElementById(id);
        // A missing id fails the test and names the id, instead of causing a later
        // NullPointerException.
        assertNotNull(id, e);
        return e;
    }

    private Object peer(String id)
    {
        // Callers cast the peer to the widget class they expect.
        return ((UiContentHandler) session.getUiContentHandler()).getHandlerForElement(element(id)).getPeer();
    }

    private void setAttribute(String id, String name, String value) throws Exception
    {
        onUi(() -> {
            synchronized (session.getDocumentRegistry().getUiDocument().getDomSynchronizationObject())
            {
                element(id).setAttribute(name, value);
            }
        });
    }

    /** A left press, release and click at (x, y) of the component, on the UI thread. */
    private static void press(Component c, int x, int y) throws Exception
    {
        onUi(() -> {
            long t = System.currentTimeMillis();
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, x, y, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, t, 0, x, y, 1, false, MouseEvent.BUTTON1));
        });
        // This empty task runs after any tasks that the three events posted, so callers see their
        // effects.
        onUi(() -> {});
    }
}
