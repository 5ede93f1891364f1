/*
 * Lays out two canvases in a SpanGridLayout whose span count is 2: the first is added with
 * LayoutSpec(2, 2, …) and the second with LayoutSpec(1, 1, …). After layout the second must begin
 * at or below the bottom edge of the first.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Panel;

import org.junit.Test;

public class SpanGridLayoutTest
{
    @Test
    public void aCellAfterOneSpanningAllRowsAndColumnsGoesToANewRow()
    {
        Panel panel = new Panel();
        SpanGridLayout layout = new SpanGridLayout();
        layout.setSpanCount(2);
        panel.setLayout(layout);
        Canvas big = new Canvas(), next = new Canvas();
        big.setPreferredSize(new Dimension(20, 20));
        next.setPreferredSize(new Dimension(20, 20));
        panel.add(big, new LayoutSpec(2, 2, 0, 0, false, false, 0));
        panel.add(next, new LayoutSpec(1, 1, 0, 0, false, false, 0));
        panel.setSize(100, 100);
        // layoutContainer is called directly, so no window or peer is needed.
        layout.layoutContainer(panel);
        assertTrue("placed below, not over the spanning cell: " + next.getBounds(), next.getY() >= big.getY() + big.getHeight());
    }
}
