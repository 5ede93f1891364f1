package unnamed;

import com.obnonor.client.netservice.HttpResponse;

/**
 * Told when a response handed over for processing has been processed.
 */
public interface ResponseData {

    void onResponse(HttpResponse response);
}
