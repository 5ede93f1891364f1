package com.obnonor.xml;

/**
 * Thrown when the parsed input holds no element at all.
 */
public class EmptyDocumentException extends ParserException
{
    public EmptyDocumentException(String key)
    {
        super(key);
    }
}
