/*
 * Holds a list of color stops and paints a horizontal or vertical linear gradient one pixel line
 * at a time. paint picks the axis from the start and end fractions. It fills a solid band in the
 * first stop's color up to that stop, then blends between each pair of consecutive stops, then
 * fills the rest of the area with the last color. Each line goes through clipAndDrawLine, which
 * trims line ends near the corners of the area.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Vector;

public class ColorRamp {
    private double startX = 0;
    private double endX = 1;
    private double startY = 0;
    private double endY = 0;
    
    /**
     * Element 2k is the Double position of stop k and element 2k+1 is its Color; addStop keeps
     * this pairing, so getStopCount is half the size.
     */
    private Vector stops = new Vector(2);

    public ColorRamp() {
    }

    public void setStartX(double startX) {
        this.startX = startX;
    }
    
    public void setEndX(double endX) {
        this.endX = endX;
    }

    public void setStartY(double startY){
       this.startY = startY;
    }

    public void setEndY(double endY) {
       this.endY = endY;
    }
    
    public Color getFirstColor() {
    	// Returns null when no stop has been added yet.
    	if (getStopCount() <= 0)
    		return null;
    	return getStopColor(0);
    }

    /**
     * Stops are not sorted, and paint walks them in insertion order. Positions are fractions of
     * the ramp span, so they should be added in ascending order.
     */
    public void addStop(double position, Color color) {
        stops.addElement(new Double(position));
        stops.addElement(color);    
    }
    
    private int getStopCount() {
       return stops.size()/2;
    }
    
    private double getStopPosition(int stop) {
       return ((Double)stops.elementAt(stop*2)).doubleValue();
    }
    
    private Color getStopColor(int stop) {
       return (Color)stops.elementAt(stop*2+1);
    }
    
    public void paint( Graphics g,
                       int x, int y, int w, int h,
                       int clipX0, int clipX1,
                       int clipY0, int clipY1 ) {
            
    	// Currently for non aligned vertical or horizontal gradients only
    	
    	// only support horizontal or vertical ramps
    	boolean horz = true;
    	double s, e;
    	
    	s = startX;
    	e = endX;
    	// base and size are the ramp span in pixels: with x=10, w=200, startX=0.25 and endX=0.75,
    	// base is 60 and size is 100.
    	int base = (int)(x+s*w);
    	int size = (int)(x+e*w) - base;
    	
    	// A vertical ramp is used only when endY exceeds startY; otherwise the X fractions apply.
    	if ( endY > startY ) {
    		horz = false;
    		s = startY;
    		e = endY;
    		base = (int)(y+s*h);
    		size = (int)(y+e*h) - base;
    	}
    	
    	Color fc, tc;
    	
    	// first stop
    	tc = getStopColor(0);
    	e = getStopPosition(0) * size; // exact end point
    	fc = tc;
    	tc = getStopColor(0);
    	// With the first stop at 0.2 and size 100, nns is base+20, and every line from the area
    	// edge up to nns gets that stop's solid color.
    	int nns = base + (int)e;			// new start coord
    	g.setColor(fc);
    	if ( horz ) {
    		drawLineRange(g, x, y, nns-x, h, clipX0, clipX1, clipY0, clipY1, w, h);
    	}
    	else {
    		drawLineRange(g, x, y, w, nns-y, clipX0, clipX1, clipY0, clipY1, w, h);
    	}
    	int start = nns;
    	for ( int si = 1; si < getStopCount(); si++ ) {
    		e = getStopPosition(si);
    		fc = tc;
    		tc = getStopColor(si);
    		int ne = (int)(base + size*e);
    		// Draws one line per pixel, with the blend weight rising from 0 to 1. For start 80 and
    		// ne 90, pixel 85 gets weight 0.5. The next segment begins at ne, so each boundary
    		// line is drawn twice.
    		for ( int i = start; i <= ne; i++ ) {
    			g.setColor(blendColor(fc, tc,
    					(double)(i-start)/(ne-start)));
    			if ( horz ) {
    				clipAndDrawLine(g, i, y, i, y+h, clipX0, clipX1, clipY0, clipY1, w, h);
    			}
    			else {
    				clipAndDrawLine(g, x, i, x+w, i, clipX0, clipX1, clipY0, clipY1, w, h);
    			}
    		}
    		start = ne;
    	}
    	if ( horz ) {
    		// The remaining span up to the far edge is filled with tc, which is now the last
    		// stop's color.
    		drawLineRange(g, start, y, w-(start-x), h, clipX0, clipX1, clipY0, clipY1, w, h);
    	}
    	else {
    		drawLineRange(g, x, start, w, h-(start-y), clipX0, clipX1, clipY0, clipY1, w, h);
    	}
    }
    
    private void drawLineRange( Graphics g, int x, int y, int w, int h,
    		int nx0, int nx1, int ny0, int ny1, int width, int height ) {
    	// The loop bound is inclusive, so w+1 lines are drawn.
    	for ( int i = 0; i <= w; i++ ) {
    		clipAndDrawLine(g, x+i, y, x+i, y+h, nx0, nx1, ny0, ny1, width, height);
    	}
    }
    
    private void clipAndDrawLine( Graphics g, int x0, int y0, int x1, int y1,
    		int nx0, int nx1, int ny0, int ny1, int width, int height ) {
    	// note: this is not a general purpose clip and draw routine.
    	// it trims horizontal and vertical lines at the corners of the area
    	int mx = width-1;
    	int my = height-1;
    	// A horizontal line has its x ends pulled in by how deep its y lies inside the corner
    	// margins; a vertical line has its y ends trimmed the same way.
    	if ( y0 == y1 ) {
    		// near the top
    		if ( y0 < ny1 ) x0 = Math.max(x0, ny1 - y0);
    		if ( y0 < nx0 ) x1 = Math.min(x1, mx - (nx0 - y0));
    		// near the bottom
    		if ( y0 > my - ny0 ) x0 = Math.max(x0, ny0 - (my - y0));
    		if ( y0 > my - nx1 ) x1 = Math.min(x1, mx - (nx1 - (my - y0)));
    	}
    	else if ( x0 == x1 ) {
    		// near the left
    		if ( x0 < ny1 ) y0 = Math.max(y0, ny1 - x0);
    		if ( x0 < ny0 ) y1 = Math.min(y1, my - (ny0 - x0));
    		// near the right
    		if ( x0 > mx - nx0 ) y0 = Math.max(y0, nx0 - (mx - x0));
    		if ( x0 > mx - nx1 ) y1 = Math.min(y1, my - (nx1 - (mx - x0)));
    	}
    	// If trimming crossed the two ends, the line lies wholly inside a corner and nothing is
    	// drawn.
    	if ( y1 < y0 || x1 < x0 ) return;	// totally clipped

    	g.drawLine(x0, y0, x1, y1);
    }

    /**
     * Blend 2 colors with weighting
     * @param a one color
     * @param b another color
     * @param w weight factor
     * @return a mix of the 2 colors
     */
    private Color blendColor( Color a, Color b, double w ) {
        // Each channel is a linear mix truncated to int: with w=0.25, reds 200 and 0 give 150.
        int ar = (int)((double)a.getRed()*(1.0-w) + (double)b.getRed()*w);
        int ag = (int)((double)a.getGreen()*(1.0-w) + (double)b.getGreen()*w);
        int ab = (int)((double)a.getBlue()*(1.0-w) + (double)b.getBlue()*w);
        return new Color(Math.min(ar, 255), Math.min(ag, 255), Math.min(ab, 255));
    }
}
