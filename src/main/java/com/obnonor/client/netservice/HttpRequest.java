package com.obnonor.client.netservice;

/**
 * A request sent over HTTP: the URI, the method, the headers and the body.
 */
public interface HttpRequest extends Cloneable
{
    String getUri();

    void setUri(String uri);

    byte[] getContent();

    void setContent(byte[] content);

    String getRequestMethod();

    void setRequestMethod(String method);

    String getHeader(String name);

    /**
     * Sets a header; a null value removes it.
     */
    void setHeader(String name, String value);

    void addHeader(String name, String value);

    String[] getHeaderNames();

    Object clone();
}
