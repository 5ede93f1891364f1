/*
 * Bridges panel elements to a WrapPanel. When the element is the toolbar element, the panel's
 * focus group is activated and every added child gets the toolbar class appended to its class
 * attribute. When the element is the button element, a child whose component is an ActionComponent
 * gets the button class appended on add and stripped on removal. The layoutMode attribute is
 * converted through sizeValues into a WrapPanel layout mode.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import unnamed.ActionComponent;
import unnamed.AttributeNames;
import unnamed.WrapPanel;

public class ToolbarBridge extends PanelBridge {
  /**
   * Target values handed to AttributeConverter.toIntFromEnum for the enum named by
   * AttributeNames.sizeEnumName.
   */
  private static int[] sizeValues  = { 100,  200 };

  protected void createUiComponent() {
    WrapPanel panel = new WrapPanel(getApplicationContext());
    
    if(getElement().getLocalName().equals(AttributeNames.toolbarElementName))
      panel.setFocusGroupActive(true);
    
    setUiComponent(panel);
  }
  
  public void componentBridgeAdded(StructureChangeEvent structureChangeEvt, AwtComponentBridge bridge) {
    // The inherited add runs first, and only then is the child element's class attribute edited.
    super.componentBridgeAdded(structureChangeEvt, bridge);

    final Element buttonElem = (Element) structureChangeEvt.getChange();
    
    if (getElement().getLocalName().equals(AttributeNames.toolbarElementName)) {
      String updatedClass;
      String oldClassNames = buttonElem.getAttribute(AttributeNames.classAttribute);
      // Classes are comma-joined, so "a" becomes "a," plus the toolbar class, while a null or
      // empty attribute yields the toolbar class alone. Nothing checks for an existing entry, so
      // adding the same child twice appends it twice.
      if (oldClassNames != null && !oldClassNames.equals("")) {
        updatedClass = oldClassNames + "," + AttributeNames.toolbarClassName;
      } else {
        updatedClass = AttributeNames.toolbarClassName;
      }
      buttonElem.setAttribute(AttributeNames.classAttribute, updatedClass);
    } else if(bridge.getUiComponent() instanceof ActionComponent && getElement().getLocalName().equals(AttributeNames.buttonElementName)) {
      String updatedClass;
      String oldClassNames = buttonElem.getAttribute(AttributeNames.classAttribute);
      if (oldClassNames != null && !oldClassNames.equals("")) {
        updatedClass = oldClassNames + "," + AttributeNames.buttonClassName;
      } else {
        updatedClass = AttributeNames.buttonClassName;
      }
      buttonElem.setAttribute(AttributeNames.classAttribute, updatedClass);
    }
  }
  
  public void attributeSet(AttributeChangeEvent changeEvt) {
    final String attr_name = changeEvt.getName();
    final String attr_val = changeEvt.getNewValue();
    final WrapPanel panel = (WrapPanel)getUiComponent();
    
    if (attr_name == AttributeNames.layoutModeAttribute) {
      panel.setLayoutMode(AttributeConverter.toIntFromEnum(attr_val, AttributeNames.sizeEnumName, sizeValues));
    } else super.attributeSet(changeEvt);    
  }
  
  public void componentBridgeRemoved(StructureChangeEvent structureChangeEvt, AwtComponentBridge bridge) {
    super.componentBridgeRemoved(structureChangeEvt, bridge);

    // Only the button-element case is reversed here. Children of a toolbar element keep the
    // toolbar class after removal.
    if(bridge.getUiComponent() instanceof ActionComponent && getElement().getLocalName().equals(AttributeNames.buttonElementName)) {
      final Element buttonElem = (Element) structureChangeEvt.getChange();
      final String oldClassNames = buttonElem.getAttribute(AttributeNames.classAttribute);
      
      final String updatedClass = removeClassName(oldClassNames, AttributeNames.buttonClassName);
      // If stripping the button class leaves nothing, the attribute is removed rather than set to
      // an empty string.
      if(updatedClass != null && updatedClass.length() > 0)
        buttonElem.setAttribute(AttributeNames.classAttribute, updatedClass);
      else
        buttonElem.removeAttribute(AttributeNames.classAttribute);
    }
  }
}
