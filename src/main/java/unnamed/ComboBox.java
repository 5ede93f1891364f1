package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Element;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * <p>
 * A <code>ComboBox</code> component presents the user with an input box,
 * a button and a drop-down popup holding a <code>TreeTable2</code> pick-list.
 * When a row of the list is activated, its text is copied into the input box
 * and the item and command listeners are notified.
 * If the <code>ComboBox</code> is editable, the user can type into the input box.
 * </p>
 *
 * @public
 */
public class ComboBox extends ClientComponent
        implements ActivationListener, ControlCallback, SelectableItems {

    /**
     * The field where the user can type in data.
     */
    private TextFieldComponent inputBox;

    /**
     * This button is what shows and hides the drop-down.
     */
    private ActionComponent editor;

    /**
     * Item listeners in registration order; addItemListener ignores a listener that is already
     * present.
     */
    private Vector itemListeners = new Vector();

    /**
     * pendingText and selectedValue are normally set together through setPendingText, but
     * onRowSelectionChanged updates selectedValue alone.
     */
    private String text, pendingText, selectedValue = null;
    boolean added = false;
    private boolean rowSelected = false;
    private boolean activating = false;

    private Vector actionListeners = new Vector();
    private Vector commitListeners = new Vector();
    private Vector changeListeners = new Vector();

    /**
     * Popup mode: 2 always shows the button, 1 hides it, 3 shows it only while active.
     */
    private int popupMode = 2;
    /**
     * 1 opens the popup whenever this component becomes active; any other value, including the
     * default 2, leaves it closed.
     */
    private int activationMode = 2;

    /**
     * Any value other than 1 or 2 makes the button follow the active state, and activeGained and
     * activeLost keep it in step after that.
     */
    public void setPopupMode(int popupMode) {
        this.popupMode = popupMode;

        if (this.popupMode == 2) editor.setVisible(true);
        else if (this.popupMode == 1) editor.setVisible(false);
        else editor.setVisible(isActive());
    }

    public void setActivationMode(int val) {
        activationMode = val;
    }


    /**
     * Creates a <code>ComboBox</code> with the given
     * client context. It is not editable by default.
     *
     * @public
     */
    public ComboBox(ClientContext cContext) {
        super(cContext);
        setFocusable(true);
        inputBox = new TextFieldComponent(cContext);
        inputBox.setTabIndex(-99);
        inputBox.getBorderHelper().setPaddings(new int[]{2, 2, 2, 2});
        addMouseListener(this);
        // Registers for text events 0, 1 and 2, the ids that onTextEvent dispatches on.
        inputBox.addListener(this, 0);
        inputBox.addListener(this, 1);
        inputBox.addListener(this, 2);

        editor = new ActionComponent(cContext);
        editor.setTabIndex(-99);
        editor.setAcceleratorKey(KeyEvent.VK_UNDEFINED);

        // Must run after inputBox exists, because it configures the input box as well as the flag.
        setEditable(false); // by default not editable
        setLayout(new BorderLayout());
        add(inputBox, BorderLayout.CENTER);
        add(editor, BorderLayout.EAST);

        popup = new ComponentOwner(this, cContext, this, 0);
        popup.setLayout(new BorderLayout());

        addChildComponent(inputBox);
        inputBox.setParentPanel(this);
        addChildComponent(editor);
        editor.setParentPanel(this);
    }

    /**
     * The popup where the drop-down is shown when the button is clicked.
     * This popup contains the <code>TreeTable2</code> that makes up the
     * picklist which is displayed in the container drop-down list.
     */
    BaseMenu popup;

    public BaseMenu getPopup() {
        return popup;
    }

    /**
     * Sets whether the combo box is showing pop menu or not.
     *
     * @param showing - indicates whether the pop menu should be shown
     * @public
     */
    public void setPopupShowing(boolean showing) {
        // Opens or closes only on a real state change, so repeated calls do not reopen or re-close
        // the menu.
        if (showing == true) {
            if (!popup.isShowing()) {
                popup.showMenu();
            }
        } else {
            if (popup.isShowing()) {
                popup.closeMenu(this);
            }
        }
    }

    /**
     * Indicates whether the combo list is showing.
     *
     * @public
     */

    public boolean isPopupShowing() {
        return popup.isShowing();
    }

    /**
     * Used to keep the state of editing or not.
     */
    private boolean editable;

    /**
     * Sets the focus lock in this component, it will be applied also to its internal children.
     *
     * @see ClientComponent#setFocusLocked(boolean)
     * @public
     */
    public void setFocusLocked(boolean focusLocked) {
        super.setFocusLocked(focusLocked);
        inputBox.setFocusLocked(focusLocked);
        editor.setFocusLocked(focusLocked);
    }

    /**
     * Sets the Focus Block in this component, it will be applied also to its internal children.
     *
     * @see ClientComponent#setFocusBlocked(boolean)
     * @public
     */
    public void setFocusBlocked(boolean focusBlocked) {
        super.setFocusBlocked(focusBlocked);
        inputBox.setFocusBlocked(focusBlocked);
        editor.setFocusBlocked(focusBlocked);
    }


    /**
     * Keep this in step with getFocusDelegate. A non-editable box with the button always shown
     * focuses the button, a non-editable box in another mode focuses itself, and an editable box
     * focuses the input box.
     */
    public void requestFocusFrom(InputEvent ie) {
        if (editable == false) {
            if (popupMode == 2) {
                editor.requestFocusFrom(ie);
            } else {
                super.requestFocusFrom(ie);
            }
        } else {
            inputBox.requestFocusFrom(ie);
        }
    }

    protected Component getFocusDelegate() {
        if (editable == false) {
            if (popupMode == 2) {
                return editor;
            }
            return this;
        } else {
            return inputBox;
        }
    }

    /**
     * The button is shown and the popup opened before the inherited handlers run.
     */
    public void activeGained(FocusChangeEvent e) {
        if (popupMode == 3) {
            editor.setVisible(true);
        }

        if (activationMode == 1) {
            openPopup(e.getInputEvent(), false);
        }

        activeFocusGained(e);
        super.activeGained(e);
    }

    /**
     * Set while this component is losing its active state or focus.
     */
    private boolean adjusting = false;

    /**
     * While the popup is open and this component loses its active state, the typed text is
     * committed. The item event fires first, then the popup closes toward the opposite component,
     * then the action event fires.
     */
    public void activeLost(FocusChangeEvent e) {
        try {
            // adjusting stays true for the whole call, and finally resets it even when a listener
            // throws.
            adjusting = true;
            super.activeLost(e);
            if (e.getSource() == this) {
                if (popup.isShowing() == true) {
                    this.setText(getInputText());
                    this.setPendingText(selectedValue);
                    fireItemEvent(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED,
                            getText(), ItemEvent.SELECTED));
                    // Checked again because item listeners may already have closed the popup.
                    if (isPopupShowing())
                        popup.closeMenu(e.getOppositeComponent());
                    fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                            this.getText() != null ? this.getText() : null));
                }
            }
            if (popupMode == 3) {
                editor.setVisible(false);
            }
        } finally {
            adjusting = false;
        }
    }

    /**
     * Indicates whether an item has been selected through {@link #select(String)}.
     */
    private boolean committed = false;

    /**
     * Id 3 is ignored. Other ids copy the label text into text and pending text without rewriting
     * the input box.
     */
    public void onTextEvent(RichLabel rl, int id) {
        if (id == 3) {
            return;
        } else {
            String s = rl.getText();
            this.text = s;
            this.setPendingText(s);
            // Id 0 fires the action event and then the item event. Id 1 goes to change listeners
            // and id 2 to commit listeners, using the same RichLabel and id.
            if (id == 0) {
                fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                        this.getText() != null ? this.getText() : null));
                fireItemEvent(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED,
                        this.getText(), ItemEvent.SELECTED));
                clearHighlight();
            } else if (id == 1) {
                fireTextEvent(rl, id, changeListeners);
                clearHighlight();
            } else if (id == 2) {
                fireTextEvent(rl, id, commitListeners);
            }
        }
    }

    public void onPropertyChanges(String[] toChange) {
    }

    public void onCommand(String body) {
    }

    public ImageResource fetchImage(String key) {
        return null;
    }

    public TextFieldComponent getInputBox() {
        return this.inputBox;
    }

    /**
     * Sets whether the form can be directly edited by the user or not.
     * <p>
     * The default value is false.
     * </p>
     *
     * @public
     */
    public void setEditable(boolean state) {
        // A non-editable input box is neither selectable nor focusable, so focus goes to the
        // button or the combo itself.
        this.inputBox.setEditable(state);
        this.editable = state;
        this.inputBox.setSelectable(state);
        this.inputBox.setFocusable(state);
    }

    /**
     * Or not the form can be changed by the user?
     *
     * @return true if the form can be changed.
     * @public
     */

    public boolean isEditable() {
        return this.editable;
    }

    public void addNotify() {
        super.addNotify();
        // The invoker is set again on every add, so the popup follows the current parent chain.
        popup.setInvoker(this);
        added = true;
    }

    /**
     * Queues a ComponentRemover for this combo box on the UI update queue.
     */
    public void removeNotify() {
        super.removeNotify();
        added = false;
        // The remover is queued to run later on the UI update queue, after this call returns.
        getClient().getUiUpdateQueue().invokeLater(new ComponentRemover(this, null));
    }

    public ActionComponent getEditor() {
        return editor;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns true while this component is losing its active state or focus.
     *
     * @public
     */
    public boolean hasSelection() {
        // True only during activeLost and activeFocusLost.
        return adjusting;
    }

    public void activeFocusLost(FocusChangeEvent e) {
        try {
            adjusting = true;
            super.activeFocusLost(e);
        } finally {
            adjusting = false;
        }
    }

    /**
     * Selects the given item text and updates the synchronized temporary values.
     *
     * @param item - the text identifying the value of the form to be set.
     * @public
     */

    public void select(String item) {
        // Marks the box as committed, so isEmpty returns false until clear is called.
        committed = true;
        setText(item);
        updateSyncedValues(getText(), getDisplayText());
    }

    /**
     * Falls back to the committed text when no pending text has been set.
     */
    public String getDisplayText() {
        if (pendingText != null) {
            return (pendingText);
        } else {
            return getText();
        }
    }


    /**
     * Also overwrites selectedValue, including with null.
     */
    public void setPendingText(String pendingText) {
        this.pendingText = pendingText;
        this.selectedValue = pendingText;
    }

    public void setText(String text) {
        this.text = text;
        inputBox.setTextSilently(text);
    }

    /**
     * Restores the row selection and the displayed text after the popup has closed.
     */
    public void onPopupClosed() {
        // If no row was activated, for example on Escape or when the popup is closed without a
        // choice, the selection returns to the row saved in highlightRow when the popup opened.
        if (!rowSelected) {
            BaseElement first = getFirstRow();
            if (first != null) {
                first.setSelected(false);
            }
            if (highlightRow != null) {
                highlightRow.setSelected(true);
            }
            if (highlightRow == null && list != null) {
                list.setFocusNode(null);
            }
        } else if (list != null) {
            BaseElement first = getFirstRow();
            if (first != null) {
                // During activation or focus loss the first selected row is kept and the focus row
                // is deselected, so the chosen row remains the only selection.
                if (!activating && !adjusting) {
                    first.setSelected(false);
                    if (highlightRow != null) {
                        highlightRow.setSelected(true);
                    }
                    if (highlightRow == null && list != null) {
                        list.setFocusNode(null);
                    }
                } else {
                    BaseElement lead = list.getFocusNode();
                    if (lead != null && first != lead) {
                        first.setSelected(false);
                        lead.setSelected(false);
                        first.setSelected(true);
                    }
                }
            }
        }
        // Rewrites the input box with the committed text, discarding what selection changes wrote
        // there while browsing.
        setText(getText());
        updateSyncedValues(getText(), getDisplayText());
        // Clears any fixed size, as openPopup also does, so each opening measures afresh.
        popup.setFixedWidth(-1);
        popup.setFixedHeight(-1);
        // Focus comes back to the combo only if it is still active and focus was left on the popup
        // or the list.
        if (isActive() && (getClientController().getFocusedComponent() == popup
                || getClientController().getFocusedComponent() == list)) {
            requestFocus();
        }
    }

    /**
     * While the popup is open the combo refuses focus, so the list keeps it.
     */
    public boolean canTakeFocus() {
        if (popup.isShowing()) {
            return false;
        }
        return super.canTakeFocus();
    }

    private void setInputText(String text) {
        inputBox.setTextSilently(text);
    }

    private String getInputText() {
        return inputBox.getText();
    }

    /**
     * The list which is used in the drop-down.
     */
    private TreeTable2 list;

    public TreeTable2 getList() {
        return list;
    }

    /**
     * The old list is detached from the listeners and the popup before the new one is attached.
     * Passing null only detaches.
     */
    public void setList(TreeTable2 list) {
        if (this.list != null) {
            this.list.removeTableListener(this);
            this.popup.remove(this.list);
            this.list.removeKeyListener(this);
        }
        this.list = list;
        if (this.list != null) {
            this.list.addTableListener(this);
            this.popup.add(this.list, BorderLayout.CENTER);
            this.list.addKeyListener(this);
            this.list.setSortedFlag(true);
            this.list.setInteractive(true);
            // If the new list already has a selection, the text is synced from it as an unpressed
            // activation. That fires an item event but neither closes the popup nor fires an
            // action event.
            Vector sn = this.list.getSelectedNodes();
            if (sn.size() == 0) return;
            TreeNode row = (TreeNode) sn.elementAt(0);
            onRowSelectionChanged(this.list, false);
            onRowActivated(this.list, row, false);
        }
    }

    /**
     * Opens the drop-down on navigation keys and closes it on ESC.
     *
     * @param ke event
     * @public
     */
    public void keyPressed(KeyEvent ke) {
        // Stops when the key is consumed, whether before or by the inherited handler.
        if (ke.isConsumed()) {
            return;
        }
        super.keyPressed(ke);
        if (ke.isConsumed()) {
            return;
        }
        recordKeyPress(ke);
        if (ke.getSource() == list) {
            // rowSelected is cleared first, so onPopupClosed restores the row that was highlighted
            // when the popup opened.
            if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                rowSelected = false;
                ke.consume();
                closePopup();
            } else if (isTypingKey(ke) && !popup.isShowing()) {
                openPopup(ke, false);
            }
        } else if (ke.getSource() == getEditor() || ke.getSource() == inputBox || (popupMode != 2 && ke.getSource() == this)) {
            if (isTypingKey(ke)) {
                openPopup(ke, false);
                if (ke.isConsumed()) return;
                // The key is re-dispatched to the list as a new KEY_PRESSED, so the key that
                // opened the popup also moves the list selection.
                if (this.list != null)
                    this.list.dispatchEvent(new KeyEvent(this.list, KeyEvent.KEY_PRESSED, ke.getWhen(), ke.getModifiers(), ke.getKeyCode(), ke.getKeyChar()));
            }
        }
    }

    public void keyReleased(KeyEvent ke) {
        if (ke.isConsumed()) {
            return;
        }

        // Space opens the popup on key release, and only when the box is not editable.
        if (isSpaceActivation(ke)) {
            if (!popup.isShowing() && !editable) openPopup(ke, false);
        }

        super.keyReleased(ke);
    }

    /**
     * Escape never counts. Navigation keys always count, and keys from the button also count when
     * they carry a character, except Tab and Enter.
     */
    private boolean isTypingKey(KeyEvent ke) {
        int code = ke.getKeyCode();
        if (code == KeyEvent.VK_ESCAPE) return false;
        boolean r = (code == KeyEvent.VK_DOWN
                || code == KeyEvent.VK_END
                || code == KeyEvent.VK_HOME
                || code == KeyEvent.VK_PAGE_DOWN
                || code == KeyEvent.VK_PAGE_UP
                || code == KeyEvent.VK_UP);
        if (ke.getSource() == this.getEditor())
            r |= (ke.getKeyChar() != '\uffff' && ke.getKeyChar() != '\0' && code != KeyEvent.VK_TAB && code != KeyEvent.VK_ENTER);
        return r;
    }

    /**
     * Add a listener that also receives the commit event.
     *
     * @public
     */
    public void addCommitListener(ControlCallback listener) {
        // Duplicates are ignored, so each listener is notified at most once per event.
        if (commitListeners.contains(listener)) return;
        commitListeners.addElement(listener);
    }

    /**
     * Remove a commit event lister.
     *
     * @public
     */
    public void removeCommitListener(ControlCallback listener) {
        commitListeners.removeElement(listener);
    }

    /**
     * Adds a listener for the change event.
     *
     * @public
     */

    public void addChangeListener(ControlCallback listener) {
        if (changeListeners.contains(listener)) return;
        changeListeners.addElement(listener);
    }

    /**
     * Removes a change listener.
     *
     * @public
     */

    public void removeChangeListener(ControlCallback listener) {
        changeListeners.removeElement(listener);
    }

    /**
     * Walks the live Vector by index, so listeners added during dispatch are notified in the same
     * pass.
     */
    protected void fireTextEvent(RichLabel rl, int id, Vector l) {
        for (int i = 0; i < l.size(); i++) {
            ((ControlCallback) l.elementAt(i)).onTextEvent(rl, id);
        }
    }

    /**
     * Adds an item listener to this combo box.
     *
     * @public
     */

    public void addItemListener(ItemListener l) {
        if (itemListeners.contains(l))
            return;
        itemListeners.addElement(l);
    }

    /**
     * Removes an item listener from this combo box.
     *
     * @public
     */

    public void removeItemListener(ItemListener l) {
        itemListeners.removeElement(l);
    }

    /**
     * Gets the text of the input box as the only selected item.
     *
     * @public
     */

    public Object[] getSelectedObjects() {
        // Always a one-element array holding the current input box text.
        Object r[] = new Object[1];
        r[0] = getInputText();
        return r;
    }

    /**
     * Gets an array containing only the selected value.
     *
     * @public
     */

    public Object[] getItems() {
        // Always one element, which is null before any value has been selected.
        return new Object[]{selectedValue};
    }

    private void fireItemEvent(ItemEvent e) {
        for (int i = 0; i < itemListeners.size(); i++) {
            ((ItemListener) itemListeners.elementAt(i)).itemStateChanged(e);
        }
    }

    /**
     * Adds a command listener, called with the current text when a selection is committed.
     *
     * @public
     */
    public void addCommandListener(ActionListener l) {
        if (actionListeners.contains(l)) return;
        actionListeners.addElement(l);
    }

    /**
     * Removes a command listener.
     *
     * @public
     */

    public void removeCommandListener(ActionListener l) {
        actionListeners.removeElement(l);
    }

    private void fireActionEvent(ActionEvent e) {
        for (int i = 0; i < actionListeners.size(); i++) {
            ((ActionListener) actionListeners.elementAt(i)).actionPerformed(e);
        }
    }

    /**
     * Widens the given size to fit the insets, the button and the popup content,
     * unless the width is fixed or given as a ratio.
     */
    protected Dimension adjustPreferredSize(Dimension min) {
        // Example: left and right insets of 2 each, a 20-pixel button and 100-pixel popup content
        // give 124, so the width becomes at least 124. The passed Dimension is modified and
        // returned.
        Dimension msize = this.popup.getContentSize();
        Dimension esize = this.editor.getPreferredSize();
        Insets bsize = getInsets();
        int mw = bsize.left + bsize.right + esize.width + msize.width;
        if (hasFixedWidth() == false && hasWidthRatio() == false) {
            min.width = Math.max(min.width, mw);
        }
        return min;
    }

    /**
     * Causes the dropdown to open right below the combo box.
     * Unless <code>force</code> is set, the list receives the focus.
     *
     * @public
     */
    public void openPopup(InputEvent ke, boolean force) {
        // Returns without opening when there is no list, the list is not interactive, focus is
        // rejected (checked only when force is false), or the combo is in an inactive dialog.
        if (list == null)
            return;
        if (!list.isInteractive())
            return;
        if (force == false && getClientController().isFocusRejected(list, ke)) {
            return;
        }
        if (isInInactiveDialog()) {
            return;
        }
        // The current row is saved so it can be restored if the popup closes without activation.
        // Any cell edit is stopped first.
        highlightRow = getFirstRow();
        if (this.list.isInteractiveEditing())
            this.list.stopEditing();
        rowSelected = false;
        popup.invalidateMenu();

        popup.setFixedWidth(-1);
        popup.setFixedHeight(-1);

        // Height is capped at 200, and the popup is never narrower than the combo.
        popup.setMaximumHeight(200);
        popup.setMinimumWidth(getBounds().width);

        popup.showMenu();
        // With force set, the popup opens but focus stays where it is, which is what applyFocus
        // relies on.
        if (this.list != null && force == false)
            this.list.requestFocus();
    }

    /**
     * This is a short-cut to the first row, and is used to keep track of the
     * selected row. It is set whenever the popup is opened by setting it
     * to the row, if any selected or null otherwise.
     */
    private TreeNode highlightRow = null;

    /**
     * Returns the first selected row.
     */

    private TreeNode getFirstRow() {
        // Returns null when there is no list or nothing is selected.
        if (this.list != null) {
            Vector sn = this.list.getSelectedNodes();
            if (sn.size() > 0) {
                return (TreeNode) sn.elementAt(0);
            }
        }
        return null;
    }

    private void clearHighlight() {
        BaseElement n = getFirstRow();
        if (n != null)
            n.setSelected(false);
    }

    /**
     * Closes the drop-down.
     *
     * @public
     */
    public void closePopup() {
        popup.closeMenu(this);
    }

    /**
     * Opens or closes the drop-down on a left click on the button, or on the
     * input box when it is not editable.
     *
     * @public
     */
    public void mousePressed(MouseEvent e) {
        // Presses are ignored while an ancestor blocks or locks focus, or when the event is
        // already consumed.
        if (isFocusBlockedByAncestor()) return;
        if (isFocusLockedByAncestor()) return;
        if (e.isConsumed()) return;

        if ((e.getSource() == editor) || (e.getSource() == inputBox && !editable)) {
            if (ClientComponent.isLeftClick(e)) {
                if (popup.isShowing() == true) {
                    closePopup();
                } else {
                    openPopup(e, false);
                    if (e.isConsumed()) return;
                    // The press is remembered for dragging. A press on the button is shifted by
                    // the button's x so its coordinates are relative to the combo.
                    if (isDragEnabled() && ClientComponent.isLeftClick(e) && isShowing() && this.pressEvent == null) {
                        this.pressEvent = e;
                        if (e.getSource() == editor)
                            this.pressEvent = new MouseEvent(this, e.getID(), e.getWhen(), e.getModifiers(),
                                    e.getX() + editor.getLocation().x, e.getY(), e.getClickCount(), e.isPopupTrigger());
                    }
                    e.consume();
                }
            }
        }
        // Reached even after consume, so the inherited handler always sees the press.
        super.mousePressed(e);
    }

    public void mouseDragged(MouseEvent me) {
        super.mouseDragged(me);
        // Starting a drag closes the popup.
        if (this.getDragHandler() != null && this.popup.isShowing()) this.closePopup();
    }

    public void onColumnsReordered(TreeTable2 treeTable, Vector numbers) {
    }

    public void onColumnSelectionChanged(TreeTable2 treeTable, boolean added) {
    }

    public void onCellSelectionChanged(TreeTable2 treeTable, boolean added) {
    }

    /**
     * An unpressed activation, as from setList, only syncs text. A pressed one marks the row as
     * chosen and closes the popup with activating set, so onPopupClosed keeps the selection. The
     * action event fires while activating is still true.
     */
    public void onRowActivated(TreeTable2 table, TreeNode row, boolean pressed) {
        if (!row.isSelected() && pressed == true)
            row.setSelected(true);
        // The text comes from the input box filled by onRowSelectionChanged, and the pending text
        // from the selected value.
        setText(getInputText());
        setPendingText(selectedValue);
        fireItemEvent(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, getText(), ItemEvent.SELECTED));
        if (pressed) {
            rowSelected = true;
            if (isPopupShowing()) {
                activating = true;
                closePopup();
                fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                        this.getText() != null ? this.getText() : null));
                activating = false;
            }
        }
    }

    public void onCellActivated(TreeTable2 treeTable, TreeNode row, int col, boolean added) {
    }

    /**
     * <br>Copy the visible form string into the input box and the selected value, and
     * update the "tempText" and the "tempValue" properties.
     */

    public void onRowSelectionChanged(TreeTable2 table, boolean added) {
        Object om;
        Vector sn = table.getSelectedNodes();
        // An empty selection leaves text and value unchanged.
        if (sn.size() == 0) {
            return;
        } else {
            rowSelected = true;
        }
        // Column 0 supplies the value. A String serves as both text and value, and an Element
        // supplies its text and value attributes. Any other type leaves both untouched, but the
        // synced values are still updated.
        om = table.getNodeValue((TreeNode) sn.elementAt(0), 0);
        if (om instanceof String) {
            setInputText((String) om);
            selectedValue = (String) om;
        } else if (om instanceof Element) {
            setInputText(((Element) om).getAttribute("text"));
            selectedValue = ((Element) om).getAttribute("value");
        }
        updateSyncedValues(getInputText(), selectedValue);
    }

    /**
     * Sets properties tempValue and tempText in element so that they will synchronize
     * with the retrieved values.
     */
    private void updateSyncedValues(String tempText, String tempValue) {
        // Push and pop are paired through finally, so the synchronization state is restored even
        // if a listener throws.
        try {
            ThreadBasedSynchronizer.pushSynchronizationState(true);
            // the old values differ from the new ones so that a change is always fired
            firePropertyChanged("tempText", tempText + 'x', tempText);
            firePropertyChanged("tempValue", tempValue + 'x', tempValue);
        } finally {
            ThreadBasedSynchronizer.popSynchronizationState(true);
        }
    }

    public void onAfterSort(TreeTable2 table) {
    }

    public void onCellEdited(TreeTable2 treeTable, TreeNode row, LayoutNode column, String newValue) {
    }

    public void onCellEditStart(TreeTable2 treeTable, TreeNode row, LayoutNode column, String oldValue, String type) {
    }

    public void onCellEditComplete(TreeTable2 treeTable, TreeNode row, LayoutNode column, String oldValue, String newValue, boolean aborted) {
    }

    public boolean onColumnSorted(TreeTable2 treeTable, LayoutNode oldCol) {
        return true;
    }

    public void onCellMouseDown(MouseEvent me, TreeTable2 treeTable, TreeNode row, LayoutNode col, Object result) {
    }

    public void onCellMouseUp(MouseEvent me, TreeTable2 treeTable, TreeNode row, LayoutNode col, Object result) {
    }

    public void onCellClicked(MouseEvent clickEvent, TreeTable2 treeTable, TreeNode row, LayoutNode column, Object result) {
    }

    /**
     * Closes the popup and marks the box as empty. Text and selected value are left unchanged.
     */
    public void clear() {
        closePopup();
        committed = false;
        clearHighlight();
    }

    public boolean isEmpty() {
        return !committed;
    }

    /**
     * Opens or closes the popup according to <code>focus</code>, unless a
     * focus handler is set.
     */
    public void applyFocus(boolean focus) {
        // A focus handler takes precedence. Without one, gaining focus opens the popup in forced
        // mode, which does not move focus into the list.
        if (getFocusHandler() != null) {
            super.applyFocus(focus);
        } else {
            if (focus) {
                if (!isPopupShowing()) {
                    openPopup((InputEvent) null, true);
                }
            } else {
                if (isPopupShowing()) {
                    popup.closeMenu(null);
                }
            }
        }
    }

    /**
     * Static accessors for the private mode and adjusting state.
     */
    static int getActivationMode(ComboBox comboBox) {
        return comboBox.activationMode;
    }

    static boolean isAdjusting(ComboBox comboBox) {
        return comboBox.adjusting;
    }

}
