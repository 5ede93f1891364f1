package com.obnonor.client;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.XmlDocument;

import java.util.Hashtable;

/**
 * Keeps the documents of cached includes by their href. An include moves the
 * elements of its document into place, so the cache keeps and gives copies.
 */
public class DocumentCache
{
    private final Hashtable documents = new Hashtable();

    public Document getDocument(String href)
    {
        Document document = (Document) documents.get(href);
        return document == null ? null : copy(document);
    }

    public void putDocument(String href, Document document)
    {
        documents.put(href, copy(document));
    }

    private static Document copy(Document document)
    {
        return new XmlDocument((Element) document.getRootElement().deepClone(true));
    }
}
