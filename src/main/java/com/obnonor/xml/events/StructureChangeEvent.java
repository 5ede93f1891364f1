package com.obnonor.xml.events;

import com.obnonor.xml.Element;

/**
 * A child is added to or removed from an element, or a document's root element
 * is set or removed.
 */
public class StructureChangeEvent
{
    /** The change is a child element. */
    public static final int ELEMENT = 0;
    /** The change is a text child. */
    public static final int TEXT = 1;
    /** The change is the root element of a document (no source element). */
    public static final int ROOT = 2;

    private Element sourceElement;
    private Object change;
    private int index;
    private int type;

    /**
     * An event for the root element of a document.
     */
    public StructureChangeEvent(Element change)
    {
        this(null, change, 0, ROOT);
    }

    public StructureChangeEvent(Element sourceElement, Object change, int index, int type)
    {
        this.sourceElement = sourceElement;
        this.change = change;
        this.index = index;
        this.type = type;
    }

    /** The parent whose children change, or null for a root change. */
    public Element getSourceElement()
    {
        return sourceElement;
    }

    /** The added or removed child: an <code>Element</code> or a <code>String</code>. */
    public Object getChange()
    {
        return change;
    }

    public int getIndex()
    {
        return index;
    }

    public int getType()
    {
        return type;
    }
}
