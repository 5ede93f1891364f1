package com.obnonor.xml;

/**
 * Provides the documents (datasets) of a client.
 */
public interface DocumentProvider
{
}
