package com.obnonor.xml;

import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeListener;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An XML element. Its children are <code>Element</code>s or <code>String</code>s
 * (text nodes). Local names and namespace URIs are interned, so they may be
 * compared with <code>==</code>. Every element of a document has an id
 * (<code>getAttribute("id")</code>), assigned automatically when none is given.
 */
public interface Element
{
    public Element getParent();

    /** The live list of children; clone it before changing the tree while iterating. */
    public Vector getChildren();

    public Object getChildAt(int index);

    public int getChildCount();

    public int indexOfChild(Element child);

    /** The document this element belongs to, or null when it is not attached. */
    public Document getOwnerDocument();

    /** The first text child, or null. */
    public String getFirstTextChild();

    public void appendChild(Element child);

    public void appendChild(String text);

    public void insertChildAt(int index, Element child);

    public void insertChildAt(int index, String text);

    public void removeChild(Element child);

    public void removeChild(String text);

    public Object removeChildAt(int index);

    public void replaceChildAt(int index, String text);

    /** Replaces the first text child, or appends one when there is none. */
    public void setFirstTextChild(String text);

    /** Merges adjacent text children. */
    public void normalize();

    /** Returns an unattached copy of this element, with its descendants if <code>deep</code>. */
    public Object deepClone(boolean deep);

    /** The value of the attribute, or null when it is absent. */
    public String getAttribute(String name);

    public void setAttribute(String name, String value);

    public void removeAttribute(String name);

    public Enumeration getAttributeNames();

    public int getAttributeCount();

    public String getLocalName();

    public String getNamespaceUri();

    public String getPrefix();

    public void addAttributeChangeListener(AttributeChangeListener listener);

    public boolean removeAttributeChangeListener(AttributeChangeListener listener);

    public void addStructureChangeListener(StructureChangeListener listener);

    public boolean removeStructureChangeListener(StructureChangeListener listener);

    /** The markup of this element, with the automatically assigned ids. */
    public String toXml(boolean indent);

    public String toXmlWithoutAutoAssignedIds(boolean indent);

    public String toXmlWithSimpleAttributeEncodingWithoutAutoAssignedIds(boolean indent);
}
