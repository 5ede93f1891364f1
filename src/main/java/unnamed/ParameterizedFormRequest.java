package unnamed;

import com.obnonor.client.ClientSession;
import com.obnonor.client.bridges.FormComponent;
import com.obnonor.client.form.FormRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.util.UrlUtils;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.io.UnsupportedEncodingException;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Vector;

/**
 * Make an HTTP request using a MessageFormat.
 * Setting the properties directly or using Elements of
 * type "parameter" are two ways you can build your
 * request.  Setting the uri directly free-forms the leading part of
 * the request, such as "http://example.com/servlet/", or "http://example.com/somedir".
 * For a GET the parameters are added as name/value pairs after a '?' or '&', depending
 * on whether the uri already contains a "?" or not; for a POST they become the content.
 * <br>
 * Objects passed to the retrieve methods are formatted with each
 * parameter's MessageFormat and the results are appended.
 */
public class ParameterizedFormRequest extends BasicHttpResponse implements FormRequest
{

  /**
   * Matches parameter elements at any depth under the request element, in document order.
   */
  private static final XPath PARAMETER_XPATH = XPathFactory.createXPath("//parameter");

  private ClientSession session; // the session passed into the constructor

  /**
   * parameterNames and parameterFormats are parallel: entry i of one pairs with entry i of the
   * other.
   */
  private Vector parameterNames    = new Vector();
  private Vector parameterFormats = new Vector();
  private Vector formElements     = new Vector();// elements that contain components that implement
                                                 // FormComponent
  private Vector listeners        = new Vector();
  /**
   * Base uri without any appended query; each buildRequest starts again from it, so repeated calls
   * do not pile up parameters.
   */
  private String uri              = "";


  public ParameterizedFormRequest(ClientSession session)
  {
    listeners = new Vector();
    this.session = session;
  }

  /**
   *
   * @param requestElement description Of request
   * @param session session
   */
  public ParameterizedFormRequest(Element requestElement, ClientSession session)
  {
    this(session);
    Vector params = PARAMETER_XPATH.evaluate(requestElement);

    for (int i = 0; i < params.size(); i++)
    {
      String formatString = "";
      Element parameter = (Element) params.elementAt(i);
      // The format text is the first child only when that child is a String; otherwise an empty
      // format is used.
      if (parameter.getChildCount() > 0 && parameter.getChildAt(0) instanceof String)
      {
        formatString = (String) parameter.getChildAt(0);
      }
      parameterFormats.addElement(new MessageFormat(formatString));

      String nameString = parameter.getAttribute("name");
      // A missing name becomes "", which buildRequest skips; the entry stays so the pairing by
      // index holds.
      if (nameString == null)
      {
        nameString = "";
      }
      parameterNames.addElement(nameString);
    }
  }

  /**
   * sets the request uri
   */
  public void setUri(String uri)
  {
    // The superclass uri is later overwritten with the query-bearing form, while this.uri keeps
    // the base.
    super.setUri(uri);
    this.uri = uri;
  }

  /**
   * add an element that will be scanned for components that implement FormComponent, for
   * which the correct request parameters will be built from the form elements.
   *
   * @param formElement An element that contains descendants that implement FormComponent
   */
  public void addFormElement(Element formElement)
  {
    formElements.addElement(formElement);
  }

  /**
   * remove a form element.
   *
   * @param formElement An element that contains descendants that implement FormComponent
   */
  public void removeFormElement(Element formElement)
  {
    formElements.removeElement(formElement);
  }

  /**
   * Build a request from the uri and retrieve from the session's request service.
   *
   * @param parameterFormatData An array of objects.
   * @return the resulting response
   * @throws NetServiceException if an exception occurs.
   */
  public HttpResponse retrieve(Object[] parameterFormatData) throws NetServiceException
  {
    buildRequest(parameterFormatData);

    return session.getRequestService().retrieve(this);
  }

  /**
   * Build a request from the uri, retrieve it from the session's request service and process it.
   *
   * @param parameterFormatData An array of objects that will be formatted with a MessageFormat
   *                            and appended to the request based on name-value pairs in an
   *                            an Element that is passed into the constructor of this FormRequest.
   * @return the resulting response
   * @throws NetServiceException if an exception occurs.
   */
  public HttpResponse retrieveAndProcess(Object[] parameterFormatData) throws NetServiceException
  {
    buildRequest(parameterFormatData);

    return session.getRequestService().retrieveAndProcess(this);
  }

  /**
   * Build a request from the uri and have the session's request service retrieve and
   * process it asynchronously.
   *
   * @param parameterFormatData An array of objects that will be formatted with a MessageFormat
   *                            and appended to the request based on name-value pairs in an
   *                            an Element that is passed into the constructor of this FormRequest.
   */
  public void retrieveAndProcessAsynchronously(Object[] parameterFormatData)
  {
    buildRequest(parameterFormatData);

    session.getRequestService().retrieveAndProcessAsynchronously(this, new NetServiceListenerProxy(this, null));
  }

  /**
   * Build a request from the uri and have the session's request service retrieve it
   * asynchronously.
   *
   * @param parameterFormatData the contents to Format.
   */
  public void retrieveAsynchronously(Object[] parameterFormatData)
  {
    buildRequest(parameterFormatData);

    session.getRequestService().retrieveAsynchronously(this, new NetServiceListenerProxy(this, null));
  }




  public void addNetServiceListener(NetServiceListener listener)
  {
    if (!listeners.contains(listener))
    {
      listeners.addElement(listener);
    }
  }

  public void removeNetServiceListener(NetServiceListener listener)
  {
    listeners.removeElement(listener);
  }

  public ClientSession getSession()
  {
    return session;
  }

  /**
   * Convert the parameters into a querystring and append it to the uri or the content
   * buffer.
   *
   * @param dummy the objects passed to each parameter's MessageFormat.
   */
  void buildRequest(Object[] dummy)
  {
    // Resets the superclass uri and body so no query or content from the previous request carries
    // over.
    setUri(uri); // force clearing of old uri, then rebuild
    setContent(new byte[0]);


    boolean isPost = false;
    if ("POST".equalsIgnoreCase(getRequestMethod()))
    {
      // For POST the fields are sent as a form-encoded body instead of a query string.
      setHeader("Content-Type", "application/x-www-form-urlencoded");
      isPost = true;
    }


    StringBuffer requestFields = new StringBuffer();
    // add form data first
    for (int i = 0; i < formElements.size(); i++)
    {
      AbstractTagImpl impl = getSession().getUiContentHandler().getHandlerForElement((Element) formElements.elementAt(i));
      if (impl instanceof FormComponent)
      {

        FormComponent component = (FormComponent) impl;
        // getFormValues must return alternating name, value entries, so its length has to be even.
        String[] valueArray = component.getFormValues();

          for (int j = 0; j < valueArray.length; j += 2)
          {
            String name = valueArray[j];
            String value = valueArray[j + 1];

            if (requestFields.length() > 0)
            {
              requestFields.append('&');
            }
            requestFields.append(UrlUtils.encode(name));
            requestFields.append('=');
            requestFields.append(UrlUtils.encode(value));
          }

      }
    }

    // then add any runtime parameters
    for (int i = 0; i < parameterNames.size() && i < parameterFormats.size(); i++)
    {
      String name = (String) parameterNames.elementAt(i);
      Format formatter = (MessageFormat) parameterFormats.elementAt(i);

      if (name.length() > 0)
      {
        if (requestFields.length() > 0)
        {
          requestFields.append('&');
        }
        requestFields.append(UrlUtils.encode(name));
        requestFields.append('=');
        // Every formatter receives the whole array; its own placeholders, such as {0}, choose
        // which entries appear.
        requestFields.append(UrlUtils.encode(formatter.format(dummy)));
      }
    }

    if (requestFields.length() > 0)
    {
      String query = requestFields.toString();
      try
      {
        if (isPost)
        {
          setContent(query.getBytes("UTF8"));
        }
        else
        {
          String tempURI = getUri();
          String newURI;

          // Example: "a?x=1" with query "y=2" gives "a?x=1&y=2"; "a?" gives "a?y=2"; "a" gives
          // "a?y=2".
          if (tempURI.indexOf('?') != -1)
          {
            if (!tempURI.endsWith("?") && !tempURI.endsWith("&"))
            {
              tempURI = tempURI + '&';
            }
            newURI = tempURI + query;
          }
          else
          {
            newURI = tempURI + '?' + query;
          }

          // super.setUri is used so this.uri keeps the base.
          super.setUri(newURI);
        }
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns the live listener vector of the request, not a snapshot.
   */
  static Vector getListeners(ParameterizedFormRequest parameterizedFormRequest)
  {
    return parameterizedFormRequest.listeners;
  }
}
