/*
 * Collects form elements whose values a request carries and sends it with placeholder parameters.
 * Each retrieve variant takes the parameters that fill the URL.
 */
package com.obnonor.client.form;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.xml.Element;

/**
 * A request that carries the values of form elements; the parameters fill the
 * placeholders of its URL.
 */
public interface FormRequest extends HttpRequest
{
    void addFormElement(Element formElement);

    void removeFormElement(Element formElement);

    HttpResponse retrieve(Object[] parameters) throws NetServiceException;

    /**
     * Like retrieve, but the response is also applied to the session.
     */
    HttpResponse retrieveAndProcess(Object[] parameters) throws NetServiceException;

    /**
     * Returns nothing, so any outcome reaches the caller only through a NetServiceListener.
     */
    void retrieveAsynchronously(Object[] parameters);

    void retrieveAndProcessAsynchronously(Object[] parameters);

    void addNetServiceListener(NetServiceListener listener);

    void removeNetServiceListener(NetServiceListener listener);
}
