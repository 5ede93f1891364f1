/*
 * On every scroll adjustment, re-enables the wheel and aligns the owner context's viewport
 * horizontally with the horizontal scroll bar, then moves the column header to that same x.
 */
package unnamed;

import java.awt.Point;

public class ScrollAdjustmentListener implements ValueChangeListener2 {

    private final ScrollSync owner;
    
    public ScrollAdjustmentListener(ScrollSync scrollSync) {
        this.owner = scrollSync;
    }
    
    public void adjustmentValueChanged(WeightedValue event) {
    
        owner.context.setWheelEnabled(true);
        
        ScrollPanel pinnedScrollPanel = owner.context.getViewport();
        if (pinnedScrollPanel != null) {
            Point pinnedOff = pinnedScrollPanel.getViewOffset();
            pinnedOff.x = owner.context.getHorizontalScrollBar().getValue();
            pinnedScrollPanel.moveView(pinnedOff, true);
            ScrollPanel scrollPanel = owner.context.getColumnHeader();
            if (scrollPanel != null) {
                // The column header keeps its own vertical offset; only x follows the scroll bar.
                pinnedOff.y = scrollPanel.getViewOffset().y;
                scrollPanel.moveView(pinnedOff, true);
            }
        }
    }
}
