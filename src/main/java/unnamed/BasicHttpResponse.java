/*
 * Holds one HTTP message (URI, method, status code, body bytes and a header map) that serves as
 * either request or response. Headers live in an AttributeMap: setHeader replaces a header's
 * value, addHeader adds to it, and the content-length and content-type setters go through
 * setHeader. The body can be set directly, filled through the stream from getOutputStream, or read
 * back as a stream.
 */
package unnamed;

import com.obnonor.client.netservice.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A plain HTTP message: used both as a request and as a response. Header
 * names are compared ignoring case.
 */
public class BasicHttpResponse implements HttpRequest, MutableHttpResponse {
    private String uri;
    private byte[] content;
    private String requestMethod;
    /**
     * Stays -1 until setStatusCode is called, so getResponseCode returns -1 for a message that
     * never got a status.
     */
    private int statusCode = -1;
    private AttributeMap headers = new AttributeMap();

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String method) {
        requestMethod = method;
    }

    public int getResponseCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getHeader(String name) {
        return headers.getValue(name);
    }

    public void setHeader(String name, String value) {
        // A null value only removes the header, so setContentType(null) clears Content-Type.
        if (value == null) {
            headers.removeValue(name);
        } else {
            // Removing first makes the new value replace the old one instead of being added beside
            // it.
            headers.removeValue(name);
            headers.addCommaSeparated(name, value, false);
        }
    }

    public void addHeader(String name, String value) {
        headers.addCommaSeparated(name, value, true);
    }

    public String[] getHeaderNames() {
        return headers.getKeys();
    }

    /**
     * The given map becomes the header store itself, not a copy, so later changes to either object
     * show in both; null starts an empty map.
     */
    public void setPayload(AttributeMap map) {
        headers = (map == null) ? new AttributeMap() : map;
    }

    public void setContentLength(long length) {
        setHeader("Content-Length", String.valueOf(length));
    }

    public void setContentType(String contentType) {
        setHeader("Content-Type", contentType);
    }

    /**
     * Returns a stream that becomes the content when it is closed.
     */
    public OutputStream getOutputStream() {
        // Bytes written are stored only when close is called, and each close replaces the content
        // with a fresh array of everything written so far.
        return new ByteArrayOutputStream() {
            public void close() {
                setContent(toByteArray());
            }
        };
    }

    public InputStream getInputStream() {
        // A message with no content reads as an empty stream rather than failing.
        return new ByteArrayInputStream(content == null ? new byte[0] : content);
    }

    public Object clone() {
        BasicHttpResponse copy;
        try {
            copy = (BasicHttpResponse) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
        // super.clone leaves both objects sharing one header map, so the copy gets its own map
        // filled name by name.
        copy.headers = new AttributeMap();
        String[] names = getHeaderNames();
        for (int i = 0; names != null && i < names.length; i++) {
            copy.setHeader(names[i], getHeader(names[i]));
        }
        return copy;
    }

    public String toString() {
        return getClass().getName() + "[" + uri + ", " + statusCode + "]";
    }
}
