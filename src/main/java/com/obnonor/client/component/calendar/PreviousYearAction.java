/*
 * Moves the popup's date one year back through the navigator when the << button is pressed.
 */
package com.obnonor.client.component.calendar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PreviousYearAction implements ActionListener {
	private final DatePopup popup;

	/** @see DatePopup.initLayout() */
	PreviousYearAction(DatePopup popup) {
		this.popup = popup;
	}

	public void actionPerformed(ActionEvent e) {
		popup.navigator.setYear(-1);
	}
}
