package com.obnonor.protocol.util;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.RequestService;
import com.obnonor.client.netservice.extended.ServerSessionListener;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.protocol.ProtocolRequestCreator;
import com.obnonor.session.ClientInfo;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.UidProvider;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentRegistry;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.DatasetSynchronizer;
import unnamed.HostContext;
import unnamed.HttpConnections;
import unnamed.HttpExecutor;
import unnamed.HttpFactory;
import unnamed.MutableHttpResponse;
import unnamed.DocumentRegistry2;
import unnamed.RequestList;
import unnamed.UrlUtil;
import unnamed.ViewResponseSource;

public class ServerCommunicator extends MessageCollector implements DocumentRegistry2
{
  private static final String SESSION_TIMEOUT_URL = "Obnonor/errorDialogs/sessionTimeout.xml";

  private Object _communicationsSynchObject = null;
	private int  _messageCounter = 1;

  private static final MessageFormat GET_RESOURCE_TAG_FORMAT = new MessageFormat("<csp:get-resource url=\"{0}\" />");
  private static final MessageFormat HANDLE_EVENT_TAG_FORMAT = new MessageFormat("<csp:handle-event url=\"{0}\" />");
  private static final MessageFormat SUBSCRIBE_TAG_FORMAT = new MessageFormat("<csp:subscribe topic=\"{0}\" />");
  private static final MessageFormat UNSUBSCRIBE_TAG_FORMAT = new MessageFormat("<csp:unsubscribe topic=\"{0}\" />");
  private static final MessageFormat CREATE_SESSION_TAG_FORMAT = new MessageFormat("<csp:create-session>{0}</csp:create-session>");
  private static final String EXIT_SESSION_TAG ="<csp:exit-session />";
  private static final MessageFormat HANDLE_XINCLUDE_TAG_FORMAT = new MessageFormat("<csp:handle-xinclude includeId=\"{0}\" url=\"{1}\" />");

  private DocumentRegistry _documentRegistry;
  private OutgoingReliableMessageBucket _reliableMessageBucket;
  private ReliableMessageReceiver _reliableMessageReceiver;
  private boolean _reliableMessagingEnabled = false;
	private long _lastRequestTime;
  private boolean _sessionActive = true;
  private long _sessionInactivationTime;
  private HostContext _netServiceInfo;
  private RequestService _requestService;
  private Vector _serverSessionListeners = new Vector();

  public ServerCommunicator(HostContext netServiceInfo, RequestService requestService)
  {
    super(netServiceInfo.getSession(), null);
    _documentRegistry = netServiceInfo.getDocumentRegistry();
    _netServiceInfo = netServiceInfo;
    _requestService = requestService;
    if (_netServiceInfo.isSynchronousCommunication())
    {
      // configured to do synchronized requests so we want to create this mutex lock through which
      // we will synch all communication between server and uiDom
      _communicationsSynchObject = this;
    }
  }

  protected final RequestService getRequestService()
  {
    return _requestService;
  }

  public void sessionConfigAvailable(SessionConfig config)
  {
    if (config.isReliableMessagingEnabled())
    {
      setReliableMessageReceiver(new ReliableMessageReceiver(config, _netServiceInfo.getDocumentRegistry()));

      long timeToLive = config.getMessageTimeToLive();
      long cacheCleanupPeriod = config.getCacheCleanupTaskPeriod();

      setBucket(new OutgoingReliableMessageBucket(timeToLive, cacheCleanupPeriod));

      // Enabled last, because reviewReliableMessages uses the receiver as soon as the flag is
      // true.
      enableReliableMessaging();
    }
  }

  public void setSessionActive()
  {
    _sessionActive = true;
  }

  public void setSessionInactive()
  {
    _sessionActive = false;
    _sessionInactivationTime = System.currentTimeMillis();
  }

  public long getSessionTimeoutTime()
  {
    return _sessionInactivationTime;
  }

  public boolean isSessionActive()
  {
    return _sessionActive;
  }

	public void setLastRequestTime(long time)
	{
		_lastRequestTime = time;
	}

	public long getLastRequestTime()
	{
		return _lastRequestTime;
	}

  /**
   * Adds a session invalidated listener. This listener will be notified if a session timeout has occured on the server
   *
   * @param listener the session invalidated listener
   */
  public void addSessionInvalidatedListener(ServerSessionListener listener)
  {
    // Duplicates, judged by equals, are ignored, so each listener is notified once per event, in
    // the order added.
    if (!_serverSessionListeners.contains(listener))
    {
      _serverSessionListeners.addElement(listener);
    }
  }

  public void removeSessionInvalidatedListener(ServerSessionListener listener)
  {
    _serverSessionListeners.removeElement(listener);
  }

  private void fireSessionInvalidated()
  {
    for (int i = 0; i < _serverSessionListeners.size(); i++)
    {
      ((ServerSessionListener) _serverSessionListeners.elementAt(i)).onSessionInvalidation();
    }
  }

  private void fireSessionRejected()
  {
    for (int i = 0; i < _serverSessionListeners.size(); i++)
    {
      ((ServerSessionListener) _serverSessionListeners.elementAt(i)).onSessionRejected();
    }
  }

  public void handleSessionRejected()
  {
    // Listeners are told before the rejection page is fetched. A failing fetch is only printed and
    // does not stop them.
    fireSessionRejected();

    try
    {
      // get sessionRejected.xml and load it up
      HttpResponse response = _requestService.retrieve("Obnonor/errorDialogs/sessionRejected.xml");

      _netServiceInfo.getResponseHandler().handleResponse(response);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void handleSessionFailover()
  {
    for (int i = 0; i < _serverSessionListeners.size(); i++)
    {
      ((ServerSessionListener) _serverSessionListeners.elementAt(i)).onSessionFailover();
    }
  }

  public void handleSessionTimeout()
  {
    if (!isSessionActive())
    {
      // i want to limit the repeat handling for the session timeout
      // so if the session is already inactive then we will only repeat
      if ((System.currentTimeMillis() - getSessionTimeoutTime()) > 2000)
      {
        // session is inactive and beyond the repeat handling waterline
      }
      else
      {
        return;
      }
    }

    // notify this parties listeners that the session has been invalidated on the server
    fireSessionInvalidated();

    // get sessionTimeout.xml and load it up, if the session timeout page is to be shown
    if (_netServiceInfo.shouldShowSessionTimeoutPage())
    {
      try
      {
        HttpResponse response = _requestService.retrieve(SESSION_TIMEOUT_URL);

        _netServiceInfo.getResponseHandler().handleResponse(response);

        // Only reached after the page was handled, so a failed retrieval leaves the session active
        // and the next call retries.
        setSessionInactive();

        closePushConnection();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public void setReliableMessageReceiver(ReliableMessageReceiver receiver)
  {
    _reliableMessageReceiver = receiver;
  }

  public void enableReliableMessaging()
  {
    _reliableMessagingEnabled = true;
  }

  private void reviewReliableMessages()
  {
    if (_reliableMessagingEnabled)
    {
      // Requires the receiver to be set whenever reliable messaging is enabled, which
      // sessionConfigAvailable guarantees by setting it first.
      synchronized (getReceiver())
      {
        int lastMessageSentToServer = getReceiver().getLastAckIdSentToServer();
        int expectedMessageId = getReceiver().getExpectedMessageId();

        // An ack is sent only when it moves forward. With expected id 7 and last ack 4, the ack
        // sent is 6 and becomes the new last ack.
        if (lastMessageSentToServer < (expectedMessageId - 1))
        {
          int ackId = expectedMessageId - 1;
          ackMessage(ackId);
          getReceiver().setLastAckIdSentToServer(ackId);
        }
      }

      // Each key is the first id of a missing range and its value the last. A range of one id gets
      // a single nak, a wider range a ranged nak.
      Hashtable nakRanges = getReceiver().getNakRanges();

      if (nakRanges != null)
      {
        Enumeration keys = nakRanges.keys();
        while (keys.hasMoreElements())
        {
          Integer startNak = (Integer) keys.nextElement();
          Integer stopNak = (Integer) nakRanges.get (startNak);

          if (startNak.intValue() == stopNak.intValue())
          {
            nakMessage(startNak);
          }
          else
          {
            nakMessages(startNak, stopNak);
          }
        }
      }
    }
  }

  public void setBucket(OutgoingReliableMessageBucket bucket)
  {
    _reliableMessageBucket = bucket;
  }

  public byte[] constructEmptyPushProtocolBytes() {
    String message = constructSingletonOpenPush();

    try {
      // The protocol is sent as UTF-8. The platform default charset is used only if UTF8 is not
      // supported.
      return message.getBytes("UTF8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();

      return message.getBytes();
    }
  }

  private String constructSingletonOpenPush() {
    StringBuffer messageBuffer = new StringBuffer();

		// Before a session id exists, plain protocol and command-list start tags are used. After
		// that, the formatted tags carry the id.
		if (_session.getSessionId() == null)
    {
			messageBuffer.append("<protocol>");
		}
    else
    {
			messageBuffer.append(PROTOCOL_START_TAG_FORMAT.format(new String[] { _session.getSessionId() }));
		}

    if (_session.getSessionId() == null) {
			messageBuffer.append("<csp:command-list xmlns:csp=\"http://obnonor.com/protocol\">");
		}
    else
    {
			messageBuffer.append(COMMAND_LIST_START_TAG_FORMAT.format(new String[] { XmlUtils.encode(_session.getSessionId())}));
		}

		messageBuffer.append("<csp:open-push-connection/>");
    messageBuffer.append("</csp:command-list>");
    messageBuffer.append("</protocol>");
    return messageBuffer.toString();
  }

  public synchronized String constructProtocol() {
    // Acks and naks are queued first so they travel in this protocol and are not left for the next
    // one.
    reviewReliableMessages();

    // go through all of the document subscribers to see if we need to mark anything dirty
    Vector m_synchronizers = ((DatasetSynchronizer) _documentRegistry).getSynchronizers();
    // Pending updates from every synchronizer are queued before the base class builds the
    // protocol. Each synchronizer with a non-null update string contributes one update.
    for (int i = 0; i < m_synchronizers.size(); i++) {
      ThreadBasedSynchronizer synchronizer = (ThreadBasedSynchronizer) m_synchronizers.elementAt(i);
      String docName = synchronizer.getDocumentName();
      String updateString = synchronizer.getAsUpdatesString();

      if (updateString != null) {
        if (docName == null) {
          // this is apparently a UI update
          updateUiDom(updateString);
        } else {
          updateDocumentDom(docName, updateString);
        }
      }
    }

    return super.constructProtocol();
  }

  public synchronized byte[] constructProtocolBytes()
  {
    String protocol = constructProtocol();

    try
    {
      return protocol.getBytes("UTF8");
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();

      return protocol.getBytes();
    }
  }

  protected int getNextSequenceNumber()
  {
    // Numbering starts at 1, and the value returned is the one before the increment.
    return _messageCounter++;
  }

  protected void addReliableMessageToBucket(int sequenceNumber, String message)
  {
    // Without a bucket, when reliable messaging is off, the message is not kept for resending.
    if (_reliableMessageBucket!=null)
    {
	  	_reliableMessageBucket.addMessage(message, new Integer(sequenceNumber));
   }
  }

	public synchronized void resetSequenceNumber()
	{
		_messageCounter = 1;
	}

  /**
   * Responsible for creating a constructing protocol request creator for the specified url. In case of a redirect
   * it changes its url unless the redirect leaves the server of the original url
   *
   * @param url the url within the handle event tag
   * @param serverUrl the server that this url is directed to. The client may not change this server during redirect
   */
  public ProtocolRequestCreator createHandleEventRequestCreator(final String url, final URL serverUrl)
  {
    return new ProtocolRequestCreator()
    {
      String _url = url;
      URL _serverUrl = serverUrl;

      public HttpRequest createProtocolRequest()
      {
        return ServerCommunicator.this.createHandleEventRequest(_url);
      }

      public boolean hasUserRequestPart()
      {
        return true;
      }

      public boolean handleRedirect(String redirectUrl)
      {
        // Relative redirects are always accepted. Absolute ones are accepted only when they stay
        // on the original scheme and host, or when no server url was given.
        if (UrlUtil.isAbsoluteUrl(redirectUrl))
        {
          // a redirect has occurred so verify that the server is not changing

          if (_serverUrl != null)
          {
            // we currently only check the server
            if (!isOnServer(redirectUrl, _serverUrl))
            {
              // server has changed out from underneath us so this is not allowed
              return false;
            }
          }
        }

        _url = redirectUrl;

        return true;
      }
    };
  }

  /**
   * Answers whether the absolute url is on the host of the server url, not merely on a host whose name begins with it.
   */
  public static boolean isOnServer(String url, URL serverUrl)
  {
    // Only scheme and host are compared, case-insensitively; the port and path are not. A url for
    // the same host on another port is therefore accepted.
    String serverPrefix = (serverUrl.getProtocol() + "://" + serverUrl.getHost()).toLowerCase();
    String lowerUrl = url.toLowerCase();
    // The character after the prefix must end the host, so a host that merely starts with the
    // server's host name followed by ".extra" is rejected, while one followed by ":8080", "/path",
    // "?q" or "#f", or nothing at all, is accepted.
    return lowerUrl.startsWith(serverPrefix) && (lowerUrl.length() == serverPrefix.length() || "/:?#".indexOf(lowerUrl.charAt(serverPrefix.length())) >= 0);
  }

  public ProtocolRequestCreator createGetResourceRequestCreator(final String url)
  {
    return new ProtocolRequestCreator()
    {
      String _url = url;

      public HttpRequest createProtocolRequest()
      {
        return ServerCommunicator.this.createGetResourceRequest(_url);
      }

      public boolean hasUserRequestPart()
      {
        return true;
      }

      public boolean handleRedirect(String url)
      {
        // no restrictions on get-resource redirects
        _url = url;
        return true;
      }
    };
  }

  public ProtocolRequestCreator createCreateSessionRequestCreator(final ClientInfo info, final String url)
  {
    return new ProtocolRequestCreator()
    {
      String _url = url;
      public HttpRequest createProtocolRequest()
      {
        return ServerCommunicator.this.createCreateSessionRequest(info, _url);
      }

      public boolean hasUserRequestPart()
      {
        // create-session has a user part
        return true;
      }

      public boolean handleRedirect(String url)
      {
        // no restrictions on create-session redirects
        _url = url;
        return true;
      }
    };
  }

  public ProtocolRequestCreator createHandleXIncludeRequestCreator(final String id, final String url)
  {
    return new ProtocolRequestCreator()
    {
      String _url = url;

      public HttpRequest createProtocolRequest()
      {
        return ServerCommunicator.this.createHandleXIncludeRequest(id, _url);
      }

      public boolean hasUserRequestPart()
      {
        return true;
      }

      public boolean handleRedirect(String url)
      {
        _url = url;
        return true;
      }
    };
  }


  /**
   * Creates a protocol request to handle an event. For invalid urls, I return null. This indicates that the invalid url
   * error has been handled.
   * 
   * @param url url of the event to handle
   * @return a protocol request to handle the event
   */
  public synchronized HttpRequest createHandleEventRequest(String url)
  {
    if (url != null && _netServiceInfo.isInvalidUrl(url))
    {
      // the specified url is not valid for the current state
      // invalid urls have already been handled
      return null;
    }

    // The event message must be queued before addProtocolContent, because that call builds the
    // protocol body from whatever is queued at that moment.
    HttpRequest protocolHttpRequest = createProtocolRequest();

    handleEvent(getRelativeUrl(url));
    addProtocolContent(protocolHttpRequest);

    return protocolHttpRequest;
  }

  public synchronized HttpRequest createGetResourceRequest(String url)
  {
    if (url != null && _netServiceInfo.isInvalidUrl(url))
    {
      // the specified url is not valid for the current state
      // invalid urls have already been handled
      return null;
    }
    
    // A request is built only for an absolute url on another server. Relative urls, urls on the
    // configured server, null urls and a missing server url all give null.
    if (url != null && UrlUtil.isAbsoluteUrl(url) && _netServiceInfo.getServerUrl() != null && !isOnServer(url, _netServiceInfo.getServerUrl()))
    {
      HttpRequest protocolHttpRequest = createProtocolRequest();

      getResource(getRelativeUrl(url));
      addProtocolContent(protocolHttpRequest);

      return protocolHttpRequest;
    }

    // no need to make any request to the current server
    return null;
  }

  public synchronized HttpRequest createCreateSessionRequest(ClientInfo info, String url)
  {
    // Queued as a pre-DOM-change message. With a url it shares one protocol body with the
    // handle-event message, otherwise it is sent alone.
    createSession(info);

    if (url != null)
    {
      return createHandleEventRequest(url);
    }
    else
    {
      HttpRequest protocolHttpRequest = createProtocolRequest();

      addProtocolContent(protocolHttpRequest);

      return protocolHttpRequest;
    }
  }

  public synchronized HttpRequest createHandleXIncludeRequest(String id, String url)
  {
    if (url != null && _netServiceInfo.isInvalidUrl(url))
    {
      // the specified url is not valid for the current state
      // invalid urls have already been handled
      return null;
    }
    
    if (url != null)
    {
      HttpRequest protocolHttpRequest = createProtocolRequest();

      handleXinclude(id, getRelativeUrl(url));
      addProtocolContent(protocolHttpRequest);

      return protocolHttpRequest;
    }

    // no need to make any request
    return null;
  }

  /**
   * The method <code>handleEvent</code>
   * @param url the url of the event
   */
  public synchronized void handleEvent(String url)
  {
    addPostDomChangeMessage(HANDLE_EVENT_TAG_FORMAT.format(new String[] { XmlUtils.encode(url)}));
  }

  /**
   *
   * @param url the url of the resource
   */
  public synchronized void getResource(String url)
  {
    addPostDomChangeMessage(GET_RESOURCE_TAG_FORMAT.format(new String[] { XmlUtils.encode(url)}));
  }

  /**
   *
   * @param subject the topic to subscribe to
   */
  public synchronized void subscribe(String subject)
  {
    addMessage(SUBSCRIBE_TAG_FORMAT.format(new String[] { XmlUtils.encode(subject)}));
  }

  /**
   *
   * @param subject the topic to unsubscribe from
   */
  public synchronized void unsubscribe(String subject)
  {
    addMessage(UNSUBSCRIBE_TAG_FORMAT.format(new String[] { XmlUtils.encode(subject)}));
  }

  /**
   * Method to create a new Session
   */
  public synchronized void createSession(ClientInfo info)
  {
    addPreDomChangeMessage(CREATE_SESSION_TAG_FORMAT.format(new String[] {info.toXml()}));
  }

  /**
   * Method to end a current Session on the server
   */
  public synchronized void exitSession()
  {
    addPostDomChangeMessage(EXIT_SESSION_TAG);
  }

  public synchronized void registerDocumentForServer(String name,Document document)
  {
     registerDocument(name, "server", document);
  }

  public synchronized void handleXinclude(String id, String url)
  {
    addPostDomChangeMessage(HANDLE_XINCLUDE_TAG_FORMAT.format(new String[] { XmlUtils.encode(id), XmlUtils.encode(url) }));
  }

  public OutgoingReliableMessageBucket getBucket() {
    return _reliableMessageBucket;
  }

  public ReliableMessageReceiver getReceiver() {
    return _reliableMessageReceiver;
  }

  public RequestList createTwoPartRequest(HttpRequest userHttpRequest, HttpRequest protocolHttpRequest)
  {
    RequestList connectionHandler = HttpFactory.createConnectionHandler();

    // the multipart request goes to the uri of the protocol request
    connectionHandler.setUri(protocolHttpRequest.getUri());

    // A fresh boundary for every request keeps each multipart body's separator unique.
    String boundary = UidProvider.createId();

    connectionHandler.setHeader("Content-Type", "multipart/mixed; boundary=" + boundary);
    
    // add the session id header when configured to do so
    if (_netServiceInfo.isSessionIdHeaderEnabled())
    {
        String sessionId = _session.getSessionId();
	    	 // The header is added only when enabled and a session id exists, so requests sent
	    	 // before a session id exists go without it.
	    	 if (sessionId != null)
	    		 connectionHandler.setHeader("X-NXSESSIONID", sessionId);
    }

    // the protocol request is the first part, the user request the second
    connectionHandler.addRequest(protocolHttpRequest);

    connectionHandler.addRequest(userHttpRequest);

    return connectionHandler;
  }

  /**
   * Sends the user request together with a protocol request as one multipart request and follows
   * redirects of the user part when the request creator accepts them.
   *
   * @param userHttpRequest the user request
   * @param requestCreator creates the protocol request part
   * @return the multipart response, or null if the session is not active or no protocol request was created
   * @exception NetServiceException if the request fails, the response is not a two part response or
   * there are too many redirects
   */
  public ViewResponseSource makeTwoPartRequest(HttpRequest userHttpRequest, ProtocolRequestCreator requestCreator) throws NetServiceException
  {
    HttpExecutor httpExecutor = _netServiceInfo.getHttpExecutor();
    String resourceUrl = userHttpRequest.getUri();

    // An inactive session sends nothing and goes through timeout handling instead.
    if (!isSessionActive())
    {
      handleSessionTimeout();
      return null;
    }

    final int MAX_REDIRECT_COUNT = 5;
    int redirectCount = 0;
    String chainUri;

    // we lock all two part requests for a particular session to avoid cross polination of two part responses
    synchronized(getSyncObject())
    {
      HttpRequest protocolHttpRequest = requestCreator.createProtocolRequest();

      if (protocolHttpRequest == null)
      {
        return null;
      }

      // The loop runs once for the first request and once per followed redirect. With
      // MAX_REDIRECT_COUNT 5 it sends at most 6 requests, and a sixth redirect ends in the
      // exception below.
      do
      {
        ViewResponseSource viewResponseSource;
        RequestList connectionHandler = createTwoPartRequest(userHttpRequest, protocolHttpRequest);
        HttpResponse response = null;

        try {
          response = httpExecutor.get(connectionHandler);
        } catch (NetServiceException e) {
          // The server's error response is kept on the wrapped exception so callers can still
          // inspect it.
          response = e.getErrorResponse();
          throw new NetServiceException("netServiceUrlError", new String[] { resourceUrl }, e, response);
        }

        // We need to set the uri on the response so that equals method works on the response
        ((MutableHttpResponse) response).setUri(userHttpRequest.getUri());

        if (response instanceof ViewResponseSource)
        {
          viewResponseSource = (ViewResponseSource) response;

          // have to set model request on main response so that equals method works on response
          if (viewResponseSource.getIndex() > 0)
          {
            ((MutableHttpResponse) viewResponseSource.getChild(0)).setUri(userHttpRequest.getUri());
          }
        }
        else
        {
          // response should have been multipart!
          throw new NetServiceException("netServiceExpectedMultipartResponse", new String[] { resourceUrl }, null, response);
        }

        // Set only after a valid multipart response, so failed requests do not count as activity.
        setLastRequestTime(System.currentTimeMillis());

        if (!requestCreator.hasUserRequestPart() || !HttpConnections.isRedirectChain(viewResponseSource))
        {
          // A response from getIndex below 2 lacks the user part, so it is rejected even if it is
          // multipart.
          if (viewResponseSource.getIndex() < 2)
          {
            throw new NetServiceException("netServiceExpectedTwoPartResponse", new String[] { resourceUrl }, null, response);
          }
          else
          {
            return viewResponseSource;
          }
        }

        // user part has been redirected: clone the user request and point it to the redirect location
        chainUri = userHttpRequest.getUri();
        // The clone gets the redirect location, not the request passed in by the caller.
        userHttpRequest = (HttpRequest) userHttpRequest.clone();
        String redirectLocation = HttpConnections.getRedirectLocation(viewResponseSource);

        // ask the protocol request creator if it wants to handle the redirect
        // if not, simply return the response as is
        if (!requestCreator.handleRedirect(redirectLocation))
        {
          return viewResponseSource;
        }

        // The protocol part is rebuilt from the creator's updated url, and each rebuild constructs
        // and drains the queued protocol again.
        protocolHttpRequest = requestCreator.createProtocolRequest();
        if (protocolHttpRequest == null)
        {
          return viewResponseSource;
        }
        userHttpRequest.setUri(redirectLocation);
      }
      while (++redirectCount <= MAX_REDIRECT_COUNT);
    }

    // server has redirected a resource forever!
    throw new NetServiceException("netServiceRedirectCountLimit", new String[] { String.valueOf(MAX_REDIRECT_COUNT), chainUri, resourceUrl });
  }

  /**
   * When communication is not synchronous this returns a new Object on every call, so the
   * synchronized block in makeTwoPartRequest excludes nothing. In synchronous mode it returns
   * this, so while a two part request is in flight every synchronized method of this instance
   * (constructProtocol, subscribe, handleEvent and so on) waits for it.
   */
  private Object getSyncObject()
  {
    if (_communicationsSynchObject != null)
      return _communicationsSynchObject;
    else
      return new Object();
  }

  private synchronized HttpRequest createProtocolRequest()
  {
    HttpRequest protocolHttpRequest = HttpFactory.newHttpRequest();

    protocolHttpRequest.setUri(_netServiceInfo.getProtocolUrl());

    return protocolHttpRequest;
  }

  private void addProtocolContent(HttpRequest protocolHttpRequest)
  {
    protocolHttpRequest.setContent(constructProtocolBytes());
  }

  private String getRelativeUrl(String url)
  {
    if (UrlUtil.isAbsoluteUrl(url) && _netServiceInfo.getServerUrl() != null)
    {
      // Absolute urls are made relative to the server url plus application path before they are
      // put into protocol tags. Relative urls pass through unchanged.
      url = UrlUtil.getRelativePath(url, UrlUtil.buildContextUrl(_netServiceInfo.getServerUrl().toString(), _netServiceInfo.getApplicationPath()));
    }

    return url;
  }
}
