package com.obnonor.xml.events;

/**
 * Listens to documents being registered and unregistered.
 */
public interface DocumentListener
{
    /**
     * Which method is called tells registration apart from unregistration.
     */
    public void onDocumentRegistered(DocumentEvent event);

    public void onDocumentUnregistered(DocumentEvent event);
}
