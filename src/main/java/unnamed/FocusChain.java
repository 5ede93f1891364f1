/*
 * Keeps an ordered group of RadioButtons and the one active button, the only one the chain treats
 * as selected. A button joins only one chain at a time, and add moves it from its old one.
 * Deselecting the old active button is wrapped in ThreadBasedSynchronizer push/pop, with the pop
 * in a finally block so the two stay balanced even when updateSelected throws.
 */
package unnamed;

import com.obnonor.client.xml.ThreadBasedSynchronizer;

import java.util.Vector;

public class FocusChain {
    private Vector items = new Vector();
    private RadioButton active = null;

    public Vector getItems() {
        return this.items;
    }

    /**
     * The old button is cleared from active before it is told to deselect, so isActive on it is
     * already false during that call. button must not be null.
     */
    public void setActive(RadioButton button, boolean value) {
        if (this.active != null) {
            RadioButton old = this.active;
            this.active = null;
            try {
                ThreadBasedSynchronizer.pushSynchronizationState(true);
                old.updateSelected(false, value);
            } finally {
                ThreadBasedSynchronizer.popSynchronizationState(true);
            }
        }

        this.active = button;
        this.active.updateSelected(true, value);
    }

    public boolean isActive(RadioButton button) {
        return this.active == button;
    }

    /**
     * When the added button is already selected it becomes active, and the previous active button
     * is deselected with false as the second argument.
     */
    public void add(RadioButton button) {
        if (button.getGroup() != null) {
            button.getGroup().remove(button);
        }

        button.setGroup(this);
        this.items.addElement(button);
        if (button.isSelected()) {
            if (this.active != null) {
                try {
                    ThreadBasedSynchronizer.pushSynchronizationState(true);
                    this.active.updateSelected(false, false);
                } finally {
                    ThreadBasedSynchronizer.popSynchronizationState(true);
                }
            }

            this.active = button;
        }
    }

    public void remove(RadioButton button) {
        this.items.removeElement(button);
        button.setGroup((FocusChain) null);
        if (this.active == button) {
            this.active = null;
        }
    }

    public RadioButton getActive() {
        return this.active;
    }

    /**
     * Returns null for the first item and for a button not in the chain, because indexOf gives -1.
     */
    RadioButton previous(RadioButton active) {
        int index = this.items.indexOf(active);
        return index > 0 ? (RadioButton) this.items.elementAt(index - 1) : null;
    }

    /**
     * For a button not in the chain, indexOf gives -1, so the first item is returned. An empty
     * chain gives null, since -1 < -1 is false.
     */
    RadioButton next(RadioButton active) {
        int index = this.items.indexOf(active);
        return index < this.items.size() - 1 ? (RadioButton) this.items.elementAt(index + 1) : null;
    }

    public boolean isEmpty() {
        return this.items.size() == 0;
    }
}
