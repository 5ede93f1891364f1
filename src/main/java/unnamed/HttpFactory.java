package unnamed;

import com.obnonor.client.netservice.HttpRequest;

/**
 * Factory for creating various helper-objects for Http-Streams.
 */
public class HttpFactory {
	/**
	 * Static factory methods only; the class is never instantiated.
	 */
	private HttpFactory() {}

	/**
	 * creates a handler for Cookie-Issues of a connection.
	 *
	 * @param jar     the jar to collect Cookie's
	 * @param baseURL
	 * @return a {@link HttpStreamClient} for the given jar and URL.
	 */
	public static ContextProvider createCookieHandler(CookieJar jar, String baseURL) {
		return new HttpStreamClient(jar, baseURL);
	}

	/**
	 * Returns a fresh HttpRequest-Connection.
	 *
	 * @return a HttpRequest.
	 */
	public static HttpRequest newHttpRequest() {
		// Same BasicHttpResponse class as createConnection. Each call returns a new instance.
		return new BasicHttpResponse();
	}

	/**
	 * create a RequestList.
	 *
	 * @return a RequestQueue
	 */
	public static RequestList createConnectionHandler() {
		return new RequestQueue();
	}

	/**
	 * create a MutableHttpResponse object.
	 *
	 * @return a new BasicHttpResponse
	 */
	public static MutableHttpResponse createConnection() {
		return new BasicHttpResponse();
	}
}
