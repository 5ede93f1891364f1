/*
 * Adds no behaviour of its own. Both constructors pass straight through, so run reports the
 * response or the exception exactly as ListenerCallback does.
 */
package unnamed;

import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;

/**
 * The result of a retrieve for its listener (see {@link ListenerCallback}).
 */
public class ListenerNotification extends ListenerCallback {

    public ListenerNotification(NetServiceListener listener, String label, HttpResponse response) {
        super(listener, label, response);
    }

    public ListenerNotification(NetServiceListener listener, String label, NetServiceException exception) {
        super(listener, label, exception);
    }
}
