package com.obnonor.client;

import com.obnonor.xml.Document;

import java.util.Hashtable;

/**
 * Keeps the documents of cached includes by their href.
 */
public class DocumentCache
{
    private final Hashtable documents = new Hashtable();

    public Document getDocument(String href)
    {
        return (Document) documents.get(href);
    }

    public void putDocument(String href, Document document)
    {
        documents.put(href, document);
    }
}
