/*
 * Combines a text field and a button into one date input whose value lives in a DateModel shared
 * with a DatePopup calendar. Typed text comes in through onTextEvent, which parses it into the
 * model and rewrites the field in display form. It then notifies action, item, edit or text
 * listeners. The button, navigation keys, or a click on a read-only field open the popup through
 * showPopup. Picking a day closes the popup and sends its item event to the listener added in the
 * constructor. navActive decides whether the text field or the button gets focus, and addNotify,
 * removeNotify and PopupRemover detach the popup once the field leaves its parent.
 */
package com.obnonor.client.component.calendar;

import com.obnonor.client.ClientContext;
import com.obnonor.client.xml.ThreadBasedSynchronizer;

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
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import unnamed.ActionComponent;
import unnamed.BaseMenu;
import unnamed.ClientComponent;
import unnamed.ControlCallback;
import unnamed.FocusChangeEvent;
import unnamed.ImageResource;
import unnamed.RichLabel;
import unnamed.SelectableItems;
import unnamed.TextFieldComponent;

public class DateField extends ClientComponent implements ControlCallback, SelectableItems {
	private static final long serialVersionUID = 1L;
	/**
	 * Calendar popup that shares this field's model; PopupRemover reads it directly to detach it.
	 */
	protected DatePopup popup;
	private DateModel model;
	private ActionComponent button;
	private TextFieldComponent textField;
	/**
	 * Each add method skips a listener already present, so a listener is called at most once per
	 * event.
	 */
	private Vector textListeners = new Vector();
	private Vector editListeners = new Vector();
	private Vector actionListeners = new Vector();
	private Vector itemListeners = new Vector();
	/**
	 * Holds the display form after a successful parse and the raw input otherwise; getTypedText,
	 * getSelectedObjects and isValidDate all report it.
	 */
	private String text;
	private boolean navActive;
	/**
	 * True between addNotify and removeNotify; PopupRemover checks it so a field re-added before
	 * the queued removal runs keeps its popup.
	 */
	private boolean added;
	/**
	 * When true, text that fails to parse is not passed on to any listener.
	 */
	private boolean strict = false;
	/**
	 * True only while activeLost or activeFocusLost runs; hasSelection reports it.
	 */
	private boolean focusChanging = false;
	/**
	 * Set by select and reset by clear; isEmpty reports its inverse.
	 */
	private boolean programmaticUpdate = false;

	public DateField(ClientContext clientContext) {
		super(clientContext);
		super.setFixedWidth(130);
		setFocusable(true);
		textField = new TextFieldComponent(clientContext);
		textField.setPrimaryIndex(-99);
		textField.getBorderHelper().setPaddings(new int[] { 2, 2, 2, 2 });
		addMouseListener(this);

		// Callback types 0, 1 and 2 are routed by onTextEvent to action and item listeners, edit
		// listeners and text listeners.
		textField.addListener(this, 0);
		textField.addListener(this, 1);
		textField.addListener(this, 2);
		button = new ActionComponent(clientContext);
		button.setPrimaryIndex(-99);
		button.setAcceleratorKey(0);
		// Must run after textField exists, since setNavActive configures it; starting with true
		// makes the text editable and the focus target.
		setNavActive(true);
		setLayout(new BorderLayout(5, 5));
		add(textField, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);

		// Created with no date and the default locale; the same instance goes to the popup so both
		// read one selected date.
		model = new DateModel(null, Locale.getDefault());
		popup = new DatePopup(clientContext, this, 0, model);
		popup.addItemListener(new NDateFieldClosure(this));
		addChildComponent(textField);
		textField.setParentPanel(this);
		addChildComponent(button);
		button.setParentPanel(this);
	}

	/**
	 * Sends focus to the text field when typing is enabled and to the button otherwise;
	 * getFocusDelegate makes the same choice.
	 */
	public void requestFocusFrom(InputEvent input) {
		if (!navActive)
			button.requestFocusFrom(input);
		else
			textField.requestFocusFrom(input);
	}

	protected Component getFocusDelegate() {
		if (!navActive)
			return button;
		else
			return textField;
	}

	public void activeGained(FocusChangeEvent e) {
		activeFocusGained(e);
		super.activeGained(e);
	}

	/**
	 * A focus loss whose source is this field closes an open popup toward the component receiving
	 * focus and fires ITEM_STATE_CHANGED (701) with SELECTED (1) and the current text.
	 * focusChanging is cleared in finally even if a listener throws.
	 */
	public void activeLost(FocusChangeEvent e) {
		try {
			focusChanging = true;
			super.activeLost(e);
			if (e.getSource() == this) {
				if (popup.isShowing())
					popup.closePopup(e.getOppositeComponent());
				fireItemEvent(new ItemEvent(this, 701, getTypedText(), 1));
			}
		} finally {
			focusChanging = false;
		}
	}

	/**
	 * text is updated first, so listeners see the raw input unless applyTypedDate replaces it. For
	 * types 0 and 1, a parse failure in strict mode returns before any listener runs. Otherwise
	 * type 0 fires ACTION_PERFORMED (1001) and then an item event, and type 1 reaches edit
	 * listeners. Type 2 goes to text listeners without parsing.
	 */
	public void onTextEvent(RichLabel lbl, int type) {
		String newText = lbl.getText();
		text = newText;

		if (type == 0) {
			if (!applyTypedDate(newText) && strict) {
				model.formatDate(model.getSelectedDate());
				return;
			}
			fireActionEvent(new ActionEvent(this, 1001, getTypedText()));
			fireItemEvent(new ItemEvent(this, 701, getTypedText(), 1));
		} else if (type == 1) {
			if (!applyTypedDate(newText) && strict) {
				model.formatDate(model.getSelectedDate());
				return;
			}
			notifyTextListeners(lbl, type, editListeners);
		} else if (type == 2)
			notifyTextListeners(lbl, type, textListeners);
	}

	/**
	 * On a parse failure it returns false and leaves the model and the field unchanged. On success
	 * the selected date, text and the visible field all switch to the model's display format.
	 */
	private boolean applyTypedDate(String newText) {
		Date date = model.parseDate(newText);
		if (date == null)
			return false;
		model.setSelectedDate(date);
		text = model.formatDate(date);
		textField.setTextSilently(text);
		return true;
	}

	public void onPropertyChanges(String[] properties) {
	}

	public void onCommand(String command) {
	}

	public ImageResource fetchImage(String imageName) {
		return null;
	}

	/**
	 * With false the text field cannot be edited, selected or focused, so focus goes to the
	 * button, and a click on the text field or a Space release opens the popup.
	 */
	public void setNavActive(boolean b) {
		navActive = b;
		textField.setEditable(b);
		textField.setSelectable(b);
		textField.setFocusable(b);
	}

	public void addNotify() {
		super.addNotify();
		popup.setInvoker(this);
		added = true;
	}

	/**
	 * Detaching is deferred to the UI update queue; PopupRemover checks added again then, so a
	 * quick remove and re-add keeps the popup.
	 */
	public void removeNotify() {
		super.removeNotify();
		added = false;
		getClient().getUiUpdateQueue().invokeLater(new PopupRemover(this));
	}

	/**
	 * The text is shown as given and then parsed. If parsing fails, the raw text and the old
	 * selected date remain.
	 */
	public void setText(String t) {
		text = t;
		textField.setTextSilently(text);
		applyTypedDate(text);
	}

	public String getTypedText() {
		return text;
	}

	public boolean hasSelection() {
		return focusChanging;
	}

	public void activeFocusLost(FocusChangeEvent e) {
		focusChanging = true;
		try {
			super.activeFocusLost(e);
		} finally {
			focusChanging = false;
		}
	}

	public void select(String item) {
		programmaticUpdate = true;
		setText(item);
		publishTempText(getTypedText());
	}

	public void clear() {
		programmaticUpdate = false;
	}

	public boolean isEmpty() {
		return !programmaticUpdate;
	}

	public boolean canTakeFocus() {
		if (popup.isShowing())
			return false;
		else
			return super.canTakeFocus();
	}

	/**
	 * Stops if the event was consumed before or by the superclass. Otherwise the key is recorded,
	 * and a navigation key from the button or the text field opens the popup.
	 */
	public void keyPressed(KeyEvent keyevent) {
		if (keyevent.isConsumed())
			return;
		super.keyPressed(keyevent);
		if (keyevent.isConsumed())
			return;
		recordKeyPress(keyevent);
		if (((keyevent.getSource() == button) || (keyevent.getSource() == textField))
				&& isNavigationKey(keyevent)) {
			showPopup(keyevent);
			if (keyevent.isConsumed())
				return;
		}
	}

	public void keyReleased(KeyEvent keyevent) {
		if (keyevent.isConsumed())
			return;
		// Space opens the popup on release only while it is hidden and the text is not editable,
		// so a space typed into an editable field is just text.
		if (isSpaceActivation(keyevent) && !popup.isShowing() && !navActive)
			showPopup(keyevent);
		super.keyReleased(keyevent);
	}

	/**
	 * Escape never counts; Up, Down, Home, End, Page Up and Page Down always do. On the button,
	 * any key with a real character (neither CHAR_UNDEFINED nor 0) also counts unless it is Tab or
	 * Enter, so typing a letter there opens the popup.
	 */
	private boolean isNavigationKey(KeyEvent keyevent) {
		int keyCode = keyevent.getKeyCode();
		if (keyCode == KeyEvent.VK_ESCAPE)
			return false;
		boolean b = (keyCode == KeyEvent.VK_DOWN) || (keyCode == KeyEvent.VK_HOME)
				|| (keyCode == KeyEvent.VK_END) || (keyCode == KeyEvent.VK_PAGE_DOWN)
				|| (keyCode == KeyEvent.VK_PAGE_UP) || (keyCode == KeyEvent.VK_UP);
		if (keyevent.getSource() == button)
			b |= (keyevent.getKeyChar() != '\uffff') && (keyevent.getKeyChar() != 0)
					&& (keyCode != KeyEvent.VK_TAB) && (keyCode != KeyEvent.VK_ENTER);
		return b;
	}

	public void addTextListener(ControlCallback l) {
		if (textListeners.contains(l))
			return;
		textListeners.addElement(l);
	}

	public void removeTextListener(ControlCallback l) {
		textListeners.removeElement(l);
	}

	public void addEditListener(ControlCallback l) {
		if (editListeners.contains(l))
			return;
		editListeners.addElement(l);
	}

	public void addActionListener(ActionListener l) {
		if (actionListeners.contains(l))
			return;
		actionListeners.addElement(l);
	}

	protected void notifyTextListeners(RichLabel lbl, int type, Vector list) {
		for (int i = 0; i < list.size(); i++) {
			ControlCallback l = (ControlCallback) list.elementAt(i);
			l.onTextEvent(lbl, type);
		}
	}

	private void fireActionEvent(ActionEvent event) {
		for (int i = 0; i < actionListeners.size(); i++) {
			ActionListener l = (ActionListener) actionListeners.elementAt(i);
			l.actionPerformed(event);
		}
	}

	public void addItemListener(ItemListener itemlistener) {
		if (itemListeners.contains(itemlistener))
			return;
		itemListeners.addElement(itemlistener);
	}

	public void removeItemListener(ItemListener itemlistener) {
		itemListeners.removeElement(itemlistener);
	}

	public Object[] getSelectedObjects() {
		return (Object[]) new Object[] { text };
	}

	public Object[] getItems() {
		return null;
	}

	private void fireItemEvent(ItemEvent itemevent) {
		for (int i = 0; i < itemListeners.size(); i++) {
			ItemListener l = (ItemListener) itemListeners.elementAt(i);
			l.itemStateChanged(itemevent);
		}
	}

	/**
	 * Sums the insets, button width and popup content width. With insets 2 and 2, a 20-pixel
	 * button and a 180-pixel popup, that gives 204, so a preferred width of 130 grows to 204. A
	 * fixed width or width ratio leaves d unchanged.
	 */
	protected Dimension adjustPreferredSize(Dimension d) {
		Dimension popupDim = popup.getContentSize();
		Dimension buttonDim = button.getPreferredSize();
		Insets insets = getInsets();
		int calcWidth = insets.left + insets.right + buttonDim.width + popupDim.width;
		if ((hasFixedWidth()) || (hasWidthRatio()))
			;
		else
			d.width = Math.max(d.width, calcWidth);
		return d;
	}

	/**
	 * Sizing limits are reset on each opening: height is capped at 200 and width is at least the
	 * field's own width. clearDate both resets the navigator and shows the menu.
	 */
	public void showPopup(InputEvent input) {
		if (popup.isShowing())
			return;
		popup.invalidateMenu();
		popup.setFixedWidth(-1);
		popup.setFixedHeight(-1);
		popup.setMaximumHeight(200);
		popup.setMinimumWidth(getBounds().width);
		popup.clearDate();
		Calendar cal = Calendar.getInstance();
		if (model.getSelectedDate() != null)
			cal.setTime(model.getSelectedDate());
		else
			cal.setTime(new Date());
		// Field 5 is Calendar.DAY_OF_MONTH, taken from the selected date or from today when none
		// is selected.
		int todayDate = cal.get(5);
		ActionComponent buttons[] = (ActionComponent[]) (ActionComponent[]) popup
				.getComponentsByKey(".popupDaysOfMonth");
		// the first enabled button is day 1 of the shown month
		for (int i = 0; i < buttons.length; i++) {
			if (!buttons[i].isEnabled())
				continue;
			// With the first enabled cell at index 3 and day 15, focus goes to cell 3 + 15 - 1 =
			// 17.
			buttons[i + todayDate - 1].requestFocus();
			break;
		}

		if (model.getSelectedDate() != null)
			popup.refreshDays();
	}

	/**
	 * setText re-parses the current text so the field shows the model's format, and that text is
	 * published as a temporary value. Focus returns to the field only if it is active and focus
	 * was inside the popup.
	 */
	public void hidePopup() {
		popup.closePopup(this);
		setText(getTypedText());
		publishTempText(getTypedText());
		popup.setFixedWidth(-1);
		popup.setFixedHeight(-1);
		if (isActive() && (getClientController().getFocusedComponent() == popup))
			requestFocus();
	}

	public void mousePressed(MouseEvent e) {
		if (e.isConsumed())
			return;
		// A left click on the button, or on the text field while it is read-only, toggles the
		// popup.
		if (((e.getSource() == button) || ((e.getSource() == textField) && (!navActive)))
				&& ClientComponent.isLeftClick(e)) {
			if (popup.isShowing()) {
				hidePopup();
			} else {
				showPopup(e);
				if (e.isConsumed())
					return;

				// When drag is enabled and no press is pending, the press is kept for dragging. A
				// press on the button is rebuilt with this field as its source and x shifted by
				// the button's x position, putting it in this field's coordinates.
				if (isDragEnabled()) {
					if (ClientComponent.isLeftClick(e))
						if ((isShowing()) && (pressEvent == null)) {
							pressEvent = e;
							if (e.getSource() == button) {
								pressEvent = new MouseEvent(this, e.getID(), e.getWhen(), e.getModifiers(), e
										.getX()
										+ button.getLocation().x, e.getY(), e.getClickCount(), e
										.isPopupTrigger());
							}
						}
				}
				e.consume();
			}
		}
		super.mousePressed(e);
	}

	public void mouseDragged(MouseEvent e) {
		super.mouseDragged(e);
		// Once a drag handler exists, dragging closes an open popup.
		if (getDragHandler() != null && popup.isShowing()) {
			hidePopup();
		}
	}

	/**
	 * The pop runs in finally, so push and pop stay paired even if a property listener throws.
	 */
	private void publishTempText(String text) {
		try {
			ThreadBasedSynchronizer.pushSynchronizationState(true);
			firePropertyChanged("TEMP_TEXT_PROPERTY", "x", text);
		} finally {
			ThreadBasedSynchronizer.popSynchronizationState(true);
		}
	}

	/**
	 * Also relabels the popup's today button and weekday names from the model in the new locale.
	 */
	public void setLocale(Locale locale) {
		super.setLocale(locale);
		model.setLocale(locale);
		popup.updateLabels();
	}

	public void setParseFormat(String format) {
		model.setParseFormat(format);
	}

	public void setDisplayFormat(String format) {
		model.setDisplayFormat(format);
	}

	public BaseMenu getPopup() {
		return popup;
	}

	public ClientComponent getButton() {
		return button;
	}

	public TextFieldComponent getTextField() {
		return textField;
	}

	/**
	 * Checks text, not the model's selected date.
	 */
	public boolean isValidDate() {
		return model.isValidDate(text);
	}

	/**
	 * Lets PopupRemover read added.
	 */
	static boolean isAddedToParent(DateField dateField) {
		return dateField.added;
	}
	
}
