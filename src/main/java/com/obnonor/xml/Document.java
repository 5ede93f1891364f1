/*
 * Declares an XML document tree: its root, element creation with an optional prefix and namespace,
 * lookup by id, serialization with or without auto-assigned ids, and attribute and structure
 * listeners. XmlUpdate holds the synchronization object while it applies a whole modifications
 * element.
 */
package com.obnonor.xml;

import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeListener;

/**
 * An XML document.
 */
public interface Document
{
    public Element getRootElement();

    public void setRootElement(Element element);

    public Element createElement(String localName);

    public Element createElement(String localName, String namespaceUri);

    public Element createElement(String localName, String prefix, String namespaceUri);

    public Element getElementById(String id);

    /** The object to synchronize on around every change of the tree. */
    public Object getDomSynchronizationObject();

    public String toXml(boolean indent);

    public String toXmlWithoutAutoAssignedIds(boolean indent);

    public void addAttributeChangeListener(AttributeChangeListener listener);

    public boolean removeAttributeChangeListener(AttributeChangeListener listener);

    public void addStructureChangeListener(StructureChangeListener listener);

    public boolean removeStructureChangeListener(StructureChangeListener listener);
}
