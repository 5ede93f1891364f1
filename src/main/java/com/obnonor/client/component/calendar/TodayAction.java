/*
 * Resets the navigator's date and redraws the day cells when the today button is pressed.
 */
package com.obnonor.client.component.calendar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TodayAction implements ActionListener {
	private final DatePopup popup;

	TodayAction(DatePopup popup) {
		this.popup = popup;
	}

	public void actionPerformed(ActionEvent e) {
		popup.navigator.resetDate();
		popup.refreshDays();
	}
}
