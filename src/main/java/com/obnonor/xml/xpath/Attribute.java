/*
 * Names an XPath-selected attribute by its owning element and name, and reads the value live from
 * that element.
 */
package com.obnonor.xml.xpath;

import com.obnonor.xml.Element;

/**
 * An attribute node in an XPath result.
 */
public class Attribute
{
    private Element parent;
    private String name;

    public Attribute(Element parent, String name)
    {
        this.parent = parent;
        this.name = name;
    }

    public Element getParent()
    {
        return parent;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return parent.getAttribute(name);
    }

    /**
     * Parents match by identity rather than equals, in line with the identity-based hashCode, so
     * two results for the same attribute of one element are equal.
     */
    public boolean equals(Object o)
    {
        return o instanceof Attribute && ((Attribute) o).parent == parent && ((Attribute) o).name.equals(name);
    }

    public int hashCode()
    {
        return System.identityHashCode(parent) ^ name.hashCode();
    }

    public String toString()
    {
        return getValue();
    }
}
