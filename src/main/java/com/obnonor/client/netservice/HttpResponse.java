package com.obnonor.client.netservice;

/**
 * A response received over HTTP (or read from the classpath).
 */
public interface HttpResponse
{
    String getUri();

    byte[] getContent();

    /**
     * Returns the status code, or -1 when it is unknown.
     */
    int getResponseCode();

    /**
     * Returns the value of a header; names are compared ignoring case.
     */
    String getHeader(String name);

    String[] getHeaderNames();
}
