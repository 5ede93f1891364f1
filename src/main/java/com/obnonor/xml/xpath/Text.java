/*
 * Names an XPath-selected text node by its parent and child index, and keeps the value it had when
 * created.
 */
package com.obnonor.xml.xpath;

import com.obnonor.xml.Element;

/**
 * A text node in an XPath result: the text child at an index of its parent.
 */
public class Text
{
    private Element parent;
    private int index;
    private String value;

    public Text(Element parent, int index, String value)
    {
        this.parent = parent;
        this.index = index;
        this.value = value;
    }

    public Element getParent()
    {
        return parent;
    }

    public int getIndex()
    {
        return index;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Equality ignores the value: the same parent instance and index match. After tree edits shift
     * the children, an index can refer to a different child.
     */
    public boolean equals(Object o)
    {
        return o instanceof Text && ((Text) o).parent == parent && ((Text) o).index == index;
    }

    public int hashCode()
    {
        return System.identityHashCode(parent) ^ index;
    }

    public String toString()
    {
        return value;
    }
}
