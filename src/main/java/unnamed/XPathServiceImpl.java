/*
 * Answers XPath queries for the client session: each public overload compiles the expression with
 * XPathFactory on every call and evaluates it against an element, a document or a node set,
 * returning a node Vector, string, integer, double, boolean or single element. Overloads without a
 * base use the source of the session's current client event when that source is an element, and
 * null otherwise. The constructor registers the instance in the session's system container under
 * "XPathService".
 */
package unnamed;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.xpathservice.XPathService;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPathFactory;
import com.obnonor.xml.xpath.XPathImpl;

import java.util.Vector;

public class XPathServiceImpl
  implements XPathService
{

  /**
   * Gives access to the current client event for queries without a base.
   */
  private ClientSessionImpl session;

  public XPathServiceImpl(ClientSessionImpl session)
  {
    this.session = session;
    session.getSystemContainer().put("XPathService", this);
  }

  public Vector evaluate(String sXPathExpression)
  {
    // Runs against the current event element, which may be null.
    return evaluate(sXPathExpression, getEventElement());
  }

  public Vector evaluate(String sXPathExpression, Element baseNode)
  {
    // The Vector-returning evaluate is called on XPathImpl, so the factory result is cast to it;
    // the typed helpers below use the factory's type directly.
    return ((XPathImpl) XPathFactory.createXPath(sXPathExpression)).evaluate(baseNode);
  }

  public Vector evaluate(String sXPathExpression, Document baseDoc)
  {
    return ((XPathImpl) XPathFactory.createXPath(sXPathExpression)).evaluate(baseDoc);
  }

  public Vector evaluate(String sXPathExpression, Vector baseNodeSet)
  {
    // The base here is a node set held in a Vector.
    return ((XPathImpl) XPathFactory.createXPath(sXPathExpression)).evaluate(baseNodeSet);
  }

  public String evaluateAsString(String sXPathExpression)
  {
    return evaluateString(sXPathExpression, getEventElement());
  }

  public String evaluateAsString(String sXPathExpression, Element baseNode)
  {
    return evaluateString(sXPathExpression, baseNode);
  }

  public String evaluateAsString(String sXPathExpression, Document baseDoc)
  {
    return evaluateString(sXPathExpression, baseDoc);
  }

  public String evaluateAsString(String sXPathExpression, Vector baseNodeSet)
  {
    return evaluateString(sXPathExpression, baseNodeSet);
  }

  public int evaluateAsInteger(String sXPathExpression)
  {
    return evaluateInt(sXPathExpression, getEventElement());
  }

  public int evaluateAsInteger(String sXPathExpression, Document baseDoc)
  {
    return evaluateInt(sXPathExpression, baseDoc);
  }

  public int evaluateAsInteger(String sXPathExpression, Element baseNode)
  {
    return evaluateInt(sXPathExpression, baseNode);
  }

  public int evaluateAsInteger(String sXPathExpression, Vector baseNodeSet)
  {
    return evaluateInt(sXPathExpression, baseNodeSet);
  }

  public double evaluateAsDouble(String sXPathExpression)
  {
    return evaluateDouble(sXPathExpression, getEventElement());
  }

  public double evaluateAsDouble(String sXPathExpression, Document baseDoc)
  {
    return evaluateDouble(sXPathExpression, baseDoc);
  }

  public double evaluateAsDouble(String sXPathExpression, Element baseNode)
  {
    return evaluateDouble(sXPathExpression, baseNode);
  }

  public double evaluateAsDouble(String sXPathExpression, Vector baseNodeSet)
  {
    return evaluateDouble(sXPathExpression, baseNodeSet);
  }

  public boolean evaluateAsBoolean(String sXPathExpression)
  {
    return evaluateBoolean(sXPathExpression, getEventElement());
  }

  public boolean evaluateAsBoolean(String sXPathExpression, Document baseDoc)
  {
    return evaluateBoolean(sXPathExpression, baseDoc);
  }

  public boolean evaluateAsBoolean(String sXPathExpression, Element baseNode)
  {
    return evaluateBoolean(sXPathExpression, baseNode);
  }

  public boolean evaluateAsBoolean(String sXPathExpression, Vector baseNodeSet)
  {
    return evaluateBoolean(sXPathExpression, baseNodeSet);
  }

  public Element evaluateAsElement(String sXPathExpression)
  {
    return evaluateElement(sXPathExpression, getEventElement());
  }

  public Element evaluateAsElement(String sXPathExpression, Document baseDoc)
  {
    return evaluateElement(sXPathExpression, baseDoc);
  }

  public Element evaluateAsElement(String sXPathExpression, Element baseNode)
  {
    return evaluateElement(sXPathExpression, baseNode);
  }

  public Element evaluateAsElement(String sXPathExpression, Vector baseNodeSet)
  {
    return evaluateElement(sXPathExpression, baseNodeSet);
  }

  private Element getEventElement()
  {
    // Null when no event is being handled or its source is not an Element; the query then runs
    // with a null base.
    ClientEvent evt = session.getEventHandler().getClientEvent();
    Element baseNode = null;

    if ((evt != null) && (evt.getSource() instanceof Element))
    {
      baseNode = (Element) evt.getSource();
    }

    return baseNode;
  }

  /**
   * The Object parameter lets one helper serve Element, Document and Vector bases alike.
   */
  private String evaluateString(String sXPathExpression, Object baseObj)
  {
    return XPathFactory.createXPath(sXPathExpression).evaluateAsString(baseObj);
  }

  private int evaluateInt(String sXPathExpression, Object baseObj)
  {
    // The other typed helpers follow the same pattern: a fresh XPath per call, no caching.
    return XPathFactory.createXPath(sXPathExpression).evaluateAsInteger(baseObj);
  }

  private boolean evaluateBoolean(String sXPathExpression, Object baseObj)
  {
    return XPathFactory.createXPath(sXPathExpression).evaluateAsBoolean(baseObj);
  }

  private Element evaluateElement(String sXPathExpression, Object baseObj)
  {
    return XPathFactory.createXPath(sXPathExpression).evaluateAsElement(baseObj);
  }

  private double evaluateDouble(String sXPathExpression, Object baseObj)
  {
    return XPathFactory.createXPath(sXPathExpression).evaluateAsDouble(baseObj);
  }
}
