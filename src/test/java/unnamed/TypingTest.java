/*
 * Starts typing/page.xal at 620 by 340 through RobotPageTest and presses real keys with the Robot.
 * It checks the fields' text, the focus move Enter triggers, the line kept in a text area, and the
 * scroll offset of a long area's host. Peers are read as RichLabel by element id.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;

import org.junit.Test;

/**
 * Typing from the offline start (typing/page.xal): real key events reach the clicked field in order,
 * Enter runs the field's onCommand, text areas keep their lines and scroll in their host.
 */
public class TypingTest extends RobotPageTest
{
    private RichLabel field(String id)
    {
        return (RichLabel) peer(id);
    }

    @Test
    public void keysGoInOrderToTheClickedFieldAndTextAreasKeepTheirLines() throws Exception
    {
        start("typing/page.xal", 620, 340);
        // A 20 ms pause after each robot event keeps the keys in order.
        robot.setAutoDelay(20);

        click(field("tf"), 20, 10);
        type(1, KeyEvent.VK_O, KeyEvent.VK_S, KeyEvent.VK_L, KeyEvent.VK_O);
        assertEquals("oslo", field("tf").getText());
        type(1, KeyEvent.VK_ENTER, KeyEvent.VK_A, KeyEvent.VK_B);
        // Enter in tf moved the focus to pf, so the A and B typed after it landed in pf.
        assertEquals("Enter ran FocusService.setFocused(pf)", "ab", field("pf").getText());

        assertEquals("one\ntwo\nthree", field("ta").getText());
        click(field("ta"), 150, 35);
        // End goes to the end of the clicked line, and the expected text shows the new line was
        // added after "three".
        type(1, KeyEvent.VK_END, KeyEvent.VK_ENTER, KeyEvent.VK_X);
        assertEquals("one\ntwo\nthree\nx", field("ta").getText());

        RichLabel longText = field("long");
        assertNotNull("a text area is shown in its scroll host", longText.getHost());
        assertTrue(longText.getHost().isShowing());
        click(longText, 10, 5);
        // Eleven Down presses, each followed by a settle, reach the last line.
        for (int i = 0; i < 11; i++)
            type(1, KeyEvent.VK_DOWN);
        assertTrue("scrolled to the caret on the last line", longText.getHost().getViewport().getViewOffset().y > 0);
    }

    @Test
    public void lettersAndDigitsTypedIntoAnAlphanumericMaskStay() throws Exception
    {
        start("typing/page.xal", 620, 340);
        click(field("mask"), 20, 10);
        type(1, KeyEvent.VK_A, KeyEvent.VK_B, KeyEvent.VK_1);
        // Both letters and the digit are kept by the mask.
        assertEquals("ab1", field("mask").getText());
    }
}
