/*
 * Binds an XML element to a DateField widget. Attribute changes set its text, locale and its parse
 * and display formats, while typing, item changes, actions and state-change properties write the
 * typed text back as the TEXT attribute. createUiComponent builds the widget once and registers
 * this bridge on it. setUiComponent then gives the drop-down button, the DatePopup and every
 * navigation and day button inside the popup its own child bridge. Every fired event except
 * "onCreate" first submits the text field's contents.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.bridges.FormComponent;
import com.obnonor.client.component.calendar.DateField;
import com.obnonor.client.component.calendar.DatePopup;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;

import unnamed.ActionComponent;
import unnamed.ClientComponent;
import unnamed.ControlCallback;
import unnamed.ImageResource;
import unnamed.RichLabel;

public class DateFieldBridge extends PanelBridge implements FormComponent,
        ControlCallback, ItemListener, ActionListener, PropertyChangeListener {

    /**
     * The form value is the raw typed text, not a formatted date.
     */
    public String[] getFormValues() {
        DateField df = (DateField) getUiComponent();
        return TextFieldBridge.prepareFormValues(getElement(), df.getTypedText());
    }

    /**
     * Returns null for every URL.
     */
    public ImageResource fetchImage(String url) {
        return null;
    }

    public void onCommand(String command) {

    }

    /**
     * Same contract as the combo bridge: names and values alternate, so an odd length throws. The
     * pairs are applied with the listener detached so that attributeSet does not feed them back
     * into the widget.
     */
    public void onPropertyChanges(String[] nvPairs) {
        synchronized (getUiDocument().getDomSynchronizationObject()) {
            // Copy the name/value pairs to the element without notifying
            // this bridge.
            getElement().removeAttributeChangeListener(this);
            for (int i = 0; i < nvPairs.length;) {
                String aname = nvPairs[i++];
                String aval = nvPairs[i++];
                getElement().setAttribute(aname, aval);
            }
            getElement().addAttributeChangeListener(this);
        }
    }

    /**
     * Writes back the typed text, then fires ON_EDIT for type 1 and ON_TEXT_CHANGE for any other
     * type, passing TEXT as a parameter, which may be null.
     */
    public void onTextEvent(RichLabel src, int type) {
        ClientEvent clevt = new ClientEvent(getElement());
        DateField wid = (DateField) getUiComponent();

        String txt = wid.getTypedText();

        if (txt == null) {
            writeBackRemoveAttribute(XalTokens.TEXT);
        } else {
            writeBackAttribute(XalTokens.TEXT, txt);
        }

        clevt.setParameter(XalTokens.TEXT, txt);

        fireEvent(type == 1 ? XalTokens.ON_EDIT : XalTokens.ON_TEXT_CHANGE,
                clevt);
    }

    /**
     * Only a property named exactly "TEMP_TEXT_PROPERTY" is handled; a null new value removes
     * TEXT.
     */
    public void propertyChange(PropertyChangeEvent pevt) {
        if (pevt.getPropertyName().equals("TEMP_TEXT_PROPERTY")) {
            if (pevt.getNewValue() != null) {
                writeBackAttribute(XalTokens.TEXT, (String) pevt.getNewValue());
            } else {
                writeBackRemoveAttribute(XalTokens.TEXT);
            }
        }
    }

    /**
     * The null check keeps a second call from building another widget. The type-4 listener on the
     * text field is what delivers onTextEvent, and the state-change listener feeds propertyChange.
     */
    protected void createUiComponent() {
        if (getUiComponent() == null) {
            DateField comp = new DateField(getApplicationContext());

            setUiComponent(comp);

            comp.addActionListener(this);
            comp.addItemListener(this);
            comp.addTextListener(this);
            comp.addEditListener(this);
            comp.getTextField().addListener(this, 4);
            comp.addStateChangeListener(this);
        }
    }

    /**
     * Only the first component is taken. It must be a DateField whose popup is a DatePopup, or the
     * casts throw.
     */
    public void setUiComponent(ClientComponent component) {

        if (getUiComponent() == null) {
            DateField df = (DateField) component;

            super.setUiComponent(component);

            configureChildBridge(new ButtonBridge(), df.getButton(), "button", ".dateFieldButton");

            DatePopup popup = (DatePopup)df.getPopup();

            configureChildBridge(new PopupBridge(), popup, "popup", ".dateFieldPopup");	
            
            // Each key for a single navigation button must yield at least one component; only
            // element 0 gets a bridge, and an empty array would throw
            // ArrayIndexOutOfBoundsException.
            ActionComponent[] prevYear = (ActionComponent[]) popup.getComponentsByKey(".popupPreviousYear");
            configureChildBridge(new ButtonBridge(), prevYear[0], "button", ".popupPreviousYear");
            
            ActionComponent[] prevMonth = (ActionComponent[]) popup.getComponentsByKey(".popupPreviousMonth");
            configureChildBridge(new ButtonBridge(), prevMonth[0], "button", ".popupPreviousMonth");
            
            ActionComponent[] currentMonth = (ActionComponent[]) popup.getComponentsByKey(".popupCurrentMonth");
            configureChildBridge(new ButtonBridge(), currentMonth[0], "button", ".popupCurrentMonth");
            
            ActionComponent[] nextMonth = (ActionComponent[]) popup.getComponentsByKey(".popupNextMonth");
            configureChildBridge(new ButtonBridge(), nextMonth[0], "button", ".popupNextMonth");
            
            ActionComponent[] nextYear = (ActionComponent[]) popup.getComponentsByKey(".popupNextYear");
            configureChildBridge(new ButtonBridge(), nextYear[0], "button", ".popupNextYear");
            
            ActionComponent[] todayDate = (ActionComponent[]) popup.getComponentsByKey(".popupTodaysDate");
            configureChildBridge(new ButtonBridge(), todayDate[0], "button", ".popupTodaysDate");
            
            // Every day-of-month and day-of-week button gets its own ButtonBridge, all sharing one
            // style key; an empty array simply adds none.
            ActionComponent[] daysOfMonth = (ActionComponent[]) popup.getComponentsByKey(".popupDaysOfMonth");
            for (int i=0;i<daysOfMonth.length;i++) {
            	ActionComponent button = daysOfMonth[i];
                configureChildBridge(new ButtonBridge(), button, "button", ".popupDaysOfMonth");
            }
            
            ActionComponent[] daysOfWeek = (ActionComponent[]) popup.getComponentsByKey(".popupDaysOfWeek");
            for (int i=0;i<daysOfWeek.length;i++) {
            	ActionComponent button = daysOfWeek[i];
                configureChildBridge(new ButtonBridge(), button, "button", ".popupDaysOfWeek");
            }
            
            
        }
    }

    /**
     * Detaches the text listener, the type-4 text field listener and the state-change listener
     * before the base unload.
     */
    public void unload() {
        DateField wid = (DateField) getUiComponent();
        wid.removeTextListener(this);
        wid.getTextField().removeListener(this, 4);
        wid.removeStateChangeListener(this);
        super.unload();
    }

    public void attributeSet(AttributeChangeEvent event) {
        String aname = event.getName();
        String aval = event.getNewValue();

        DateField input = (DateField) getUiComponent();

        if (aname == XalTokens.TEXT) {
            input.setText(aval);
        } else if (aname == XalTokens.INPUT_LOCALE) {
            // The value becomes the language of a Locale with an empty country, so "de" gives new
            // Locale("de", "").
            input.setLocale(new Locale(aval, ""));
        } else if (aname == XalTokens.INPUT_FORMAT) {
            input.setParseFormat(aval);
        } else if (aname == XalTokens.OUTPUT_FORMAT) {
            input.setDisplayFormat(aval);
        } else {
            super.attributeSet(event);
        }

    }

    /**
     * Every event type except "onCreate" first submits the text field's contents, so handlers run
     * after that submission.
     */
    protected Object fireEvent(String type, String typeNS, Element target, ClientEvent evt) {
        if (!type.equals("onCreate")) {
            DateField comp = (DateField) getUiComponent();
            comp.getTextField().submitText();
        }
        return super.fireEvent(type, typeNS, target, evt);
    }

    /**
     * Writes back the typed text on item changes without firing an event.
     */
    public void itemStateChanged(ItemEvent e) {
        String txt = ((DateField) getUiComponent()).getTypedText();
        if (txt == null)
            writeBackRemoveAttribute(XalTokens.TEXT);
        else
            writeBackAttribute(XalTokens.TEXT, txt);

    }

    /**
     * Writes back the typed text, then fires ON_COMMAND with it as the TEXT parameter.
     */
    public void actionPerformed(ActionEvent e) {
        ClientEvent clevt = new ClientEvent(getElement());

        String txt = ((DateField) getUiComponent()).getTypedText();
        if (txt == null) {
            writeBackRemoveAttribute(XalTokens.TEXT);
        }else{
            writeBackAttribute(XalTokens.TEXT, txt);
        }

        clevt.setParameter(XalTokens.TEXT, txt);
        fireEvent(XalTokens.ON_COMMAND, clevt);
    }
}
