package com.obnonor.client.component.calendar;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Takes the date picked in the popup into its date field.
 *
 * @see DateField#DateField(com.obnonor.client.ClientContext)
 */
class NDateFieldClosure implements ItemListener {
	private final DateField field;

	NDateFieldClosure(DateField field) {
		this.field = field;
	}

	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED && e.getItem() != null)
			field.select((String) e.getItem());
	}
}
