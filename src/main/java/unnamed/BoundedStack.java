package unnamed;

import java.util.Vector;

/**
 * Stack of edit operations holding at most a fixed number of entries; pushing onto a
 * full stack drops the oldest entry (the undo and redo history of EventMerger).
 */
public class BoundedStack {
    private final int capacity;
    private final Vector items = new Vector();

    public BoundedStack(int capacity) {
        this.capacity = capacity;
    }

    public int size() {
        return items.size();
    }

    public void push(EditOperation operation) {
        if (items.size() >= capacity) {
            items.removeElementAt(0);
        }
        items.addElement(operation);
    }

    /** Removes and returns the top operation, or null when the stack is empty. */
    public EditOperation pop() {
        if (items.isEmpty()) {
            return null;
        }
        EditOperation top = (EditOperation) items.lastElement();
        items.removeElementAt(items.size() - 1);
        return top;
    }

    /** The type of the top operation, or -1 when the stack is empty. */
    public int peekType() {
        if (items.isEmpty()) {
            return -1;
        }
        return ((EditOperation) items.lastElement()).getType();
    }
}
