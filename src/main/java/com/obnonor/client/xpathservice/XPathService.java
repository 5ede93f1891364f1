/*
 * Declares XPath evaluation in six result forms: a Vector of matches, a string, an int, a double,
 * a boolean and a single Element. Each form comes in four overloads that differ only in the base:
 * none, an Element, a whole Document, or a node set given as a Vector.
 */
package com.obnonor.client.xpathservice;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.util.Vector;

/**
 * XPath queries over the UI and data documents. The forms without a base
 * evaluate against the source element of the current client event.
 */
public interface XPathService {

    Vector evaluate(String sXPathExpression);

    Vector evaluate(String sXPathExpression, Element baseNode);

    Vector evaluate(String sXPathExpression, Document baseDoc);

    /**
     * Because evaluate itself returns a Vector, its result can be passed back here as the base of
     * a further query.
     */
    Vector evaluate(String sXPathExpression, Vector baseNodeSet);

    String evaluateAsString(String sXPathExpression);

    String evaluateAsString(String sXPathExpression, Element baseNode);

    String evaluateAsString(String sXPathExpression, Document baseDoc);

    String evaluateAsString(String sXPathExpression, Vector baseNodeSet);

    int evaluateAsInteger(String sXPathExpression);

    int evaluateAsInteger(String sXPathExpression, Document baseDoc);

    int evaluateAsInteger(String sXPathExpression, Element baseNode);

    int evaluateAsInteger(String sXPathExpression, Vector baseNodeSet);

    double evaluateAsDouble(String sXPathExpression);

    double evaluateAsDouble(String sXPathExpression, Document baseDoc);

    double evaluateAsDouble(String sXPathExpression, Element baseNode);

    double evaluateAsDouble(String sXPathExpression, Vector baseNodeSet);

    boolean evaluateAsBoolean(String sXPathExpression);

    boolean evaluateAsBoolean(String sXPathExpression, Document baseDoc);

    boolean evaluateAsBoolean(String sXPathExpression, Element baseNode);

    boolean evaluateAsBoolean(String sXPathExpression, Vector baseNodeSet);

    /**
     * Unlike evaluate, the element forms give back one Element rather than a Vector, so the caller
     * learns nothing of how many nodes matched.
     */
    Element evaluateAsElement(String sXPathExpression);

    Element evaluateAsElement(String sXPathExpression, Document baseDoc);

    Element evaluateAsElement(String sXPathExpression, Element baseNode);

    Element evaluateAsElement(String sXPathExpression, Vector baseNodeSet);
}
