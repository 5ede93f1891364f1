package com.obnonor.xml.events;

import com.obnonor.xml.Element;

/**
 * An attribute of an element is set or removed. For a removal the new value is null.
 */
public class AttributeChangeEvent
{
    private Element sourceElement;
    private String name;
    private String newValue;
    private String oldValue;

    public AttributeChangeEvent(Element sourceElement, String name, String newValue)
    {
        this.sourceElement = sourceElement;
        this.name = name;
        this.newValue = newValue;
    }

    public Element getSourceElement()
    {
        return sourceElement;
    }

    public String getName()
    {
        return name;
    }

    public String getNewValue()
    {
        return newValue;
    }

    public String getOldValue()
    {
        return oldValue;
    }

    public void setOldValue(String oldValue)
    {
        this.oldValue = oldValue;
    }
}
