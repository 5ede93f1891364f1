package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Vector;

/** 
 * A panel that scrolls a single view component.
 */
public class ScrollPanel extends ClientComponent implements ComponentListener {

    private Component view;
    private boolean atEnd;

    protected Vector scrollListeners = new Vector();

    /**
     * Constructs a new <code>ScrollPanel</code> for the given Client context.
     */

    public ScrollPanel(ClientContext v ) { 
        super(v);
        // The view sits at a non-positive location inside the panel. getViewOffset is that
        // location negated.
        setLayout(new ViewportLayout());
        setMouseEventsDisabled(true);
        setBackgroundPaint(Style.LOCK);
        addComponentListener(this);
    }
/** 
 * Adding a component replaces the view.
 */
    protected void addImpl(Component comp, Object constraints, int index) {
        // Every add goes through setView, so the panel holds at most one child.
        setView(comp);
    }

    public void remove(Component comp) {
        // Stops listening to the removed component; setView adds the listener again for a new
        // view.
        comp.removeComponentListener(this);
        super.remove(comp);
    }

   protected  void paintEditorBackground(Graphics g) {}

    /** 
    * Sets the view for the scrolling panel, replacing any previous one.
    */
    public void setView(Component view) {
        synchronized (getTreeLock()) {
            // Old children are removed and the new view added under the tree lock, so no one sees
            // two children.
            for (int i = getComponentCount() - 1; i >= 0; i--) {
                remove(i);
            }
            if (view != null) {
                // Clamps the location to at most zero on each axis. For example, (5, -20) becomes
                // (0, -20).
                view.setLocation(
                    Math.min(view.getLocation().x, 0), 
                    Math.min(view.getLocation().y, 0)
                );
                // bypass our addImpl, which would call setView again
                super.addImpl(view, null, -1);
                view.addComponentListener(this);
            }
        }
        // Layout and repaint are requested after the lock is released, also when view is null.
        notifyLayoutChanged(); 
        repaint();
    }

/** 
 * Returns the scrolled view, or null if there is none.
 */
    public Component getView() {
        // With no child, getComponent(0) throws, which maps to null.
        try {
            return getComponent(0);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Set while the panel has been notified of being added to a displayable hierarchy.
     */

    private boolean notified = false;

    public boolean isNotified() {
        return notified;
    }

    public void addNotify() {
        super.addNotify();

        notified = true; 


        // Scroll refresh is queued on the UI update queue rather than run during addNotify.
        getClient().getUiUpdateQueue().invokeLater(
            new ScrollRefresher(
			ScrollPanel.this 
		)
	);
    }

    public void removeNotify() {
        // Cleared before the superclass detaches the panel.
        notified = false;
        super.removeNotify();
    }

    /**
     * Returns the preferred dimensions of the view.  If there is no
     * view there is no preferred dimension.
     */
    public Dimension getContentPreferredSize() {
        Component comp = getView();
        if (comp == null) {
            return new Dimension(0, 0);
        } else {
            return comp.getPreferredSize();
        }
    }

    public Dimension getScrollPreferredSize(int defaultSize) {
        return computePreferredSize(defaultSize);
    }

    public Dimension computePreferredSize(int hint) {
        Dimension dim = null;

        Component comp = getView();
        // A ClientComponent view is asked for its size with the hint. Otherwise the panel's own
        // preferred size is used.
        if (comp != null && comp instanceof ClientComponent) {
            dim = ((ClientComponent) comp).getPreferredSizeFor(true, hint);
        } else {
            dim = getPreferredSize();
        }

        return dim ;
    }

    /**
     * Returns the viewport offset.  If there is no content then the offset
     * is a zero origin, which is the default.
     *
     */
    public Point getViewOffset() {
        Component view = getView();

        if (view != null) {
            // A view at (-30, -100) gives offset (30, 100).
            Point p = view.getLocation();
            p.x = -p.x;
            p.y = -p.y;
            return p;
        } else {
            return new Point(0, 0);
        }
    }
    
    /**
     * Sets the viewport offset.
     *
     * @param position point representing the new viewport offset.
     */
    public void setViewOffset(Point position) {
        moveView(position, false);
    }

    public void componentResized(ComponentEvent e) {
            // Resizes of either the view or the panel fire a scroll event. Only a view resize also
            // recomputes the visible rectangle.
            if (e.getSource() == getView()) {
                updateVisibleRect();
                fireScrollEvent();
            } else {
                fireScrollEvent();
            }
    }

    public void componentMoved(ComponentEvent e) { 
        if (e.getSource() == getView()) {
            updateVisibleRect();
            fireScrollEvent();
        }
    }

    public void componentHidden(ComponentEvent e) {}

    public void componentShown(ComponentEvent e) {}

    public void updateVisibleRect() {
        Rectangle r = null;
        
        if (view != null) {
            r = view.getBounds();
            r.x -= getViewOffset().x;
            r.y -= getViewOffset().y;
            scrollToRect(r);
        } else if (atEnd) {
            r = new Rectangle(0, getView().getSize().height - 2 - getViewOffset().y, 2, 2);
            scrollToRect(r);
        }
    }

    /**
     * Moves to content in the viewport area to the given position.  Does
     * not perform a scroll update.
     *
     * @param position point representing the viewport offset.
     * @param viewChanged specifies that the viewport has been changed.
     */
    public void moveView(Point position, boolean viewChanged) {
        int x, y;
        Rectangle bounds;
        
        if (viewChanged) {
            // The field is only cleared here. The local variable below shadows it.
            view = null;
            atEnd = false;
        }
        
        Component view = getView();
        
        if (view == null) {
            return;
        }

        x = position.x;
        y = position.y;
        bounds = view.getBounds();

        // setLocation is called only when the position actually changes.
        if (bounds.x != -x || bounds.y != -y) {
            view.setLocation(-x, -y);
        }
    }

    /**
     * Returns the current viewport size.
     *
     */
    public Dimension getViewportSize() {
        Dimension size = getSize();
        return size;
    }

    /**
     * Add an action listener to receive notification when the scrolled state
     * has changed
     *
     */
    public void addScrollListener(ActionListener l) {
        // Null and duplicate listeners are ignored.
        if (l == null) {
            return;
        }

        if (scrollListeners.contains(l)) {
            return;
        }
        
        scrollListeners.addElement(l);
    }

    protected void fireScrollEvent() {
        for (int i = 0; i < scrollListeners.size(); i++) {
            ActionListener listener = (ActionListener) scrollListeners.elementAt(i);
            listener.actionPerformed(new ActionEvent((Object) this, ActionEvent.ACTION_PERFORMED, ""));
        }
    }
    
    /**
     * Gets a new instance of the dimension of the specified dimension.
     *
     * @param d is a Dimension to copy.
     * @return a Dimension of the copy.
     */
    public Dimension copyDimension(Dimension d) {
        return new Dimension(d);
    }

    /**
     * scrollToRect -
     *  determines which, if any, of vertical and horizonal scrolling should happen
     *  if there is any need to scroll, it updates the view offset
     *
     * @param r the rectangle to which the view area is to be scrolled.
     */

    public void scrollToRect(Rectangle r) {
        Component view = getView();

        if (view == null) {
            return;
        }

        if (!view.isValid()) {
        }

        Point offset;
        Dimension canvasSize;
        int deltaX = 0; 
        int deltaY = 0;
        int viewWidth, viewHeight;
        int canvasWidth, canvasHeight;

        // Each axis is only considered when scrolling on it is enabled. Otherwise its delta stays
        // 0.
        if (horizontalScroll) {
            viewWidth = layoutBounds.width;
            deltaX = computeScrollDelta(viewWidth, r.width, r.x);
        }

        if (verticalScroll) {
            viewHeight = layoutBounds.height;
            deltaY = computeScrollDelta(viewHeight, r.height, r.y);
        }

        if (deltaX != 0 || deltaY != 0) {
            offset = getViewOffset();
            canvasSize = view.getSize();

            int oldx = offset.x;
            int oldy = offset.y;

            Dimension vpsize = getViewportSize();

            // Keeps the offset within the canvas. For a canvas 500 wide and a viewport 200 wide,
            // an offset of 400 becomes 300. A canvas narrower than the viewport gives 0.
            offset.x -= deltaX;

            if (offset.x + vpsize.width > canvasSize.width) {
                offset.x = Math.max(0, canvasSize.width - vpsize.width);
            } else if (offset.x < 0) {
                offset.x = 0;
            }

            offset.y -= deltaY;
            
            if (offset.y + vpsize.height > canvasSize.height) {
                offset.y = Math.max(0, canvasSize.height - vpsize.height);
            } else if (offset.y < 0) {
                offset.y = 0;
            }

            // The offset is applied only if clamping left it different from the current one.
            if (offset.x != oldx || offset.y != oldy) {
                setViewOffset(offset);
            }
        }           
    }


    // Returns how far the view must move along one axis so that the span
    // starting at startPos with the given length becomes visible; 0 if no move is needed.
    private int computeScrollDelta(int viewableLength, int byteLength, 
        int startPos) {
        // The span already fits, or covers the whole viewable length, so no move is needed. For
        // viewable 100, a span at 150 of length 20 gives -150 + 100 - 20 = -70, which ends it at
        // the far edge. A span at -30 of length 20 gives 30, which starts it at 0.
        if (startPos >= 0 && startPos + byteLength <= viewableLength) {
            return 0;
        }

        if (startPos <= 0 &&  startPos + byteLength >= viewableLength) {
            return 0;
        }

        if (startPos > 0 && byteLength <= viewableLength) {
            return -startPos + viewableLength - byteLength;
        } else if (startPos >= 0 && byteLength >= viewableLength) {
            return -startPos;
        } else if (startPos <= 0 && byteLength <= viewableLength) {
            return -startPos;
        } else if (startPos < 0 && byteLength >= viewableLength) {
            return -startPos + viewableLength - byteLength;
        }

        return 0;
    }

    private boolean enabled = true;

    /**
     * Only stored here; this flag is separate from Component.isEnabled.
     */
    public boolean isEnabled2() {
        return enabled;
    }

    public void setEnabled2(boolean b) {
        this.enabled=b;
    }

    private boolean verticalScroll=true;
    private boolean horizontalScroll=true;
}
