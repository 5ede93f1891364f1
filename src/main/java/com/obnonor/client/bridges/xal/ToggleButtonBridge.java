/*
 * Connects a RadioButton component to a checkBox, radioButton or checkBoxMenuItem element.
 * Attribute changes set the button's group, selection and images, and item changes write the
 * selected attribute back and fire onSelect and onStateChange. Radio groups are named FocusChain
 * stores of the session. A button joins a store when its group attribute is set and leaves it on
 * unload, and the store is dropped once empty.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.FormComponent;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import unnamed.FocusChain;
import unnamed.RadioButton;

/**
 * Bridge for the XAL checkBox, radioButton and checkBoxMenuItem tags.
 */
public class ToggleButtonBridge extends ButtonBridge implements ItemListener, FormComponent
{
    /**
     * Interned so that the identity tests in attributeSet and onAttributeRemoved match attribute
     * names that are the same interned instances.
     */
    private static final String radioButtonType = "radioButton".intern();
    private static final String checkBoxType = "checkBox".intern();
    private static final String checkBoxMenuItemType = "checkBoxMenuItem".intern();
    private static final String groupName = "group".intern();
    private static final String imageSelectedName = "imageSelected".intern();

    public void unload()
    {
        ((RadioButton) getUiComponent()).removeItemListener(this);

        // Leave the group and drop it from the session once it is empty.
        Element elem = getElement();
        if (elem != null)
        {
            String group = elem.getAttribute(groupName);
            if (group != null)
            {
                FocusChain fc = ((ClientSessionImpl) getSession()).getFocusChains().getNamedStore(group);
                fc.remove((RadioButton) getUiComponent());
                // The store is removed from the session only after its last button has left.
                if (fc.isEmpty())
                    ((ClientSessionImpl) getSession()).getFocusChains().removeNamedStore(group);
            }
        }

        super.unload();
    }

    protected void createUiComponent()
    {
        // The null test makes a repeated call keep the existing button, so its listeners are not
        // registered twice.
        if (getUiComponent() == null)
        {
            RadioButton radioButton = new RadioButton(getApplicationContext());
            setUiComponent(radioButton);

            radioButton.addActionListener(this);
            radioButton.addItemListener(this);

            setType(radioButton);
        }
    }

    protected void setType(RadioButton radioButton)
    {
        String localName = getElement().getLocalName();
        // Each tag name picks its own state code; any other name leaves the button's state as it
        // was created.
        if (localName.equals(checkBoxType))
            radioButton.setState(5);
        else if (localName.equals(radioButtonType))
            radioButton.setState(4);
        else if (localName.equals(checkBoxMenuItemType))
            radioButton.setState(7);
    }

    public void attributeSet(AttributeChangeEvent event)
    {
        String name = event.getName();
        String value = event.getNewValue();
        RadioButton radioButton = (RadioButton) getUiComponent();

        // Setting group adds the button to the session's store of that name.
        if (name == groupName)
            ((ClientSessionImpl) getSession()).getFocusChains().getNamedStore(value).add(radioButton);
        else if (name == SELECTED)
            radioButton.setSelected(value.equals(TRUE), false);
        else if (name == IMAGE)
            setImage(value, 4);
        else if (name == imageSelectedName)
            setImage(value, 5);
        else if (name == IMAGE_ROLLOVER)
            setImage(value, 6);
        else if (name == IMAGE_DISABLED)
            setImage(value, 7);
        else
            super.attributeSet(event);
    }

    public void onAttributeRemoved(AttributeChangeEvent event)
    {
        String name = event.getName();

        if (name == SELECTED)
            ((RadioButton) getUiComponent()).setSelected(false, false);
        else if (name == IMAGE)
        {
            // Only the removal of the plain image also refreshes the styles.
            setImage(null, 4);
            refreshStyles();
        }
        else if (name == imageSelectedName)
            setImage(null, 5);
        else if (name == IMAGE_ROLLOVER)
            setImage(null, 6);
        else if (name == IMAGE_DISABLED)
            setImage(null, 7);
        else
            super.onAttributeRemoved(event);
    }

    public void itemStateChanged(ItemEvent evt)
    {
        ClientEvent clientEvent = new ClientEvent(getElement());

        // An item of "internal_event" marks a change the code made itself: the selected attribute
        // is still written back, but neither onSelect nor onStateChange is fired.
        boolean internalEvent = "internal_event".equals(evt.getItem());

        // A deselection fires only onStateChange; a selection fires onSelect and then
        // onStateChange, both with the same event and its selected parameter.
        if (evt.getStateChange() == ItemEvent.DESELECTED)
        {
            clientEvent.setParameter(SELECTED, FALSE);
            writeBackRemoveAttribute(SELECTED);
        }
        else
        {
            clientEvent.setParameter(SELECTED, TRUE);
            writeBackAttribute(SELECTED, TRUE);
            if (!internalEvent)
                fireEvent(ON_SELECT, clientEvent);
        }

        // fire the change event unless the change is internal
        if (!internalEvent)
            fireEvent(ON_STATE_CHANGE, clientEvent);
    }

    protected void resetImages()
    {
        Element element = getElement();
        // The order of names gives image slots 4 to 7, the same slots attributeSet uses:
        // imageSelected, the second name, goes to 4 + 1 = 5.
        String[] names = { IMAGE, imageSelectedName, IMAGE_ROLLOVER, IMAGE_DISABLED };
        for (int i = 0; i < names.length; i++)
        {
            String src = element.getAttribute(names[i]);
            if (src != null)
                setImage(src, 4 + i);
        }
        super.resetImages();
    }

    public String[] getFormValues()
    {
        RadioButton radioButton = (RadioButton) getUiComponent();
        // The form value is the TRUE or FALSE text of the current selection, with the element's
        // names from prepareFormValues.
        return TextFieldBridge.prepareFormValues(getElement(), radioButton.isSelected() ? TRUE : FALSE);
    }
}
