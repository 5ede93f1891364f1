/*
 * Handles keys for the popup's buttons: Escape or Enter closes the popup, Tab leaves the day grid,
 * and arrows move focus. Up and Down step a week within the 42 day cells. Day cells are told apart
 * by their hint, which refreshDays sets to the cell index.
 */
package com.obnonor.client.component.calendar;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.ActionComponent;

/** @see DatePopup.initLayout() */
class PopupKeyAdapter extends KeyAdapter {
	private final DatePopup popup;

	PopupKeyAdapter(DatePopup popup) {
		this.popup = popup;
	}

	public void keyPressed(KeyEvent e) {
		// Every component in the key map gets a synthetic mouse-exit to clear any hover state
		// before the popup is hidden.
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE || e.getKeyCode() == KeyEvent.VK_ENTER) {
			Hashtable components = DatePopup.getComponentsMap(popup);
			Enumeration keys = components.keys();
			do {
				if (!keys.hasMoreElements())
					break;
				ActionComponent c[] = (ActionComponent[]) (ActionComponent[]) components
						.get(keys.nextElement());
				for (int i = 0; i < c.length; i++)
					c[i].mouseExited(new MouseEvent(c[i], 0, 0L, 0, 0, 0, 0, false));
			} while (true);
			popup.setVisible(false);
			return;
		}
		if (e.getKeyCode() == KeyEvent.VK_TAB
				&& popup.getClientController().getFocusedComponent() instanceof ActionComponent
				&& ((ActionComponent) popup.getClientController().getFocusedComponent()).getHint() != null) {
			// Mask 1 is SHIFT_MASK, so Tab goes to the today button and Shift+Tab to the next-year
			// button.
			ActionComponent toGo = (e.getModifiers() & 1) == 0 ? (ActionComponent) ((ActionComponent[]) (ActionComponent[]) popup
					.getComponentsByKey(".popupTodaysDate"))[0]
					: (ActionComponent) ((ActionComponent[]) (ActionComponent[]) popup
							.getComponentsByKey(".popupNextYear"))[0];
			e.consume();
			popup.getClientController().activate(toGo, e);
			return;
		}
		if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
			e.consume();
			popup.getClientController().activate(
					popup.getClientController().findNextFocusable(e.getComponent()), e);
		}
		if (e.getKeyCode() == KeyEvent.VK_LEFT) {
			e.consume();
			popup.getClientController().activate(
					popup.getClientController().findPreviousFocusable(e.getComponent()), e);
		}
		if (e.getKeyCode() == KeyEvent.VK_UP) {
			e.consume();
			if (((ActionComponent) e.getComponent()).getHint() == null)
				popup.getClientController().activate(
						popup.getClientController().findPreviousFocusable(e.getComponent()), e);
			else {
				// One week up is the index minus 7. From hint 10, focus goes to cell 3 if that
				// cell can take focus. From the first row, focus moves to the previous focusable
				// component instead.
				int i = Integer.parseInt(((ActionComponent) e.getComponent()).getHint()) - 7;
				if (i > 0) {
					Component c = ((Component[]) (Component[]) popup
							.getComponentsByKey(".popupDaysOfMonth"))[i];
					if (c.isFocusTraversable())
						popup.getClientController().activate(c, e);
				} else {
					popup.getClientController().activate(
							popup.getClientController().findPreviousFocusable(e.getComponent()), e);
				}
			}
		}
		if (e.getKeyCode() == KeyEvent.VK_DOWN) {
			e.consume();
			if (((ActionComponent) e.getComponent()).getHint() == null)
				popup.getClientController().activate(
						popup.getClientController().findNextFocusable(e.getComponent()), e);
			else {
				// One week down is the index plus 7. From hint 38 the target 45 is past the last
				// cell 41, so focus goes to the next focusable component.
				int i = Integer.parseInt(((ActionComponent) e.getComponent()).getHint()) + 7;
				if (i < 42) {
					Component c = ((Component[]) (Component[]) popup
							.getComponentsByKey(".popupDaysOfMonth"))[i];
					if (c.isFocusTraversable())
						popup.getClientController().activate(c, e);
				} else {
					popup.getClientController().activate(
							popup.getClientController().findNextFocusable(e.getComponent()), e);
				}
			}
		}
	}
}
