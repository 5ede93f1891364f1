/*
 * A RichLabel editor of type textField that also serves as SelectableItems, offering its hint as
 * the only item and its current text as the only selected object. The select method pushes a
 * string into the editing engine. The fireTextEvent method passes text events of low type numbers
 * on to registered item listeners. The focusLostActive flag is true only while activeFocusLost
 * runs, and textUpdating is set by select and cleared by clear.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

public class TextFieldComponent extends RichLabel implements SelectableItems {
    private Vector itemListeners = new Vector();

    private boolean textUpdating = false;

    private boolean focusLostActive = false;

    public TextFieldComponent(ClientContext context) {
        super(context);
        setEditorType("textField");
    }

    public boolean hasSelection() {
        return focusLostActive;
    }

    /**
     * The finally block clears the flag even if the superclass handler throws, so hasSelection is
     * true only during this call.
     */
    public void activeFocusLost(FocusChangeEvent event) {
        focusLostActive = true;
        try {
            super.activeFocusLost(event);
        } finally {
            focusLostActive = false;
        }
    }

    public void select(String item) {
        textUpdating = true;
        // Editing is switched on only around syncText when it was off, so the engine's editing
        // state afterwards matches the one before.
        boolean wasEditing = getEngine().isEditing();
        if (!wasEditing)
            getEngine().setEditing(true);
        getEngine().syncText(item);
        if (!wasEditing)
            getEngine().setEditing(false);
    }

    public Object[] getItems() {
        String text = getHint();
        return new Object[] {text};
    }

    public Object[] getSelectedObjects() {
        String text = getText();
        return new Object[] {text};
    }

    public void addItemListener(ItemListener listener) {
        // Duplicate registrations are ignored, so each listener gets one call per event.
        if (itemListeners.contains(listener))
            return;
        itemListeners.addElement(listener);
    }

    public void removeItemListener(ItemListener listener) {
        itemListeners.removeElement(listener);
    }

    public void fireTextEvent(int type) {
        super.fireTextEvent(type);
        if (type >= 2)  /* item events only for types below 2 */
            return; 

        // Each event reports SELECTED with the current text as its item, and listeners run in
        // registration order.
        ItemEvent event = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED,
            getText(), ItemEvent.SELECTED);
        for (int i = 0; i < itemListeners.size(); i++)
            ((ItemListener) itemListeners.elementAt(i))
                .itemStateChanged(event);
    }

    protected boolean hasOverflow() {
        return true;
    }

    protected boolean allowsVerticalScroll() {
        // Vertical scrolling is allowed only when no host is attached.
        return !hasHost();
    }

    public void clear() {
        textUpdating = false;
        getEngine().resetScroll();
    }

    public boolean isEmpty() {
        return !textUpdating;
    }
}
