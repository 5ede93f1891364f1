/*
 * Sends HTTP requests relative to a base URL for a cookie session and parses HTTP date headers.
 * Each get or multipart call builds a fresh HttpConnector from the current session and URL plus
 * one shared ReadLockRegistry. init can therefore swap session and URL between calls, while the
 * registry lasts as long as the client.
 */
package unnamed;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpStreamClient implements ContextProvider {

    private static SimpleDateFormat rfc1123Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
    private static SimpleDateFormat rfc850Format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss", Locale.US);
    private static SimpleDateFormat rfc1123FallbackFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
    static {
        // The formats use GMT and are static and shared, so each parse below locks the format it
        // uses, since SimpleDateFormat is not thread-safe.
        rfc1123Format.setTimeZone(TimeZone.getTimeZone("GMT"));
        rfc850Format.setTimeZone(TimeZone.getTimeZone("GMT"));
        rfc1123FallbackFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

	private CookieJar session;
	
	private String baseUrl;
	
	private final ReadLockRegistry cookieStore = new ReadLockRegistry();

    public HttpStreamClient(CookieJar session, String baseUrl) {
		init(session, baseUrl);
	}

	public void init(CookieJar newSession, String newBaseUrl) {
		session = newSession;
		baseUrl = newBaseUrl;
	}
	
	public CookieJar getContext() {
		return session;
	}

	public HttpResponse get(HttpRequest request) throws NetServiceException {
		return new HttpConnector(session, baseUrl, cookieStore).get(request);
	}
	
	public void openStreamingMultipartConnection(HttpRequest request, MultipartOptions opts) 
		throws NetServiceException {
		new HttpConnector(session, baseUrl, cookieStore).openStreamingMultipartConnection(request, opts);
	}

    public static Date parseHttpDate(String s) throws  ParseException {
		try {
			// The dash-separated pattern is tried first; text from "GMT" onward is cut off,
			// because the zone comes from the formatter's setting.
			int gmtIndex = s.indexOf("GMT");
			if (gmtIndex == -1)
				synchronized (rfc850Format) { return rfc850Format.parse(s); }
			synchronized (rfc850Format) {
				return rfc850Format.parse(s.substring(0, gmtIndex).trim());
			}
		} catch (ParseException e) {
			// On failure the space-separated pattern is tried, and its ParseException reaches the
			// caller.
			int gmtIndex = s.indexOf("GMT");
			if (gmtIndex == -1)
				synchronized (rfc1123FallbackFormat) { return rfc1123FallbackFormat.parse(s); }
			synchronized (rfc1123FallbackFormat) {
				return rfc1123FallbackFormat.parse(s.substring(0, gmtIndex).trim());
			}
		}
	}

}
