/*
 * Binds an element to a TextFieldComponent, a RichLabel subtype. The bridge registers itself as a
 * listener with code 4 when the component is created and removes that same listener on unload. On
 * form submission it pairs the component's current text with the element's name attribute.
 */
package com.obnonor.client.bridges;

import com.obnonor.xml.Element;

import unnamed.AttributeNames;
import unnamed.RichLabel;
import unnamed.TextFieldComponent;

public class TextFieldBridge extends LabelBridge implements FormComponent {
  protected void createUiComponent() {
    RichLabel label = new TextFieldComponent(getApplicationContext());
    label.addListener(this, 4);
    setUiComponent(label);
  }
  
  public RichLabel getLabelComponent() {
    return (RichLabel)getUiComponent();
  }
  
  public void unload() {
    getLabelComponent().removeListener(this, 4);
    super.unload();
  }
  
  protected void parseInitialAttributes(Element elem) {
    // This runs before the inherited parse, so the editor type is already set when the other
    // initial attributes are applied.
    getLabelComponent().setEditorType(elem.getLocalName());
  
    super.parseInitialAttributes(elem);
  }
  
  /**
   * A null value becomes the empty string. With a secondary name of "b" the result is [name,
   * value, "b", value], so both names submit the same text.
   */
  public static String[] prepareFormValues(Element elem, String value) {
    if (value == null) { value = ""; }
  
    String secondName = elem.getAttribute(AttributeNames.secondaryNameAttribute);
    String[] values = new String[secondName == null ? 2 : 4];
    values[0] = elem.getAttribute(AttributeNames.nameAttribute);
    values[1] = value;
    if (secondName != null) {
      values[2] = secondName;
      values[3] = value;
    }
    
    return values;
  }
  
  public String[] getFormValues() {
    return prepareFormValues(getElement(), getLabelComponent().getText());
  }
  
  protected boolean setComponentAttribute(RichLabel label, String attr_name, String attr_val) {
    if (attr_name == AttributeNames.textAttribute) {
      if (_textIsNode) return false;
      label.setRawText(attr_val);
      return true;
    }
  
    return super.setComponentAttribute(label, attr_name, attr_val);
  }
}
