/*
 * Connects a DateField component to its XML element. createUiComponent builds the field and
 * registers this bridge for text and state changes. setUiComponent wraps the field's button, its
 * popup and every navigation and day button in the popup in child bridges. Typed text goes back to
 * the text attribute through onTextEvent and propertyChange. attributeSet applies four attributes
 * to the field (text, input locale, input format and output format) and passes the others to the
 * superclass.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.component.calendar.DateField;
import com.obnonor.client.component.calendar.DatePopup;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;

import unnamed.ActionComponent;
import unnamed.AttributeNames;
import unnamed.ClientComponent;
import unnamed.ControlCallback;
import unnamed.ImageResource;
import unnamed.RichLabel;

public class DateFieldBridge extends PanelBridge
implements FormComponent, ControlCallback, PropertyChangeListener {

	/**
	 * Uses the same helper as the text field bridge, fed with the typed text, so form values are
	 * prepared the same way.
	 */
	public String[] getFormValues() {
		DateField field = (DateField)getUiComponent();
		String text = field.getTypedText();
		return TextFieldBridge.prepareFormValues(getElement(), text);
	}


	public ImageResource fetchImage(String id) {
		return null;
	}

	public void onCommand(String name) {
	}

	/**
	 * Same pairing rule as the combo box bridge: the length must be even, and the listener stays
	 * off and the DOM lock is held during the writes.
	 */
	public void onPropertyChanges(String[] properties) {
		int i = 0;

		synchronized (getUiDocument().getDomSynchronizationObject()) {
			getElement().removeAttributeChangeListener(this);
			while (i < properties.length) {
				String name = properties[i++];
				String val = properties[i++];
				getElement().setAttribute(name, val);
			}
			getElement().addAttributeChangeListener(this);
		}
	}



	/**
	 * Fires two events in order: TEXT_EVENT with the text, then ON_VALIDATE, whose value parameter
	 * is the string "true" or "false" taken from isValidDate.
	 */
	public void onTextEvent(RichLabel source, int intEventType) {
		String text = ((DateField)getUiComponent()).getTypedText();
		if (text == null) {
			this.writeBackRemoveAttribute(AttributeNames.TEXT_ATTR);
		} else {
			this.writeBackAttribute(AttributeNames.TEXT_ATTR, text);
		}

		ClientEvent xoEvent = new ClientEvent(getElement());
		xoEvent.setParameter(AttributeNames.TEXT_ATTR, text);

		fireEvent(AttributeNames.TEXT_EVENT, xoEvent);

		xoEvent = new ClientEvent(getElement());
		xoEvent.setParameter(AttributeNames.VALUE_ATTR, ((DateField)getUiComponent()).isValidDate() ? "true" : "false");

		fireEvent(XalTokens.ON_VALIDATE, xoEvent);
	}

	/*
	 * Writes the temporary text back to the element.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Only the property named TEMP_TEXT_PROPERTY is handled; a null new value removes the text
		// attribute.
		if (evt.getPropertyName().equals("TEMP_TEXT_PROPERTY")) {
			if (evt.getNewValue() != null) {
				writeBackAttribute(AttributeNames.TEXT_ATTR, (String)evt.getNewValue());
			} else {
				writeBackRemoveAttribute(AttributeNames.TEXT_ATTR);
			}
		}
	}

	protected void createUiComponent() {
		if (getUiComponent() == null) {
			DateField comp = new DateField(getApplicationContext());
			setUiComponent(comp);
			comp.addTextListener(this);
			comp.addStateChangeListener(this);
		}
	}

	/**
	 * Does its wiring only on the first call. Each of the six navigation key lookups must return
	 * at least one component, since index 0 is read without a check. The day-of-month and
	 * day-of-week keys get one button bridge per component, all with the same key.
	 */
	public void setUiComponent(ClientComponent component) {
		if (getUiComponent() == null) {
			DateField field = (DateField)component;
			super.setUiComponent(component);

			ButtonBridge button = new ButtonBridge();
			configureChildBridge(button, field.getButton(), "button", ".dateFieldButton");

			DatePopup popup = (DatePopup)field.getPopup();

			PopupBridge popupBridge = new PopupBridge();
			configureChildBridge(popupBridge, popup, "popup", ".dateFieldPopup");

			ActionComponent dateButton = ((ActionComponent[])popup.getComponentsByKey(".popupPreviousYear"))[0];
			button = new ButtonBridge();
			configureChildBridge(button, dateButton, "button", ".popupPreviousYear");

			dateButton = ((ActionComponent[])popup.getComponentsByKey(".popupPreviousMonth"))[0];
			button = new ButtonBridge();
			configureChildBridge(button, dateButton, "button", ".popupPreviousMonth");

			dateButton = ((ActionComponent[])popup.getComponentsByKey(".popupCurrentMonth"))[0];
			button = new ButtonBridge();
			configureChildBridge(button, dateButton, "button", ".popupCurrentMonth");

			dateButton = ((ActionComponent[])popup.getComponentsByKey(".popupNextMonth"))[0];
			button = new ButtonBridge();
			configureChildBridge(button, dateButton, "button", ".popupNextMonth");

			dateButton = ((ActionComponent[])popup.getComponentsByKey(".popupNextYear"))[0];
			button = new ButtonBridge();
			configureChildBridge(button, dateButton, "button", ".popupNextYear");

			dateButton = ((ActionComponent[])popup.getComponentsByKey(".popupTodaysDate"))[0];
			button = new ButtonBridge();
			configureChildBridge(button, dateButton, "button", ".popupTodaysDate");

			ActionComponent[] dayButtons = (ActionComponent[])popup.getComponentsByKey(".popupDaysOfMonth");
			for (int i = 0; i < dayButtons.length; i++) {
				dateButton = dayButtons[i];
				button = new ButtonBridge();
				configureChildBridge(button, dateButton, "button", ".popupDaysOfMonth");
			}

			dayButtons = (ActionComponent[])popup.getComponentsByKey(".popupDaysOfWeek");
			for (int i = 0; i < dayButtons.length; i++) {
				dateButton = dayButtons[i];
				button = new ButtonBridge();
				configureChildBridge(button, dateButton, "button", ".popupDaysOfWeek");
			}

		}
	}

	/**
	 * Removes the text, text-field and state listeners before the superclass unloads.
	 */
	public void unload() {
		DateField field = (DateField)getUiComponent();
		field.removeTextListener(this);
		field.getTextField().removeListener(this, 4);
		field.removeStateChangeListener(this);
		super.unload();
	}

	public void attributeSet(AttributeChangeEvent evt) {
		String attrName = evt.getName();
		String attrVal = evt.getNewValue();

		DateField field =(DateField)getUiComponent();
		// Names are matched with ==, and each handled name returns early, so the superclass never
		// sees it.
		if (attrName == XalTokens.TEXT) {
			field.setText(attrVal);
			return;
		}
		if (attrName == XalTokens.INPUT_LOCALE) {
			// Only the language part is set, so "de" becomes a Locale with language de and an
			// empty country.
			field.setLocale(new Locale(attrVal, ""));
			return;
		}
		if (attrName == XalTokens.INPUT_FORMAT) {
			field.setParseFormat(attrVal);
			return;
		}
		if (attrName == XalTokens.OUTPUT_FORMAT) {
			field.setDisplayFormat(attrVal);
			return;
		}

		super.attributeSet(evt);
	}

	/**
	 * As in the combo box bridge, the typed text is submitted before any event except onCreate.
	 */
	protected Object fireEvent(String eventName, String eventUri, Element currentTarget, ClientEvent event) {
		if (!eventName.equals("onCreate")) {
			((DateField)getUiComponent()).getTextField().submitText();
		}
		return super.fireEvent(eventName, eventUri, currentTarget, event);
	}



}
