package com.obnonor.client;

import com.obnonor.util.UrlUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A UI event on its way to an MCO, a macro or the server. Its parameters are
 * sent to the server as the query string; its attributes stay on the client.
 * A called MCO may set a return value or stop further calls of the event.
 */
public class ClientEvent
{
    private final Object source;
    private final Vector names = new Vector();
    private final Hashtable parameters = new Hashtable();
    private final Hashtable attributes = new Hashtable();
    private Object returnValue;
    private boolean returnValueSet;
    private boolean stopPropagation;

    public ClientEvent(Object source)
    {
        this.source = source;
    }

    /** Returns the element (or object) the event comes from. */
    public Object getSource()
    {
        return source;
    }

    public void setParameter(String name, String value)
    {
        if (!parameters.containsKey(name))
            names.addElement(name);
        parameters.put(name, value == null ? "" : value);
    }

    public String getParameter(String name)
    {
        return (String) parameters.get(name);
    }

    /** Returns the parameter names in the order they were first set. */
    public Enumeration getParameterNames()
    {
        return ((Vector) names.clone()).elements();
    }

    /** Returns the parameters as an URL-encoded query string (without "?"). */
    public String getQueryString()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.size(); i++)
        {
            String name = (String) names.elementAt(i);
            if (i > 0)
                sb.append('&');
            sb.append(UrlUtils.encode(name)).append('=').append(UrlUtils.encode((String) parameters.get(name)));
        }
        return sb.toString();
    }

    public void setAttribute(String name, Object value)
    {
        attributes.put(name, value);
    }

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public void setReturnValue(Object value)
    {
        returnValue = value;
        returnValueSet = true;
    }

    public Object getReturnValue()
    {
        return returnValue;
    }

    public boolean isReturnValueSet()
    {
        return returnValueSet;
    }

    /** Stops the calls that follow in the event's function list. */
    public void stopPropagation()
    {
        stopPropagation = true;
    }

    public boolean shouldStopPropagation()
    {
        return stopPropagation;
    }
}
