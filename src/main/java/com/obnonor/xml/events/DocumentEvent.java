/*
 * Holds the name, Document and DocumentLocation given at construction, with no setters, for
 * DocumentListener callbacks that report a document being registered or unregistered.
 */
package com.obnonor.xml.events;

import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;

/**
 * A document is registered or unregistered.
 */
public class DocumentEvent
{
    private String name;
    private Document document;
    private DocumentLocation location;

    public DocumentEvent(String name, Document document, DocumentLocation location)
    {
        this.name = name;
        this.document = document;
        this.location = location;
    }

    public String getName()
    {
        return name;
    }

    public Document getDocument()
    {
        return document;
    }

    public DocumentLocation getLocation()
    {
        return location;
    }
}
