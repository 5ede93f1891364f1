package com.obnonor.client.form;

import com.obnonor.client.ClientSession;
import com.obnonor.client.bridges.FormComponent;
import com.obnonor.client.mco.AbstractMco;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.util.UrlUtils;
import com.obnonor.xml.Element;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import unnamed.NetService2;

/**
 * Represents an HTML form. Recreates the behavior of such a form on the
 * client, with all of it's <code>FormComponent</code> elements supplying
 * data when submitted.<br><br>
 *
 * Elements are added by id through the
 * {@link #setFormElement(java.lang.String) setFormElement}() method and
 * may be removed through the {@link #removeFormElement(java.lang.String)
 * removeFormElement}() method. An id is only added once; elements not found
 * in the ui document are skipped when the form is submitted.<br><br>
 *
 * The form elements generate data in the form of name=value pairs, which are
 * sent either as the request content (POST) or appended to the URL (GET).
 */
public class Form extends AbstractMco {

	/** IDs for each of the elements */
	private Vector _elementIds = new Vector();

	/** The default action URL */
	private String _defaultUrl;

	/** The request method to use */
	private String _requestMethod = null;

	/**
	 * Constructor.
	 */
	public Form() {
        super();
	}

    /**
     * Constructor with session parameter.
     * @param session the <code>ClientSession</code>
     */
    public Form(ClientSession session) {
        super();
        setSession(session);
    }

	/**
	 * Sets the request method. A null or empty value resets it to the default.
	 * @param method GET or POST.
	 * @throws IllegalArgumentException if the method is neither GET nor POST.
	 */
	public void setRequestMethod(String method) {
		// The method is kept as given, including case. Later checks ignore case.
		if ("GET".equalsIgnoreCase(method) || "POST".equalsIgnoreCase(method)){
			_requestMethod = method;
		}
		else if (method == null || method.length() == 0){
			_requestMethod = null;
		}
		else{
			throw new IllegalArgumentException("RequestMethod can only be GET or POST.");
		}
	}

	/**
	 * Instructs the <code>Form</code> to process a form element (ui). If the
	 * element is already being processed, nothing happens.
     * @param id The id associated with the element.
	 */
	public void setFormElement(String id) {
		// Duplicate ids are ignored. Insertion order is the order pairs are sent.
		if (!_elementIds.contains(id)) {
			_elementIds.addElement(id);
		}
	}

	/**
	 * Instructs the <code>Form</code> to process a form element (ui). If the
	 * element is already being processed, nothing happens.
	 * @param element the element to add to the form submit.
     *
	 */
	public void addFormElement(Element element) {
        setFormElement(element.getAttribute("id"));
	}

	/**
	 * Instructs the <code>Form</code> to stop processing a form element (ui).
	 * @param element the element to remove from the form submit.
     */
    public void removeFormElement(Element element) {
        _elementIds.removeElement(element.getAttribute("id"));
	}

	/**
	 * Instructs the <code>Form</code> to stop processing a form element (ui).
	 * @param id The id associated with the element.
     */
	public void removeFormElement(String id) {
		_elementIds.removeElement(id);
	}

	/**
	 * </p> Sets the action when submitted. This overrides any previously set
	 * action url. </p>
	 * @param url The URL to set
	 */
	public void setDefaultUrl(String url) {
		_defaultUrl = url;
	}

	/**
	 * Accessor for the action URL configured to this form.
	 * @return The action URL configured.
	 */
	public String getDefaultUrl() {
		return _defaultUrl;
	}

	/**
	 * Retrieve and process the URL configured as "action" with the value pairs
	 * resulting from the submitted fields.
     * @return Value from <code>retrieveAndProcess</code>.
	 */
	public HttpResponse retrieveAndProcess() {
		return retrieveAndProcess(_defaultUrl);
	}

    /**
     * Retrieve and process the URL configured as "action" with the value pairs
     * resulting from the submitted fields.
     * @param callback The listener to report back to.
     */
    public void retrieveAndProcessAsynchronously(NetServiceListener callback) {
        retrieveAndProcessAsynchronously(_defaultUrl,callback);
    }

	/**
	 * Retrieves and processes the URL specified as a parameter with value
	 * pairs resulting from the submitted fields. The value pairs will be
	 * encoded in accordance with the method set through the
	 * {@link #setRequestMethod(java.lang.String) setRequestMethod()}
	 * call.
	 * @param url The URL to invoke.
	 */
	public HttpResponse retrieveAndProcess(String url) {
		HttpRequest request = createFormRequest(url);
		if(request == null)
			return null;

		// Failures are printed and returned as null, the same result as a null URL.
		try	{
			return getSession().getRequestService().retrieveAndProcess(request);
		}
		catch(Exception e)	{
			e.printStackTrace();
			return null;
		}
	}

    /**
     * Retrieves the URL with the values of the form elements, processes the
     * returned data and returns an HttpResponse to the given callback.
     * @param url The URL to invoke.
     * @param callback the callback <code>NetServiceListener</code> to return to.
     */
    public void retrieveAndProcessAsynchronously(String url,NetServiceListener callback)   {
        HttpRequest request = createFormRequest(url);
        if(request == null)
            return;

        try	{
            getSession().getRequestService().retrieveAndProcessAsynchronously(request,callback);
        }
        catch(Exception e)	{
            e.printStackTrace();
        }
    }

	/**
	 * Retrieves the default URL with value pairs resulting from the
	 * submitted fields. The value pairs will be encoded in accordance with
	 * the method set through the
	 * {@link #setRequestMethod(java.lang.String) setRequestMethod()}
	 * call.
     * @return <code>HttpResponse</code> with retrieved data.
	 */
	public HttpResponse retrieve() {
		return retrieve(_defaultUrl);
	}

	/**
	 * Retrieves the URL specified as a parameter with value
	 * pairs resulting from the submitted fields.
	 * @param url The URL to invoke.
     * @return <code>HttpResponse</code> with retrieved data.
	 */
	public HttpResponse retrieve(String url) {
		HttpRequest request = createFormRequest(url);
		if(request == null)
			return null;

		try	{
			return getSession().getRequestService().retrieve(request);
		}
		catch(Exception e)	{
			e.printStackTrace();
			return null;
		}
	}

    /**
     * Retrieves the URL with the values of the form elements and returns an
     * HttpResponse to the given callback.
     * @param url The URL to invoke.
     * @param callback the callback <code>NetServiceListener</code> to return to.
     */
    public void retrieveAsynchronously(String url,NetServiceListener callback)   {
        HttpRequest request = createFormRequest(url);
        if(request == null)
            return;

        try	{
            getSession().getRequestService().retrieveAsynchronously(request,callback);
        }
        catch(Exception e)	{
            e.printStackTrace();
        }
    }

    /**
     * Retrieves the action URL with the values of the form elements and
     * returns an HttpResponse to the given callback.
     * @param callback the callback <code>NetServiceListener</code> to return to.
     */
    public void retrieveAsynchronously(NetServiceListener callback) {
        retrieveAsynchronously(_defaultUrl,callback);
    }

	/**
	 * Generates an HttpRequest from form components.
	 * @param url the URL to request
	 * @return the request, or null if the URL is null
	 */
    private HttpRequest createFormRequest(String url) {
		// A null URL yields no request, so every caller returns null or does nothing.
		if(url == null)
			return null;

		Vector components = getFormComponents();
		HttpRequest request = null;
        ClientSession session = getSession();

		request = session.getRequestService().createHttpRequest(url);
		boolean postContent = false;

		// With no explicit method, the request service decides, and it must be a NetService2 or
		// the cast throws ClassCastException.
		if(_requestMethod == null)	{
            if(((NetService2)session.getRequestService()).getNetServiceInfo().isPostDefault()) {
				request.setRequestMethod("POST");
			}
			else {
				request.setRequestMethod("GET");
			}
		}
		else	{
			request.setRequestMethod(_requestMethod);
		}

		// Tests the request's method rather than the field, so a POST chosen by default also gets
		// the form content type.
		if("POST".equalsIgnoreCase(request.getRequestMethod())) {
			request.setHeader("Content-Type","application/x-www-form-urlencoded");
			postContent = true;
		}

		StringBuffer tempData = new StringBuffer();
		for(int j=0; j<components.size(); j++) {
			FormComponent comp = (FormComponent)components.elementAt(j);
			String[] values = comp.getFormValues();

			// getFormValues returns a flat name, value, name, value array. {"a","1","b","2"} gives
			// "a=1&b=2". An odd length throws ArrayIndexOutOfBoundsException.
			for(int i=0; i<values.length; i+=2) {
				String name = values[i];
				String value = values[i+1];
				// '&' precedes every pair except the first pair of the first component.
				if (j > 0 || i > 0) {
					tempData.append('&');
				}
				tempData.append(UrlUtils.encode(name));
				tempData.append('=');
				tempData.append(UrlUtils.encode(value));
			}
		}

		// With no pairs, the request carries no content and the URL is left unchanged.
		if (tempData.length() > 0) {
			String data = tempData.toString();

			try {
				if(postContent) {
					// The POST body is the UTF-8 bytes of the joined pairs. If encoding fails, the
					// request goes out without the data.
					request.setContent(data.getBytes("UTF8"));
				}
				else {
					// set the data as part of the URL
					String tempUrl = request.getUri();

					// "x?a=1" becomes "x?a=1&data", "x?" becomes "x?data", and "x" becomes
					// "x?data".
					if(tempUrl.indexOf('?') != -1) {
						if (!tempUrl.endsWith("?") && !tempUrl.endsWith("&")) {
							tempUrl += '&';
						}
						tempUrl += data;
					} else {
						tempUrl += '?' + data;
					}
					request.setUri(tempUrl);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return request;
	}

	/**
	 * Returns FormComponents associated with a given Form object.
	 * @return a "Vector" containing the form components.
	 */
	private Vector getFormComponents()
	{
        Vector formComponents = new Vector();
        ClientSession session = getSession();
		AbstractTagImpl component;
		Element ui = null;

		for (int i=0; i<_elementIds.size(); i++) {
			String id = (String) _elementIds.elementAt(i);
			// Ids are resolved in the "ui" document at submit time. Ids with no element, or whose
			// handler is not a FormComponent, are skipped.
			ui = session.getDocumentRegistry().findDocument("ui").getElementById(id);
			if (ui != null) {
				component = session.getUiContentHandler().getHandlerForElement(ui);
				if(component instanceof FormComponent)
					formComponents.addElement(component);
			}
		}

        return formComponents;
	}
}
