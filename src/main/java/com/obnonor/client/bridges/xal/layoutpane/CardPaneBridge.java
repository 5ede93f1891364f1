/*
 * Drives a card layout. The show attribute selects the visible card by name, other attributes go
 * to the superclass, and each child is registered under its card-name attribute.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.xal.ContainerBridge;
import com.obnonor.client.tags.xal.LayoutPaneBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.SwitchableCardLayout;

public class CardPaneBridge
    extends LayoutPaneBridge
    implements XalTokens
{

    public CardPaneBridge()
    {
    }

    protected void createLayoutManager()
    {
        setLayoutManager(new SwitchableCardLayout());
    }

    public void attributeSet(AttributeChangeEvent attributechangeevent)
    {
        SwitchableCardLayout switchablecardlayout = (SwitchableCardLayout)getLayoutManager();
        String s = attributechangeevent.getName();
        String s1 = attributechangeevent.getNewValue();
        // The value is passed unconverted as the card name.
        if(s == XalTokens.SHOW)
            switchablecardlayout.showCard(s1);
        else
            super.attributeSet(attributechangeevent);
    }

    public Object getConstraintForChild(ContainerBridge containerbridge)
    {
        Element element = containerbridge.getElement();
        String s = element.getAttribute(XalTokens.CARD_NAME);
        if(s != null)
            return s;
        // A child without a card name is reported as invalid XML and registered under the literal
        // string "null", so every such child shares that one name.
        reportInvalidXmlException(XalTokens.CARD_NAME, "null", element, new AttributeConversionException("name", "non-null value", null));
        return "null";
    }
}
