/*
 * Keeps an undo history and a redo history of EditOperation objects in two BoundedStack instances
 * of capacity 15. pushEvent tries to merge an incoming operation with the one on top of the undo
 * stack when both share a type and are adjacent, so a run of small edits undoes as one step; type
 * 7 is relabeled as type 6 without merging. undo moves the top operation to the redo stack after
 * calling its apply method, and redo moves it back after calling its undo method; each returns
 * that method's result, or false when its stack is empty.
 */
package unnamed;

public class EventMerger
{
    BoundedStack undoStack;
    BoundedStack redoStack;
    
    public EventMerger() {
        this.undoStack = new BoundedStack(15);
        this.redoStack = new BoundedStack(15);
    }
    
    public void pushEvent(EditOperation editOperation) {
        // Merging needs a previous entry, so the first pushed operation is stored as given.
        if (this.undoStack.size() > 0) {
            switch (editOperation.getType()) {
                case 6: {
                    editOperation = this.mergeAppend(editOperation);
                    break;
                }
                case 5: {
                    editOperation = this.mergeRepeat(editOperation);
                    break;
                }
                case 4: {
                    editOperation = this.mergeLeft(editOperation);
                    break;
                }
                case 7: {
                    editOperation = this.normalizeType(editOperation);
                    break;
                }
            }
        }
        // A merged result is the popped previous operation, so pushing it replaces that entry
        // rather than adding a new one.
        this.undoStack.push(editOperation);
    }
    
    protected EditOperation normalizeType(final EditOperation editOperation) {
        editOperation.setType(6);
        return editOperation;
    }
    
    protected EditOperation mergeAppend(EditOperation editOperation) {
        // Merges when the new operation starts where the previous one's range ends, e.g. previous
        // key "ab" ending at 12 and new key "c" starting at 12 give key "abc" with the new range
        // end.
        if (this.undoStack.peekType() == 6) {
            final EditOperation previous = this.undoStack.pop();
            if (previous != null) {
                if (editOperation.getStart() == previous.getRangeEnd()) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append(previous.getKey());
                    sb.append(editOperation.getKey());
                    previous.setKey(sb.toString());
                    previous.setRangeEnd(editOperation.getRangeEnd());
                    editOperation = previous;
                }
                else {
                    // Not adjacent: the popped operation goes back so the stack is unchanged and
                    // the new one is pushed separately.
                    this.undoStack.push(previous);
                }
            }
        }
        return editOperation;
    }
    
    protected EditOperation mergeLeft(EditOperation editOperation) {
        if (this.undoStack.peekType() == 4) {
            final EditOperation previous = this.undoStack.pop();
            if (previous != null) {
                // Merges when the new operation ends where the previous one starts, prepending its
                // text: previous start 10 with text "x" and new start 9, end 10 with text "y" give
                // "yx" with start, range start and range end all 9.
                if (editOperation.getEnd() == previous.getStart()) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append(editOperation.getText());
                    sb.append(previous.getText());
                    previous.setText(sb.toString());
                    final int start = editOperation.getStart();
                    previous.setStart(start);
                    previous.setRangeEnd(start);
                    previous.setRangeStart(start);
                    editOperation = previous;
                }
                else {
                    this.undoStack.push(previous);
                }
            }
        }
        return editOperation;
    }
    
    protected EditOperation mergeRepeat(EditOperation editOperation) {
        if (this.undoStack.peekType() == 5) {
            final EditOperation previous = this.undoStack.pop();
            if (previous != null) {
                // Merges operations with the same start by appending text; the end grows by
                // exactly one per merge, whatever the appended text's length.
                if (editOperation.getStart() == previous.getStart()) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append(previous.getText());
                    sb.append(editOperation.getText());
                    previous.setText(sb.toString());
                    previous.setEnd(previous.getEnd() + 1);
                    editOperation = previous;
                }
                else {
                    this.undoStack.push(previous);
                }
            }
        }
        return editOperation;
    }
    
    public boolean undo() {
        boolean b = false;
        // An empty undo stack returns null here, so nothing is applied and false is returned.
        final EditOperation operation = this.undoStack.pop();
        if (operation != null) {
            b = operation.apply();
            this.redoStack.push(operation);
        }
        return b;
    }
    
    public boolean redo() {
        boolean b = false;
        final EditOperation operation = this.redoStack.pop();
        if (operation != null) {
            b = operation.undo();
            this.undoStack.push(operation);
        }
        return b;
    }
}
