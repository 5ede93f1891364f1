package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Decrement button, thumb and increment button, with a background thread that repeats the action
 * while a button or the track is held. In the active mode set up by create(), the buttons are
 * hidden, the thumb has a fixed size, and a thin track line is painted instead.
 */
public class ScrollBar extends ClientComponent implements Runnable {
    private static final long serialVersionUID = 3889879037027607435L;
    
    /** The value of the scrollbar when the user started dragging the thumb.
     */
    private int pressValue = 0;
    private int value = 0;
    private int max = 100;
    private int min = 0;
    private int visibleAmount = 10;
    
    /**
     * 2 means vertical; any other value means horizontal.
     */
    private int orientation = 1;

    private int unitIncrement = 10;
    private int blockIncrement = 50;
    
    private ActionComponent thumb;
    
    private ActionComponent decButton;
    
    private ActionComponent incButton;
    
    private boolean dragging = false;
    
    private Point dragOffset = null;
    private Point lastPoint = null;
    private boolean adjusting = false;
    private Vector listeners = new Vector(0);
    private Thread thread = null;
    private ClientComponent pressedSource = null;
    private boolean active = false;
    
    public ScrollBar(ClientContext clientContext, 
                      int orientation,
                      int value, int visibleAmount, int min, int max) {
        super(clientContext);
        
        // The parts must exist before setValues runs, because it lays out and measures them.
        createParts();
        setLayout(new EdgeLayout()); 
        setOrientation(orientation);
        setValues(value, visibleAmount, min, max);
    }
    
    public ScrollBar(ClientContext clientContext, int orientation) {
        this(clientContext, orientation, 0, 10, 0, 100);
    }
    
    public ScrollBar(ClientContext clientContext) {
        this(clientContext, 1, 0, 10, 0, 100);
    }
    
	private ScrollBar(ClientContext client, boolean interactive) {
		this(client);
		if (interactive) {
			if (client.getClientSession().isAccessibilitySupported())
				setFocusable(true);
			// Active mode also applies to non-accessible clients; only focusability depends on
			// accessibility.
			activate();
		}
	}

	public static ScrollBar create(ClientContext client) {
		return new ScrollBar(client, true);
	}
    
    private void activate() {
    	active = true;
        // With the buttons hidden, getPartLength gives them zero length, so the thumb can use the
        // whole bar.
        setVisibleAmount(1);
        decButton.setVisible(false);
        incButton.setVisible(false);	
    }
    
    public boolean isActive3() {
    	return active;
    }

    private void createParts() {
        decButton = new ActionComponent(getClient());
        addPart(decButton);
        
        thumb = new ActionComponent(getClient());
        addPart(thumb);
        thumb.addMouseMotionListener(this);
        
        incButton = new ActionComponent(getClient());
        addPart(incButton);
    }
    
    private void addPart(ActionComponent part) {
        add(part);
        part.setFocusable(false);
        part.addMouseListener(this);
    }
    
    public ActionComponent getDecButton() {
        return decButton;
    }
    
    public ActionComponent getIncButton() {
        return incButton;
    }
    
    public ActionComponent getThumb() {
        return thumb;
    }

    /** Gets the current value of this scrollbar.  The actual valid range
     * for this value should be computed from the maximum, minimum, and
     * visible amount properties.
     */
    public int getValue() {
           return value;
    }

    /** Sets the current value of this scrollbar, and fires an adjustment
     * event with the new value to any listeners.
     */
    public void setValueAndNotify(int value, boolean adjusting) {
    	setValue(value);
    	
    	// Reports the clamped value, not the argument.
    	fireAdjustmentEvent(new WeightedValue(this, this.value, adjusting));
    }
    
    /** Sets the value of this scrollbar without notifying adjustment listeners.
     */
    public void setValue(int value) {
        setValues(value, this.visibleAmount, this.min, this.max);
    }
    
    /** Returns true if the user is actively adjusting this scrollbar by
     * dragging the thumb.
     */
    public boolean isAdjusting() {
       return adjusting;
    }

    /** Sets whether the user is actively adjusting this scrollbar.
     */
    public void setAdjusting(boolean adjusting) {
    	synchronized (this) {
    		this.adjusting = adjusting;
    	}
    }

    /** Gets the minimum value of the scrollbar.  The thumb never descends
     * below this value.  The default value is zero.
     */
    public int getMin() {
           return min;
    }

    /** Sets the minimum value for this scrollbar.  This does not change
     * the current value of the scrollbar, unless the current value would
     * be outside the new range of this scrollbar.  The default
     * minimum value is zero.
     */
    public void setMin(int min) {
            setValues(value, visibleAmount, min, max);
    }

    /** Gets the maximum value of the scrollbar.  The thumb never goes
     * beyond this value.
     */
    public int getMax() {
        return max;
    }

    /** Sets the maximum value for this scrollbar.  This does not change
     * the current value of the scrollbar, unless the current value would
     * be outside the new range of this scrollbar.
     */
    public void setMax(int max) {
            setValues(value, visibleAmount, min, max);
    }
    
    /** Gets the current visible amount of the scrollbar.
     *
     * @see #setVisibleAmount
     */
    public int getVisibleAmount() {
            return visibleAmount;
    }

    /**
     * Sets the visible amount of the scrollbar.  The visible amount
     * controls the thumb size.  Generally, this indicates how much of the
     * scrollbar range is currently "visible".  The size of the thumb
     * is the track length multiplied by the ratio of visibleAmount to
     * the range of the scroll bar.
     *
     * <p>For example, if a ScrollBar's valid range is from 0 to 200
     * and its visibleAmount is 50, then 25% of the scrollbar is
     * currently "visible", and the size of the thumb is set to 25%
     * of the scrollbar's size, less the size of the buttons.
     *
     * <p>The visible amount is kept between 1 and the range of the
     * scrollbar.
     *
     * @see #getValue
     * @see #setValue(int)
     */
    public void setVisibleAmount(int visibleAmount) {
            setValues(value, visibleAmount, min, max);
    }

    /** Sets the unit increment for the scrollbar.  The increment happens
     * when the user presses the decrement or increment button.
     * The default value is ten.
     */
    public void setUnitIncrement(int unitIncrement) {
       this.unitIncrement = unitIncrement;
    }

    /** Gets the unit increment for the scrollbar. */
    public int getUnitIncrement() {
       return unitIncrement;
    }

    /** Sets the block increment of the scrollbar. The default value is
     * 50. The block increment is performed when the user presses the
     * mouse in the track of the scrollbar, outside the thumb.
     */
    public void setBlockIncrement(int blockIncrement) {
           this.blockIncrement = blockIncrement;
    }

    /** Gets the block increment for the scrollbar.
     * Block increments are performed when the user clicks on the
     * scrollbar track. */
    public int getBlockIncrement() {
           return blockIncrement;
    }

    /** Gets the orientation of the scrollbar.  2 lays the scrollbar out
     *  vertically, any other value horizontally.  The default is 1.
     */
    public int getOrientation() {
            return orientation;
    }

    /** Sets the orientation of the scrollbar.  2 lays the scrollbar out
     *  vertically, any other value horizontally.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        notifyLayoutChanged();
        repaint();
    }

    /** Sets all {@link ScrollBar} properties.
     * <p>The minimum and maximum
     * values and the visible amount must satisfy these conditions:
     * <pre>
     * minimum &lt; maximum
     * 1 &lt;= visibleAmount &lt;= maximum - minimum
     * minimum &lt;= value &lt;= maximum - visibleAmount
     * </pre>
     * If these conditions are not satisfied, the values are changed so
     * they satisfy the conditions.
     * <p>No adjustment event is fired; a "scrollValue" property change
     * is reported when the value changes.
     * @param newValue the position in the current window    
     * @param newExtent the size of the range
     * @param newMin the minimum value of the scrollbar
     * @param newMax the maximum value of the scrollbar
     * @see #setValue
     */
    public void setValues(int newValue, int newExtent, int newMin,
                          int newMax) {
        // The order matters: fix the range first, then bound the extent by it, then keep the
        // extent at least 1, and only then clamp the value. With min 0, max 100, extent 10 and
        // value 95, the value becomes 90.
        if (newMax <= newMin) {
            newMax = newMin + 1;
	}
        if (newExtent > newMax - newMin) {
            newExtent = newMax - newMin;
	}
        if (newExtent < 1) {
            newExtent = 1;
	}
        if (newValue < newMin) {
            newValue = newMin;
	}
        if (newValue > newMax - newExtent) {
            newValue = newMax - newExtent;
        }

        int oldValue = this.value;
        value = newValue;
        visibleAmount = newExtent;
        min = newMin;
        max = newMax;
        
        if( oldValue != value ) {
        	firePropertyChanged("scrollValue", new Integer(oldValue), new Integer(value));
			// While dragging, the accessible value is reported once, on release.
			if(dragging == false && accessibleHelper != null) accessibleHelper.setAccessibleValue(new Integer(oldValue), new Integer(value));
        }
        
        // Layout and repaint happen even when nothing changed, so that changes to the range or
        // extent resize the thumb.
        doLayout();
        repaint();
    }

    protected void paintContent(Graphics g) {
        if (active) {
            g.setColor(getBackground());
            int pixelMinimum = valueToPixel(min);
            int pixelMaximum = valueToPixel(max);
            if (orientation == 2) {
                int xCenter = getSize().width/2;
                g.fill3DRect(xCenter-1,  pixelMinimum, 3,
                             pixelMaximum-pixelMinimum, false);
	    }
            else {
                int yCenter = getSize().height/2;
                g.fill3DRect(pixelMinimum - 1, yCenter -1,
                             pixelMaximum - pixelMinimum,
                             3,
                             false);
	    }
	}
    }
    
    /** Adds a listener to receive adjustment events when the
     * value of the scrollbar changes.
     */
    public void addAdjustmentListener(ValueChangeListener2 listener) {
        if (listener == null) {
            return;
        }
        
        synchronized (listeners) {
            // A listener registered twice is notified only once.
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
	    }
	}
    }

    /** Removes an adjustment listener. */
    
    public void removeAdjustmentListener(ValueChangeListener2 listener) {
        if (listener == null) {
            return;
        }
        
        synchronized (listeners) {
            listeners.removeElement(listener);
	}
    }
    
    protected void fireAdjustmentEvent(WeightedValue wv) {
        synchronized (listeners) {
            // Listeners run while the lock is held, so one that adds or removes listeners from
            // another thread will block until the loop ends.
            for (int i = 0; i < listeners.size(); i++) {
                ((ValueChangeListener2)listeners.elementAt(i))
                        .adjustmentValueChanged(wv);
	    }
	}
    }
    
    /**
     * Inverse of valueToPixel, where the pixel marks the thumb center. With a 16-pixel button, a
     * 20-pixel thumb, a 164-pixel thumb track, min 0, max 100 and extent 10, pixel 108 maps to 45.
     * The result is not clamped here; setValues clamps it.
     */
    private int pixelToValue(int pixelValue) {
        int decLen = getPartLength(decButton);
        int thumbTrackLen = getThumbTrackLength();
        float valueRatio = (pixelValue - decLen - getPartLength(thumb)/2)/(float)thumbTrackLen;
        return (int)((max - min - visibleAmount) * valueRatio) + min;
    }
    
    private int valueToPixel(int value) {
        int valueSpan = max - min - visibleAmount;
        float valueRatio = 1;
        // With no room to move, the thumb is placed at the far end.
        if (valueSpan > 0) {
            valueRatio = (value-min)/(float)valueSpan;
	}
        int thumbTrackSize = getThumbTrackLength();
        int thumbTrackOffset = (int)(thumbTrackSize * valueRatio);
        return getPartLength(decButton)
               + thumbTrackOffset
               + getPartLength(thumb)/2;
    }
    
    /** Gets the length of a part of the scroll bar along the scroll axis.
     * The buttons are as long as the scroll bar is wide.
     * */
    private int getPartLength(ActionComponent cc) {
        if (cc == thumb) {
            if (active) {
                int len;
                if (orientation == 2) {
                    len = cc.getPreferredSize().width;
                }
                else {
                    len = cc.getPreferredSize().height;
                }
                // In active mode the thumb keeps its preferred size along the axis.
                return Math.max(len, 4); // keep the thumb at least 4 pixels long
            }
            else {
                int trackLen = getTrackLength();
                int maxValue = max - min;
                // The thumb is proportional to the visible share of the range, but at least 8
                // pixels: extent 10 of 100 on a 200-pixel track gives 20.
                int thumbSize = 
                    (int)(((float)getVisibleAmount()/maxValue) * trackLen);
                if (thumbSize < 8) {
                    return 8;
                }
                else {
                    return thumbSize;
                }
            }
        }
        if (active) {
            return 0;
        }
        // The buttons are square, as long as the bar is thick.
        return (orientation == 2) ? getSize().width : getSize().height;
    }
    
    private int getTrackLength() {
        Dimension size = getSize(); 
        if (orientation == 2){
            return size.height - getPartLength(decButton) - getPartLength(incButton);
        }
        else {
            return size.width - getPartLength(decButton) - getPartLength(incButton);
	}
    }
    
    private int getThumbTrackLength() {
        // The distance over which the thumb's leading edge can move.
        return getTrackLength() - getPartLength(thumb);
    }


    // MouseMotionListener interface

    public void mouseDragged(MouseEvent e) {

        if (dragging && dragOffset != null) {
            
            Point upDatedPoint = e.getPoint();
            Rectangle thumbRect = thumb.getBounds();
            Point thumbPoint = new Point(0, 0);
            // Event points here are in thumb coordinates, so the thumb center moves by how far the
            // pointer has drifted from where it grabbed the thumb.
            upDatedPoint.x -= thumbRect.width/2;
            upDatedPoint.y -= thumbRect.height/2;
            thumbPoint.x = thumbRect.x + thumbRect.width/2
                + (upDatedPoint.x - dragOffset.x);
            thumbPoint.y = thumbRect.y + thumbRect.height/2
                + (upDatedPoint.y - dragOffset.y);
            setAdjusting(true);
	    if (orientation == 2) {
		setValueAndNotify(pixelToValue(thumbPoint.y), true);
	    }
            else {
                setValueAndNotify(pixelToValue(thumbPoint.x), true);
	    }
        }
        // Also used by repeatAction to page toward the pointer.
        lastPoint = e.getPoint();
        super.mouseDragged(e);
    }

    // MouseListener interface

    public void mouseReleased(MouseEvent e) {
        // Clearing the source first makes the repeat loop stop once it wakes up from the notify.
        pressedSource = null;
        if (thread != null) {
            synchronized (thread) {
                thread.notify();
	    }
            thread = null;
        }
        setAdjusting(false);
        // Every release sends a final non-adjusting event, whether or not the value moved.
        fireAdjustmentEvent(new WeightedValue(this, value, false));
		// One accessible change covers the whole drag, from the value at press time to the final
		// value.
		if(accessibleHelper != null && dragging && pressValue != value)
			accessibleHelper.setAccessibleValue(new Integer(pressValue), new Integer(value));
        dragging = false;
        dragOffset = null;
        super.mouseReleased(e);
    }
     
    public void mousePressed(MouseEvent e) {
        // Events already consumed elsewhere neither scroll nor start a repeat.
        if (e.isConsumed() ) {
            return;
        }
        Object source = e.getSource();
        if (ClientComponent.isLeftClick(e)) {
            if (source == decButton || source == incButton) {
                if (source == decButton) {
                    setValueAndNotify(getValue() - getUnitIncrement(), true);
                }
                else {
                    setValueAndNotify(getValue() + getUnitIncrement(), true);
                }
                // The first step is applied right away; the thread only repeats it, and at most
                // one thread runs at a time.
                if (thread == null) {
                    thread = new Thread(this, this.toString());
                    pressedSource = (ClientComponent)source;
                    thread.start();
                }
            }
            else if (source == this) {
                lastPoint = e.getPoint();
                // Pressing on the thumb itself neither pages nor starts a repeat.
                if (pageIfOutside(e.getPoint()) && thread == null) {
                    thread = new Thread(this, this.toString());
                    pressedSource = (ClientComponent)source;
                    thread.start();
                }
            }
            else if (source == thumb) {
                // Stored relative to the thumb center, to match the adjustment made in
                // mouseDragged.
                dragOffset = e.getPoint();
                dragOffset.x -= thumb.getSize().width/2;
                dragOffset.y -= thumb.getSize().height/2;
                pressValue = value;
                dragging = true;
            }
        }
        
        super.mousePressed(e);
    }
    
    /**
     * Scrolls by a block if the point is outside the thumb
     */
    private boolean pageIfOutside(Point p) {
        Rectangle thumbRect = thumb.getBounds();
        if (orientation == 2) {
            if (p.y < thumbRect.y) {
                setValueAndNotify(getValue() - getBlockIncrement(), true);
            }
            else if (p.y > thumbRect.y + thumbRect.height) {
                setValueAndNotify(getValue() + getBlockIncrement(), true);
            }
            else {
                return false;
            }
        }
        else {
            if (p.x < thumbRect.x) {
                setValueAndNotify(getValue() - getBlockIncrement(), true);
            }
            else if (p.x > thumbRect.x + thumbRect.width) {
                setValueAndNotify(getValue() + getBlockIncrement(), true);
            }
            else {
                return false;
            }
	}
        return true;
    }
    
    
    /** Repeats the scrolling action for the part of the scrollbar
     * that is held down.
     * @param component The scrollbar component that was pressed (decrease,
     * increase or track)
     */
    private void repeatAction(ClientComponent component) {
       if (component == decButton)
          setValueAndNotify(getValue() - getUnitIncrement(), true);
       else if (component == incButton)
          setValueAndNotify(getValue() + getUnitIncrement(), true);
       else if (component == this)
          pageIfOutside(lastPoint);
    }

    /**
     * Waits 500 ms before the first repeat, then repeats every 50 ms until the press ends. Off the
     * UI update thread, the step is posted to the queue rather than run here. Any exception ends
     * the loop without a trace.
     */
    public void run() {
        try {
            // initial delay before repeating
            synchronized (thread) {
                thread.wait(500L);
            }
            
            while (pressedSource != null) {
                if ( !getClient().getUiUpdateQueue().isUiUpdateThread()) {
                    getClient().getUiUpdateQueue().invokeLater(new RefreshTask2(this));
		} else {
                    repeatAction(pressedSource);
		}

	        synchronized (thread) {
                    thread.wait(50);
		}
	     }
        } catch (Exception e) {
	}
     }

    // Static access to private state for helper classes.

    static ClientComponent pressedSourceOf(ScrollBar scrollBar) {
        return scrollBar.pressedSource;
    }

    static void repeatActionOn(ScrollBar scrollBar, ClientComponent component) {
        scrollBar.repeatAction(component);
    }

    static int orientationOf(ScrollBar scrollBar) {
        return scrollBar.orientation;
    }

    static ActionComponent thumbOf(ScrollBar scrollBar) {
        return scrollBar.thumb;
    }

    static int partLengthOf(ScrollBar scrollBar, ActionComponent part) {
        return scrollBar.getPartLength(part);
    }

    static ActionComponent decButtonOf(ScrollBar scrollBar) {
        return scrollBar.decButton;
    }

    static ActionComponent incButtonOf(ScrollBar scrollBar) {
        return scrollBar.incButton;
    }

    static int valueToPixelOf(ScrollBar scrollBar, int value) {
        return scrollBar.valueToPixel(value);
    }
}
