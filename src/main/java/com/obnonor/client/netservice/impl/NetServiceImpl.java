/*
 * Single facade that builds three cooperating services, holds them, and forwards its operations to
 * one of them. Request operations (URL building, retrieval, browser opening, images, sessions) go
 * to the request service. Push, polling, synchronize and listener calls go to the synchronization
 * service, and publish or subscribe calls go to the messaging service. All three are built around
 * the one ServerCommunicator the request service creates. Session configuration reaches the
 * request service before the synchronization service.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.netservice.ConnectionListener;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.netservice.RequestService;
import com.obnonor.client.netservice.extended.MessagingService;
import com.obnonor.client.netservice.extended.ServerSessionListener;
import com.obnonor.client.netservice.extended.SynchronizationService;
import com.obnonor.messaging.MessageListener;
import com.obnonor.protocol.util.ServerCommunicator;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.awt.Image;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import unnamed.HostContext;
import unnamed.MessageListener2;
import unnamed.MessagingServiceImpl;
import unnamed.NetService2;
import unnamed.ServiceHub;

public class NetServiceImpl implements ServiceHub, NetService2
{
    /**
     * Created first in the constructor; both other services receive this object and its
     * communicator.
     */
    private RequestServiceImpl _requestService;
    /**
     * Kept with its concrete type so the facade can call configAvailable, which the
     * SynchronizationService interface does not declare.
     */
    private SynchronizationServiceImpl _synchronizationService;
    private MessagingServiceImpl _messagingService;
    
    public NetServiceImpl(HostContext context)
    {
        // The request service must exist first, because the next two lines read its
        // _serverCommunicator field and pass the service itself, so all three share one
        // communicator. An override of createRequestService that never calls setRequestService
        // leaves the field null, and the next line then throws NullPointerException.
        createRequestService(context);
        setSynchronizationService(new SynchronizationServiceImpl(getRequestServiceImpl().
                                        _serverCommunicator, context, getRequestServiceImpl()));
        // The messaging service takes its arguments in a different order from the synchronization
        // service: communicator, request service, then context.
        setMessagingService(new MessagingServiceImpl(getRequestServiceImpl()._serverCommunicator,
                getRequestServiceImpl(), context));
    }

    /**
     * Overridable hook run from the constructor, before any subclass field initializers have run;
     * an override must store its service through setRequestService.
     */
    protected void createRequestService(HostContext host) {
        setRequestService(new RequestServiceImpl(host));
    }
    /**
     * Final, like the other two setters, so subclasses choose which instances are stored but not
     * how.
     */
    protected final void setRequestService(RequestServiceImpl service) {
        _requestService = service;
    }
    protected final void setSynchronizationService(SynchronizationServiceImpl service){
        _synchronizationService = service;
    }
    protected final void setMessagingService(MessagingServiceImpl service) {
        _messagingService = service;
    }
    public RequestServiceImpl getRequestServiceImpl() {
        return _requestService;
    }
    public MessagingServiceImpl getMessagingServiceImpl() {
        return _messagingService;
    }
    /**
     * Returns the same object as getSynchronizationServiceImpl, typed to the interface for callers
     * that need only that contract.
     */
    public SynchronizationService getSynchronizationService() {
        return _synchronizationService;
    }
    public SynchronizationServiceImpl getSynchronizationServiceImpl() {
        return _synchronizationService;
    }
    public RequestService getRequestService() {
        return _requestService;
    }
    public MessagingService getMessagingService() {
        return _messagingService;
    }
    
    /**
     * Server-session listeners are held by the synchronization service, not by this facade.
     */
    public void addServerSessionListener(ServerSessionListener l) {
        getSynchronizationService().addServerSessionListener(l);
    }
    public void removeServerSessionListener(ServerSessionListener l) {
        getSynchronizationService().removeServerSessionListener(l);
    }
    /**
     * The request service goes first and passes the config on to the shared ServerCommunicator, so
     * that communicator already has it when the synchronization service is told.
     */
    public void configAvailable(SessionConfig config) {
        getRequestServiceImpl().configAvailable(config);
        getSynchronizationServiceImpl().configAvailable(config);
    }
    /**
     * Returns the communicator shared by all three services, read straight from the request
     * service's protected field.
     */
    public ServerCommunicator getServerCommunicator() {
        return getRequestServiceImpl()._serverCommunicator;
    }
    
    // MessagingService Methods
        
    public void publish(String topic, byte[] eventDataBinary) throws NetServiceException {
        getMessagingServiceImpl().publish(topic, eventDataBinary);
    }
    /**
     * Each publish overload forwards unchanged to the matching overload on the messaging service,
     * so the argument's static type picks which one runs. A bare null literal as the payload does
     * not compile, because several of these parameter types are unrelated and the overload is
     * ambiguous.
     */
    public void publish(String topic, Document eventData) throws NetServiceException {
        getMessagingServiceImpl().publish(topic,eventData);
    }
    public void publish(String topic, Element eventDataXml) 
    throws NetServiceException {
        getMessagingServiceImpl().publish(topic,eventDataXml);
    }
    public void publish(String topic, Serializable eventBinary)
    throws NetServiceException {
        getMessagingServiceImpl().publish(topic,eventBinary);
    }
    public void publish(String topic, String eventText)
    throws NetServiceException {
        getMessagingServiceImpl().publish(topic,eventText);
    }
            
    public void publish(String topic, XmlSerializable eventXml) 
    throws NetServiceException {
        getMessagingServiceImpl().publish(topic,eventXml);
    }
    public void subscribe(String topic, MessageListener messageListener)
    throws NetServiceException
    {
        // Subscriptions live in the messaging service; this facade keeps no subscription state.
        getMessagingServiceImpl().subscribe(topic, messageListener);
    }

    public void subscribe(String[] topics, MessageListener l)
    throws NetServiceException
    {
        // The whole topic array is handed over in one call rather than looped here.
        getMessagingServiceImpl().subscribe(topics, l);
    }    

    public void unsubscribe(String topic, MessageListener messageListener)
    throws NetServiceException
    {
        getMessagingServiceImpl().unsubscribe(topic, messageListener);
    }

    public void unsubscribe(String topic)
    throws NetServiceException
    {
        getMessagingServiceImpl().unsubscribe(topic);
    }

    /*
     * RequestService methods
     */

    public URL createFullyQualifiedUrl(String baseurl, String url, String defaultPath, boolean ignoreContext)
    throws MalformedURLException {
        return getRequestServiceImpl().createFullyQualifiedUrl(baseurl, url, defaultPath, ignoreContext);
    }    
    
    /**
     * URL-building overloads resolve through the request service, and the declared
     * MalformedURLException comes from there unchanged.
     */
    public URL createFullyQualifiedUrl(String url1, String url2)
    throws MalformedURLException {
        return getRequestServiceImpl().createFullyQualifiedUrl(url1, url2);
    }
    
    public URL createFullyQualifiedUrl(String url)
    throws MalformedURLException {
        return getRequestServiceImpl().createFullyQualifiedUrl(url);
    }
    public HttpRequest createHttpRequest(String uri) {
        return getRequestServiceImpl().createHttpRequest(uri);
    }
    
    public URL getServerUrl() {
        return getRequestServiceImpl().getServerUrl();
    }

    public void openBrowser(String strURL, String strWindowName) {
        getRequestServiceImpl().openBrowser(strURL, strWindowName);
    }

    public void openBrowser(String urlString) {
        getRequestServiceImpl().openBrowser(urlString);
    } 
    public void openBrowser(String strURL, String strWindowName, int x, int y, int width, int height) {
        getRequestServiceImpl().openBrowser(strURL, strWindowName, x, y, width, height);
    }    
    /**
     * Plain retrieval: in the request service, a classpath or run-mode-1 URI is loaded locally.
     * Other URIs go either direct or as a two-part server request, depending on xinclude and the
     * URI's host.
     */
    public HttpResponse retrieve(HttpRequest request)
    throws NetServiceException {
        return getRequestServiceImpl().retrieve(request);
    }
    
    public HttpResponse retrieve(String uri) throws NetServiceException {
        return getRequestServiceImpl().retrieve(uri);
    }
    
    /**
     * Process variant: the request service sends every non-classpath request as a two-part request
     * and hands the result to the host's response processor.
     */
    public HttpResponse retrieveAndProcess(HttpRequest request)
    throws NetServiceException {
        return getRequestServiceImpl().retrieveAndProcess(request);
    }    
    
    public HttpResponse retrieveAndProcess(String uri)
    throws NetServiceException {
        return getRequestServiceImpl().retrieveAndProcess(uri);
    }    

    /**
     * Asynchronous variants return at once. The request service starts a new thread per call and
     * replaces a null listener with the host's default listener.
     */
    public void retrieveAndProcessAsynchronously(HttpRequest request, NetServiceListener l) {
        getRequestServiceImpl().retrieveAndProcessAsynchronously(request,l);
    }
    public void retrieveAndProcessAsynchronously(String uri, NetServiceListener l) {
        getRequestServiceImpl().retrieveAndProcessAsynchronously(uri,l);
    }    
    
    public void retrieveAsynchronously(HttpRequest request, NetServiceListener l) {
        getRequestServiceImpl().retrieveAsynchronously(request,l);
    }
    
    public void retrieveAsynchronously(String uri, NetServiceListener l) {
        getRequestServiceImpl().retrieveAsynchronously(uri,l);
    }

    public String createFullyQualifiedUrlAsString(String baseUrl, String url, String defaultPath, boolean ignoreContext)
    throws MalformedURLException {
        return getRequestServiceImpl().createFullyQualifiedUrlAsString(baseUrl, url, defaultPath, ignoreContext);
    }
    
    public String createFullyQualifiedUrlAsString(String uri) throws MalformedURLException {
        return getRequestServiceImpl().createFullyQualifiedUrlAsString(uri);
    }

    public String createFullyQualifiedUrlAsString(String baseUrl, String uri) throws MalformedURLException {
        return getRequestServiceImpl().createFullyQualifiedUrlAsString(baseUrl, uri);
    }

    /**
     * When the url is absolute and a server URL is configured, the request service rewrites it as
     * a path relative to the server's context URL before the task runs.
     */
    public void getXIncludeAsynchronously(String hostUrl, String url, NetServiceListener l) {
        getRequestServiceImpl().getXIncludeAsynchronously(hostUrl, url, l);
    }

    public HostContext getNetServiceInfo() {
        return getRequestServiceImpl().getNetServiceInfo();
    }

    public Image loadImage(String hostUrl) {
        // Delegates to getImage2 on the request service, not to a method named loadImage.
        return getRequestServiceImpl().getImage2(hostUrl);
    }
    public void createSession(String startPage, NetServiceListener l, MessageListener2 listener)
    throws NetServiceException {
        getRequestServiceImpl().createSession(startPage, l, listener);
    }

    /**
     * Push, polling and synchronize calls go to the same object that getSynchronizationService
     * returns.
     */
    public void closePushConnection() {
        getSynchronizationServiceImpl().closePushConnection();
    }

    public void openPushConnection()
    throws NetServiceException, ProtocolException {
        getSynchronizationServiceImpl().openPushConnection();
    }

    public void startPolling() {
        getSynchronizationServiceImpl().startPolling();
    }

    public void stopPolling()
    throws ProtocolException {
        getSynchronizationServiceImpl().stopPolling();
    }

    public void synchronize()
    throws NetServiceException {
        getSynchronizationServiceImpl().synchronize();
    }

    public void addConnectionListener(ConnectionListener l) {
        getSynchronizationServiceImpl().addConnectionListener(l);
    }

    public void removeConnectionListener(ConnectionListener l) {
        getSynchronizationServiceImpl().removeConnectionListener(l);
    }

    public boolean isPushConnectionOpen() {
        return getSynchronizationServiceImpl().isPushConnectionOpen();
    }    
}
