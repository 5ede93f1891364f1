package com.obnonor.xml.xpath;

import java.util.Vector;

/**
 * The nodes or values an XPath evaluates to.
 */
public class XPathResult extends Vector
{
    public XPathResult()
    {
        super();
    }

    public XPathResult(int initialCapacity)
    {
        super(initialCapacity);
    }
}
