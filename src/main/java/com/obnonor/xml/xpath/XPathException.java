package com.obnonor.xml.xpath;

import com.obnonor.util.ResourceDictionary;

/**
 * Thrown for an XPath that cannot be parsed or evaluated.
 */
public class XPathException extends RuntimeException
{
    public XPathException(String message)
    {
        super(message);
    }

    public XPathException(String key, String param)
    {
        super(ResourceDictionary.getMessage(key, XPathException.class, param));
    }
}
