/*
 * Bridges a card-layout element to a SwitchableCardLayout: the show-card attribute switches the
 * visible card by name, and each child's name attribute is its card constraint.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.AttributeNames;
import unnamed.SwitchableCardLayout;

public class CardLayoutBridge extends LayoutBridge implements AttributeNames
{
  protected void createLayoutManager() {
    setLayoutManager(new SwitchableCardLayout());
  }
  
  public void attributeSet(AttributeChangeEvent aEvt)
  {
    SwitchableCardLayout layout = (SwitchableCardLayout)getLayoutManager();
    String name = aEvt.getName();
    String value = aEvt.getNewValue();
    if (name == ATTR_SHOW_CARD)
      layout.showCard(value);
  }
  
  public Object getConstraintForChild(ContainerBridge child) {
    
    Element childElem = child.getElement();
    String name = childElem.getAttribute(ATTR_NAME);
    
    // A child without a name is reported and given the literal name "null", so every unnamed child
    // shares that one card name.
    if(name==null){
      reportInvalidXmlException(ATTR_NAME,"null",childElem,new AttributeConversionException("name","non-null value",null));
      name = "null";
    }
    
    return name;
  }
}
