package unnamed;

import com.obnonor.client.netservice.HttpResponse;

/**
 * Handles responses sent from a server.
 */
public interface ResponseHandler extends ViewResponseSource {

    /**
     * Receives one response from the server for handling.
     */
    void handleResponse(HttpResponse response);
}
