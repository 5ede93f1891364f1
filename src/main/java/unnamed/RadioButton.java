/*
 * Selectable ActionComponent that reports selection changes as ItemEvents. Space is its
 * accelerator and it listens to its own actions, so a click or Space toggles it through
 * actionPerformed and setSelected. Within a group, selecting is handed to the group's setActive,
 * and arrow keys move focus through the group, selecting too depending on the shared selection
 * mode. The selected flag adds four image states, 4 to 7, whose fallback chain ends at the base
 * image.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

/**
 * Radio button whose selection is coordinated through a {@link FocusChain} group.
 * Arrow keys move the focus to the previous or next enabled and visible
 * button of the group.
 */

public class RadioButton
    extends ActionComponent
    implements ItemSelectable, ActionListener, FocusProxy
{
    private boolean selected = false;

    private FocusChain group = null;

    private Vector itemListeners = new Vector();
    /**
     * Shared by all radio buttons: 2 selects on every arrow move, 3 selects only with Shift held,
     * and any other value, such as the default 1, only moves focus.
     */
    public static int selectionMode = 1; 

    public RadioButton(ClientContext context) {
        super(context);
        setAcceleratorKey(KeyEvent.VK_SPACE);
        addActionListener(this);
        setBorderEnabled(false);
        setTextIndent(0);
        // Starts in state 3 instead of ActionComponent's 1.
        state = 3;
    }
    
    public static void setSelectionMode(int selectionmode) {
        selectionMode = selectionmode;
    }

    public void setSelected(boolean selected, boolean notify) {
        // No-op when the value is unchanged. In a group, selecting goes to group.setActive and
        // deselecting takes effect only with notify false; without a group both go straight to
        // updateSelected.
        if (this.selected == selected)
            return;
        if (group != null) {
            if (selected)         
                group.setActive(this, notify);
            else {
                if (! notify)
                    updateSelected(selected, notify);
            }
        }
        else
            updateSelected(selected, notify);
    }

    public boolean isStateFive() {
        return (state == 5) ? true : false;
    }
    
    public boolean isStateFour() {
        return (state == 4) ? true : false;
    }
    
    public boolean isStateSeven() {
        return (state == 7) ? true : false;
    }

    /**
     * Moves the focus within the group on arrow keys; depending on the
     * selection mode the newly focused button is selected as well.
     * @param event		key event which has the arrow keys.
     */
    public void keyPressed(KeyEvent event) {
        if (event.isConsumed())
            return;
        recordKeyPress(event);
        // The direction comes from lastKeyCode as it stands after recordKeyPress(event).
        if ((lastKeyCode == KeyEvent.VK_LEFT)
            || (lastKeyCode == KeyEvent.VK_UP)) {
            if (group != null) {
                // Steps backwards past disabled or invisible buttons until the group returns null;
                // focus moves to the first usable one found.
                RadioButton candidate = group.previous(this);
                while ((candidate != null && !candidate.isEnabled())
                    || (candidate != null && !candidate.isVisible()))
                    candidate = group.previous(candidate);
                if (candidate != null) {
                    candidate.requestFocus();
                    // Selection is made with notify true, so item listeners see the button itself
                    // as the item.
                    if (( selectionMode == 2 ) || (( event.isShiftDown()) && ( selectionMode == 3 )))
                        candidate.setSelected(true, true);
                }
            }
        }
        else if ((lastKeyCode == KeyEvent.VK_RIGHT)
            || (lastKeyCode == KeyEvent.VK_DOWN)) {
            if (group != null) {
                RadioButton candidate = group.next(this);
                while ((candidate != null && !candidate.isEnabled())
                    || (candidate != null && !candidate.isVisible())) {
                    candidate = group.next(candidate);
                }
                if (candidate != null) {
                    candidate.requestFocus();
                    if (( selectionMode == 2 ) || (( event.isShiftDown()) && ( selectionMode == 3 ))) 
                        candidate.setSelected(true, true);
                    
                }
            }
        }
        // super still runs for arrow keys, so the accelerator and other keys get ActionComponent's
        // handling after the focus move.
        super.keyPressed(event);
    }
    
    public ClientComponent getForwardTarget() {
        // While the client is locked the group's active button is returned if it exists, is
        // enabled and is visible; otherwise this button.
        if (group != null && getClient().isLocked()) {
            ClientComponent target = group.getActive();
            if (target == null || !target.isEnabled() || !target.isVisible())
                target = this;
            return target;
        }
        else
            return this;
    }
    
    public ClientComponent getFirstTarget() {
        // While locked, the group's first item, without checking whether it is enabled or visible.
        if (group != null && getClient().isLocked()) {
            Vector items = group.getItems();
            if (items != null && items.size() > 0)
                return (RadioButton) items.elementAt(0);
        }
        return this;
    }
    
    public ClientComponent getLastTarget() {
        // Same rule as getFirstTarget, using the last item.
        if (group != null && getClient().isLocked()) {
            Vector items = group.getItems();
            if (items != null && items.size() > 0)
                return (RadioButton) items.elementAt(items.size() - 1);
        }
        return this;
    }

    public void keyReleased(KeyEvent event) {
        if (event.isConsumed())
            return;
        // A Space activation on release fires the action; the release then goes to super.
        if (isSpaceActivation(event)) {
            fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        }
        super.keyReleased(event);
    }

    void updateSelected(boolean selected, boolean notify) {
        if (this.selected == selected)
            return;
        this.selected = selected;
        // Then the item event: with notify the item is this button, otherwise the string
        // "internal_event", so listeners can tell changes made without notify apart; layout and
        // repaint follow the event.
        setSelectedState(selected);
        if (notify)
            fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this, selected ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
        else
            fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, "internal_event", selected ? ItemEvent.SELECTED : ItemEvent.DESELECTED));

        notifyLayoutChanged();
        repaint();                       
    }

    public boolean isSelected() {
        return selected;
    }

    private void fireItemStateChanged(ItemEvent ie) {
        for (int i = 0; i < itemListeners.size(); i++)
            ((ItemListener) itemListeners.elementAt(i)).itemStateChanged(ie);
    }

    public FocusChain getGroup() {
        return group;
    }

    /**
     * Overloads ActionComponent.setGroup(String) by parameter type; this one stores the FocusChain
     * used for selection and arrow-key moves.
     */
    void setGroup(FocusChain group) {
        this.group = group;
    }

    public void actionPerformed(ActionEvent event) {
        // Toggles through setSelected with notify true; for a grouped button that is already
        // selected this changes nothing, since deselecting with notify has no effect in a group.
        if (!isSelected())
            setSelected(true, true);
        else
            setSelected(false, true);
    }

    public void addItemListener(ItemListener listener) {
        if (itemListeners.contains(listener))
            return;
        itemListeners.addElement(listener);
    }

    public void removeItemListener(ItemListener listener) {
        itemListeners.removeElement(listener);
    }

    /**
     * Per ItemSelectable: this button when selected, otherwise an empty array.
     */
    public Object[] getSelectedObjects() {
        if (isSelected()) {
            Object[] ret = { this };
            return ret;
        }
        else {
            Object[] ret = {
            };
            return ret;
        }
    }

    /**
     * Images reflect the selected state before any other state; an
     * unselected button is handled by super.updateImageState().
     */
    public void updateImageState(int newstate) {
        if (isSelected()) {
            // Bits are tested in the order 8, 2, 4, mapping to states 7, 6, 5, and none set gives
            // 4: flags 10 (8 and 2) show state 7.
            if ((newstate & 8) > 0)
                setCurrentImage(getImageForState(7));
            else if ((newstate & 2) > 0)
                setCurrentImage(getImageForState(6));
            else if ((newstate & 4) > 0)
                setCurrentImage(getImageForState(5));
            else
                setCurrentImage(getImageForState(4));
        }
        else
            super.updateImageState(newstate);
    }
    
    public ImageResource getImageForState(int pstate) {
        ImageResource newImage = null;
        // A missing image 7 is made from the state 4 image with createDisabledImage and stored in
        // slot 7, so later calls reuse it; if state 4 resolves to null, null is returned and
        // nothing is stored. Since 4 falls back to 0, a button with only a base image gets a
        // disabled copy of it.
        if (pstate == 7) {
            newImage = getImageAt(7);
            if (newImage == null) {
                if (getImageForState(4) == null)
                    return null;
                // derive the missing image from the one of state 4 and cache it
                newImage = getImageForState(4).createDisabledImage();
                setImage(newImage, 7);
                return newImage;
            }
            return newImage;
        }
        // Chain 6 to 5 to 4 to 0; states 0 to 3 go to ActionComponent, whose chain is 3 to 2 to 0.
        // With only image 0 set, a request for 6 returns image 0.
        if (pstate == 6) {
            newImage = getImageAt(pstate);
            if (newImage == null)
                return getImageForState(5);
            return newImage;
        }
        if (pstate == 5) {
            newImage = getImageAt(pstate);
            if (newImage == null)
                return getImageForState(4);
            return newImage;
        }
        if (pstate == 4) {
            newImage = getImageAt(pstate);
            if (newImage == null)
                return getImageForState(0);
            return newImage;
        }
        return super.getImageForState(pstate);
    }
    ImageResource [] createImageArray() {
        // Eight slots, indices 0 to 7: ActionComponent's four plus the four selected states.
        return new ImageResource[8];//one tile for each button state
    }
}
