package unnamed;

import com.obnonor.client.net.impl.HttpClientDebugInfo;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.util.LogFactory;
import com.obnonor.util.PlatformInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class HttpConnections {

	private static Class httpUrlConnectionClass = null;
	private static boolean browserHttpsChecked = false;

	// Set this false to disabled gzip encoding request/response.
	private static boolean gzipEnabled = true;

	protected static void configureConnection(URLConnection ucon, boolean useGSIP, boolean useKeepAlive) {

		// disable URLConnection caching
		ucon.setRequestProperty("Pragma", "no-cache");

		if (useKeepAlive) {
			ucon.setRequestProperty("Connection", "Close");
		} else {
			ucon.setRequestProperty("Connection", "Keep-Alive");
		}

		if (useGSIP) {
			ucon.setRequestProperty("Accept-Encoding", "gzip");
		}

		// disable HTTP caching
		ucon.setAllowUserInteraction(true);
		ucon.setDefaultUseCaches(true);
		ucon.setUseCaches(false);

		ucon.setDoInput(true);
		ucon.setDoOutput(true);
	}

	protected static void applyRequest(URLConnection urlConnection, HttpRequest req) {

		if (req == null || urlConnection == null) {
			return;
		}
		if ("POST".equals(req.getRequestMethod()) && (req.getContent() == null || req.getContent().length == 0) && (urlConnection instanceof HttpURLConnection)) {

			try {
				((HttpURLConnection) urlConnection).setRequestMethod("POST");
			} catch (ProtocolException e) {
				e.printStackTrace();
			}
		}

		// configure the URLConnection
		configureConnection(urlConnection, gzipEnabled && supportsGzip(req), requiresConnectionClose(req));

		String[] headerNames = req.getHeaderNames();

		if (headerNames == null || headerNames.length == 0) {
			return;
		}

		for (int i = 0; i < headerNames.length; i++) {

			if (headerNames[i].toLowerCase().equals("if-modified-since") && urlConnection.getClass().getName().equals("com.ms.net.wininet.http.HttpURLConnection")) {
				// If-Modified-Since is not passed to the MS wininet connection
				continue;
			}

			// This runs after configureConnection, so a request header with the same name replaces
			// the default set there.
			urlConnection.setRequestProperty(headerNames[i], req.getHeader(headerNames[i]));
		}
	}

	private static boolean requiresConnectionClose(HttpRequest req) {

		if (PlatformInfo.isJvm13() && !PlatformInfo.isJvm131(12) && req instanceof RequestList && req.getUri().endsWith("/Nexel/Push")) {
			return true;
		}

		if (PlatformInfo.isOs("Windows 95") && PlatformInfo.isJvm11MS()) {
			return true;
		}
		return false;
	}

	private static boolean supportsGzip(HttpRequest req) {

		// Push requests sent as a RequestList never ask for gzip.
		if (req instanceof RequestList && req.getUri().endsWith("/Nexel/Push")) {
			return false;
		}

		if (PlatformInfo.isJvm11NS()) {
			return false;
		}

		return true;
	}

	protected static void writeBody(URLConnection ucon, byte[] content) throws java.io.IOException {

		OutputStream os = null;

		// On Sun 1.3 https the output stream is opened even with no content, then flushed and
		// closed below.
		if (PlatformInfo.isJvmSun() && PlatformInfo.isJvm13() && ucon.getURL().getProtocol().equalsIgnoreCase("https")) {

			// Sun 1.3 https connections always open the output stream, even without content
			os = ucon.getOutputStream();
		}

		if (content != null) {
			OutputStream writer = null;
			try {
				writer = (os != null) ? os : ucon.getOutputStream();
				writer.write(content, 0, content.length);
				writer.flush();
			} finally {
				if (writer != null) {
					writer.close();

					// Clearing os keeps the stream from being closed a second time after the
					// content write.
					os = writer = null;
				}
			}
		}

		if (os != null) {
			os.flush();
			os.close();
		}
	}

	/**
	 * Open a connection to the http url specified by the requested url and write the request body.
	 * 
	 * @param req
	 *            the request
	 * @return the opened url connection
	 */
	protected static URLConnection openConnection2(HttpRequest req) throws java.io.IOException {

		URLConnection ucon = new URL(req.getUri()).openConnection();

		// Automatic redirects are turned off for multipart requests
		if ( ucon instanceof HttpURLConnection && req instanceof RequestList && PlatformInfo.isJvm12Plus() ) {

			// The class found is cached in a static field shared with readErrorStream. Only
			// java.net.HttpURLConnection itself is stored.
			if ( httpUrlConnectionClass == null ) {
				Class urlConnectionClass = findSuperclassNamed(ucon.getClass(), "java.net.HttpURLConnection");
				if ( urlConnectionClass != null && urlConnectionClass.getName().equals("java.net.HttpURLConnection") ) {
					httpUrlConnectionClass = urlConnectionClass;
				}
			}

			if ( httpUrlConnectionClass != null && PlatformInfo.isJvmPlus("1.3") ) {

				try {
					URLConnection target = (URLConnection)ucon;
					Class[] argtypes = new Class[] { Boolean.TYPE };
					Object args[] = new Object[] { Boolean.FALSE };
					// Called by reflection so this class still loads on runtimes without the
					// method. Any failure is printed and the request goes on without the setting.
					httpUrlConnectionClass.getMethod("setInstanceFollowRedirects", argtypes).invoke(target, args);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

		}

		// Request properties must be set before writeBody opens the output stream, since a
		// URLConnection rejects them once connected.
		applyRequest(ucon, req);

		if ( req instanceof RequestList ) {
			writeBody(ucon, buildMultipartBody((RequestList)req)); // may block
		} else {
			writeBody(ucon, req.getContent()); // may block
		}

		return ucon;
	}

	public static boolean isGzipEncoded(URLConnection ucon) {

		String encoding = ucon.getHeaderField("Content-Encoding");
		// Any value containing "gz" counts, so "x-gzip" matches as well as "gzip".
		boolean gzipEncoded = (encoding != null && encoding.indexOf("gz") != -1);
		return gzipEncoded;
	}

	protected static BufferedInputStream getResponseStream(URLConnection ucon, InputStream is, GZIPInputStream gzip) throws IOException {

		InputStream uis = ucon.getInputStream();
		InputStream gsipInputStream = null;

		// Decompression wraps the raw stream before buffering, so the buffer holds decoded bytes.
		if (isGzipEncoded(ucon)) {
			gsipInputStream = new java.util.zip.GZIPInputStream(uis);
		}

		BufferedInputStream bis;

		if (PlatformInfo.isJvm11MS()) {
			bis = new BufferedInputStream((gsipInputStream != null) ? gsipInputStream : uis, 4);
		} else {
			bis = new BufferedInputStream((gsipInputStream != null) ? gsipInputStream : uis);
		}

		return bis;
	}

	protected static long readRawContent(InputStream bis, int contentLength, MutableHttpResponse resp) throws IOException, DecodeException {

		long duration = 0;
		ReusableBuffer rBuf = ReusableBuffer.createDefault();
		duration = rBuf.readFully(bis, contentLength);
		resp.setContent(rBuf.toArray());
		return duration;
	}

	protected static long parseMultipart(InputStream inputStream, MultipartOptions options, MutableHttpResponse resp) throws IOException, DecodeException {

		MultipartParser mpParser = new MultipartParser();
		try {
			String contentType = getBoundary(resp);
			Vector responses = mpParser.parseMultipart(inputStream, contentType, options);
			// Parts are parsed in any case but handed on only when resp is a ResponseHandler. The
			// return value is always 0.
			if ( !(resp instanceof ResponseHandler) ) {
				return 0;
			}

			for (int i = 0; i < responses.size(); i++) {
				HttpResponse childResp = decompressResponse((HttpResponse)responses.elementAt(i));
				((ResponseHandler)resp).handleResponse(childResp);
			}

		} finally {
			// The parser's buffer becomes the response content even when parsing or a handler
			// throws.
			resp.setContent(mpParser.getBuffer());
		}

		return 0;
	}

	// Decompresses a gzip-encoded part of a multipart response.
	private static HttpResponse decompressResponse(HttpResponse resp) {

		if ( resp == null || resp.getHeaderNames() == null ) {
			return resp;
		}

		String encoding = resp.getHeader("Content-Encoding");
		boolean gzipEncoded = (encoding != null && encoding.indexOf("gz") != -1);

		// Parts without headers, without a gzip encoding or with no content come back untouched.
		if ( !gzipEncoded || resp.getContent() == null || resp.getContent().length <= 0 ) {
			return resp;
		}

		ByteArrayInputStream swapStream = new ByteArrayInputStream(resp.getContent());
		try {
			try {
				GZIPInputStream gzipInputStream = new GZIPInputStream(swapStream);
				ReusableBuffer rbuffer = ReusableBuffer.createDefault();
				rbuffer.readAll(gzipInputStream);

				if ( gzipInputStream != null ) {
					try {
						gzipInputStream.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if ( resp instanceof MutableHttpResponse ) {
					((MutableHttpResponse)resp).setContent(rbuffer.toArray());
					((MutableHttpResponse)resp).setHeader("Content-Encoding", null);
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (DecodeException e) {
				e.printStackTrace();
			}

		} finally {
			try {
				if ( swapStream != null ) {
					swapStream.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return resp;
	}

	protected static String getBoundary(HttpResponse resp) {

		return extractBoundary(resp.getHeader("content-type"));
	}

	/**
	 * Extract the http boundary from the header line, such as:
	 * Content-Type=multipart/mixed;boundary="0-84788-1054045313-922041743-0"
	 * Surrounding double quotes are removed.
	 * 
	 * @param hdrLine the header line string
	 * @return the boundary string, or null if there is none
	 */
	public static String extractBoundary(String hdrLine) {

		if ( hdrLine == null || hdrLine.length() == 0 ) {
			return null;
		}

		String boundary = null;
		String BL = "boundary=";
		int i = hdrLine.toLowerCase().indexOf(BL);
		// The match is searched in lower case but cut from hdrLine, so the boundary keeps its
		// original case. For example, 'multipart/mixed; Boundary="AbC"; x=1' yields AbC.
		if ( i > 0 ) {
			String bdl = hdrLine.substring(i + BL.length());
			int k = bdl.indexOf(";");

			if ( k != -1 ) {
				bdl = bdl.substring(0, k);
			}

			boundary = bdl.trim();

			// Only a matched pair of double quotes is removed, and an empty result becomes null.
			if ( boundary.length() >= 2 && boundary.charAt(0) == '"' && boundary.charAt(boundary.length() - 1) == '"' ) {
				boundary = boundary.substring(1, boundary.length() - 1);
			}

			if ( boundary.length() == 0 ) {
				boundary = null;
			}
		}

		return boundary;
	}

	/**
	 * Create/add a Cookie header for the given request.
	 */
	public static void addCookieHeader(HttpRequest req, CookieJar cookieJar) {

		try {
			// The cookie lookup key is the whole request URI in lower case. A null jar is logged
			// rather than thrown, and no header is added.
			String key = req.getUri().toLowerCase();
			String cookieHeader = cookieJar.getCookieHeader(key);
			debugLog("Request for: " + key);

			// Only whether a cookie exists is logged, never its value.
			debugLog("Cookie Header: " + (cookieHeader == null ? "none" : "[hidden]"));

			req.addHeader("Cookie", cookieHeader);
		} catch (NullPointerException e) {

			LogFactory.getLog("Cookie Handling").exception("unable to create a 'Cookie' request header for '" + req.getUri().toLowerCase() + "'", e);
		}

	}

	public static boolean storeResponseCookies(HttpResponse response, CookieJar cookieJar, String domain) {

		return new CookieParser(response, cookieJar).parseResponse();
	}

	public static boolean isKnownProblemAgent(String userAgent) {

		boolean jvm13 = PlatformInfo.isJvm13();
		boolean jvm15Sun = PlatformInfo.isJvmSun() && PlatformInfo.isJvm15() && userAgent != null && userAgent.indexOf("Mozilla/5.0") != -1 && userAgent.indexOf("rv:1.6") != -1;
		boolean blankAgent = isBlank(userAgent);
		return jvm13 || jvm15Sun || blankAgent;
	}

	public static boolean isBlank(String s) {

		return s == null || s.trim().length() == 0;
	}

	public static boolean isSunJvm14() {

		boolean jvmSun = PlatformInfo.isJvmSun();
		boolean jvm14Sun = PlatformInfo.isJvm14();
		return (jvmSun && jvm14Sun);
	}

	// Remove quotation marks if the given string is quoted
	// with either single quotes or double quotes. Otherwise
	// leave as is.
	public static String unquote(String s) {

		// Strings shorter than two characters after trimming come back as given, untrimmed, while
		// longer ones are trimmed. For example, " 'a' " gives "a", but "\"a'" is only trimmed.
		if ( s == null || s.trim().length() < 2 ) {
			return s;
		}

		s = s.trim();
		if ( s.startsWith("\"") && s.endsWith("\"") ) {
			s = s.substring(1, s.length() - 1);
		} else if ( s.startsWith("'") && s.endsWith("'") ) {
			s = s.substring(1, s.length() - 1);
		}
		// Otherwise don't change anything
		return s;
	}

	/**
	 * Extract the headervalues from the given url connection. Note: name:value pairs are separated by a comma character.
	 * 
	 * @param ucon
	 * @param amap
	 * @return the http response code, or -1 if it is unknown
	 * @throws java.io.IOException
	 */
	protected static int readHeaders(URLConnection ucon, AttributeMap amap) throws java.io.IOException {

		int headerIndex = 0;
		String responseStatus = null;

		while (true) {

			String key = ucon.getHeaderFieldKey(headerIndex);

			// the status line has no key
			if ( key == null && headerIndex == 0 && ucon.getHeaderField(headerIndex) != null ) {
				key = "status";
			}

			// A null key after index 0 ends the headers, so the loop stops at the first keyless
			// entry past the status line.
			if ( key == null && headerIndex > 0 ) { // If no more keys (null)
				// to go, end of the headers.
				break;
			}

			String value = null;
			if ( key != null ) {
				value = ucon.getHeaderField(headerIndex);
				if ( value == null ) {
					// Falls back to a lookup by name when the indexed value is null.
					value = ucon.getHeaderField(key);
				}

			}
			headerIndex++;

			if ( key != null ) {
				// gzip encoding headers are not passed on
				if ( !"Content-Encoding".equalsIgnoreCase(key) || value == null || value.indexOf("gz") == -1 ) {
					amap.addCommaSeparated(key, value, true);

					if ( responseStatus == null ) {
						// Holds the first stored header, normally "status HTTP/1.1 200 OK". It is
						// parsed only when the connection is not an HttpURLConnection.
						responseStatus = key + " " + value;
					}
				}
			}
		}

		int respCount = -1;

		if ( ucon instanceof java.net.HttpURLConnection ) {
			try {
				respCount = ((java.net.HttpURLConnection)ucon).getResponseCode();
			} catch (java.io.IOException e) {
				throw e;
			}
		} else if ( responseStatus != null && responseStatus.length() > 0 ) { // If at least one header line
			// parsed before the 'end'

			respCount = parseStatusCode(responseStatus);
		}

		return respCount;
	}

	/**
	 * Extracts a respCode from a status-line prefixed with its header key.
	 * 
	 * @param statusLine
	 * @return the status code in an int.
	 */
	protected static int parseStatusCode(String statusLine) {

		int respCount = -1;

		try {
			// e.g. "status HTTP/1.1 404 Not Found"
			StringTokenizer st = new StringTokenizer(statusLine);
			if ( st.hasMoreTokens() ) {
				st.nextToken(); // header key
			}
			if ( st.hasMoreTokens() ) {
				st.nextToken(); // HTTP version
			}
			if ( st.hasMoreTokens() ) {
				respCount = Integer.parseInt(st.nextToken().trim());
			}

		} catch (Exception e) {
		}

		return respCount;
	}

	/**
	 * With boundary B, a part with body "abc" followed by an empty part gives "--B\r\nH:
	 * v\r\nContent-Length: 3\r\n\r\nabc\r\n--B\r\n...Content-Length: 0\r\n\r\n\r\n--B--". Header
	 * names and values are UTF-8, and other text uses the platform charset. An empty list, a
	 * missing boundary or a null header value ends in an empty array, not an exception.
	 */
	public static byte[] buildMultipartBody(RequestList reqList) {

		try {
			if ( reqList.getRequestCount() == 0 ) {
				throw new Exception("A multipart messaage needs at least one part.");
			}

			ByteArrayOutputStream bOut = new ByteArrayOutputStream();

			String boundary = extractBoundary(reqList.getHeader("Content-Type"));
			byte[] LF = "\r\n".getBytes();

			for (int i = 0; i < reqList.getRequestCount(); i++) {

				if ( i != 0 ) {
					bOut.write(LF);
				}

				bOut.write("--".getBytes());
				bOut.write(boundary.getBytes());
				bOut.write(LF);

				HttpRequest req = reqList.getRequest(i);

				String[] headerNames = req.getHeaderNames();

				for (int j = 0; headerNames != null && j < headerNames.length; j++) {

					bOut.write(headerNames[j].getBytes("UTF8"));
					bOut.write(": ".getBytes());
					bOut.write(req.getHeader(headerNames[j]).getBytes("UTF8"));
					bOut.write(LF);
				}

				bOut.write(("Content-Length: " + ((req.getContent() == null) ? 0 : req.getContent().length)).getBytes());
				bOut.write(LF);

				// GET parts carry their request method in the X-NX-RequestMethod header.
				if ( "GET".equalsIgnoreCase(req.getRequestMethod()) ) {
					bOut.write(("X-NX-RequestMethod: " + req.getRequestMethod()).getBytes());
					bOut.write(LF);
				}

				bOut.write(LF);

				if ( req.getContent() == null ) {
					continue;
				}
				bOut.write(req.getContent());

			}

			byte[] bodyBoundary = "\r\n".getBytes();
			bOut.write(bodyBoundary);
			bOut.write(("--" + boundary + "--").getBytes());
			byte[] buffer = bOut.toByteArray();
			return buffer;
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[0];

		}
	}

	protected static Throwable getNestedCause(Throwable t) {

		if ( t == null ) {
			return null;
		}

		Object cause2 = null;

		// getCause is looked up by reflection and only from 1.4 on, and any failure yields null.
		if ( PlatformInfo.isJvmPlus("1.4") ) {
			try {
				Method method = t.getClass().getMethod("getCause", new Class[0]);
				cause2 = method.invoke(t, null);

			} catch (Throwable t2) {
				t2.printStackTrace();
			}

			if ( cause2 != null ) {
				return (Throwable)cause2;
			}
		}
		return null;
	}

	protected static InputStream readErrorStream(HttpURLConnection urlConnection) {

		if ( urlConnection == null ) {
			return null;
		}

		if ( PlatformInfo.isJvm12Plus() ) {
			if ( httpUrlConnectionClass == null ) {
				Class c = findSuperclassNamed(urlConnection.getClass(), "java.net.HttpURLConnection");
				// The class is cached for later calls, and a class without that ancestor gives
				// null.
				if ( !c.getName().equals("java.net.HttpURLConnection") ) {
					return null;
				} else {
					httpUrlConnectionClass = c;
				}
			}

			try {
				HttpURLConnection target = urlConnection;
				Class[] argtypes = new Class[] {};
				Method method = httpUrlConnectionClass.getMethod("getErrorStream", argtypes);
				Object inputStream = method.invoke(target, null);

				if ( inputStream != null ) {
					return (InputStream)inputStream;
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The search starts from the superclass, so curClass itself never matches. It returns
	 * java.lang.Object when no ancestor has the name. curClass must have a superclass chain
	 * reaching Object, or getSuperclass returns null and the loop throws.
	 */
	protected static Class findSuperclassNamed(Class curClass, String className) {

		Class reqClass;

		reqClass = curClass;

		while (true) {
			reqClass = reqClass.getSuperclass();
			if ( reqClass.getName().equals(className) || reqClass.getName().equals("java.lang.Object") ) {
				break;
			}
		}

		return reqClass;
	}

	// strip query string from canonical u
	public static String stripQuery(String u) {

		if ( u == null || u.length() == 0 ) {
			return null;
		}

		int j = u.indexOf('?');
		if ( j > 0 ) {
			u = u.substring(0, j);
		}

		return u;
	}

	public static boolean isRedirectResponse2(HttpRequest request, int respCode, String urlConnClassName) {

		String https = request.getUri();
		// True only for a non-browser https connection on a Sun 1.3 runtime with a status other
		// than 200.
		if ( !urlConnClassName.startsWith("sun.plugin.protocol.jdk12.https.BrowserHttpsURLConnection") && https.toLowerCase().startsWith("https:") && respCode != 200 && PlatformInfo.isJvmSun() && PlatformInfo.isJvm13() ) {
			return true;
		}
		return false;
	}

	// Client and server error codes are thrown as IO exceptions without being declared.
	public static void throwForStatus(int respCode) throws IOException {

		// Status 4xx surfaces as FileNotFoundException and 5xx as IOException. For example, 404
		// throws FileNotFoundException and 503 throws IOException, while codes below 400 or from
		// 600 up return normally.
		if ( respCode >= 400 && respCode < 500 ) {
			throw sneakyThrow(new java.io.FileNotFoundException("Custom Message: Server returns the status code: " + respCode));
		}

		if ( respCode >= 500 && respCode < 600 ) {
			throw sneakyThrow(new java.io.IOException("Custom Message: Server returns the status code: " + respCode));
		}
	}

	public static boolean isBrowserHttpsConnection(URLConnection ucon) {

		if ( browserHttpsChecked == false ) {
			browserHttpsChecked = true;
		}

		boolean jvmSun = PlatformInfo.isJvmSun();
		boolean jvm13 = PlatformInfo.isJvm13();
		boolean result = jvmSun && jvm13 && ucon.getClass().getName().equals("sun.plugin.protocol.jdk12.https.BrowserHttpsURLConnection");
		return result;
	}

	/*
	 * Reads a resource path such as "/custom/mylogo.gif" from the class loader; null if empty or unreadable.
	 */
	public static byte[] readClasspathResource(ClassLoader cl, String resource) {

		try {
			InputStream resInputStream = null;
			ByteArrayOutputStream bOut = null;

			String qualifiedResource = "";
			// A leading slash is dropped because class loader resource names take none, and "/"
			// alone becomes "". An empty resource gives null.
			if ( resource.startsWith("/") && resource.length() > 1 ) {
				qualifiedResource = resource.substring(1);
			} else {
				qualifiedResource = resource.startsWith("/") ? "" : resource;
			}

			resInputStream = cl.getResourceAsStream(qualifiedResource);

			BufferedInputStream br = new BufferedInputStream(resInputStream);
			bOut = new ByteArrayOutputStream(8096);
			int bytesRead = 0;
			byte[] buf = new byte[1024]; // read as many as possible
			while ((bytesRead = br.read(buf)) > 0) {
				bOut.write(buf, 0, bytesRead);
			}

			byte[] result = bOut.toByteArray();
			br.close();
			bOut.close();
			return (result != null && result.length != 0 ? result : null);
		} catch (java.io.IOException ioe) {
			ioe.printStackTrace();
			return null;
		}
	}

	public static HttpResponse loadClasspathResponse(ClassLoader cl, String reqUrl) throws NetServiceException {

		if ( !isNonBlank(reqUrl) ) {
			throw new IllegalArgumentException("invalid or null input.");
		}

		byte[] content = readClasspathResource(cl, reqUrl);
		MutableHttpResponse response = HttpFactory.createConnection();
		response.setUri(reqUrl);
		response.setContent(content);

		if ( content != null ) {
			response.setStatusCode(200);
		} else {
			// The 404 is set before throwing, so the exception carries a response with its status
			// and URI.
			response.setStatusCode(404);
			throw new NetServiceException("netServiceUrlError", new String[] { reqUrl }, new FileNotFoundException("Unable to load the resource: classpath:/" + reqUrl), response);
		}
		return response;
	}

	// Delegate debug logging to HttpClientDebugInfo.
	private static void debugLog(String msg) {

		debugLogArgs(msg, null);
	}

	// Delegate debug logging to HttpClientDebugInfo.
	private static void debugLogArgs(String msg, String[] args) {

		// The class is loaded once and cached. A missing class surfaces as NoClassDefFoundError
		// from loadClass.
		HttpClientDebugInfo.logWithArgs(msg, (debugInfoClass != null ? debugInfoClass : (debugInfoClass = loadClass("com.obnonor.client.net.impl.HttpClientDebugInfo"))), args);
	}

	static Class debugInfoClass;

	/*
	 * Stores the name and value of a Set-Cookie header value for the given domain.
	 * Ex: Set-Cookie: NAME=VALUE; path=/; expires=...
	 */
	public static void parseSetCookie(CookieJar cookieJar, String domain, String setCookieValue, boolean overwrite) {

		// Proceed only if a non-blank cookieValue
		if ( !isNonBlank(setCookieValue) ) {
			return;
		}

		// Strip attributes: the name and value are the first token separated by semicolons.
		int colon = setCookieValue.indexOf(";");
		if ( colon != -1 ) {
			setCookieValue = setCookieValue.substring(0, colon);
		}

		int equals = setCookieValue.indexOf("=");
		if ( equals == -1 ) {
			return;
		}

		String cookieName = setCookieValue.substring(0, equals).trim();
		String cookieValue = setCookieValue.substring(equals + 1).trim();

		// Check overwrite policy -- If the cookie is not already in the jar
		// then set the flag so that its set.
		if ( overwrite || !cookieJar.hasCookie(domain, cookieName) ) {
			Cookie dCookie = new Cookie();
			dCookie.setName(cookieName);
			dCookie.setValue(cookieValue);
			dCookie.setDomain(domain);

			cookieJar.updateCookie(dCookie);
		}
	}

	public static boolean isNonBlank(String str) {

		if ( str == null ) {
			return false;
		}

		if ( str.trim().length() < 1 ) {
			return false;
		}

		return true;
	}

	public static boolean isPlainUrlSupported(URL url) {

		if ( PlatformInfo.isJvm11NS() || url == null ) {
			return false;
		}

		if ( PlatformInfo.isJvm13() && url != null && url.getProtocol().toLowerCase().startsWith("https") ) {
			return false;
		}

		return true;
	}

	/**
	 * Split a String into pieces based using String find, rather than StringTokenizer.
	 * 
	 * @param _this
	 *            the string to split
	 * @param delim
	 *            the delim (tokens etc.)
	 * @param substr
	 *            true to split on the whole delimiter string, false to split on any of its characters
	 * @return an array of strings, or null if there are no pieces
	 */
	public static String[] split(String _this, String delim, boolean substr) {

		Vector v = new Vector();
		String[] data = null;
		if ( !substr ) {
			StringTokenizer st = new StringTokenizer(_this, delim);
			while (st.hasMoreTokens()) {
				v.addElement(st.nextToken());
			}
		} else {
			int i = 0;
			final int len = _this.length();
			// With substr true, empty pieces are kept but a trailing delimiter adds none, so
			// "a,,b," split on "," gives ["a", "", "b"]. The tokenizer branch drops empty pieces.
			// An empty input gives null.
			while (i < len) {
				int j = _this.indexOf(delim, i);
				if ( j < 0 ) { // If no more delimeter
					v.addElement(_this.substring(i));
					i = len;
				} else {
					v.addElement(_this.substring(i, j));
					i = j + delim.length();
				}
			}
		}

		int len = v.size();
		if ( len > 0 ) {
			data = new String[len];
			v.copyInto(data);
		}

		return data;
	}

	/**
	 * Declare the given http response code is a valid redirect response.
	 */
	public static boolean isRedirectStatus(int respCode) {

		// 304 and 306 are not redirects
		if(respCode >= 300 && respCode <= 307 && respCode != 306 && respCode != 304 ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * If the given view chain contains a redirect location
	 */
	public static boolean isRedirectChain(ViewResponseSource vop) {

		if ( vop == null ) {
			return false;
		}

		if ( isRedirectResponse(vop) ) {
			return true;
		}

		// Only the first child is checked, and only when getIndex is above zero.
		if ( vop.getIndex() > 0 ) {
			return isRedirectResponse(vop.getChild(0));
		}

		return false;
	}

	/**
	 * Try to return the redirect location; otherwise return null.
	 */
	public static String getRedirectLocation(ViewResponseSource vop) {

		if ( vop == null ) {
			return null;
		}

		String loc = getLocationHeader(vop);

		if ( loc != null ) {
			return loc;
		}

		if ( vop.getIndex() > 0 ) {
			return getLocationHeader(vop.getChild(0));
		}

		return null;
	}

	/**
	 * Declare the given http response is a valid redirect response.
	 */
	public static boolean isRedirectResponse(HttpResponse response) {

		if ( response == null ) {
			return false;
		}

		String[] names = response.getHeaderNames();

		if ( names == null || names.length == 0 ) {
			return false;
		}

		// A response with no headers is never a redirect, even with a 3xx status. A Location
		// header alone is enough.
		if(isRedirectStatus(response.getResponseCode())){
			return true;
		}
		for (int i = 0; i < names.length; i++) {

			if ( "Location".equalsIgnoreCase(names[i]) ) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Try to return the Location response header value; otherwise null.
	 */
	public static String getLocationHeader(HttpResponse response) {

		if ( response == null ) {
			return null;
		}

		String[] names = response.getHeaderNames();

		if ( names == null || names.length == 0 ) {
			return null;
		}

		for (int i = 0; i < names.length; i++) {

			if ( "Location".equalsIgnoreCase(names[i]) ) {
				return response.getHeader(names[i]);
			}
		}

		return null;
	}

	/**
	 * Try to resolve the implicit request method.
	 * 
	 * @param request
	 *            the request in question
	 * @return the request method string
	 */
	public static String resolveMethod(HttpRequest request) {

		String _this = null;

		// Try to resolve the request method based
		// in request content

		if ( request.getRequestMethod() == null ) {

			if ( request.getContent() != null && request.getContent().length != 0 ) {
				_this = "POST";
			} else {
				_this = "GET";
			}
		} else if ( "GET".equalsIgnoreCase(request.getRequestMethod()) ) {

			if ( request.getContent() != null && request.getContent().length != 0 ) {
				throw new IllegalArgumentException("Can't set non-null content and set request method to 'GET' at the same time.");
			}

			// GET request has no body
			_this = "GET";
		} else if ( "POST".equalsIgnoreCase(request.getRequestMethod()) ) {
			_this = "POST";
		} else {
			throw new IllegalArgumentException("Invalide http request method: " + request.getRequestMethod());
		}

		return _this;
	}

	static Class loadClass(String clsName) {
		try {
			return Class.forName(clsName);
		} catch (ClassNotFoundException e) {
			// Turns a missing class into an Error, so callers need no checked handler.
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
