/*
 * Provides the network side of a client session: it builds HTTP requests, turns paths into fully
 * qualified URLs from the host context's server URL and context path, opens browser windows
 * through that host context, and loads images into a size-limited cache. getImage2 first turns a
 * path into either a classpath URL or an absolute URL, then returns a cached image if there is
 * one. On a miss, classpath and same-host images get a placeholder image that an asynchronous
 * retrieval fills, and other hosts go through the AWT toolkit. Subclasses supply every retrieval
 * method and the session start, which createSession reaches only after checking the start page.
 */
package unnamed;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.netservice.RequestService;
import com.obnonor.session.SessionConfig;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public abstract class AbstractNetService implements RequestService, NetService2 {
    private HostContext hostContext;
    /**
     * Becomes true after the first SecurityException in loadImageFromNonHostServer; from then on
     * that method returns null without trying to load.
     */
    private boolean imageLoadDenied;
    // Sentinel start page, compared by reference in createSession
    private static String NO_START_PAGE;
    /**
     * Images keyed by the normalized URL string; the constructor sets its limit to 20971520 (20 ×
     * 1024 × 1024), and placeholders are stored with size 0.
     */
    SizeLimitedCache imageCache;
    /**
     * Holds each ImageLoadObserver made by createPendingImage, with the observer as both key and
     * value.
     */
    Hashtable pendingImages;
    
    public AbstractNetService(final HostContext hostContext) {
        super();
        this.imageLoadDenied = false;
        this.imageCache = new SizeLimitedCache(20971520L);
        this.pendingImages = new Hashtable();
        this.hostContext = hostContext;
    }
    
    @Override
    public URL getServerUrl() {
        return this.hostContext.getServerUrl();
    }
    
    @Override
    public void openBrowser(final String s) {
        // The default window name is the context path with every '/' replaced by 'x', e.g.
        // "/app/ui" gives "xappxui".
        this.openBrowser(s, this.hostContext.getContextPath().replace('/', 'x'));
    }
    
    @Override
    public void openBrowser(final String s, final String s2) {
        this.hostContext.openBrowserWindow(s, s2);
    }
    
    @Override
    public void openBrowser(final String s, final String s2, final int n, final int n2, final int n3, final int n4) {
        this.hostContext.openBrowserWindowAt(s, s2, n, n2, n3, n4);
    }
    
    @Override
    public HttpRequest createHttpRequest(final String uri) {
        final HttpRequest httpRequest = HttpFactory.newHttpRequest();
        // Every request built here is sent as an octet-stream body; the method is left unset for
        // applyRequestMethod or the caller.
        httpRequest.setHeader("Content-Type", "application/octet-stream");
        httpRequest.setUri(uri);
        return httpRequest;
    }
    
    @Override
    public URL createFullyQualifiedUrl(final String s) throws MalformedURLException {
        // A missing server URL is passed on as a null base instead of calling toString on it.
        if (this.hostContext.getServerUrl() == null) {
            return this.createFullyQualifiedUrl(null, this.hostContext.getContextPath(), s, true);
        }
        return this.createFullyQualifiedUrl(this.hostContext.getServerUrl().toString(), this.hostContext.getContextPath(), s, true);
    }
    
    @Override
    public URL createFullyQualifiedUrl(final String s, final String s2) throws MalformedURLException {
        return this.createFullyQualifiedUrl(s, this.hostContext.getContextPath(), s2, true);
    }
    
    @Override
    public URL createFullyQualifiedUrl(final String value, final String s, final String s2, final boolean b) throws MalformedURLException {
        // The URL constructor throws MalformedURLException when the resolved string cannot be
        // parsed, and that exception reaches the caller.
        return new URL(this.createFullyQualifiedUrlAsString(value, s, s2, b));
    }
    
    @Override
    public String createFullyQualifiedUrlAsString(final String s) throws MalformedURLException {
        if (this.hostContext.getServerUrl() == null) {
            return this.createFullyQualifiedUrlAsString(null, this.hostContext.getContextPath(), s, true);
        }
        return this.createFullyQualifiedUrlAsString(this.hostContext.getServerUrl().toString(), this.hostContext.getContextPath(), s, true);
    }
    
    @Override
    public String createFullyQualifiedUrlAsString(final String s, final String s2) throws MalformedURLException {
        return this.createFullyQualifiedUrlAsString(s, this.hostContext.getContextPath(), s2, true);
    }
    
    @Override
    public String createFullyQualifiedUrlAsString(final String s, final String s2, final String s3, final boolean b) throws MalformedURLException {
        return UrlUtil.resolveUrl(s, s2, s3, b);
    }
    
    /**
     * Builds an image whose pixels come from an ImageHolder producer and caches it under the URL
     * at once, so later getImage2 calls for that URL get this same placeholder while it loads. The
     * ImageLoadListener receives the holder for the asynchronous result.
     */
    protected final Image createPendingImage(final String s) {
        final ImageHolder imageHolder = new ImageHolder();
        final Image image = Toolkit.getDefaultToolkit().createImage(imageHolder);
        final ImageLoadObserver imageLoadObserver = new ImageLoadObserver(this, s);
        this.imageCache.put(s, image, 0L);
        this.pendingImages.put(imageLoadObserver, imageLoadObserver);
        // Asking for the width with an observer starts production of the image, and AWT notifies
        // the observer later if the width is not known yet.
        image.getWidth(imageLoadObserver);
        this.retrieveAsynchronously(s, new ImageLoadListener(this, imageHolder));
        return image;
    }
    
    @Override
    public Image getImage2(String fullyQualifiedUrlAsString) {
        // Null, empty or whitespace-only paths give null rather than an exception.
        if (fullyQualifiedUrlAsString == null || fullyQualifiedUrlAsString.trim().equals("")) {
            return null;
        }
        boolean b = fullyQualifiedUrlAsString.startsWith("classpath://");
        try {
            if (!b) {
                if (this.hostContext.getResourceMode() == 1) {
                    fullyQualifiedUrlAsString = "classpath://" + fullyQualifiedUrlAsString;
                    b = true;
                }
                else {
                    fullyQualifiedUrlAsString = this.createFullyQualifiedUrl(fullyQualifiedUrlAsString).toString();
                }
            }
        }
        catch (MalformedURLException ex) {
            ex.printStackTrace();
            return null;
        }
        // The cache key is the normalized string from above, not the caller's original path.
        final Image image = (Image)this.imageCache.get(fullyQualifiedUrlAsString);
        if (image != null) {
            return image;
        }
        if (b) {
            return this.createPendingImage(fullyQualifiedUrlAsString);
        }
        if (this.getServerUrl() != null && fullyQualifiedUrlAsString.toLowerCase().startsWith((this.getServerUrl().getProtocol() + "://" + this.getServerUrl().getHost()).toLowerCase())) {
            return this.createPendingImage(fullyQualifiedUrlAsString);
        }
        // Images from other hosts are not put into imageCache.
        return this.loadImageFromNonHostServer(fullyQualifiedUrlAsString);
    }
    
    protected Image loadImageFromNonHostServer(final String s) {
        // Only absolute URLs are tried, and only until a SecurityException has occurred; a denial
        // falls through to return null.
        if (!this.imageLoadDenied && UrlUtil.isAbsoluteUrl(s)) {
            try {
                return Toolkit.getDefaultToolkit().getImage(new URL(s));
            }
            catch (MalformedURLException ex) {
                ex.printStackTrace();
                return null;
            }
            catch (SecurityException ex2) {
                System.err.println(ex2.getMessage());
                this.imageLoadDenied = true;
            }
        }
        return null;
    }
    
    @Override
    public HostContext getNetServiceInfo() {
        return this.hostContext;
    }
    
    @Override
    public void cacheResource(final ValueListener listener) {
        // Installs the listener on the image cache; nothing else is cached here.
        this.imageCache.setListener(listener);
    }
    
    @Override
    public abstract void getXIncludeAsynchronously(final String p0, final String p1, final NetServiceListener p2);
    
    @Override
    public final void createSession(final String s, final NetServiceListener netServiceListener, final MessageListener2 messageListener2) throws NetServiceException {
        // A null start page is an error, while the NO_START_PAGE sentinel reaches
        // createSessionImpl as null.
        if (s == null) {
            throw new NetServiceException("netServiceNoStartPage", new String[0]);
        }
        // Reference comparison means only the static sentinel instance counts, not any string that
        // equals "No start page".
        this.createSessionImpl((s == AbstractNetService.NO_START_PAGE) ? null : s, netServiceListener, messageListener2);
    }
    
    protected abstract void createSessionImpl(final String p0, final NetServiceListener p1, final MessageListener2 p2);
    
    /**
     * When b is false, the method is always replaced by the one HttpConnections resolves for the
     * request. When b is true, an existing method is kept and only a missing one becomes POST. An
     * IllegalArgumentException from either path becomes a NetServiceException that carries the
     * URI.
     */
    protected static void applyRequestMethod(final HttpRequest httpRequest, final boolean b) throws NetServiceException {
        try {
            if (!b) {
                httpRequest.setRequestMethod(HttpConnections.resolveMethod(httpRequest));
            }
            else if (httpRequest.getRequestMethod() == null) {
                httpRequest.setRequestMethod("POST");
            }
        }
        catch (IllegalArgumentException ex) {
            throw new NetServiceException("netServiceUrlError", new String[] { httpRequest.getUri() }, ex, null);
        }
    }
    
    @Override
    public abstract void retrieveAsynchronously(final HttpRequest p0, final NetServiceListener p1);
    
    @Override
    public abstract HttpResponse retrieve(final HttpRequest p0) throws NetServiceException;
    
    @Override
    public abstract void retrieveAsynchronously(final String p0, final NetServiceListener p1);
    
    @Override
    public abstract HttpResponse retrieve(final String p0) throws NetServiceException;
    
    @Override
    public abstract void retrieveAndProcessAsynchronously(final HttpRequest p0, final NetServiceListener p1);
    
    @Override
    public abstract HttpResponse retrieveAndProcess(final HttpRequest p0) throws NetServiceException;
    
    @Override
    public abstract void retrieveAndProcessAsynchronously(final String p0, final NetServiceListener p1);
    
    @Override
    public abstract HttpResponse retrieveAndProcess(final String p0) throws NetServiceException;
    
    @Override
    public abstract void configAvailable(final SessionConfig p0);
    
    static {
        // new String yields an instance distinct from the interned literal, so a caller passing
        // the literal text is not mistaken for the sentinel.
        AbstractNetService.NO_START_PAGE = new String("No start page");
    }
}
