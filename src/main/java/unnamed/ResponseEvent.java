package unnamed;

import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;

/**
 * The result of an XInclude request for its listener (see {@link ListenerCallback}).
 */
public class ResponseEvent extends ListenerCallback {

    public ResponseEvent(NetServiceListener listener, String label, HttpResponse response) {
        super(listener, label, response);
    }

    public ResponseEvent(NetServiceListener listener, String label, NetServiceException exception) {
        super(listener, label, exception);
    }
}
