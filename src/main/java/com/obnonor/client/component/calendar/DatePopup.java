/*
 * Builds the calendar menu: a header with year and month buttons around a month title, a 7 by 7
 * grid of weekday names and 42 day cells, and a footer button. Each piece is stored in
 * componentsByKey as an array, and lookups by key wire actions, key handling and labels.
 * Navigation runs through a DateModelController over the shared DateModel, and refreshDays
 * repaints the cells from the model. closePopup hides the menu and sends the selected date text to
 * item listeners.
 */
package com.obnonor.client.component.calendar;

import com.obnonor.client.ClientContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ActionComponent;
import unnamed.BaseMenu;
import unnamed.ClientComponent;
import unnamed.DateModelController;

public class DatePopup extends BaseMenu implements ItemSelectable {
	private static final long serialVersionUID = 1L;
	/**
	 * Single buttons are wrapped in one-element arrays so every value has the same array form.
	 */
	private Hashtable componentsByKey;
	protected DateModel model;
	/**
	 * The action classes and PopupKeyAdapter call this directly to move the model's date.
	 */
	protected DateModelController navigator;
	private Vector selectionListeners;
	private DateField owner;
	@SuppressWarnings("unused")
	private ActionComponent buttonGrid[][];

	public DatePopup(ClientContext ec, Container parent, int controlDataIndex,
			DateModel modelHelper) {
		super(ec, parent, controlDataIndex);
		componentsByKey = new Hashtable();
		selectionListeners = new Vector();
		buttonGrid = new ActionComponent[8][7];
		// The parent must be a DateField, or this cast throws ClassCastException.
		owner = (DateField) parent;
		initLayout(ec, modelHelper);
	}

	/**
	 * A null model is replaced by a default one before the navigator is built on it. The three
	 * build calls fill componentsByKey, so every lookup below depends on them running first. One
	 * PopupKeyAdapter and one DayClickAction are shared by all buttons, and labels and cells are
	 * filled last.
	 */
	private void initLayout(ClientContext ec, DateModel m) {
		this.model = m;
		if (m == null)
			model = new DateModel();
		navigator = new DateModelController(model, this);
		setLayout(new BorderLayout());
		add(buildHeader(ec), BorderLayout.NORTH);
		add(buildDayGrid(ec), BorderLayout.CENTER);
		add(buildFooter(ec), BorderLayout.SOUTH);
		PopupKeyAdapter keyAdapter = new PopupKeyAdapter(this);
		ActionComponent nextMonthBtn[] = (ActionComponent[]) (ActionComponent[]) getComponentsByKey(".popupNextMonth");
		nextMonthBtn[0].addActionListener(new NextMonthAction(this));
		nextMonthBtn[0].addKeyListener(keyAdapter);
		ActionComponent prevMonthBtn[] = (ActionComponent[]) (ActionComponent[]) getComponentsByKey(".popupPreviousMonth");
		prevMonthBtn[0].addActionListener(new PreviousMonthAction(this));
		prevMonthBtn[0].addKeyListener(keyAdapter);
		ActionComponent nextYearBtn[] = (ActionComponent[]) (ActionComponent[]) getComponentsByKey(".popupNextYear");
		nextYearBtn[0].addActionListener(new NextYearAction(this));
		nextYearBtn[0].addKeyListener(keyAdapter);
		ActionComponent prevYearBtn[] = (ActionComponent[]) (ActionComponent[]) getComponentsByKey(".popupPreviousYear");
		prevYearBtn[0].addActionListener(new PreviousYearAction(this));
		prevYearBtn[0].addKeyListener(keyAdapter);
		ActionComponent dayBtn[] = (ActionComponent[]) (ActionComponent[]) getComponentsByKey(".popupDaysOfMonth");
		DayClickAction dayAction = new DayClickAction(this);
		for (int i = 0; i < dayBtn.length; i++) {
			ActionComponent c = dayBtn[i];
			c.addActionListener(dayAction);
			c.addKeyListener(keyAdapter);
		}

		ActionComponent todaysDate[] = (ActionComponent[]) (ActionComponent[]) getComponentsByKey(".popupTodaysDate");
		todaysDate[0].addActionListener(new TodayAction(this));
		todaysDate[0].addKeyListener(keyAdapter);
		updateLabels();
		refreshDays();
	}

	/**
	 * Returns null for an unknown key; callers index element 0 without a check, so keys must match
	 * those put by the build methods.
	 */
	public Component[] getComponentsByKey(String key) {
		return (Component[]) (Component[]) componentsByKey.get(key);
	}

	/**
	 * Each cell gets its day number, loses its selection, and gets its own index as hint, which
	 * DayClickAction and PopupKeyAdapter read.
	 */
	public void refreshDays() {
		int daysOfMonth[] = model.getDaysOfMonth();
		ActionComponent dayBtns[] = (ActionComponent[]) (ActionComponent[]) getComponentsByKey(".popupDaysOfMonth");
		boolean useGrayColor = false;
		for (int i = 0; i < daysOfMonth.length; i++) {
			ActionComponent current = dayBtns[i];
			current.setTextSilently(Integer.toString(daysOfMonth[i]));
			current.setSelectedState(false);
			current.setHint(Integer.toString(i));
			// The flag flips at every day 1. For 29, 30, 31, 1 ... 30, 1, 2, the cells before the
			// first 1 are disabled, the run up to the next 1 is enabled, and the rest are
			// disabled.
			if (daysOfMonth[i] == 1)
				useGrayColor = !useGrayColor;
			current.setEnabled(useGrayColor);
		}

		String monthName = model.getMonthTitle();
		ActionComponent currentMonthLabel[] = (ActionComponent[]) (ActionComponent[]) getComponentsByKey(".popupCurrentMonth");
		currentMonthLabel[0].setTextSilently(monthName);
		// A selected index of zero or less marks no cell.
		int selected_day = model.getSelectedDayIndex();
		if (selected_day > 0)
			dayBtns[selected_day].setSelectedState(true);
	}

	/**
	 * DateField.showPopup relies on this call to make the popup visible.
	 */
	public void clearDate() {
		navigator.clearDate();
		super.showMenu();
	}

	/**
	 * The text is read before hiding and sent as ITEM_STATE_CHANGED (701) with SELECTED (1) to
	 * each item listener, including the one DateField registers.
	 */
	public void closePopup(Component comp) {
		String selectedDate = model.getSelectedDateText();
		super.setVisible(false);
		fireItemEvent(new ItemEvent(this, 701, selectedDate, 1));
	}

	private ClientComponent buildHeader(ClientContext ec) {
		ClientComponent header = new ClientComponent(ec);
		header.setLayout(new BorderLayout());
		ClientComponent prev = new ClientComponent(ec);
		prev.setLayout(new FlowLayout());
		header.add(prev, BorderLayout.WEST);
		ActionComponent prevYear[] = createNavButton(ec, prev);
		prevYear[0].setTextSilently("<<");
		componentsByKey.put(".popupPreviousYear", prevYear);
		ActionComponent prevMonth[] = createNavButton(ec, prev);
		prevMonth[0].setTextSilently("<");
		componentsByKey.put(".popupPreviousMonth", prevMonth);
		ActionComponent currentMonth = new ActionComponent(ec);
		currentMonth.setFocusable(false);
		currentMonth.setSelectable(false);
		header.add(currentMonth, BorderLayout.CENTER);
		ActionComponent currentMonth2[] = { currentMonth };
		componentsByKey.put(".popupCurrentMonth", currentMonth2);
		ClientComponent next = new ClientComponent(ec);
		next.setLayout(new FlowLayout());
		header.add(next, BorderLayout.EAST);
		ActionComponent nextMonth[] = createNavButton(ec, next);
		nextMonth[0].setTextSilently(">");
		componentsByKey.put(".popupNextMonth", nextMonth);
		ActionComponent nextYear[] = createNavButton(ec, next);
		nextYear[0].setTextSilently(">>");
		componentsByKey.put(".popupNextYear", nextYear);
		return header;
	}

	/**
	 * 7 weekday cells plus 42 day cells fill the 7 by 7 grid exactly; only day cells can take
	 * focus.
	 */
	private ClientComponent buildDayGrid(ClientContext ec) {
		ClientComponent header = new ClientComponent(ec);
		header.setLayout(new GridLayout(7, 7));
		ActionComponent dayOfWeeks[] = new ActionComponent[7];
		for (int i = 0; i < dayOfWeeks.length; i++) {
			ActionComponent day = new ActionComponent(ec);
			day.setFocusable(false);
			header.add(day);
			dayOfWeeks[i] = day;
		}

		componentsByKey.put(".popupDaysOfWeek", dayOfWeeks);
		ActionComponent dayOfMonth[] = new ActionComponent[42];
		for (int i = 0; i < dayOfMonth.length; i++) {
			ActionComponent day = new ActionComponent(ec);
			header.add(day);
			dayOfMonth[i] = day;
		}

		componentsByKey.put(".popupDaysOfMonth", dayOfMonth);
		return header;
	}

	private ClientComponent buildFooter(ClientContext ec) {
		ClientComponent panel = new ClientComponent(ec);
		panel.setLayout(new BorderLayout());
		ClientComponent prev = new ClientComponent(ec);
		prev.setLayout(new FlowLayout());
		// This button is stored under the today key, so initLayout wires it to TodayAction and
		// updateLabels gives it the model's today label.
		ActionComponent closeButton = new ActionComponent(ec);
		prev.add(closeButton);
		panel.add(prev, BorderLayout.WEST);
		ActionComponent btn[] = { closeButton };
		componentsByKey.put(".popupTodaysDate", btn);
		return panel;
	}

	/**
	 * Adds one button to the given panel and returns it in a one-element array for
	 * componentsByKey.
	 */
	private ActionComponent[] createNavButton(ClientContext ec,
			ClientComponent prev) {
		ActionComponent btn = new ActionComponent(ec);
		prev.add(btn);
		return (new ActionComponent[] { btn });
	}

	public void addItemListener(ItemListener l) {
		if (selectionListeners.contains(l))
			return;
		selectionListeners.addElement(l);
	}

	public void removeItemListener(ItemListener l) {
		selectionListeners.removeElement(l);
	}

	protected void fireItemEvent(ItemEvent e) {
		for (int i = 0; i < selectionListeners.size(); i++) {
			ItemListener l = (ItemListener) selectionListeners.elementAt(i);
			l.itemStateChanged(e);
		}
	}

	public Object[] getSelectedObjects() {
		return null;
	}

	/**
	 * One weekday cell is set per name, so the model must supply at most seven names.
	 */
	public void updateLabels() {
		ActionComponent todaysComponents[] = (ActionComponent[]) (ActionComponent[]) getComponentsByKey(".popupTodaysDate");
		todaysComponents[0].setTextSilently(model.getTodayLabel());
		ActionComponent dayComponents[] = (ActionComponent[]) (ActionComponent[]) getComponentsByKey(".popupDaysOfWeek");
		String names[] = model.getDayNames();
		for (int i = 0; i < names.length; i++)
			dayComponents[i].setTextSilently(names[i]);

	}

	public boolean isSelectable() {
		return true;
	}

	/**
	 * Gives PopupKeyAdapter the whole key map.
	 */
	static Hashtable getComponentsMap(DatePopup popup) {
		return popup.componentsByKey;
	}

}
