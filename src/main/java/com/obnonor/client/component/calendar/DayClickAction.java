/*
 * Handles a click on any day cell: it clears the cell's hover state with a synthetic mouse-exit,
 * sets the day from the cell's index hint, and closes the popup so the choice reaches listeners.
 */
package com.obnonor.client.component.calendar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import unnamed.ActionComponent;
import unnamed.RichLabel;

/** @see DatePopup.initLayout() */
class DayClickAction implements ActionListener {
	private final DatePopup popup;

	DayClickAction(DatePopup popup) {
		this.popup = popup;
	}

	public void actionPerformed(ActionEvent e) {
		RichLabel source = (ActionComponent) e.getSource();
		source.mouseExited(new MouseEvent(source, 0, 0L, 0, 0, 0, 0, false));
		popup.navigator.setDayFromText(source.getHint());
		popup.closePopup(null);
	}
}
