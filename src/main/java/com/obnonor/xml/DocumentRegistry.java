package com.obnonor.xml;

/**
 * The documents of a client, by name. The UI document is named "ui".
 */
public interface DocumentRegistry
{
    public Document getUiDocument();

    public Document findDocument(String name);

    public String[] getUserDocumentNames(DocumentLocation location);
}
