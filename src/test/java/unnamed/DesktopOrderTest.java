package unnamed;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;

import org.junit.Test;

/**
 * Windows on a desktop (desktoporder/page.xml): each window added, by the page or appended by an XUpdate macro,
 * is drawn in front of those before it.
 */
public class DesktopOrderTest extends RobotPageTest
{
    /** The colour on screen at x, y of the first window. */
    private Color seen(int x, int y) throws Exception
    {
        // The screen is read only after the robot reports idle and a further 300 ms pass.
        robot.waitForIdle();
        Thread.sleep(300);
        // x and y are offsets from w1's top-left corner on screen.
        Point p = ((Component) peer("w1")).getLocationOnScreen();
        return robot.getPixelColor(p.x + x, p.y + y);
    }

    @Test
    public void theNewestWindowIsInFront() throws Exception
    {
        start("desktoporder/page.xml", 500, 400);

        // Each point lies where a later window overlaps an earlier one.
        assertEquals("two over one", new Color(0x80ff80), seen(180, 80));
        assertEquals("three over two", new Color(0x8080ff), seen(240, 140));

        click((Component) peer("add"), 20, 5);
        assertEquals("the appended four over three", new Color(0xffff80), seen(280, 210));
    }
}
