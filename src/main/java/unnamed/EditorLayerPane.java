/*
 * Layered Swing container that paints its client components itself. Repaint requests go to the
 * client's display manager when one exists, otherwise to Swing. paint draws an underlay, the
 * border, the editor background, the pane itself, its lightweight children and an overlay, in that
 * order. It can draw them into a cached offscreen image that is then copied to the screen.
 * Buffering needs the buffered flag, an opaque pane and a 1.4-or-later JVM.
 */
package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.client.visualeditor.VisualEditor;
import com.obnonor.util.PlatformInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JLayeredPane;

public class EditorLayerPane extends JLayeredPane implements LayeredPaneOperations {

    private ClientContext client = null;

    private boolean paintingChildren;

    private boolean buffered = false;

    private static final boolean jdk14Plus;

    static {
        // Checked once at class load; it gates both buffering and the reflective compatible-image
        // path in getBuffer.
        jdk14Plus = PlatformInfo.isJvmPlus("1.4");
    }

    private Image buffer = null;

    public EditorLayerPane(ClientContext client) {
    	super();
        this.client = client;
        setLayout(new ContainerLayout());
    }
    
    public void remove(int index) {
    	super.remove(index);
    	revalidate();
    	repaint();
    }

    public void moveToBack(Component comp) {
    	super.moveToBack(comp);
    }
    
    public void addEventHandler(ClientComponent c) {
        // After adding, the layout records c as its owner; the cast assumes the ContainerLayout
        // installed by the constructor is still the layout.
        addToLayer(c, LayeredPaneOperations.DEFAULT_LAYER);
        add(c, LayeredPaneOperations.DEFAULT_LAYER);
        ((ContainerLayout)(getLayout())).setOwner(c);
    }

    public void addToLayer(Component c, Integer layer) {
        // Position -1 puts the component at the bottom of its layer, behind the others already
        // there.
        setLayer(c, layer.intValue(), -1);
    }

    public void addToLayerAt(Component c, Integer layer, int position) {
        setLayer(c, layer.intValue(), position);
    }
    
    /**
     * Forwards dirty rectangle to the client display manager
     */
    public void repaint(long tm, int x, int y, int width, int height) {
    	RepaintManager rm = client.getDisplayManager();
    	if (rm == null)
    		super.repaint(tm, x, y, width, height);
    	else
    		rm.addDirtyRect(this, x, y, width, height);
    }
    
    /**
     * Repaints the given area of this component in its parent.
     */
    public void repaintInParent(long tm, int x, int y, int w, int h) {
    	Component parent = getParent();
    	if (parent != null) {
    		Rectangle tb = getBounds();
    		// Negative origins are clamped to 0 and shifted into parent coordinates, and the size
    		// is capped at this pane's size; e.g. bounds (10,20,100,50) with request (-5,5,150,30)
    		// become (10,25,100,30).
    		if (x < 0) x = 0;
    		x += tb.x;
    		if (y < 0) y = 0;
    		y += tb.y;
    		int ww = w > tb.width ? tb.width : w; 
    		int wh = h > tb.height ? tb.height : h;
    		if (parent instanceof ClientComponent)
    			((ClientComponent) parent).repaintParents(tm, x, y, ww, wh);
    		else
    			parent.repaint(tm, x, y, ww, wh);
    	}
    }
    
    public void setPaintingChildren(boolean b) {
        paintingChildren = b;
    }
    
    public boolean getPaintingChildren() {
        return paintingChildren;
    }

    public boolean shouldBuffer() {
        return buffered && isOpaque() && jdk14Plus;
    }

	public void paint(Graphics g) {
        paintContents(g, shouldBuffer());
	}

	void paintContents(Graphics g, boolean buffered) {
        
		Rectangle tb = getBounds();
		
		if (tb.width <= 0 || tb.height <= 0)
			return;
		
		int tbWidth = tb.width;
		int tbHeight = tb.height;
		
		Graphics og = g;
		Rectangle clip = og.getClipBounds();

		Rectangle size = new Rectangle(0, 0, tbWidth, tbHeight);
		// The painted area is the pane's local rectangle intersected with the incoming clip; e.g.
		// a 200x100 pane with clip (150,50,100,100) paints only (150,50,50,50).
		if (clip != null)
			size = size.intersection(clip);
		
		og.setClip(size.x, size.y, size.width, size.height);
		Image bufferImage = null;
		if (buffered) {
			bufferImage = getBuffer();
			if (bufferImage == null)
				return;
			else {
				// From here g draws into the buffer while og stays the real target.
				g = bufferImage.getGraphics();
				g.setClip(size.x, size.y, size.width, size.height);
			}
		}

		g.setFont(getFont());
		try {
            paintUnderlay(g);
			paintBorder(g);
			paintEditorBackground(g);
			paintComponent(g);
			
			paintLightweightChildren(g);
            
            paintOverlay(g);
			
			if (buffered) {
				
				og.drawImage(bufferImage, 0, 0, this);
				g.dispose();
			}

			if (clip != null)
				og.setClip(clip.x, clip.y, clip.width, clip.height);
        } catch (Exception e) {
            // Any exception from a painting step is printed and swallowed; the later steps in the
            // try, including the buffer copy and clip restore, are then skipped.
            e.printStackTrace();
        }
	}
    
    protected void paintUnderlay(Graphics g) {
        //do nothing here.
    }
    protected void paintOverlay(Graphics g) {
        //do nothing here.
    }
	
	protected void paintEditorBackground(Graphics g) {
		DisplayService ds = client.getClientSession().getDisplayService();
		if (ds != null) {
			VisualEditor ve = ds.getVisualEditor();
			if (ve != null)
				ve.paintBackground(g, this);
		}
	}
	
	protected void paintLightweightChildren(Graphics g) {
		synchronized (getTreeLock()) {
			Rectangle clip = g.getClipBounds();
			// Iterates from the highest index down, so index 0 paints last and lands on top,
			// matching Swing's z-order.
			for (int j = getComponentCount() - 1; j >= 0; --j) {
				Component c = getComponent(j);

				if (c.isLightweight()) {
					if (!c.isVisible()) 
						continue;
					
					
					Rectangle childBounds = c.getBounds();
					if (c instanceof ClientComponent) {
						// Width and height grow by the border helper's shadow offset, so that
						// extra area is included in the child's clip.
						childBounds.width += ((ClientComponent) c).getBorderHelper().getShadowOffset();
						childBounds.height += ((ClientComponent) c).getBorderHelper().getShadowOffset();
					}
					Rectangle cClip = new Rectangle(childBounds.x, childBounds.y, childBounds.width, childBounds.height);
					if (clip == null || clip.intersects(childBounds)) {
						if (clip != null)
							cClip = clip.intersection(cClip);
						g.setClip(cClip.x, cClip.y, cClip.width, cClip.height);
						
						// Translation lets the child paint in its own coordinates; undoing it and
						// restoring the clip gives the next child the same starting state.
						g.translate(childBounds.x, childBounds.y);
                        // In painting-children mode, ClientComponent children paint with
                        // transparent paint enabled, and it is switched off again right after.
                        if (getPaintingChildren() && c instanceof ClientComponent) {
                            ((ClientComponent)c).setTransparentPaint(true);
                        }
						c.paint(g);
                        if (getPaintingChildren() && c instanceof ClientComponent) {
                            ((ClientComponent)c).setTransparentPaint(false);
                        }
						g.translate(-childBounds.x, -childBounds.y);
						
						if (clip != null)
							g.setClip(clip.x, clip.y, clip.width, clip.height);
					}

				}
			}
		}
	}
	
	private Image getBuffer() {
		
		Dimension size = getSize();
		if (size.height == 0 || size.width == 0)
			return null;
			
		if (buffer == null || buffer.getWidth(null) != size.width
				|| buffer.getHeight(null) != size.height) {
				
			// On 1.4+ JVMs a translucent compatible image is requested reflectively through
			// methods held by ClientComponent; if they are absent or the call throws, createImage
			// is used instead.
			if (jdk14Plus) {
				if (ClientComponent.createCompatibleImageMethod != null) {
					try {
						Object graphicsConfig = ClientComponent.graphicsConfigMethod.invoke(this, null);
						buffer = (Image) ClientComponent.createCompatibleImageMethod.invoke(graphicsConfig, new Integer(size.width),
								new Integer(size.height), new Integer(Transparency.TRANSLUCENT));
					} catch (InvocationTargetException e) {
						// Ignore and fallback to createImage()
					} catch (IllegalAccessException e) {
						// Ignore and fallback to createImage()
					}
				}
							
				if (buffer == null)
					buffer = createImage(size.width, size.height);
			} else {
				buffer = createImage(size.width, size.height);
			}
			// Runs only after the buffer was reallocated, not on every paint.
			System.gc();
		}
		return buffer;
	}
    
}
