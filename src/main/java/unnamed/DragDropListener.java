package unnamed;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Drag start and end report movement as x/y deltas, while drops report positions. rows is passed
 * to every internal drag callback.
 */
public interface DragDropListener {
	
	/**
	 * called when a drag starts.
	 */
	public void onDragStart(Object source, int xDelta, int yDelta, MouseEvent e, Vector rows);
	
	/**
	 * called when a drag ends.
	 */
	public void onDragEnd(Object source, int xDelta, int yDelta, MouseEvent e, Vector rows);
	
	/**
	 * called when an item is dropped.
	 */
	public void onDrop(Object source, int x, int y, MouseEvent e, Object cookie, Vector rows);
	
	/**
	 * called when an external item from
	 * outside the application (e.g. a regular file) is dropped onto this component.
	 */
	public void onExternalDrop(Object source, int x, int y, DropTargetDropEvent dtde);
	
	/**
	 * Asks whether a drag from an external source should be accepted at all.
	 *
	 * @return false if this component will not accept the dragged Object.
	 */
	public boolean onExternalDragEnter(Object source, int x, int y, DropTargetDragEvent dtde);
}
