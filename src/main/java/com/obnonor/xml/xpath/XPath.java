package com.obnonor.xml.xpath;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.util.Vector;

/**
 * A compiled XPath expression. A context may be a {@link Document}, an
 * {@link Element}, an {@link Attribute}, a {@link Text} or a Vector of these.
 */
public interface XPath
{
    public Vector evaluate(Element contextNode);

    public Vector evaluate(Document contextNode);

    public Vector evaluate(Object contextNode);

    public Element evaluateAsElement(Object contextNode);

    public String evaluateAsString(Object contextNode);

    public boolean evaluateAsBoolean(Object contextNode);

    public double evaluateAsDouble(Object contextNode);

    public int evaluateAsInteger(Object contextNode);

    public String getExpression();
}
