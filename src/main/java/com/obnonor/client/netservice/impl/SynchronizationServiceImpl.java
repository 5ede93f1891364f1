/*
 * Keeps a client in step with its server by opening and closing a push connection, polling the
 * server on a background thread, and ending the server session. The constructor reads host
 * parameters that set the connection timeout and whether push is allowed; configAvailable then
 * stores the session config, may open push, and creates and may start the ServerPoller. Protocol
 * requests are built by queuing a command on the ServerCommunicator and serializing its bytes, and
 * the request creators are given this service. Connected state is shared through _isConnected
 * under the listener vector's lock, so listeners hear only real changes. The poller's run loop
 * sleeps, calls synchronize, and ends once failures outlast the client connection timeout.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.netservice.ConnectionListener;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.extended.ServerSessionListener;
import com.obnonor.client.netservice.extended.SynchronizationService;
import com.obnonor.protocol.util.ProtocolResponseProcessor;
import com.obnonor.protocol.util.ServerCommunicator;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.PlatformInfo;

import java.net.ProtocolException;
import java.util.Vector;

import unnamed.ContainerLifecycle;
import unnamed.DocumentRegistry2;
import unnamed.HostContext;
import unnamed.HttpConnections;
import unnamed.HttpFactory;
import unnamed.MultipartOptions;
import unnamed.RequestList;
import unnamed.SessionConfigListener;
import unnamed.SharedDocumentRegistryProvider;
import unnamed.UrlUtil;
import unnamed.ViewResponseSource;

/**
 * Client implementation of the synchronization service.
 */

public class SynchronizationServiceImpl implements SynchronizationService, SessionConfigListener, ContainerLifecycle, SharedDocumentRegistryProvider {

    /**
     * The numerical value representing the command to end the session.
     */
    public static final int COMMAND_EXIT_SESSION_TYPE = 6;

    /**
     * Command codes passed to constructProtocolRequest; setCommandType maps each to calls on the
     * ServerCommunicator, and any other value queues no command.
     */
    public static final int COMMAND_CLOSE_PUSH_CONNECTION_TYPE = 8;
    public static final int COMMAND_PING_TYPE = 15;
    public static final int COMMAND_PING_REPLY_TYPE = 16;
    public static final int COMMAND_CLOSE_PUSH_AND_EXIT_SESSION_TYPE = 17;

    /**
     * Host parameter read in the constructor; the poller compares it against differences of
     * System.currentTimeMillis, so its unit is milliseconds.
     */
    private static final String CLIENT_CONNECTION_TIMEOUT = "client-connection-timeout";

    ServerCommunicator _serverCommunicator;
    HostContext _netServiceInfo;
    RequestServiceImpl _netService;

    private ServerPoller _serverPoller = null;
    private PushConnection _pushConnectionManager;
    private SessionConfig _sessionConfig;
    private String _protocolUri;
    private boolean _pushSupported;

    private long _pingId = 0;

    private Log _log = LogFactory.getLog("SynchronizationService");
    /**
     * -1 means no timeout; the poller treats any value of zero or less as making the first failed
     * poll fatal.
     */
    private long _clientConnectionTimeout = -1;

    /**
     * Starts true, so the first connectionLost fires listeners while a connectionGained before any
     * loss does nothing.
     */
    private boolean _isConnected = true;
    private Vector _connectionListeners = new Vector();

    public SynchronizationServiceImpl(ServerCommunicator srvComm, HostContext context, RequestServiceImpl netService) {
        _netService = netService;
        _serverCommunicator = srvComm;
        _netServiceInfo = context;
        // Example: "30000" gives 30000; "0" or "-5" are parsed and then reset to -1; "abc" is
        // logged and leaves -1.
        String timeout = context.getParameter(CLIENT_CONNECTION_TIMEOUT);
        if (timeout != null && timeout.length() > 0) {
            try {
                _clientConnectionTimeout = Long.parseLong(timeout);
                if (_clientConnectionTimeout <= 0) _clientConnectionTimeout = -1;
            } catch (NumberFormatException nfe) {
                _log.log((short) 2,nfe.getMessage() + " when detecting " + CLIENT_CONNECTION_TIMEOUT);
            }
        }

        // Only the exact string "true" forces push; any other value leaves the choice to the
        // server URL.
        if("true".equals(context.getParameter("allowPushInUnsupportedEnvs"))){
            //force push, ignore url protocol setting
            _pushSupported = true;
        } else {
            _pushSupported = HttpConnections.isPlainUrlSupported(_netServiceInfo.getServerUrl());
        }
        // When push is unsupported the manager stays null, so the push methods below check
        // _pushSupported or null before using it.
        if (_pushSupported) {
            _pushConnectionManager = new PushConnection(this, context);
        }
        // Left null when there is no server URL; constructProtocolRequest sends its requests to
        // this address.
        if(_netServiceInfo.getServerUrl() != null) {
            _protocolUri = UrlUtil.joinPaths(_netServiceInfo.getServerUrl().toString(), _netServiceInfo.getContextPath(), "/Nexel");
        }
    }

    public void addServerSessionListener(ServerSessionListener listener) {
        _serverCommunicator.addSessionInvalidatedListener(listener);
    }

    public void removeServerSessionListener(ServerSessionListener listener) {
       _serverCommunicator.removeSessionInvalidatedListener(listener);
    }

    public void addConnectionListener(ConnectionListener listener) {
        // Duplicate registrations are ignored, so each listener is notified at most once per
        // change.
        if (_connectionListeners.contains(listener)) {
            return;
        }
        _connectionListeners.addElement(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        // A null listener is ignored rather than passed to the vector.
        if (listener == null) {
            return;
        }
        _connectionListeners.removeElement(listener);
    }

    // guarded by the listener list, not this service: the push connection calls these holding its own
    // monitor, and openPushConnection and closePushConnection call it holding this one
    protected void connectionLost() {
        synchronized (_connectionListeners) {
            if (!_isConnected) {
                return;
            }
            // The flag flips before notifying, so a second loss report with no reconnect in
            // between returns early and fires nothing.
            _isConnected = false;
            _log.debug("Fire onDisconnect " + Thread.currentThread().getName());
            for (int i = 0; i < _connectionListeners.size(); i++) {
                ((ConnectionListener)_connectionListeners.elementAt(i)).onDisconnect();
            }
        }
    }

   protected void connectionGained() {
        synchronized (_connectionListeners) {
            if (_isConnected) {
                return;
            }
            // Mirrors connectionLost: only a change from disconnected to connected reaches the
            // listeners, which run while the list lock is held.
            _isConnected = true;
            _log.debug("Fire onReconnect " + Thread.currentThread().getName());
            for (int i = 0; i < _connectionListeners.size(); i++) {
                ((ConnectionListener)_connectionListeners.elementAt(i)).onReconnect();
            }
        }
    }

    public synchronized void openPushConnection() throws NetServiceException, ProtocolException {
        // With no active session the timeout handling is delegated and nothing is opened.
        if (!_serverCommunicator.isSessionActive()) {
            _serverCommunicator.handleSessionTimeout();
            return;
        }

        // Without push support this throws only on the two JVM checks below; on any other platform
        // it returns without opening anything.
        if (_pushSupported) {
            _pushConnectionManager.open();
        }
        else if (PlatformInfo.isJvm11NS()) {
            throw new ProtocolException("Push connection is not supported with the Netscape JVM.");
        }
        else if (PlatformInfo.isJvm13()) {
            throw new ProtocolException("Push connection is not supported with the 1.3 JVM and https.");
        }
    }

    public void sendOpenPushConnection(MultipartOptions options) throws NetServiceException
    {
        // Decides both whether a push-open command is queued and which protocol bytes the second
        // part carries.
        boolean emptyPush = _netServiceInfo.isEmptyPushRequest();

        HttpRequest openRequest = _netService.createHttpRequest(null);
        if(!emptyPush) {
            // The command has to be queued before the protocol bytes are built below, so that it
            // is included in them.
            _serverCommunicator.openPushConnection();
        }

        String finalUrl = UrlUtil.joinPaths(_netServiceInfo.getServerUrl().toString(), _netServiceInfo.getContextPath(), "/Nexel/Push");
        HttpRequest pushRequest = HttpFactory.newHttpRequest();
        pushRequest.setUri(finalUrl);

        if(!emptyPush) {
            pushRequest.setContent(_serverCommunicator.constructProtocolBytes());
        } else {
            pushRequest.setContent(_serverCommunicator.constructEmptyPushProtocolBytes());
        }

        // The ordinary request and the push request are joined into one two-part request, which is
        // streamed through the host's multipart connector.
        RequestList requests = _serverCommunicator.createTwoPartRequest(openRequest, pushRequest);
        _netServiceInfo.getMultipartConnector().openStreamingMultipartConnection(requests, options);
    }

    public HttpResponse sendClosePushConnection() throws NetServiceException
    {
        HttpRequest startRequest = _netService.createHttpRequest(null);
        HttpRequest endRequest = null;
        StatusRequestCreator creator = new StatusRequestCreator(this);
        // The second part comes from a StatusRequestCreator; a null result is returned
        // unprocessed, otherwise it is handled asynchronously through the host callback.
        ViewResponseSource vwRes = _serverCommunicator.makeTwoPartRequest(startRequest, creator);
        if (vwRes != null) {
            ProtocolResponseProcessor.processProtocolResponseAsynchronously(_netServiceInfo.getCallback(), vwRes);
        }
        return vwRes;
    }

    public void executeClosePushCommand() {
        _pushConnectionManager.onPushCloseReceived();
    }

    public synchronized void closePushConnection()
    {
        if (_pushSupported) {
            _pushConnectionManager.close();
        }
    }

    public boolean isPushConnectionOpen()
    {
        if (_pushSupported) {
            return _pushConnectionManager.isOpen();
        }
        return false;
    }

    public void synchronize() throws NetServiceException 
    {
        HttpRequest startRequest = _netService.createHttpRequest("");
        HttpRequest endRequest = null;

        // The ping id is post-incremented, so the first call sends "0", the next "1", and so on.
        Object[] params = new Object[] { String.valueOf(_pingId++) };

        ParameterizedRequestCreator creator = new ParameterizedRequestCreator(this, params);
        ViewResponseSource vwRes = _serverCommunicator.makeTwoPartRequest(startRequest, creator);

        // Processed on the calling thread; when the poller calls this, a NetServiceException
        // reaches its failure handling.
        ProtocolResponseProcessor.processProtocolResponse(_netServiceInfo.getCallback(), vwRes);
    }

    public void exitSession(String localUrl)
    {
        try {
            // The server request is skipped when the session is inactive or the session mode is 1;
            // the creator depends on whether push is open.
            if (_serverCommunicator.isSessionActive() && (_netServiceInfo.getSessionMode() != 1)) {
                HttpRequest startRequest = _netService.createHttpRequest(localUrl);

                if(this.isPushConnectionOpen()) 
                {
                    ExchangeRequestCreator creator = new ExchangeRequestCreator(this);
                    ProtocolResponseProcessor.processProtocolResponseAsynchronously(_netServiceInfo.getCallback(),
                        _serverCommunicator.makeTwoPartRequest(startRequest, creator));
                }
                else
                {
                    SynchronizationRequestCreator creator = new SynchronizationRequestCreator(this);
                    ProtocolResponseProcessor.processProtocolResponseAsynchronously(_netServiceInfo.getCallback(),
                        _serverCommunicator.makeTwoPartRequest(startRequest, creator));
                }
            }
        } catch (Exception e) {
            // Failures are printed rather than rethrown, and the finally block marks the session
            // inactive whether or not a request was sent.
            e.printStackTrace();
        } finally {
            _serverCommunicator.setSessionInactive();
        }
    }

    public void startPolling() 
    {
        if (!_serverCommunicator.isSessionActive()) {
            _serverCommunicator.handleSessionTimeout();
            return;
        }
        // A poller exists only after configAvailable saw a polling interval above zero, so calling
        // this before then throws.
        if (_serverPoller != null) {
            
             _serverPoller.startPolling();
            
        } else {
            throw new IllegalArgumentException("Unable to start polling, check to ensure your application's polling interval is set and greater than 0.");
        }
    }

    public void stopPolling() throws ProtocolException
    {
        // Reliable messaging forbids stopping the poller; otherwise a missing poller is skipped
        // quietly.
        if (_sessionConfig.isReliableMessagingEnabled()) {
            throw new ProtocolException("Polling is required when reliable messaging is enabled." );
        } else {
            if (_serverPoller != null) 
                _serverPoller.stopPolling();
        }
    }

    public DocumentRegistry2 getSharedDocumentRegistry() {
        // Reads the communicator from the request service rather than this service's own field.
        return _netService._serverCommunicator;
    }

    public void configAvailable(SessionConfig config) {
        // Stored first so stopPolling can check reliable messaging afterwards.
        _sessionConfig = config;
        try 
        {
            if (config.isPushConnectionEnabledAtStartup()) {
                try {
                    // A failed push open is printed and does not keep the poller from being set up
                    // below.
                    openPushConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // The poller must exist before startPolling; with polling enabled but an interval of
            // zero, startPolling throws and the outer catch prints it.
            if (config.getPollingInterval() > 0) {
                _serverPoller = new ServerPoller(config.getPollingInterval(), this, _serverCommunicator);
            }
            if (config.isPollingEnabledAtStartup()) {
                startPolling();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected HttpRequest constructProtocolRequest(int commandType, Object[] params) {

        // Queues the command on the communicator, so the bytes built below carry it to the
        // protocol address.
        setCommandType(commandType, params);

        HttpRequest serverRequest = HttpFactory.newHttpRequest();
        serverRequest.setUri(_protocolUri);
        serverRequest.setContent(_serverCommunicator.constructProtocolBytes());

        return serverRequest;
    } 

    /**
     * The two ping types need params[0] to be a String; other types ignore params, and unknown
     * types queue nothing.
     */
    private void setCommandType(int commandType, Object[] params) {
        switch (commandType) {
            case COMMAND_EXIT_SESSION_TYPE :
                _serverCommunicator.exitSession();
                break;
            case COMMAND_PING_TYPE :
                _serverCommunicator.ping((String)params[0]);
                break;
            case COMMAND_PING_REPLY_TYPE :
                _serverCommunicator.pingReply((String)params[0]);
                break;
            case COMMAND_CLOSE_PUSH_CONNECTION_TYPE :
                _serverCommunicator.closePushConnection();
                break;
            case COMMAND_CLOSE_PUSH_AND_EXIT_SESSION_TYPE :
                _serverCommunicator.closePushConnection();
                _serverCommunicator.exitSession();
                break;
        }
    }

    public void handleSessionFailedover() {
        if (_pushConnectionManager != null) {
            // Push is aborted before the communicator handles failover.
            _pushConnectionManager.abort();
        }
        _serverCommunicator.handleSessionFailover();
    }

    public void removedFromContainer() 
    {
        _log.debug("Cleanup called.");
        //Kill polling thread.
        if (_serverPoller != null) {
            // Polling and push are stopped before the exit request, so neither keeps talking to
            // the server afterwards.
            _serverPoller.stopPolling();
        }
        //Kill push connection rebound/general processing
        if (_pushConnectionManager != null) {
            _pushConnectionManager.unload();
        }

        //End the session for the client
        if (_serverCommunicator.isSessionActive()) {
            // The exit runs on a new thread, so this method returns without waiting for the
            // server.
            ExitSessionRunnable exitSessionRunnable = new ExitSessionRunnable(this);
            new Thread(exitSessionRunnable).start();
        }
    }

    public void addedToContainer() {
        if (_log.isDebug()) {
            _log.debug(getClass().getName() + " added to container");
        }
    }


    private long getClientConnectionTimeout() {
        return _clientConnectionTimeout;
    }

    /**
     * Synchronized with openPushConnection and closePushConnection; the old manager is unloaded
     * and replaced, and if the new one fails to open it stays in place unopened and the error is
     * logged.
     */
    private synchronized void recoverFromPollingFailure() {

        //Re-open the push connection.
        if (_pushConnectionManager != null) {
            _pushConnectionManager.unload();
            try {
                _pushConnectionManager = new PushConnection(this, _netServiceInfo);
                _pushConnectionManager.open();
            } catch (NetServiceException nse) {
                nse.printStackTrace();
                _log.log((short) 4,"Unable to re-open push connection.", nse);
            }
        }
    }

    /**
     * Thread that handles polling server.
     * 
     */
    public static class ServerPoller implements Runnable 
    {
        /** Polling frequency in milliseconds */
        private long _pollInterval = 0;
        private SynchronizationServiceImpl _synchService;
        private boolean _pollingActive = false;
        private Thread _pollingThread;
        private String _threadName;
        private ServerCommunicator _serverCommunicator;
        /**
         * Set after a failed poll and cleared after the next success, which first triggers push
         * recovery.
         */
        boolean isPollingFailure = false;
        
        public ServerPoller(long pollInterval, SynchronizationServiceImpl synchService, ServerCommunicator srvComm) {
            _pollInterval = pollInterval;
            _synchService = synchService;
            _serverCommunicator = srvComm;
            _threadName = "Client polling thread: " + "(" + _pollInterval + " ms)";
        }
        
        /**
         * Clearing _pollingActive before the interrupt lets run swallow the InterruptedException,
         * skip the synchronize in poll, and leave its loop.
         */
        public synchronized void stopPolling() {
            if (_pollingThread != null) {
                _pollingActive = false;
                _pollingThread.interrupt();
                _pollingThread = null;
            }
        }
        
        public synchronized boolean isPolling() {
            return _pollingActive;
        }
        
        public synchronized void startPolling() {
            // Only one thread per poller; the host's log provider is attached to it before start
            // and removed in run's finally block.
            if (_pollingThread == null) {
                _pollingThread = new Thread(this, _threadName);
                LogFactory.addLogProvider(_pollingThread, _synchService._netServiceInfo.getLogProvider());
                _pollingThread.start();
            }
        }
        
        private void poll() throws NetServiceException {
            if (!_serverCommunicator.isSessionActive()) {
                // An inactive session stops polling, which clears _pollingActive and ends the
                // loop.
                stopPolling();
            } else {
                if (_pollingActive) {
                    _synchService.synchronize();
                }
            }
        }
        
        public void run() {
            _pollingActive = true;
            
            // Stays -1 until the first poll finishes, so the timeout clock starts at the first
            // success or the first failure.
            long timeOutStartTime = -1;
            
            long clientTimeout = _synchService.getClientConnectionTimeout();
             
            boolean fatalPollingFailure = false;     
                    
            try {       
                do {
                    try {
                        Thread.sleep(_pollInterval);
                    } 
                    catch (InterruptedException ie) {
                        // An interrupt while still active is rethrown to the outer catch and ends
                        // the thread.
                        if (_pollingActive) {
                            throw ie;  
                        }
                    }
                    try {
                        poll();
                        //reset polling failure status
                        if(isPollingFailure) {
                            // A success right after a failure reopens the push connection.
                            _synchService.recoverFromPollingFailure();
                        }
                        isPollingFailure = false;
                        // Timestamps each success, so the timeout is measured from the last good
                        // poll.
                        timeOutStartTime = System.currentTimeMillis();
                    } catch (NetServiceException nse)  {
                        //Polling has failed, determine if server has "timed out"
                        //in terms of client connectivity, which is a function of when this
                        //thread has successfully polled.                   
                        nse.printStackTrace();
                        if(timeOutStartTime == -1) {
                            timeOutStartTime = System.currentTimeMillis();
                        }
                        // Example: with a timeout of 30000 and the last success at time T, a
                        // failure at T+10000 keeps polling but one at T+31000 is fatal; with no
                        // timeout the first failure is fatal.
                        if(clientTimeout <= 0 || (clientTimeout > 0 && (System.currentTimeMillis()-timeOutStartTime) > clientTimeout)) {
                            fatalPollingFailure = true;
                        }
                        isPollingFailure = true;
                    }
                } while (_pollingActive && !fatalPollingFailure);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            } finally {
                synchronized (this) {
                    // Cleared only by the thread that still owns the slot, so a newer thread
                    // started after stopPolling keeps its state.
                    if (_pollingThread == Thread.currentThread()) {
                        _pollingThread = null;
                        _pollingActive = false;
                    }
                }
                LogFactory.removeLogProvider(Thread.currentThread());            
            }
        }
    }
}
