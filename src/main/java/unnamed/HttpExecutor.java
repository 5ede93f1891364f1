package unnamed;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;

/**
 * Sends HTTP requests.
 */
public interface HttpExecutor {

    HttpResponse get(HttpRequest request) throws NetServiceException;

    /**
     * Sends the request and hands each part of the multipart answer to the options
     * as it arrives.
     */
    void openStreamingMultipartConnection(HttpRequest request, MultipartOptions options) throws NetServiceException;
}
