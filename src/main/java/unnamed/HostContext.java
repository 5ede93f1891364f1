package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.UiUpdateQueue;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.client.xml.DocumentHandler;
import com.obnonor.session.ClientInfo;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.LogProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * What the net service knows of the session that uses it: the server and
 * application path, the launch parameters, the session's documents and the
 * session that applies responses and shows the licence nag.
 */
public class HostContext {
    private final ClientSessionImpl session;
    private final Hashtable params;
    private final URL serverUrl;
    private final HttpExecutor httpExecutor;

    public HostContext(ClientSessionImpl session, Hashtable params) {
        this.session = session;
        this.params = params;
        URL url = null;
        String server = getParameter(LaunchConfigKeys.server);
        if (server != null && getRunMode() != 1) {
            try {
                url = new URL(server);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Bad server URL: " + server);
            }
        }
        serverUrl = url;
        String agent = getParameter(LaunchConfigKeys.userAgentProperty);
        httpExecutor = HttpFactory.createCookieHandler(new CookieJar(), agent == null ? "" : agent);
    }

    /**
     * Returns the classpath path of a "classpath://" URL (or of a plain path),
     * always with a leading "/" and without a query string.
     */
    public static String stripClasspathPrefix(String url) {
        int query = url.indexOf('?');
        String path = query >= 0 ? url.substring(0, query) : url;
        if (path.toLowerCase().startsWith("classpath:")) {
            path = path.substring("classpath:".length());
            while (path.startsWith("//")) {
                path = path.substring(1);
            }
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    public String getParameter(String name) {
        return session.getParameter(name);
    }

    public ClientSessionImpl getSession() {
        return session;
    }

    /** Returns the server (null when the client runs offline). */
    public URL getServerUrl() {
        return serverUrl;
    }

    public URL getBaseUrl() {
        return serverUrl;
    }

    public String getContextPath() {
        String context = getParameter(LaunchConfigKeys.appContext);
        return context == null ? "" : context;
    }

    public String getApplicationPath() {
        return getContextPath();
    }

    /** Returns the URL of the protocol servlet: server, application path, "/Nexel". */
    public String getProtocolUrl() {
        return serverUrl == null ? null : UrlUtil.joinPaths(serverUrl.toString(), getContextPath(), "/Nexel");
    }

    /** 1 when everything is read from the classpath (offlineMode clientOnly, or no server). */
    public int getRunMode() {
        return "clientOnly".equals(getParameter(LaunchConfigKeys.offlineMode)) || getParameter(LaunchConfigKeys.server) == null ? 1 : 0;
    }

    /** 1 when images are read from the classpath. */
    public int getResourceMode() {
        return getRunMode();
    }

    /** 1 when no session is kept on the server (nothing to end). */
    public int getSessionMode() {
        return getRunMode();
    }

    public ClientInfo getCreateSessionParams() {
        return session.getClientInfo();
    }

    public DocumentHandler getDocumentRegistry() {
        return session.getDocumentRegistry();
    }

    public DocumentHandler getServerDomSynchronizer() {
        return session.getDocumentRegistry();
    }

    /** The session applies the responses. */
    public ClientSessionImpl getResponseProcessor() {
        return session;
    }

    public NetServiceCallback getCallback() {
        return session;
    }

    public NetServiceCallback getProtocolContext() {
        return session;
    }

    public ClientSessionImpl getResponseHandler() {
        return session;
    }

    /** Results of asynchronous requests are handed over on the UI thread. */
    public UiUpdateQueue getEventDispatcher() {
        return session.getUiUpdateQueue();
    }

    public NetServiceListener getDefaultListener() {
        return session.getNetListener();
    }

    public LogProvider getLogProvider() {
        return session.getLogProvider();
    }

    public ClassLoader getClassLoader() {
        return getClass().getClassLoader();
    }

    public HttpExecutor getHttpExecutor() {
        return httpExecutor;
    }

    public HttpExecutor getMultipartConnector() {
        return httpExecutor;
    }

    /** POST for requests that set no method (is-http-request-4_0-compatible). */
    public boolean getRequestConfig() {
        return "true".equals(getParameter(LaunchConfigKeys.isHttpRequest40Compatible));
    }

    public boolean isPostEnabled() {
        return getRequestConfig();
    }

    public boolean isPostDefault() {
        return getRequestConfig();
    }

    /** The session id goes with every request in the X-NXSESSIONID header. */
    public boolean isSessionHeaderEnabled() {
        return true;
    }

    public boolean isSessionIdHeaderEnabled() {
        return isSessionHeaderEnabled();
    }

    public boolean isSynchronousCommunication() {
        return "true".equals(getParameter(LaunchConfigKeys.synchronizeObnonorServerRequests));
    }

    public boolean isEmptyPushRequest() {
        return "true".equals(getParameter(LaunchConfigKeys.openPushWithoutProtocol));
    }

    public boolean shouldShowSessionTimeoutPage() {
        return !"false".equals(getParameter(LaunchConfigKeys.allowSessionTimeoutDialog));
    }

    /** Server URLs are refused when the client runs offline. */
    public boolean isInvalidUrl(String url) {
        return serverUrl == null;
    }

    /** The nag manager: the host itself. */
    public HostContext getNagManager() {
        return this;
    }

    /** Shows the licence alert of the display service, on the UI thread, before going on. */
    public void showNag() {
        final ClientDisplayService display = (ClientDisplayService) session.getDisplayService();
        session.getUiUpdateQueue().invokeAndWait(new Runnable() {
            public void run() {
                display.run();
            }
        });
    }

    /** The session manager: the host itself. */
    public HostContext getSessionManager() {
        return this;
    }

    /** Hands the server's session configuration to the net service. */
    public void setSessionConfig(SessionConfig config) {
        ((NetServiceImpl) session.getNetService()).configAvailable(config);
    }

    public void openBrowserWindow(String url, String target) {
        ((ClientDisplayService) session.getDisplayService()).onEvent(url, target);
    }

    public void openBrowserWindowAt(String url, String target, int x, int y, int width, int height) {
        ((ClientDisplayService) session.getDisplayService()).onRegionEvent(url, target, x, y, width, height);
    }
}
