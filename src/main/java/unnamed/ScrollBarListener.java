/*
 * Scrolls the view with the vertical scroll bar. On each change it enables the wheel, moves the
 * viewport to the bar's value while keeping its x, and moves any row header to the same y at its
 * own x.
 */
package unnamed;

import java.awt.Point;

public class ScrollBarListener implements ValueChangeListener2 {
    
    private final ScrollSync owner;
    
    public ScrollBarListener(ScrollSync owner) {
        this.owner = owner;
    }
    
    
    public void adjustmentValueChanged(WeightedValue event) {            
        owner.context.setWheelEnabled(true);
        
        ScrollPanel viewport = owner.context.getViewport();
        if (viewport != null) {
            java.awt.Point point = viewport.getViewOffset();
            point.y = owner.context.getVerticalScrollBar().getValue();
            viewport.moveView(point, true);
            ScrollPanel rowheader = owner.context.getRowHeader();
            if (rowheader != null) {
                point.x = rowheader.getViewOffset().x;
                rowheader.moveView(point, true);
            }
        }
    }

}
