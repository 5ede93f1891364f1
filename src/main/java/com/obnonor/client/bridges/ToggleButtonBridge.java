/*
 * Bridges checkBox, radioButton and checkBoxMenuItem elements to one RadioButton component, whose
 * state code is chosen from the element's local name. Group membership lives in named FocusChain
 * stores on the ClientSessionImpl session: setting the group attribute adds the button, and unload
 * removes it and deletes the store once it is empty. Selection flows both ways. Attribute changes
 * call setSelected with a second argument of false, and item events from the component write the
 * selected attribute back and fire select and change events.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import unnamed.AttributeNames;
import unnamed.FocusChain;
import unnamed.RadioButton;

public class ToggleButtonBridge extends ButtonBridge implements ItemListener, FormComponent {
  /**
   * These are the local names matched in setType. Any other local name leaves the button's state
   * code unchanged.
   */
  private final static String radioButtonType = ("radioButton").intern();
  private final static String checkBoxType = ("checkBox").intern();
  private final static String checkBoxMenuItemType = ("checkBoxMenuItem").intern();
  
  public void unload() {
    ((RadioButton)getUiComponent()).removeItemListener(this);
  
    // Leave the group and drop it from the session once it is empty.
    Element elem = getElement();
    // Group cleanup reads the element's group attribute, so it is skipped when no element is
    // attached.
    if (elem != null) {
      String groupName = elem.getAttribute(AttributeNames.groupAttribute);
      if (groupName != null) {
        // Looks up the chain by the same group name that attributeSet used to add the button.
        FocusChain fc = ((ClientSessionImpl)getSession()).getFocusChains().getNamedStore(groupName);
        fc.remove((RadioButton)getUiComponent());
        if (fc.isEmpty())
          ((ClientSessionImpl)getSession()).getFocusChains().removeNamedStore(groupName);
      }
    }
  
    super.unload();
  }
  
  protected void createUiComponent() {
    // The guard means a second call keeps the existing component and does not register the action
    // and item listeners twice.
    if (getUiComponent() == null) {
      RadioButton radioButton = new RadioButton(getApplicationContext());
      setUiComponent(radioButton);
  
      radioButton.addActionListener(this);
      radioButton.addItemListener(this);
  
      // setType reads getElement(), so an element must be attached before createUiComponent runs.
      setType(radioButton);
    }
  }
  
  protected void setType(RadioButton radioButton) {
    String localName = getElement().getLocalName();
    if (localName.equals(checkBoxType))
      radioButton.setState(5);
    else if (localName.equals(radioButtonType))
      radioButton.setState(4);
    else if (localName.equals(checkBoxMenuItemType))
      radioButton.setState(7);
  }

  public void attributeSet(AttributeChangeEvent changeEvt) {
    final String attr_name = changeEvt.getName();
    final String attr_val = changeEvt.getNewValue();
    final RadioButton radioButton = (RadioButton)getUiComponent();
    
    if (attr_name == AttributeNames.groupAttribute) {
      // Add button to a fc in the session via a string
      ((ClientSessionImpl)getSession()).getFocusChains().getNamedStore(attr_val).add(radioButton);
    } else if (attr_name == AttributeNames.selectedAttribute) {
      // Any value other than AttributeNames.trueValue deselects, and a null value would throw
      // here.
      if (attr_val.equals(AttributeNames.trueValue))
        radioButton.setSelected(true, false);
      else
        radioButton.setSelected(false, false);
    } else if (attr_name == AttributeNames.imageAttribute) {
      // The image slot codes 4 to 7 pair with the normal, selected, rollover and disabled image
      // attributes, matching onAttributeRemoved and resetImages.
      setImage(attr_val, 4);
    } else if (attr_name == AttributeNames.imageSelectedAttribute) {
      setImage(attr_val, 5);
    }  else if (attr_name == AttributeNames.imageRolloverAttribute) {
      setImage(attr_val, 6);
    } else if (attr_name == AttributeNames.imageDisabledAttribute) {
      setImage(attr_val, 7);
    } else {
      super.attributeSet(changeEvt);
    }
  }
  
  public void onAttributeRemoved(AttributeChangeEvent changeEvt) {
    final String attr_name = changeEvt.getName();

    if (attr_name == AttributeNames.selectedAttribute) {
      ((RadioButton)getUiComponent()).setSelected(false, false);
    } else if (attr_name == AttributeNames.imageAttribute) {
      // Only removal of the normal image also calls refreshStyles.
      setImage(null, 4);
      refreshStyles();
    } else if (attr_name == AttributeNames.imageSelectedAttribute) {
      setImage(null, 5);
    }  else if (attr_name == AttributeNames.imageRolloverAttribute) {
      setImage(null, 6);
    } else if (attr_name == AttributeNames.imageDisabledAttribute) {
      setImage(null, 7);
    } else {
      super.onAttributeRemoved(changeEvt);
    }
  }
  
  /**
   * The selection state is always written back to the element. An item equal to the string
   * "internal_event" marks a change made by code, and such changes fire no select or change event.
   */
  public void itemStateChanged(ItemEvent evt) {
    final ClientEvent clientEvent = new ClientEvent(getElement());
    
    boolean internalEvent = false;
    if ((evt.getItem() != null)  && (evt.getItem() instanceof String) && "internal_event".equals(evt.getItem())) {
      internalEvent = true;
    }
    
    // Deselection removes the selected attribute rather than writing false, and it fires no select
    // event.
    if(evt.getStateChange() == ItemEvent.DESELECTED) {
      clientEvent.setParameter(AttributeNames.selectedAttribute, AttributeNames.falseValue);
      writeBackRemoveAttribute(AttributeNames.selectedAttribute);
    } else {
      clientEvent.setParameter(AttributeNames.selectedAttribute, AttributeNames.trueValue);
      writeBackAttribute(AttributeNames.selectedAttribute, AttributeNames.trueValue);
      // Select fires before change, and both carry the same clientEvent with selected set to the
      // true value.
      if(!internalEvent) {
        fireEvent(AttributeNames.selectEvent, clientEvent);
      }
    }
    
    // fire the change event unless the change is internal
    if(!internalEvent)
    fireEvent(AttributeNames.changeEvent, clientEvent);
  }
  
  /**
   * Reapplies each of the four image slots whose attribute is present. A slot with no attribute is
   * left as it is, and the inherited reset runs last.
   */
  protected void resetImages() {
    final Element element = getElement();
    
    final String normalImageSrc = element.getAttribute(AttributeNames.imageAttribute);
    if(normalImageSrc != null) {
      setImage(normalImageSrc, 4);
    }
    
    final String imageSelectedSrc = element.getAttribute(AttributeNames.imageSelectedAttribute);
    if(imageSelectedSrc != null) {
      setImage(imageSelectedSrc, 5);
    }
    
    final String imageRolloverSrc = element.getAttribute(AttributeNames.imageRolloverAttribute);
    if(imageRolloverSrc != null) {
      setImage(imageRolloverSrc, 6);
    }
    
    final String disabledSrc = element.getAttribute(AttributeNames.imageDisabledAttribute);
    if(disabledSrc != null) {
      setImage(disabledSrc, 7);
    }
    
    super.resetImages();
  }
  
  /**
   * Same layout as TextFieldBridge.prepareFormValues, but the value comes from the button's
   * current selection rather than the attribute. For example, a selected button with secondary
   * name "b" gives [name, trueValue, "b", trueValue].
   */
  public String[] getFormValues() {
    final RadioButton radioButton = (RadioButton)getUiComponent();
    final String secondaryName = getElement().getAttribute(AttributeNames.secondaryNameAttribute);
    
    final String[] values = secondaryName != null ? new String[4] : new String[2];
    values[0] = getElement().getAttribute(AttributeNames.nameAttribute);
    values[1] = (radioButton.isSelected() ? AttributeNames.trueValue : AttributeNames.falseValue);
    if (secondaryName != null) {
      values[2] = secondaryName;
      values[3] = (radioButton.isSelected() ? AttributeNames.trueValue : AttributeNames.falseValue);
    }
    return values;
  }
}
