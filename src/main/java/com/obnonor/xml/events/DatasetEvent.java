/*
 * Carries the name and document of a dataset as it is registered or unregistered; both are fixed
 * at construction and have no setters.
 */
package com.obnonor.xml.events;

import com.obnonor.xml.Document;

/**
 * A dataset is registered or unregistered.
 */
public class DatasetEvent
{
    private String name;
    private Document document;

    public DatasetEvent(String name, Document document)
    {
        this.name = name;
        this.document = document;
    }

    public String getName()
    {
        return name;
    }

    public Document getDocument()
    {
        return document;
    }
}
