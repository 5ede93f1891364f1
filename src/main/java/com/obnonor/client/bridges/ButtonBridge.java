/*
 * Turns button-like elements into an ActionComponent and keeps the two in step. createUiComponent
 * builds the component once, registers this bridge as its action listener and tunes it by tag
 * name; each action then fires EVENT_ACTION on the element. Attribute changes set images, command,
 * target, group, click emulation and accelerator, while the default-button flag is mirrored into
 * the element's class list. unload unhooks the listener and key bindings before the inherited
 * unload.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.ActionComponent;
import unnamed.AttributeNames;
import unnamed.KeyBindingManager;

public class ButtonBridge extends LabelBridge implements ActionListener, AttributeNames
{
  /**
   * Interned so the identity test in attributeSet matches the name carried by the event.
   */
  private static final String focusOnActivationAttribute = "focusOnActivation".intern();
  
  protected void createUiComponent()
  {
    // Later calls keep the existing component, so the listener is added only once.
    if (getUiComponent() == null) {
      ActionComponent component = new ActionComponent(getApplicationContext());
      setUiComponent(component);
      component.addActionListener(this);
      
      // Submit tags get state 6 and are not focusable, push buttons are not focusable, "link" gets
      // state 2, and other tags keep the component defaults.
      if (getElement().getLocalName().equals(AttributeNames.TAG_SUBMIT)) {
        component.setState(6);
        component.setFocusable(false);
        component.setFocusable(false);
      } else if (getElement().getLocalName().equals(AttributeNames.TAG_PUSH_BUTTON)) {
        component.setFocusable(false);
      } else if (getElement().getLocalName().equals("link")) {
        component.setState(2);
      }
    }
  }
  
  public void unload() {
    ActionComponent component = (ActionComponent) getUiComponent();
    component.removeActionListener(this);
    // Key bindings are dropped only when an event dispatcher exists.
    KeyBindingManager kbm = getApplicationContext().getEventDispatcher();
    if (kbm != null) {
      kbm.unbindMnemonic(component);
      kbm.unbindOwner(component);
    }
    super.unload();
  }
  
  public void actionPerformed(ActionEvent aEvt) {
    fireEvent(EVENT_ACTION, null);
  }
  
  private void setDefaultButton(boolean b)
  {
    // Acts only when the flag changes, so setting true twice adds ".defaultButton" once; true
    // prepends it to the class attribute and false removes it.
    if (((ActionComponent)getUiComponent()).isDefaultButton() != b)
    {
      ((ActionComponent)getUiComponent()).setDefaultButton(b);
      String classes = getElement().getAttribute(ATTR_CLASS);
      if (b) {
        classes = PanelBridge.prependClassName(classes, ".defaultButton");
      } else {
        classes = PanelBridge.removeClassName(classes, ".defaultButton");
      }
      // Without an owner document the component flag changes but the class attribute is left as it
      // was; otherwise it is written under the DOM lock with the synchronization state pushed
      // false and restored in finally.
      if (getElement().getOwnerDocument() != null) {
        synchronized (getElement().getOwnerDocument().getDomSynchronizationObject()) {
          try {
            ThreadBasedSynchronizer.pushSynchronizationState(false);
            getElement().setAttribute(ATTR_CLASS, classes);
          } finally {
            ThreadBasedSynchronizer.popSynchronizationState(false);
          }
        }
      }
    }
  }
    
  public void attributeSet(AttributeChangeEvent aEvt)
  {
    String name = aEvt.getName();
    String value = aEvt.getNewValue();
    
    if (name == ATTR_NORMAL_IMAGE) {
      setImage(value, 2);
    } else if (name == ATTR_PRESSED_IMAGE) {
      setImage(value, 3);
    } else if (name == ATTR_DEFAULT_BUTTON) {
      setDefaultButton(AttributeConverter.toBoolean(value));
    } else if (name == ATTR_COMMAND) {
      ActionComponent c = (ActionComponent)getUiComponent();
      c.setCommand(value, false);
    } else if (name == ATTR_TARGET) {
       ActionComponent c = (ActionComponent)getUiComponent();
       c.setTarget(value);
    } else if (name == ATTR_GROUP) {
      ActionComponent c = (ActionComponent)getUiComponent();
      c.setGroup(value);
    } else if (name == focusOnActivationAttribute) {
      ActionComponent c = (ActionComponent) getUiComponent();
      c.setClickEmulation(AttributeConverter.toBoolean(value));
    } else if (name == ATTR_MNEMONIC) {
      int vkCode = KeyBindingManager.keyCodeFor(value);
      // A key code of 0 leaves the current accelerator unchanged.
      if (vkCode != 0) {
        ActionComponent c = (ActionComponent)getUiComponent();
        c.setAcceleratorKey(vkCode);
      }
    } else {
      super.attributeSet(aEvt);
    }
  }
    
  public void onAttributeRemoved(AttributeChangeEvent aEvt)
  {
    String name = aEvt.getName();
    
    // Kept outside the else chain, so removing the default-button attribute also reaches
    // super.onAttributeRemoved after clearing the flag.
    if (name == ATTR_DEFAULT_BUTTON) {
      setDefaultButton(false);
    }
    
    if (name == ATTR_NORMAL_IMAGE) {
      setImage(null, 2);
    } else if (name == ATTR_PRESSED_IMAGE) {
      setImage(null, 3);
    } else if (name == ATTR_COMMAND) {
      ActionComponent c = (ActionComponent)getUiComponent();
      c.setCommand(null, false);
    } else {
      super.onAttributeRemoved(aEvt);
    }
  }
    
  protected void resetImages()
  {
    // Reapplies the normal and pressed images to slots 2 and 3 when their attributes exist,
    // leaving a slot alone when absent, before the inherited reset.
    Element element = getElement();
    String value = element.getAttribute(ATTR_NORMAL_IMAGE);
    if (value != null) {
      setImage(value, 2);
    }
    value = element.getAttribute(ATTR_PRESSED_IMAGE);
    if (value != null) {
      setImage(value, 3);
    }
    super.resetImages();
  }
}
