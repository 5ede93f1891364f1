/*
 * Keeps a scroll pane's vertical and horizontal scroll bars consistent with its viewport. attach
 * registers three listeners on the pane's bars and viewport, and syncScrollPositions copies the
 * viewport size, content size and offset into both bars. attach must run first, because
 * syncScrollPositions reads the context that attach stores.
 */
package unnamed;

import com.obnonor.client.applet.ClientPanel;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;

public class ScrollSync {
    protected ScrollPane context;
    protected ValueChangeListener2 verticalListener;
    protected ValueChangeListener2 horizontalListener;
    protected ActionListener viewportListener;
    private ClientPanel panel = null;

    public ScrollSync(ClientPanel panel) {
        this.panel = panel;
        this.verticalListener = new ScrollBarListener(this);
        this.horizontalListener = new ScrollAdjustmentListener(this);
        this.viewportListener = new RefreshListener(this);
    }

    public void attach(ScrollPane sp) {
        this.context = sp;
        this.context.getVerticalScrollBar().addAdjustmentListener(this.verticalListener);
        this.context.getHorizontalScrollBar().addAdjustmentListener(this.horizontalListener);
        this.context.getViewport().addScrollListener(this.viewportListener);
    }

    protected void syncScrollPositions() {
        ScrollPanel viewport = this.context.getViewport();
        // Does nothing while there is no viewport or the viewport does not report isNotified.
        if (viewport != null && viewport.isNotified()) {
            ScrollBar vScrollBar = this.context.getVerticalScrollBar();
            ScrollBar hScrollBar = this.context.getHorizontalScrollBar();
            Dimension vpSize = viewport.getViewportSize();
            Dimension sizeOfContent = viewport.getContentPreferredSize();
            Point viewBasePoint = viewport.getViewOffset();
            if (vScrollBar != null) {
                int height = vpSize.height;
                int maximum = sizeOfContent.height;
                // Clamps the offset into the range 0 to content minus viewport. With content 300,
                // viewport 100 and offset 250, min(250, 200) gives 200. With content 80, shorter
                // than viewport 100, min gives -20 and max lifts it to 0.
                int value = Math.min(viewBasePoint.y, maximum - height);
                value = Math.max(0, value);
                // Passes the clamped value, the viewport height, 0 and the content height; the
                // horizontal bar below gets the same treatment with widths.
                vScrollBar.setValues(value, height, 0, maximum);
            }
            if (hScrollBar != null) {
                int width = vpSize.width;
                int maximum = sizeOfContent.width;
                int value = Math.min(viewBasePoint.x, maximum - width);
                value = Math.max(0, value);
                hScrollBar.setValues(value, width, 0, maximum);
            }
        }
    }
}
