package unnamed;

import static org.junit.Assert.*;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.tags.UiContentHandler;
import com.obnonor.xml.Element;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

/**
 * Text areas from the offline start (textgrowth/page.xml and page.xal): in a panel, and directly in a tab,
 * a window and a dialog, lines typed past the bottom edge stay reachable by the wheel and the arrow keys.
 */
public class TextAreaGrowthTest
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

    private void start(String page) throws Exception
    {
        Hashtable params = new Hashtable();
        params.put("initialPage", "classpath://" + page);
        params.put("offlineMode", "clientOnly");
        panel = ClientPanel.instance(null, params);
        panel.init();
        panel.start();
        frame = new Frame();
        frame.add(panel);
        frame.setBounds(0, 0, 620, 280);
        frame.setVisible(true);
        robot = new Robot();
        robot.setAutoDelay(5);
        settle();
    }

    private Element element(String id)
    {
        ClientSessionImpl session = (ClientSessionImpl) panel.getClientSession();
        return session.getDocumentRegistry().getUiDocument().getElementById(id);
    }

    private RichLabel area(String id)
    {
        ClientSessionImpl session = (ClientSessionImpl) panel.getClientSession();
        return (RichLabel) ((UiContentHandler) session.getUiContentHandler()).getHandlerForElement(element(id)).getPeer();
    }

    private void type(int times, int... keys) throws Exception
    {
        for (int i = 0; i < times; i++)
        {
            for (int key : keys)
            {
                robot.keyPress(key);
                robot.keyRelease(key);
            }
        }
        settle();
    }

    private void settle() throws Exception
    {
        robot.waitForIdle();
        Thread.sleep(200);
        EventQueue.invokeAndWait(() -> { });
    }

    private void typeLinesAndScroll(String id) throws Exception
    {
        RichLabel area = area(id);
        Point p = area.getLocationOnScreen();
        robot.mouseMove(p.x + 20, p.y + 8);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        String text = area.getText() + "\nx\nx\nx\nx\nx\nx\nx\nx\nx\nx";
        type(1, KeyEvent.VK_END);
        type(10, KeyEvent.VK_ENTER, KeyEvent.VK_X);
        assertEquals(id, text, area.getText());
        assertEquals(id + ": written back to the element", text, element(id).getFirstTextChild());

        ScrollPanel viewport = area.getHost().getViewport();
        int bottom = area.getHeight() - viewport.getHeight();
        assertTrue(id + ": the view holds all 11 lines", area.getHeight() >= 11 * area.getEngine().getFontMetrics().getHeight());
        assertTrue(id + ": typed past the bottom edge", bottom > 0);
        assertEquals(id + ": the caret's line is in view", bottom, viewport.getViewOffset().y);
        assertEquals(id + ": the scroll bar shows it", bottom, area.getHost().getVerticalScrollBar().getValue());
        robot.mouseWheel(-20);
        settle();
        assertEquals(id + ": wheel up to the first line", 0, viewport.getViewOffset().y);
        robot.mouseWheel(20);
        settle();
        assertEquals(id + ": wheel down to the last line", bottom, viewport.getViewOffset().y);
        type(10, KeyEvent.VK_UP);
        assertEquals(id + ": arrow up to the first line", 0, viewport.getViewOffset().y);
        type(10, KeyEvent.VK_DOWN);
        assertEquals(id + ": arrow down to the last line", bottom, viewport.getViewOffset().y);
    }

    @Test
    public void linesTypedPastTheBottomStayReachableInPanelsTabsWindowsAndDialogs() throws Exception
    {
        for (String page : new String[] { "textgrowth/page.xml", "textgrowth/page.xal" })
        {
            start(page);
            for (String id : new String[] { "inPanel", "inTab", "inWindow", "inDialog" })
                typeLinesAndScroll(id);
            if (page.endsWith(".xml"))
                close();
        }
    }

    @Test
    public void aPlaceAndSizeSetAfterStartMoveTheAreaAndTypedLinesStayReachable() throws Exception
    {
        for (String page : new String[] { "textgrowth/page.xml", "textgrowth/page.xal" })
        {
            start(page);
            EventQueue.invokeAndWait(() -> {
                synchronized (element("inPanel").getOwnerDocument().getDomSynchronizationObject())
                {
                    for (String[] attribute : new String[][] { { "x", "30" }, { "y", "15" }, { "width", "200" }, { "height", "60" } })
                        element("inPanel").setAttribute(attribute[0], attribute[1]);
                }
            });
            settle();
            assertEquals(page, new Rectangle(30, 15, 200, 60), area("inPanel").getHost().getBounds());
            typeLinesAndScroll("inPanel");
            if (page.endsWith(".xml"))
                close();
        }
    }

    @Test
    public void aRemovedTextAreaLeavesItsParent() throws Exception
    {
        start("textgrowth/page.xml");
        for (String id : new String[] { "inPanel", "inTab", "inWindow", "inDialog", "inScroll" })
        {
            ScrollPane host = area(id).getHost();
            assertNotNull(id, host.getParent());
            EventQueue.invokeAndWait(() -> {
                synchronized (element(id).getOwnerDocument().getDomSynchronizationObject())
                {
                    element(id).getParent().removeChild(element(id));
                }
            });
            assertNull(id + ": removed", host.getParent());
        }
    }
}
