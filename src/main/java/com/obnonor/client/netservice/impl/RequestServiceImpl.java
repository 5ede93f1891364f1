/*
 * Performs the client's resource retrieval and session setup. Each request first gets the host's
 * request method applied. A classpath URI, or any URI in run mode 1, is then loaded through the
 * host class loader. Otherwise, retrieve fetches relative URIs, on-server URIs, and any URI when
 * no server URL is known directly through the host's HttpExecutor. Other absolute URIs and
 * XIncludes go as two-part requests through the ServerCommunicator, and retrieveAndProcess and
 * createSessionImpl always use that two-part route. Asynchronous methods hand the request to a
 * runnable on a new thread per call, and the session id stored by createSessionImpl is later sent
 * as a header on direct requests.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.protocol.ProtocolRequestCreator;
import com.obnonor.protocol.util.ProtocolResponseProcessor;
import com.obnonor.protocol.util.ServerCommunicator;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.awt.Image;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;

import unnamed.AbstractNetService;
import unnamed.DatasetSynchronizer;
import unnamed.HostContext;
import unnamed.HttpConnections;
import unnamed.HttpExecutor;
import unnamed.HttpFactory;
import unnamed.ListenerCallback;
import unnamed.MessageListener2;
import unnamed.MutableHttpResponse;
import unnamed.UrlUtil;
import unnamed.ViewResponseSource;

public class RequestServiceImpl extends AbstractNetService
{
    /**
     * Created once in the constructor; NetServiceImpl reads it directly and passes it to the
     * synchronization and messaging services.
     */
    protected ServerCommunicator _serverCommunicator;
    /**
     * Most recent session configuration, set by configAvailable.
     */
    protected SessionConfig _sessionConfig;
    /**
     * Set at the start of createSessionImpl, before any branch, so it holds the start page even if
     * creation later fails.
     */
    protected String _startPage;
    /**
     * Stays null until createSessionImpl reads a non-empty sessionId attribute; while it is null,
     * direct requests carry no X-NXSESSIONID header.
     */
    protected String _sessionId = null;
    
     public RequestServiceImpl(HostContext context)
    {
        // super must run first because createServerCommunicator reads getNetServiceInfo(). An
        // override of that hook runs before any subclass field initializers.
        super(context);
        _serverCommunicator = createServerCommunicator();
    }

    protected ServerCommunicator createServerCommunicator()
    {
        return new ServerCommunicator(getNetServiceInfo(), this);
    }

    public HttpResponse retrieve(String uri)
    throws NetServiceException
    {
        return retrieve(createHttpRequest(uri));
    }

    public HttpResponse retrieve(HttpRequest request)
    throws NetServiceException
    {
        // The request method is applied here and again inside the three-argument retrieve. The
        // get-resource creator is used only if the request ends up on the two-part route.
        applyRequestMethod(request, getNetServiceInfo().getRequestConfig());
        return retrieve(request, _serverCommunicator.createGetResourceRequestCreator(request.getUri()), false);
    }

    public HttpResponse retrieveAndProcess(String uri)
    throws NetServiceException
    {
        return retrieveAndProcess(createHttpRequest(uri));
    }

    public HttpResponse retrieveAndProcess(HttpRequest request)
    throws NetServiceException
    {
        applyRequestMethod(request, getNetServiceInfo().getRequestConfig());
        // The handle-event creator also receives the server URL; the two-argument
        // retrieveAndProcess sends every non-classpath request through it as a two-part request.
        return retrieveAndProcess(request, _serverCommunicator.createHandleEventRequestCreator(request.getUri(), getServerUrl()));
    }

    public void retrieveAsynchronously(String uri, NetServiceListener netListener)
    {
        retrieveAsynchronously(createHttpRequest(uri), netListener);
    }

    public void retrieveAsynchronously(HttpRequest request, NetServiceListener netServiceListener)
    {
        // A null listener is replaced by the host's default listener before the runnable is built.
        if (netServiceListener == null)
        {
            netServiceListener = getNetServiceInfo().getDefaultListener();
        }

      // Each call starts its own thread, and the host's log provider is registered for that thread
      // before start, so it is in place from the runnable's first step.
      Thread thread = new Thread(new RetrieveRunnable(request, netServiceListener,
                                                      getNetServiceInfo().getEventDispatcher(),
                                                      this));
      LogFactory.addLogProvider(thread, getNetServiceInfo().getLogProvider());
      thread.start();
    }

    public void retrieveAndProcessAsynchronously(String uri, NetServiceListener netListener)
    {
        retrieveAndProcessAsynchronously(createHttpRequest(uri), netListener);
    }

    public void retrieveAndProcessAsynchronously(HttpRequest request, NetServiceListener netServiceListener)
    {
        if (netServiceListener == null)
        {
            netServiceListener = getNetServiceInfo().getDefaultListener();
        }

      // Same threading as retrieveAsynchronously, but with the process variant as the runnable.
      Thread thread = new Thread(new RetrieveAndProcessRunnable(request, netServiceListener,
                                                                getNetServiceInfo().getEventDispatcher(),
                                                                this));
      LogFactory.addLogProvider(thread, getNetServiceInfo().getLogProvider());
      thread.start();
    }

    public HttpResponse getXInclude(HttpRequest request, String tagname)
    throws NetServiceException
    {
        // Passing xinclude as true sends even a relative or on-server URI as a two-part request,
        // unless it is a classpath URI or run mode 1 applies.
        return retrieve(request, _serverCommunicator.createHandleXIncludeRequestCreator(tagname, request.getUri()), true);
    }

    public void getXIncludeAsynchronously(String hostUrl, String url, NetServiceListener l)
    {
        HttpRequest request = createHttpRequest(url);
            
        // An absolute URI is rewritten relative to the context URL built from the server URL and
        // the host's context path. With no server URL known, it is left unchanged.
        if(UrlUtil.isAbsoluteUrl(request.getUri()) && getServerUrl()!=null)
        {
            request.setUri(UrlUtil.getRelativePath(request.getUri(), UrlUtil.buildContextUrl(getServerUrl().toString(),
                                                                                         getNetServiceInfo().getContextPath())));
        }            
        if (l == null)
        {
            l = getNetServiceInfo().getDefaultListener();
        }

        // Unlike the other asynchronous methods, this task also receives hostUrl.
        Thread thread = new Thread(new XIncludeTask(request,
                                                    l,
                                                    getNetServiceInfo().getEventDispatcher(),
                                                    this,
                                                    hostUrl));
        LogFactory.addLogProvider(thread, getNetServiceInfo().getLogProvider());
        thread.start();
    }

    /**
     * Creates a session for server connection and processes the two part server response
     * retrieved from sending a request to the server, saves the session id
     */
    public void createSessionImpl(String startPage, NetServiceListener netServiceListener,
                                  MessageListener2 messageListener)
    {
        // A fresh request is used, so nothing from any caller's request carries over into session
        // creation.
        final HttpRequest request = HttpFactory.newHttpRequest();
        // Stays null unless XML parsing fails, so the IO and NetService failure callbacks below
        // carry a null error response.
        HttpResponse errorResponse = null;
        String protocolResponseText = null;

        try
        {
            _startPage = startPage;

            // Set the method and other parameters
            applyRequestMethod(request, getNetServiceInfo().getRequestConfig());
            
            // Handle classpath creation
            if (_startPage != null && (_startPage.toLowerCase().startsWith("classpath://") ||
                    getNetServiceInfo().getRunMode() == 1))
            {
                HttpResponse classPathResponse = sendToClassPathUri(HostContext.stripClasspathPrefix(_startPage));
                getNetServiceInfo().getEventDispatcher().invokeLater(new ListenerCallback(netServiceListener,
                        "createSession", classPathResponse));
                return;
            }

            // Handle non-classpath creation
            if(_startPage!=null)
            {
                // getServerUrl() must be non-null here; its string is the base the start page is
                // resolved against.
                request.setUri(createFullyQualifiedUrlAsString(getServerUrl().toString(), _startPage));
            }
            else
            {
                // With no start page, an empty path is resolved against the server URL.
                request.setUri(createFullyQualifiedUrlAsString(getServerUrl().toString(), ""));
            }

            // The creator gets the host's session parameters plus the resolved start page again,
            // or null when there is no start page.
            final ProtocolRequestCreator creator = _serverCommunicator.
                                                createCreateSessionRequestCreator(getNetServiceInfo().
                                                                                    getCreateSessionParams(),
                                                                                  ((_startPage != null) ?
                                                                                   createFullyQualifiedUrlAsString(getServerUrl().toString(), _startPage) : null));
            // When this returns null, nothing further runs and the listener gets no callback. A
            // reply of another type raises ClassCastException, which no catch below handles.
            final ViewResponseSource response = (ViewResponseSource)_serverCommunicator.makeTwoPartRequest(request, creator);

            if (response != null)
            {
                // Part 1 holds the protocol XML and part 0 the content meant for the listener.
                // "UTF8" is the JVM's name for UTF-8, and an UnsupportedEncodingException would
                // land in the IOException handler.
                protocolResponseText = new String(response.getChild(1).getContent(), "UTF8");
                Element xmlRootElement = null;
                Document xmlDocument = null;

                try
                {
                    xmlDocument = ParserFactory.getParser().parseXml(protocolResponseText);

                    Element protocolRoot = xmlDocument.getRootElement();
                    // The session id is read from the first child of the protocol root, which must
                    // be an Element for this cast to succeed.
                    xmlRootElement = (Element)protocolRoot.getChildAt(0);
                    
                    final String sessionId = xmlRootElement.getAttribute("sessionId");

                    // An absent or empty attribute leaves any earlier session id in place and
                    // skips both onMessage and setSessionActive.
                    if (sessionId != null && sessionId.length() > 0)
                    {
                        _sessionId = sessionId;
                        // This listener is called on the current thread, not through the event
                        // dispatcher, and only after _sessionId is stored.
                        messageListener.onMessage(sessionId);
                        _serverCommunicator.setSessionActive();
                    }

                    // Processing runs whether or not a session id was found, and before the
                    // listener is scheduled with part 0.
                    ProtocolResponseProcessor.processProtocolResponse(getNetServiceInfo().getResponseProcessor(),
                                                                                        response);

                    getNetServiceInfo().getEventDispatcher().invokeLater(new ListenerCallback(netServiceListener,
                            "createSession", response.getChild(0)));
                }
                catch (ParserException parserEx)
                {
                    // Only a parse failure extracts an error response from the multipart reply to
                    // attach to the exception.
                    errorResponse = ProtocolResponseProcessor.getErrorResponseFromMultipartResponse(response);
                    
                    getNetServiceInfo().getEventDispatcher().invokeLater(new ListenerCallback(netServiceListener,
                            "createSession", new NetServiceException("netServiceUrlError", new String[]{startPage}, parserEx,
                                                                     errorResponse)));
                }
            }

        }
        catch(IOException ioe)
        {
            // IO and NetService failures are wrapped as netServiceUrlError with the start page as
            // argument. They are delivered to the listener on the dispatcher instead of being
            // thrown.
            getNetServiceInfo().getEventDispatcher().invokeLater(new ListenerCallback(netServiceListener,
                    "createSession", new NetServiceException("netServiceUrlError", new String[]{startPage}, ioe,
                                                             errorResponse)));
        }
        catch(NetServiceException se)
        {
            getNetServiceInfo().getEventDispatcher().invokeLater(new ListenerCallback(netServiceListener,
                    "createSession", new NetServiceException("netServiceUrlError", new String[]{startPage}, se,
                                                             errorResponse)));
        }
    }    

    /**
     * sessionConfig must be non-null, and the host's server DOM synchronizer must be a
     * DatasetSynchronizer, or the cast below throws ClassCastException.
     */
    public void configAvailable(SessionConfig sessionConfig)
    {
        _sessionConfig = sessionConfig;
        _serverCommunicator.sessionConfigAvailable(sessionConfig);
        ((DatasetSynchronizer) getNetServiceInfo().getServerDomSynchronizer()).setServerDomEnabled(sessionConfig.isServerUiDocumentEnabled());
    }

    public HttpResponse retrieveAndProcess(HttpRequest request, ProtocolRequestCreator creator)
    throws NetServiceException
    {
        String uri = null;
        HttpResponse response = null;

        applyRequestMethod(request, getNetServiceInfo().getRequestConfig());

        // request.getUri() must be non-null. The classpath test ignores case, and run mode 1 sends
        // every URI down the classpath route.
        uri = request.getUri();

        if(uri.toLowerCase().startsWith("classpath://") ||
           getNetServiceInfo().getRunMode() == 1)
        {
            HttpResponse classPathRes = HttpConnections.
                                loadClasspathResponse(getNetServiceInfo().getClassLoader(),
                                                      HostContext.stripClasspathPrefix(uri));

            if(classPathRes != null && classPathRes instanceof MutableHttpResponse)
            {
                if(!uri.toLowerCase().startsWith("classpath://"))
                {
                    // A URI that reached this route only through run mode 1 is recorded as
                    // "classpath:/" (one slash) plus the stripped path. A URI that already had the
                    // prefix keeps its original text.
                    uri = "classpath:/" + HostContext.stripClasspathPrefix(uri);
                }

                ((MutableHttpResponse) classPathRes).setUri(uri);
            }

            response = classPathRes;
            try
            {
                // The local response goes to the host's response processor here. A failure inside
                // the processor is rethrown as NetServiceException carrying the underlying cause
                // and the response.
                getNetServiceInfo().getResponseProcessor().processResponse(response);
            }
            catch(InvocationTargetException ite)
            {
                throw new NetServiceException("netServiceUrlError", new String[]{uri},
                                              ite.getTargetException(), response);
            }

        }
        else
        {
            // Server route: always a two-part request, whatever the URI's host.
            response = send(request, creator);
        }

        return response;
    }

    /**
     * Retrieves a resource from the classpath, directly over HTTP, or as a two part
     * request through the server.
     *
     * @param request   HttpRequest
     * @param creator   ProtocolRequestCreator
     * @param xinclude  boolean

     * @return HttpResponse
     */
    public HttpResponse retrieve(HttpRequest request, ProtocolRequestCreator creator,
                                 boolean xinclude)
    throws NetServiceException
    {
        String uri = null;
        HttpResponse response = null;

        applyRequestMethod(request, getNetServiceInfo().getRequestConfig());

        uri = request.getUri();

        // Same classpath and run-mode-1 route as retrieveAndProcess, but the loaded response is
        // returned without processing.
        if(uri.toLowerCase().startsWith("classpath://") ||
           getNetServiceInfo().getRunMode() == 1)
        {
            HttpResponse classPathRes = HttpConnections.
                                loadClasspathResponse(getNetServiceInfo().getClassLoader(),
                                                      HostContext.stripClasspathPrefix(uri));

            if(classPathRes != null && classPathRes instanceof MutableHttpResponse)
            {     
                if(!uri.toLowerCase().startsWith("classpath://"))
                {
                    uri = "classpath:/" + HostContext.stripClasspathPrefix(uri);
                }

                ((MutableHttpResponse) classPathRes).setUri(uri);
            }
            response = classPathRes;
        }
        else
        {
            HttpExecutor connections = getNetServiceInfo().getHttpExecutor();

            // The two-part route is taken when xinclude is set, or when the URI is absolute and
            // not on the configured server. Relative URIs, on-server URIs, and any URI with no
            // server URL configured go direct below.
            if(xinclude ||(UrlUtil.isAbsoluteUrl(uri) && getServerUrl()!=null &&
                          !ServerCommunicator.isOnServer(uri, getServerUrl())))
            {
                ViewResponseSource twoPartResponse =
                                    (ViewResponseSource)_serverCommunicator.makeTwoPartRequest(request,
                                                                                                  creator);

                MutableHttpResponse tpResponse = null;

                if(twoPartResponse != null)
                {
                    response = twoPartResponse;

                    // Only a reply with more than one part is unpacked: part 0 becomes the result,
                    // with status 200 and the outer URI, and part 1 goes to the response
                    // processor. Otherwise the two-part source itself is returned.
                    if(twoPartResponse.getIndex() > 1)
                    {
                        tpResponse = (MutableHttpResponse)twoPartResponse.getChild(0);
                        tpResponse.setStatusCode(200);
                        tpResponse.setUri(twoPartResponse.getUri());

                        try
                        {
                            // XIncludes use processRetrievedResponse; other retrievals use
                            // processResponse.
                            if (xinclude)
                            { 
                                getNetServiceInfo().getResponseProcessor().processRetrievedResponse(twoPartResponse.getChild(1));
                            }
                            else
                            {
                                getNetServiceInfo().getResponseProcessor().processResponse(twoPartResponse.getChild(1));
                            }
                        }
                        catch(InvocationTargetException ite)
                        {
                            // A processing failure is only printed; part 0 is still returned.
                            ite.printStackTrace();
                        }

                        response = twoPartResponse.getChild(0);
                    }                
                }

            }
            else
            {
                try
                {
                    // Working on a clone keeps URI qualification and header changes off the
                    // caller's request.
                    HttpRequest copy = (HttpRequest)request.clone();
                    copy.setUri(createFullyQualifiedUrl(copy.getUri()).toString());

                    // A null or empty body drops the Content-Type header by setting it to null.
                    if(copy.getContent() == null || copy.getContent().length == 0)
                    {
                        copy.setHeader("Content-Type", null);
                    }

                    // The session header is sent only when the host enables it and
                    // createSessionImpl has stored an id.
                    if (getNetServiceInfo().isSessionHeaderEnabled() && _sessionId != null)
                    {
                        copy.setHeader("X-NXSESSIONID", _sessionId);
                    }

                    response = connections.get(copy);
                }
                catch(MalformedURLException murlEx)
                {
                    // The exception names the caller's original URI, not the qualified one.
                    throw new NetServiceException("netServiceUrlError", new String[]{request.getUri()},
                                                  murlEx, response);
                }
            }
        }
        return response;
    }
    
    /**
     * A null from the superclass is replaced by createPendingImage(uri).
     */
    protected Image loadImageFromNonHostServer(String uri) {
        Image image = super.loadImageFromNonHostServer(uri);
        if (image == null) {
            image = createPendingImage(uri);
        }
        return image;
    }    
    private HttpResponse send(HttpRequest request, ProtocolRequestCreator creator)
    throws NetServiceException
    {
        ViewResponseSource response;
        HttpResponse retval = null;

        response = (ViewResponseSource)_serverCommunicator.makeTwoPartRequest(request, creator);

        // A reply with at least one part has its protocol content processed and part 0 returned.
        // Otherwise the raw reply, possibly null, is returned.
        if(response != null && response.getIndex() > 0)
        {
            ProtocolResponseProcessor.processProtocolResponse(getNetServiceInfo().getResponseProcessor(),
                                                                                response);
            retval = response.getChild(0);
        }
        else
        {
            retval = response;
        }

        return retval;
    }

    private HttpResponse sendToClassPathUri(String uri)
    throws NetServiceException
    {
        HttpResponse classPathRes = HttpConnections.
                loadClasspathResponse(getNetServiceInfo().getClassLoader(), uri);

        if (classPathRes != null)
        {
            if (classPathRes instanceof MutableHttpResponse)
            {
                if (uri.startsWith("/") && uri.length() > 1)
                {
                    uri = uri.substring(1);
                }
                ((MutableHttpResponse) classPathRes).setUri("classpath://" + uri);
            }
            // Only a response with content is processed; on a processor failure the exception
            // carries the adjusted uri.
            if (classPathRes.getContent() != null)
            {
                try
                {
                    getNetServiceInfo().getResponseProcessor().processResponse(classPathRes);
                }
                catch (InvocationTargetException ite)
                {
                    throw new NetServiceException("netServiceUrlError", new String[]{uri},
                                                  ite.getTargetException(), classPathRes);
                }
            }
        }
        // Null when nothing was found on the classpath; createSessionImpl passes that null to the
        // listener.
        return classPathRes;
    }
}
