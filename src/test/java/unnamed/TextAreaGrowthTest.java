/*
 * Each test starts a page through RobotPageTest at 620 by 280 and checks text areas by element id.
 * typeLinesAndScroll clicks into an area and types ten new lines after End. It then checks the
 * text, the element's text child and the viewport offset after typing, after the wheel and after
 * the arrow keys. Two tests loop over the .xml and the .xal page, calling close after the .xml
 * page so the next start opens a new frame, while the .xal page is left to the @After close.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import org.junit.Test;

/**
 * Text areas from the offline start (textgrowth/page.xml and page.xal): in a panel, and directly in a tab,
 * a window and a dialog, lines typed past the bottom edge stay reachable by the wheel and the arrow keys.
 */
public class TextAreaGrowthTest extends RobotPageTest
{
    private void start(String page) throws Exception
    {
        start(page, 620, 280);
        // A 5 ms pause after each robot event keeps the keys from arriving faster than they are
        // handled.
        robot.setAutoDelay(5);
    }

    private RichLabel area(String id)
    {
        return (RichLabel) peer(id);
    }

    private void typeLinesAndScroll(String id) throws Exception
    {
        RichLabel area = area(id);
        click(area, 20, 8);
        // The expected text is the area's current text plus ten lines, each "\n" followed by x.
        String text = area.getText() + "\nx\nx\nx\nx\nx\nx\nx\nx\nx\nx";
        type(1, KeyEvent.VK_END);
        type(10, KeyEvent.VK_ENTER, KeyEvent.VK_X);
        assertEquals(id, text, area.getText());
        assertEquals(id + ": written back to the element", text, element(id).getFirstTextChild());

        ScrollPanel viewport = area.getHost().getViewport();
        // The view offset at which the last line sits at the viewport's bottom: an area 220 px
        // high in a viewport 60 px high gives 160.
        int bottom = area.getHeight() - viewport.getHeight();
        // Eleven lines: the line the caret starts on plus the ten typed ones.
        assertTrue(id + ": the view holds all 11 lines", area.getHeight() >= 11 * area.getEngine().getFontMetrics().getHeight());
        assertTrue(id + ": typed past the bottom edge", bottom > 0);
        assertEquals(id + ": the caret's line is in view", bottom, viewport.getViewOffset().y);
        assertEquals(id + ": the scroll bar shows it", bottom, area.getHost().getVerticalScrollBar().getValue());
        // A negative amount turns the wheel up; it acts where the pointer still rests after the
        // click on the area.
        robot.mouseWheel(-20);
        settle();
        assertEquals(id + ": wheel up to the first line", 0, viewport.getViewOffset().y);
        robot.mouseWheel(20);
        settle();
        assertEquals(id + ": wheel down to the last line", bottom, viewport.getViewOffset().y);
        // Ten Up presses move the caret from the eleventh line to the first.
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
                // The attributes are changed on the event thread while holding the document's
                // synchronization object.
                synchronized (element("inPanel").getOwnerDocument().getDomSynchronizationObject())
                {
                    for (String[] attribute : new String[][] { { "x", "30" }, { "y", "15" }, { "width", "200" }, { "height", "60" } })
                        element("inPanel").setAttribute(attribute[0], attribute[1]);
                }
            });
            settle();
            // The host's bounds must match the x, y, width and height just set.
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
        // inScroll is checked only here, not in the typing tests.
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
            // Checked right after invokeAndWait returns, with no settle, so the host must already
            // have left its parent.
            assertNull(id + ": removed", host.getParent());
        }
    }
}
