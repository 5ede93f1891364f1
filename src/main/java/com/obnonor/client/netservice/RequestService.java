/*
 * Resolves URLs against the server and sends requests synchronously or asynchronously. The
 * synchronous calls return the response or throw NetServiceException. The asynchronous calls
 * return at once and report to the given NetServiceListener.
 */
package com.obnonor.client.netservice;

import com.obnonor.session.SessionConfig;

import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

import unnamed.ValueListener;

/**
 * Requests resources and pages from the server (or the classpath).
 * <code>retrieve</code> returns the response; <code>retrieveAndProcess</code> also
 * applies it to the session.
 */
public interface RequestService
{
    URL getServerUrl();

    HttpRequest createHttpRequest(String uri);

    /**
     * Resolves a possibly relative URL; a malformed result throws rather than returning null.
     */
    URL createFullyQualifiedUrl(String url) throws MalformedURLException;

    URL createFullyQualifiedUrl(String baseUrl, String url) throws MalformedURLException;

    URL createFullyQualifiedUrl(String baseUrl, String contextPath, String url, boolean nested)
        throws MalformedURLException;

    /**
     * A failure may carry the server's error response in the exception.
     */
    HttpResponse retrieve(String uri) throws NetServiceException;

    HttpResponse retrieve(HttpRequest request) throws NetServiceException;

    /**
     * The listener receives requestCompleted or requestFailed under a request id.
     */
    void retrieveAsynchronously(String uri, NetServiceListener listener);

    void retrieveAsynchronously(HttpRequest request, NetServiceListener listener);

    HttpResponse retrieveAndProcess(String uri) throws NetServiceException;

    HttpResponse retrieveAndProcess(HttpRequest request) throws NetServiceException;

    void retrieveAndProcessAsynchronously(String uri, NetServiceListener listener);

    void retrieveAndProcessAsynchronously(HttpRequest request, NetServiceListener listener);

    /**
     * Opens the URL outside the client; the overloads add a target window name and then its
     * position and size.
     */
    void openBrowser(String url) throws MalformedURLException;

    void openBrowser(String url, String windowName) throws MalformedURLException;

    void openBrowser(String url, String windowName, int x, int y, int width, int height)
        throws MalformedURLException;

    void configAvailable(SessionConfig config);

    Image getImage2(String url);

    void cacheResource(ValueListener listener);
}
