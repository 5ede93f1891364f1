/*
 * Routes AWT drag-and-drop events on a ClientComponent to that component's external drag handlers,
 * and makes itself the component's drop target when constructed. A drag is accepted only when
 * fireExternalDragEnter returns true, which also creates a drag outline; drop and exit both clear
 * the enclosing panel's floating item first.
 */
package unnamed;

import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

public class ComponentDropListener implements DropTargetListener {

    private ClientComponent component;

    public ComponentDropListener(ClientComponent component)
    {
	this.component = component;
	component.setDropTarget(new DropTarget(this.component, this));
    }

    public void dragEnter(DropTargetDragEvent evt)
    {
	// Rejecting here keeps drops off components that decline the drag.
	if (component.fireExternalDragEnter(evt.getLocation(), evt)) {
	    evt.acceptDrag(evt.getDropAction());
	    DragOutline.createForComponent(component);
	} else {
	    evt.rejectDrag();
	}
    }

    public void dragOver(DropTargetDragEvent evt)
    {
    }

    public void dropActionChanged(DropTargetDragEvent evt)
    {
	
    }

    public void drop(DropTargetDropEvent evt)
    {
	component.findEnclosingPanel().setFloatingItem(null);
	component.fireExternalDrop(evt.getLocation(), evt);
    }

    public void dragExit(DropTargetEvent evt)
    {
	component.findEnclosingPanel().setFloatingItem(null);
    }

}
