package unnamed;

import static org.junit.Assert.*;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.tags.UiContentHandler;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

/**
 * Typing from the offline start (typing/page.xal): real key events reach the clicked field in order,
 * Enter runs the field's onCommand, text areas keep their lines and scroll in their host.
 */
public class TypingTest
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

    private RichLabel field(String id)
    {
        ClientSessionImpl session = (ClientSessionImpl) panel.getClientSession();
        return (RichLabel) ((UiContentHandler) session.getUiContentHandler())
            .getHandlerForElement(session.getDocumentRegistry().getUiDocument().getElementById(id)).getPeer();
    }

    private void click(RichLabel field, int x, int y) throws Exception
    {
        Point p = field.getLocationOnScreen();
        robot.mouseMove(p.x + x, p.y + y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        settle();
    }

    private void type(int... keys) throws Exception
    {
        for (int key : keys)
        {
            robot.keyPress(key);
            robot.keyRelease(key);
        }
        settle();
    }

    private void settle() throws Exception
    {
        robot.waitForIdle();
        Thread.sleep(200);
        EventQueue.invokeAndWait(() -> { });
    }

    @Test
    public void keysGoInOrderToTheClickedFieldAndTextAreasKeepTheirLines() throws Exception
    {
        Hashtable params = new Hashtable();
        params.put("initialPage", "classpath://typing/page.xal");
        params.put("offlineMode", "clientOnly");
        panel = ClientPanel.instance(null, params);
        panel.init();
        panel.start();
        frame = new Frame();
        frame.add(panel);
        frame.setBounds(0, 0, 620, 340);
        frame.setVisible(true);
        robot = new Robot();
        robot.setAutoDelay(20);
        settle();

        click(field("tf"), 20, 10);
        type(KeyEvent.VK_O, KeyEvent.VK_S, KeyEvent.VK_L, KeyEvent.VK_O);
        assertEquals("oslo", field("tf").getText());
        type(KeyEvent.VK_ENTER, KeyEvent.VK_A, KeyEvent.VK_B);
        assertEquals("Enter ran FocusService.setFocused(pf)", "ab", field("pf").getText());

        assertEquals("one\ntwo\nthree", field("ta").getText());
        click(field("ta"), 150, 35);
        type(KeyEvent.VK_END, KeyEvent.VK_ENTER, KeyEvent.VK_X);
        assertEquals("one\ntwo\nthree\nx", field("ta").getText());

        RichLabel longText = field("long");
        assertNotNull("a text area is shown in its scroll host", longText.getHost());
        assertTrue(longText.getHost().isShowing());
        click(longText, 10, 5);
        for (int i = 0; i < 11; i++)
            type(KeyEvent.VK_DOWN);
        assertTrue("scrolled to the caret on the last line", longText.getHost().getViewport().getViewOffset().y > 0);
    }
}
