package unnamed;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Interface supported by <i>LayeredPane</i> implementations.
 */
public interface LayeredPaneOperations {

	/**
	 * This call sets this component's geometry.
	 */
	public void setBounds(int x, int y, int w, int h);

	/**
	 * Returns the area during which this component
	 * paints.
	 */
	public Rectangle getBounds();

	/**
	 * Returns the location of this component on the
	 * desktop.
	 */
	public Point getLocationOnScreen();

	/**
	 * Moves the given component to frontmost.
	 */
	public void moveToFront(Component c);

	/**
	 * Moves the given component to backmost.
	 */
	public void moveToBack(Component c);

	public void remove(Component c);

	public void addToLayer(Component comp, Integer layer);

	public void addToLayerAt(Component c, Integer layer, int position);

	/**
	 * setLayer takes a plain int, while the add methods take Integer layers such as the constants
	 * below.
	 */
	public void setLayer(Component c, int layer, int position);

	public void addEventHandler(ClientComponent component);

	// Layer ID constants

	public static final Integer DEFAULT_LAYER = new Integer(0);
	/**
	 * In numeric order: DEFAULT 0, FRAME 50, PALETTE 100, MODAL 200, POPUP 300, DRAG 400.
	 * FRAME_LAYER is declared last but sits between default and palette.
	 */
	public static final Integer PALETTE_LAYER = new Integer(100);
	public static final Integer MODAL_LAYER = new Integer(200);
	public static final Integer POPUP_LAYER = new Integer(300);
	public static final Integer DRAG_LAYER = new Integer(400);
	public static final Integer FRAME_LAYER = new Integer(50);
}
