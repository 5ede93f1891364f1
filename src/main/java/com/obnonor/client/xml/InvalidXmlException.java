package com.obnonor.client.xml;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.xml.Element;

/**
 * Thrown for markup that the client cannot use. The first argument is a message key.
 */
public class InvalidXmlException extends ObnonorException
{
    public InvalidXmlException(String key, String[] params)
    {
        super(key, params, null);
    }

    /**
     * Renders an element for an error message ("" for null).
     */
    public static String toString(Element element)
    {
        return element == null ? "" : element.toXmlWithoutAutoAssignedIds(true);
    }
}
