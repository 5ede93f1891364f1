package unnamed;

import static org.junit.Assert.*;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.tags.UiContentHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

/**
 * Windows on a desktop (desktoporder/page.xml): each window added, by the page or appended by an XUpdate macro,
 * is drawn in front of those before it.
 */
public class DesktopOrderTest
{
    private ClientPanel panel;
    private Frame frame;
    private Robot robot;

    @After
    public void close() throws Exception
    {
        panel.destroy();
        EventQueue.invokeAndWait(() -> frame.dispose());
    }

    private Component peer(String id)
    {
        ClientSessionImpl session = (ClientSessionImpl) panel.getClientSession();
        return (Component) ((UiContentHandler) session.getUiContentHandler())
            .getHandlerForElement(session.getDocumentRegistry().getUiDocument().getElementById(id)).getPeer();
    }

    /** The colour on screen at x, y of the first window. */
    private Color seen(int x, int y) throws Exception
    {
        robot.waitForIdle();
        Thread.sleep(300);
        Point p = peer("w1").getLocationOnScreen();
        return robot.getPixelColor(p.x + x, p.y + y);
    }

    @Test
    public void theNewestWindowIsInFront() throws Exception
    {
        Hashtable params = new Hashtable();
        params.put("initialPage", "classpath://desktoporder/page.xml");
        params.put("offlineMode", "clientOnly");
        panel = ClientPanel.instance(null, params);
        panel.init();
        panel.start();
        frame = new Frame();
        frame.add(panel);
        frame.setBounds(0, 0, 500, 400);
        frame.setVisible(true);
        robot = new Robot();

        assertEquals("two over one", new Color(0x80ff80), seen(180, 80));
        assertEquals("three over two", new Color(0x8080ff), seen(240, 140));

        Point add = peer("add").getLocationOnScreen();
        robot.mouseMove(add.x + 20, add.y + 5);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        assertEquals("the appended four over three", new Color(0xffff80), seen(280, 210));
    }
}
