/*
 * Adds write access to HttpResponse: callers can set or add headers, set content, URI, status,
 * length, type and payload, and reach raw input and output streams.
 */
package unnamed;

import com.obnonor.client.netservice.HttpResponse;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An HttpResponse with methods that can change its state.
 */
public interface MutableHttpResponse extends HttpResponse {

    void setHeader(String name, String value);

    void addHeader(String name, String value);

    void setContent(byte[] content);

    void setUri(String value);

    void setStatusCode(int statusCode);

    OutputStream getOutputStream();

    InputStream getInputStream();

    public void setContentLength(long length);

    public void setContentType(String contentType);

    void setPayload(AttributeMap map);
}
