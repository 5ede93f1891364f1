package com.obnonor.client.bridges.xal.generic;

import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

/**
 * Attribute change passed down the bridge classes of a generic container. An
 * attribute that no bridge class handles reaches AbstractTagImpl.attributeSet,
 * which marks the event as not handled; the generic container then sets the
 * attribute as a bean property.
 */
public class GenericAttributeChangeEvent extends AttributeChangeEvent
{
    private boolean propertyHandled = true;

    public GenericAttributeChangeEvent(Element sourceElement, String name, String newValue)
    {
        super(sourceElement, name, newValue);
    }

    public boolean isPropertyHandled()
    {
        return propertyHandled;
    }

    public void setPropertyHandled(boolean propertyHandled)
    {
        this.propertyHandled = propertyHandled;
    }
}
