package unnamed;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtil {

    public final static String httpPrefix = "http://".intern();
    public final static String classpathPrefix = "classpath://".intern();
    public final static String httpsPrefix = "https://".intern();
    public final static String protocolSeparator = "://".intern();

    public static String getProtocolPrefix(String url)
        throws MalformedURLException {

        String protocol = (new URL(url)).getProtocol();
        return protocol + protocolSeparator;
    }

    public static boolean isAbsoluteUrl(String point) {
        if (point == null || point.trim().length() == 0) {
            return false;
        }

        String lcPoint = point.trim().toLowerCase();

        if (lcPoint.startsWith(httpPrefix) || lcPoint.startsWith(httpsPrefix)) {
            return true;
        } else {
            int idx = lcPoint.indexOf(protocolSeparator);
            if (idx > 0) {
                String protocol = lcPoint.substring(0, idx);
                return isAlphaOnly(protocol);
            } else {
                return false;   // url has no protocol
            }
        }
    }

    private static boolean isAlphaOnly(String input) {
        if (input == null) {
            return false;
        }

        int	i;

        for (i = 0; i < input.length(); i++) {
            if (!Character.isLetter(input.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    public static String getResourcePath(String url)
        throws MalformedURLException {
        if (url.toLowerCase().startsWith(classpathPrefix)) {
            // return path starting from the "/" already.
            int idx = classpathPrefix.length() - 1;
            return url.substring(idx);
        }

        URL u = new URL(url);
        String path = u.getFile();
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        return u.getRef() == null ? path : path + "#" + u.getRef();
    }



    /**
     * Join a server root with a context path, ending in a slash.
     *
     * <p><ul><li>e.g., buildContextUrl("http://server.example", "/p/Dir1") returns "http://server.example/p/Dir1/"
     * </ul>
     *
     * @param server A string such as http://hostname:80 or classpath://
     * @param context A string such as /p/Dir1
     * @return a string such as full path
     */

    public static String buildContextUrl(String server, String context) {
        if (server == null) {
            throw new IllegalArgumentException("null server value");
        }

        String rp = server;
        String gap = null;

        if (context == null || context.trim().length() == 0) {
            context = "/";
        } else {
            gap = context.trim();
        }

        rp = joinPath(rp, gap);
        if (!rp.endsWith("/")) {
            rp = rp + "/";
        }
        return rp;
    }

    /**
     * Join a base path with a resource path to get a new path.
     * <p><ul><li>e.g., joinPath("http://server.example", "p/Dir1") returns "http://server.example/p/Dir1"
     * </ul>
     *
     * @param basePath A string such as http://hostname:80 or classpath://
     * @param subPath A string such as /p/Dir1
     * @return a string such as full path
     */
    public static String joinPath(String basePath, String subPath) {
        if (basePath == null) {
            return subPath;
        }

        if (subPath == null) {
            return basePath;
        }

        String base = basePath.trim();
        String sub = subPath.trim();

        if (! base.endsWith("/")) {
            base = base + "/";
        }

        if (sub.startsWith("/")) {
            return base + sub.substring(1);   // do not need two slashes
        }

        return base + sub;
    }

    /**
     * get a path relative to another path
     *
     * @param basePath A string such as http://hostname:80 or classpath://
     * @param subPath A string such as /p/Dir1
     * @return A string such as full path. If subPath begins with "/",
     * subPath itself will be returned. Otherwise, a new path will be created 
     * relative to the base path
     */
    public static String resolvePath(String basePath, String subPath) {
        // Unlike joinPath, a sub path starting with "/" replaces the base entirely.
        if (basePath == null) {
            return subPath;
        }

        if (subPath == null) {
            return basePath;
        }

        String base = basePath.trim();
        String sub = subPath.trim();

        if (sub.startsWith("/")) {
            return sub;   
        }

        if (! base.endsWith("/")) {
            base = base + "/";
        }

        return base + sub;
    }

    public static String getServerRoot(String url)
        throws MalformedURLException {
        String serverRoot = null;

        if (url == null) {
            throw new IllegalArgumentException("null input");
        }

        if (url.toLowerCase().startsWith(classpathPrefix)) {
            serverRoot = classpathPrefix;
        } else {
            URL u = new URL(url);
            serverRoot = getProtocolPrefix(url) + u.getHost();
            if (u.getPort() != -1) {
                serverRoot = serverRoot + ":" + u.getPort();
            }
        }

        return serverRoot;
    }

    public static String getBaseUrl(String url, String context)
        throws MalformedURLException {

        if (context == null || context.length() == 0) {
            return getDirectory(url);
        }

        String serverRoot = getServerRoot(url);
        String startsHere = serverRoot;
        if (!context.startsWith("/") && !startsHere.endsWith("/")) {
            startsHere += "/";
        }

        String c = context;
        if (!c.endsWith("/")) {
            c = c + "/";
        }

        String startString = startsHere + c;
        String base = startString;

        if (url.trim().toLowerCase().startsWith(startString.toLowerCase())
            && !context.equals("/")) {
            base = getDirectory(url) ;
        }

        return base;
    }


    /**
     * get a path that is up to the directory level
     *    e.g., http://host/dir/fileName -> http://host/dir/
     * <p><ul><li>Assumption:  trailing slash "/" typically indicates a directory, unless there is a query string
     * <li>Assumption:  If query string exists i.e. there is question mark character ?,
     * use the 1st question mark as the separator between path and query string
     * </ul>
     */
    public static String getDirectory(String url) {
        if (url == null) {
            throw new IllegalArgumentException("null input");
        }

        String original = url;
        url = url.trim();
        int idx = url.indexOf(protocolSeparator);

        if (idx < 0) {
            throw new IllegalArgumentException("incomplete url: " + original);
        }

        // a session key may follow the domain directly (no '/'),
        // so the query string must be checked first
        int lastSlash = url.substring(idx+protocolSeparator.length()).lastIndexOf('/');
        int firstQuestion = url.substring(idx+protocolSeparator.length()).indexOf('?');
        if (firstQuestion>=0 && lastSlash>firstQuestion) {
          lastSlash = url.substring(idx+protocolSeparator.length(),idx+protocolSeparator.length()+firstQuestion).lastIndexOf('/');
        }

        if (lastSlash >= 0) {
          return url.substring(0, idx + protocolSeparator.length() + lastSlash + 1);
        }

        if (url.startsWith(classpathPrefix)) {
            url = classpathPrefix;
        }

        if (! url.endsWith("/")) {
            url += "/";
        }

        return url;
    }


    public static String getRelativePath(String pageUrl, String serverContext) {
        if (pageUrl == null || pageUrl.trim().length() == 0) {
            return null;
        }

        String thePageUrl = pageUrl.trim();
        String theServerContext = serverContext;

        if (theServerContext == null) {
            System.out.println("getRelativePageUrl has null 'serverContext' input. Fall to default impl.");
            return getPathAfterHost(pageUrl);
        }

        theServerContext = theServerContext.trim();

        if (theServerContext.length() >= 2 &&
            !theServerContext.endsWith("/")) {
            theServerContext = theServerContext + "/";
        }

        if (thePageUrl.toLowerCase().equals(
                theServerContext.toLowerCase())) {
            return "";
        }

        String withSlash = thePageUrl.toLowerCase() + "/";
        if (withSlash.equals(theServerContext.toLowerCase())) {
            return "";
        }

        int idx =
            thePageUrl.toLowerCase().indexOf(
                theServerContext.toLowerCase());
        if (idx >= 0) {
            return thePageUrl.substring(idx + theServerContext.length());
        }

        return pageUrl;
    }

    private static String getPathAfterHost(String pageUrl) {
        int idx = pageUrl.indexOf(protocolSeparator);

        if (idx < 0) {
            throw new IllegalArgumentException(pageUrl + "needs to start with "
                                               + httpPrefix + " or " + httpsPrefix);
        }

        int idx2 = pageUrl.indexOf("/", idx + protocolSeparator.length());

        if (idx2 < 0) {
            return "";
        }

        int idx3 = pageUrl.indexOf("/", idx2 + 1);

        if (idx3 < 0) {
            return pageUrl.substring(idx2 + 1);
        }

        return pageUrl.substring(idx3 + 1);
    }

    /**
     * If url is absolute, just return it;
     * if it's not, convert to absolute path;
     * if the url is "/", assume that from root directory, so returns path plus server root
     * <p>Note:  url could have a path as part of it
     */
    public static String resolveUrl(String baseUrl, String serverContext,
                                    String url, boolean nested)
        throws MalformedURLException {

        if (url == null) {
            throw new MalformedURLException("Object url is null.");
        }

        if (isAbsoluteUrl(url)) {
            return url;
        }

        if (baseUrl == null) {
            throw new MalformedURLException("Base url is null.");
        }

        // A classpath base ignores nested and the server context.
        String scheme = baseUrl;
        if (scheme.startsWith(classpathPrefix)) {
            nested = false;
            serverContext = null;
        }

        String serverRoot = getServerRoot(baseUrl);
        String baseDir = null;

        String baseRoot = baseUrl;

        baseRoot = getBaseUrl(baseUrl, serverContext);

        String rootPartial = getResourcePath(baseRoot);
        String cp = getRelativePath(baseRoot,
                                    buildContextUrl(serverRoot, serverContext));

        // cp ends with a slash, which is removed: "dir/" gives baseDir "/dir".
        baseDir = cp.equals("") ? "/" :
            "/" + cp.substring(0, cp.length() - 1);

        if (rootPartial.length() >= 2
            && rootPartial.endsWith("/")) {
            rootPartial = rootPartial.substring(0, rootPartial.length() - 1);
        }

        String absUrl = "";

        if (nested && !rootPartial.equals("/")) {
            absUrl = joinPaths(serverRoot, serverContext,
                               resolveAbsolutePath(baseDir, url));
        } else {
            absUrl = joinPath(serverRoot, resolveAbsolutePath(rootPartial, url));
        }

        return absUrl;
    }


    private static String resolveAbsolutePath(String basePath, String path) {
        return resolvePath(basePath, path);
    }

    public static String joinPaths(String serverRoot, String serverContext,
                                   String baseDir) {
        // All three parts are required.
        if (serverRoot == null || serverContext == null || baseDir == null) {
            throw new IllegalArgumentException();
        }
        String rp = joinPath(serverRoot, serverContext);
        return joinPath(rp, baseDir);
    }

}
