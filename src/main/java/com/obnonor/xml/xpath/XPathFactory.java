/*
 * Compiles each expression into a new XPathImpl on every call.
 */
package com.obnonor.xml.xpath;

/**
 * Creates {@link XPath}s.
 */
public class XPathFactory
{
    public static XPath createXPath(String expression)
    {
        return new XPathImpl(expression);
    }
}
