/*
 * Executes an HTTP request over a URLConnection and turns the result, or any I/O failure, into
 * either a response object or a NetServiceException. Both get and openStreamingMultipartConnection
 * go through performRequest, which adds cookies, opens the connection, calls readResponse under a
 * per-URI lock and then releases the connection. The streaming call registers the current thread
 * in a static table for as long as it runs; isRequestInProgress checks that table, which skips the
 * per-URI lock and makes releaseConnection disconnect. The connection and the response stream live
 * in instance fields between these calls, so each request overwrites the previous request's
 * values.
 */
package unnamed;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.util.PlatformInfo;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URLConnection;
import java.util.Hashtable;

public class HttpConnector implements HttpExecutor {
  private static String beforeReadHeaderEvent = "beforeReadResposneHeader";
  private static String afterSuccessReadHeadersEvent = "afterSuccessReadHeaders";
  private static String afterReadUnknownHeadersEvent = "afterReadUnknownHeaders";
  private static String netserviceStartRequestEvent = "netserviceStartRequest";
  private static String netserviceStartResponseEvent = "netserviceStartResponse";
  private static String errorStreamNotAvailableEvent = "errorStreamNotAvailable";
  private static String beforeCloseInputStreamEvent = "beforeCloseInputStream";
  private static String afterCloseInputStreamEvent = "afterCloseInputStream";
  /**
   * Stream of the current response; readResponse sets it, and releaseConnection closes and clears
   * it.
   */
  private BufferedInputStream responseStream;
  /**
   * Connection of the current request; readResponse passes it to the options callbacks and
   * releaseConnection disconnects it.
   */
  private URLConnection connection;
  private CookieJar context = new CookieJar();
  /**
   * Threads currently inside openStreamingMultipartConnection, each used as both key and value;
   * the table is static, so all instances share it.
   */
  private static Hashtable activeThreads = new Hashtable();
  private String serviceName;
  /**
   * Supplies per-URI lock objects that serialize non-streaming reads of the same URI.
   */
  private ReadLockRegistry connectionPool;

  /**
   * If context is null, performRequest adds no cookie header; serviceName selects the
   * cookie-handling branch in both performRequest and readResponse.
   */
  public HttpConnector(CookieJar context, String serviceName, ReadLockRegistry connectionPool) {
    this.context = context;
    this.serviceName = serviceName;
    this.connectionPool = connectionPool;
  }

  /**
   * Plain request with no options, so readResponse reads the body in one piece unless the response
   * is multipart.
   */
  public HttpResponse get(HttpRequest request) throws NetServiceException {
    return this.performRequest(request, null);
  }

  /**
   * The built response is discarded here, so callers see it only through the options callbacks.
   * The thread stays registered until performRequest returns or throws, which keeps
   * isRequestInProgress true for the whole request.
   */
  public void openStreamingMultipartConnection(HttpRequest request, MultipartOptions options) throws NetServiceException {
    activeThreads.put(Thread.currentThread(), Thread.currentThread());
    try {
      this.performRequest(request, options);
    } finally {
      activeThreads.remove(Thread.currentThread());
    }
  }

  /**
   * On success the response is returned; every IOException ends in a NetServiceException, with the
   * response status set to the closest match for the failure.
   */
  private HttpResponse performRequest(HttpRequest request, MultipartOptions options) throws NetServiceException {
    MutableHttpResponse response = new BasicHttpResponse();
    response.setUri(request.getUri());
    URLConnection urlConnection = null;
    // Set just before the synthetic IOException for a redirect, so the catch block can tell it
    // apart from a real I/O failure.
    boolean retryRequested = false;

    try {
      // Stored cookies are sent by hand in three cases: for a known problem agent when not on the
      // Sun 1.4 JVM, for a blank service name, or on Sun 1.4 while the jar is still enabled. On
      // Sun 1.4, readResponse disables the jar once it holds cookies, which turns the third case
      // off.
      if (this.context != null) {
        if (HttpConnections.isKnownProblemAgent(this.serviceName) && !HttpConnections.isSunJvm14()) {
          HttpConnections.addCookieHeader(request, this.context);
        } else if (HttpConnections.isBlank(this.serviceName)) {
          HttpConnections.addCookieHeader(request, this.context);
        } else if (HttpConnections.isSunJvm14() && this.context.isEnabled()) {
          HttpConnections.addCookieHeader(request, this.context);
        }
      }

      urlConnection = HttpConnections.openConnection2(request);
      // Kept in the field so readResponse and releaseConnection act on this request's connection.
      this.connection = urlConnection;

      try {
        // Streaming requests skip the per-URI lock. Other requests hold the pool's lock object for
        // the URI while reading, so two reads of the same URI do not overlap.
        if (isRequestInProgress()) {
          response = this.readResponse(request, urlConnection, options);
        } else {
          synchronized (this.connectionPool.acquireReadLock(request.getUri())) {
            response = this.readResponse(request, urlConnection, options);
          }
        }
      } catch (DecodeException e) {
        throw new NetServiceException("netServiceUrlError", new String[]{request.getUri()}, e, response);
      } finally {
        // Follows the same choice as the lock above: only the non-streaming path releases the read
        // lock, and it does so even when reading failed.
        if (!isRequestInProgress()) {
          this.connectionPool.releaseReadLock(request.getUri());
        }

      }

      // A redirect is turned into an IOException so it takes the catch path, where retryRequested
      // makes it raise an error for the status code.
      if (HttpConnections.isRedirectResponse2(request, response.getResponseCode(), urlConnection.getClass().getName())) {
        retryRequested = true;
        throw new IOException();
      }

      // -1 means no status was read; a read that got this far without failing is reported as 200.
      if (response.getResponseCode() == -1) {
        response.setStatusCode(200);
      }

      // Multipart results copy the parent status to each mutable child part; for example, a 200
      // parent gives every such part 200.
      if (response instanceof ViewResponseSource) {
        int count = ((ViewResponseSource) response).getIndex();

        for (int index = 0; index < count; ++index) {
          HttpResponse child = ((ViewResponseSource) response).getChild(index);
          if (child instanceof MutableHttpResponse) {
            ((MutableHttpResponse) child).setStatusCode(response.getResponseCode());
          }
        }
      }
    } catch (IOException e) {
      // The streaming caller is told of the failure before any status mapping takes place.
      if (options != null) {
        options.onException(e);
      }

      try {
        // Only the redirect path reaches this call. If throwForStatus raises for the code, that
        // error becomes the NetServiceException; otherwise handling continues as for any other I/O
        // error.
        if (retryRequested) {
          HttpConnections.throwForStatus(response.getResponseCode());
        }
      } catch (IOException statusError) {
        throw new NetServiceException("netServiceUrlError", new String[]{request.getUri()}, statusError, response);
      }

      // The body of a failed request counts as empty unless an error stream is read further down.
      response.setHeader("Content-Length", "0");
      // The branches below map the failure to a status by JVM vendor and version, and each of them
      // ends by throwing. Connect and protocol failures skip these branches and are reported as
      // 503.
      if (!(e instanceof ConnectException) && !(e instanceof ProtocolException)) {
        // On Sun 1.4, a request with no body and no status whose nested cause is a
        // ConnectException is reported as 503 with that cause.
        if (PlatformInfo.isJvmSun() && PlatformInfo.isJvm14() && response.getResponseCode() == -1 && (request.getContent() == null || request.getContent().length == 0)) {
          Throwable cause = HttpConnections.getNestedCause(e);
          if (cause != null && cause instanceof ConnectException) {
            response.setStatusCode(503);
            throw new NetServiceException("netServiceUrlError", new String[]{request.getUri()}, cause, response);
          }
        }

        // No status was read, so the service is treated as unavailable.
        if (response.getResponseCode() == -1) {
          response.setStatusCode(503);
        }

        if (PlatformInfo.isJvm11NS()) {
          response.setStatusCode(500);
          IOException reason = new IOException(e.getMessage() + ". Custom Message: Reason can be 404/500/503");
          throw new NetServiceException("netServiceUrlError", new String[]{request.getUri()}, reason, response);
        }

        // A socket error on plain HTTP takes its exception from throwForStatus if that call
        // raises. After that, a FileNotFoundException gives 500, a request with a body becomes a
        // ConnectException, and every other failure becomes 500.
        if (PlatformInfo.isJvm11MS()) {
          if (e instanceof SocketException && request.getUri().toLowerCase().startsWith("http:")) {
            try {
              HttpConnections.throwForStatus(response.getResponseCode());
            } catch (IOException statusError) {
              throw new NetServiceException("netServiceUrlError", new String[]{request.getUri()}, statusError, response);
            }
          }

          if (e instanceof FileNotFoundException) {
            response.setStatusCode(500);
            IOException reason = new IOException(e.getMessage() + ". Custom Message: Reason can be 404/500. Original Exception is FileNotFoundException.");
            throw new NetServiceException("netServiceUrlError", new String[]{request.getUri()}, reason, response);
          }

          if (request.getContent() != null && request.getContent().length != 0) {
            ConnectException reason = new ConnectException(e.getMessage());
            throw new NetServiceException("netServiceUrlError", new String[]{request.getUri()}, reason, response);
          }

          response.setStatusCode(500);
          IOException reason = new IOException(e.getMessage() + ". Custom Message: Reason can be 404/500/503");
          throw new NetServiceException("netServiceUrlError", new String[]{request.getUri()}, reason, response);
        }

        // On Java 1.2 or later, the server's error body, if any, becomes the response content with
        // a matching Content-Length; for example, 120 bytes give "120". A failure here is only
        // printed, so the original error is still the one reported.
        try {
          if (urlConnection != null && urlConnection instanceof HttpURLConnection && PlatformInfo.isJvm12Plus()) {
            InputStream errorStream = HttpConnections.readErrorStream((HttpURLConnection) urlConnection);
            if (errorStream != null) {
              ReusableBuffer buffer = ReusableBuffer.createDefault();
              buffer.readFully(errorStream, -1);
              if (buffer.toArray() != null) {
                response.setContent(buffer.toArray());
                response.setHeader("Content-Length", new Integer(buffer.toArray().length).toString());
              } else {
                response.setHeader("Content-Length", "0");
              }
            }
          }
        } catch (Throwable t) {
          t.printStackTrace();
        }

        // Sun 1.4 maps a FileNotFoundException to 404 whether it is direct or nested. Only the
        // nested case throws here; the direct case falls through with status 404.
        if (PlatformInfo.isJvmSun() && PlatformInfo.isJvm14()) {
          if (e instanceof FileNotFoundException) {
            response.setStatusCode(404);
          } else {
            Throwable cause = HttpConnections.getNestedCause(e);
            if (cause != null && cause instanceof FileNotFoundException) {
              response.setStatusCode(404);
              throw new NetServiceException("netServiceUrlError", new String[]{request.getUri()}, cause, response);
            }
          }
        }

        // For HTTPS on Sun 1.3 with a server-error status, throwForStatus supplies the exception.
        if (PlatformInfo.isJvmSun() && PlatformInfo.isJvm13() && request.getUri().toLowerCase().startsWith("https:") && response.getResponseCode() >= 500 && e instanceof FileNotFoundException) {
          try {
            HttpConnections.throwForStatus(response.getResponseCode());
          } catch (IOException statusError) {
            throw new NetServiceException("netServiceUrlError", new String[]{request.getUri()}, statusError, response);
          }
        }

        // Fallback case: the original exception is reported with whatever status was set above.
        e.printStackTrace();
        throw new NetServiceException("netServiceUrlError", new String[]{request.getUri()}, e, response);
      }

      // Connect and protocol failures both get 503. A protocol error is rewrapped as a
      // ConnectException with the same message, so callers see a single exception type for both.
      response.setStatusCode(503);
      if (e instanceof ConnectException) {
        throw new NetServiceException("netServiceUrlError", new String[]{request.getUri()}, e, response);
      }

      ConnectException reason = new ConnectException(e.getMessage());
      throw new NetServiceException("netServiceUrlError", new String[]{request.getUri()}, reason, response);
    } finally {
      // Runs on both success and failure; a failure while closing is itself reported as a
      // NetServiceException.
      try {
        this.releaseConnection();
      } catch (IOException e) {
        throw new NetServiceException("netServiceUrlError", new String[]{request.getUri()}, e, response);
      }
    }

    return response;
  }

  /**
   * Reads the status, headers and body into a new response. For a 404 whose stream cannot be
   * opened, it returns early with the error body; any other IOException propagates to
   * performRequest.
   */
  private MutableHttpResponse readResponse(HttpRequest request, URLConnection connection, MultipartOptions options) throws IOException, DecodeException {
    MutableHttpResponse response = new BasicHttpResponse();
    AttributeMap headers = new AttributeMap();
    BufferedInputStream stream = null;
    // Some connections open their stream before the headers are read.
    if (HttpConnections.isBrowserHttpsConnection(connection)) {
      // If opening the stream fails, a header read is still attempted with its errors ignored, and
      // then the original failure is rethrown.
      try {
        stream = HttpConnections.getResponseStream(connection, null, null);
      } catch (IOException e) {
        try {
          HttpConnections.readHeaders(connection, headers);
        } catch (Exception ignored) {
          ;
        }

        throw e;
      }
    }

    // readHeaders fills the map and returns the status code; performRequest handles a result of
    // -1.
    int statusCode = HttpConnections.readHeaders(connection, headers);
    boolean multipart = false;
    String contentType = headers.getValue("Content-type");
    if (contentType != null) {
      String lowerContentType = contentType.toLowerCase();
      // The test is a case-insensitive substring match; for example, "Multipart/Mixed; boundary=x"
      // matches and switches the result to a ResponseList that holds the parts.
      if (lowerContentType.indexOf("boundary") != -1 || lowerContentType.indexOf("multipart") != -1) {
        multipart = true;
      }
    }

    if (multipart) {
      response = new ResponseList();
    }

    response.setUri(request.getUri());
    response.setPayload(headers);
    response.setStatusCode(statusCode);
    response.setContentLength(connection.getContentLengthLong());
    // Cookies from the response are stored under the same service-name rules used for sending
    // them; on Sun 1.4 the jar is disabled once it holds cookies, so later requests stop adding
    // the header by hand.
    if (HttpConnections.isBlank(this.serviceName)) {
      HttpConnections.storeResponseCookies(response, this.context, this.serviceName);
    } else if (HttpConnections.isSunJvm14()) {
      HttpConnections.storeResponseCookies(response, this.context, this.serviceName);
      if (this.context.hasCookies()) {
        this.context.setEnabled(false);
      }
    } else if (HttpConnections.isKnownProblemAgent(this.serviceName)) {
      HttpConnections.storeResponseCookies(response, this.context, this.serviceName);
    }

    boolean emptyBody = false;
    // -1 means the length is unknown. A gzip-encoded body is always read with unknown length,
    // while an explicit length of 0 skips the body read.
    int contentLength = connection.getHeaderFieldInt("Content-Length", -1);
    if (HttpConnections.isGzipEncoded(connection)) {
      contentLength = -1;
    } else if (contentLength == 0) {
      emptyBody = true;
    }

    // All other connections open the stream only after the headers are read; a 404 arrives here as
    // a FileNotFoundException.
    if (!HttpConnections.isBrowserHttpsConnection(connection)) {
      try {
        stream = HttpConnections.getResponseStream(connection, null, null);
      } catch (FileNotFoundException e) {
        // For a 404, the error body becomes the content and the response returns at once, which
        // skips the options callbacks; any other status rethrows.
        if (statusCode == 404) {
          try {
            if (connection != null && connection instanceof HttpURLConnection && PlatformInfo.isJvm12Plus()) {
              InputStream errorStream = HttpConnections.readErrorStream((HttpURLConnection) connection);
              if (errorStream != null) {
                ReusableBuffer buffer = ReusableBuffer.createDefault();
                buffer.readFully(errorStream, -1);
                if (buffer.toArray() != null) {
                  response.setContent(buffer.toArray());
                  response.setHeader("Content-Length", new Integer(buffer.toArray().length).toString());
                } else {
                  response.setHeader("Content-Length", "0");
                }
              }
            }
          } catch (Throwable t) {
            t.printStackTrace();
          }

          return response;
        }

        throw e;
      }
    }

    // Stored so that releaseConnection closes it after performRequest finishes.
    this.responseStream = stream;

    try {
      if (options != null) {
        options.onResponseStart(response, this.connection);
      }

      if (!emptyBody) {
        // Only a plain request with a non-multipart body reads the body in one piece; streaming
        // requests and multipart bodies go through parseMultipart.
        if (options == null && !multipart) {
          HttpConnections.readRawContent(stream, contentLength, response);
        } else {
          HttpConnections.parseMultipart(stream, options, response);
        }
      }
    } catch (IOException e) {
      // The stream is closed before the error propagates to performRequest.
      try {
        if (stream != null) {
          stream.close();
        }
      } catch (IOException ignored) {
        ;
      }

      throw e;
    } finally {
      // Once this stage is reached, onLastPart runs whether or not reading succeeded, so the
      // streaming caller gets an end signal.
      if (options != null) {
        options.onLastPart();
      }

    }

    return response;
  }

  /**
   * Disconnects only in streaming mode; otherwise the connection is left open and only the stream
   * is closed. Clearing the field stops a later call from closing the same stream again.
   */
  private void releaseConnection() throws IOException {
    if (this.connection instanceof HttpURLConnection && isRequestInProgress()) {
      ((HttpURLConnection) this.connection).disconnect();
    }

    if (this.responseStream != null) {
      this.responseStream.close();
    }

    this.responseStream = null;
  }

  /**
   * True only while the calling thread is inside openStreamingMultipartConnection on any instance.
   */
  public static boolean isRequestInProgress() {
    return activeThreads.get(Thread.currentThread()) != null;
  }
}
