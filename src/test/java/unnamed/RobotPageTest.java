/*
 * Gives subclasses a page loaded from the classpath in offline client-only mode, shown in a Frame
 * at the screen origin, and driven by a java.awt.Robot that sends real operating-system mouse and
 * key events. start must run first, because it sets the panel, frame and robot fields that every
 * other helper uses. click and type end with settle, so assertions see the events after they were
 * handled. close runs after each test, and subclasses also call it themselves between pages.
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.tags.UiContentHandler;
import com.obnonor.xml.Element;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.Hashtable;

import org.junit.After;

/**
 * The robot tests' start: a classpath page from the offline start in a frame, driven by real mouse and key events.
 */
public abstract class RobotPageTest
{
    protected ClientPanel panel;
    protected Frame frame;
    protected Robot robot;

    @After
    public void close() throws Exception
    {
        // Assumes start ran; with no panel this throws.
        panel.destroy();
        EventQueue.invokeAndWait(() -> frame.dispose());
    }

    protected void start(String page, int width, int height) throws Exception
    {
        Hashtable params = new Hashtable();
        params.put("initialPage", "classpath://" + page);
        params.put("offlineMode", "clientOnly");
        panel = ClientPanel.instance(null, params);
        panel.init();
        panel.start();
        frame = new Frame();
        frame.add(panel);
        frame.setBounds(0, 0, width, height);
        frame.setVisible(true);
        robot = new Robot();
        settle();
    }

    protected Element element(String id)
    {
        ClientSessionImpl session = (ClientSessionImpl) panel.getClientSession();
        return session.getDocumentRegistry().getUiDocument().getElementById(id);
    }

    protected Object peer(String id)
    {
        ClientSessionImpl session = (ClientSessionImpl) panel.getClientSession();
        return ((UiContentHandler) session.getUiContentHandler()).getHandlerForElement(element(id)).getPeer();
    }

    /** A left click at (x, y) of the component. */
    protected void click(Component component, int x, int y) throws Exception
    {
        // Robot moves the real pointer, so the component-relative point is turned into screen
        // coordinates first.
        Point p = component.getLocationOnScreen();
        robot.mouseMove(p.x + x, p.y + y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        settle();
    }

    /** The keys, pressed and released in turn, the given number of times. */
    protected void type(int times, int... keys) throws Exception
    {
        // The keys are pressed in turn for each round: type(2, A, B) presses A, B, A, B, and
        // settles only once at the end.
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

    protected void settle() throws Exception
    {
        // waitForIdle waits for the event queue to empty, the sleep gives late native events time
        // to arrive, and the empty invokeAndWait flushes whatever those events queued.
        robot.waitForIdle();
        Thread.sleep(200);
        EventQueue.invokeAndWait(() -> { });
    }
}
