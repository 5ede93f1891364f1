package com.obnonor.client.bridges.xal;

import com.obnonor.client.bridges.FormComponent;
import com.obnonor.xml.Element;

import unnamed.RichLabel;
import unnamed.TextFieldComponent;

/**
 * Bridge for the XAL textField, passwordField and textArea tags.
 */
public class TextFieldBridge extends LabelBridge implements FormComponent
{
    protected void createUiComponent()
    {
        RichLabel label = new TextFieldComponent(getApplicationContext());
        label.addListener(this, 4);
        setUiComponent(label);
    }

    protected void parseInitialAttributes(Element elem)
    {
        getLabelComponent().setEditorType(elem.getLocalName());

        super.parseInitialAttributes(elem);
    }

    /**
     * Returns the form values of an element: its name (and secondary name) with the value.
     */
    public static String[] prepareFormValues(Element elem, String value)
    {
        return com.obnonor.client.bridges.TextFieldBridge.prepareFormValues(elem, value);
    }

    public String[] getFormValues()
    {
        return prepareFormValues(getElement(), getLabelComponent().getText());
    }
}
