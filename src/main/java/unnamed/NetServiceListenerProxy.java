/*
 * Forwards results of a ParameterizedFormRequest to every listener registered on that request,
 * read through getListeners on each pass, and then to the optional extra listener given here. On
 * failure each request listener gets its own new NetServiceException built from the original,
 * while the extra listener gets the original one.
 */
package unnamed;

import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;

/**
 * Passes request results on to all listeners of the owning request first
 * and then to the optional listener given here.
 */

class NetServiceListenerProxy
    implements NetServiceListener
{
/**
 * May be null; then only the request's listeners are called.
 */
private NetServiceListener listener;
private final ParameterizedFormRequest owner;
NetServiceListenerProxy(ParameterizedFormRequest request, NetServiceListener listener) {
    this.listener = listener;
    owner = request;
}
public void requestCompleted(String id, HttpResponse response) {
    for (int i = 0; i < ParameterizedFormRequest.getListeners(owner).size(); i++) {
	NetServiceListener proxied = (NetServiceListener)ParameterizedFormRequest.getListeners(owner).elementAt(i);
	proxied.requestCompleted(id, response);
    }
    if (listener != null)
	    listener.requestCompleted(id, response);
}

public void requestFailed(String id, NetServiceException exception) {
    for (int i = 0; i < ParameterizedFormRequest.getListeners(owner).size(); i++) {
    	NetServiceListener proxied = (NetServiceListener)ParameterizedFormRequest.getListeners(owner).elementAt(i);
    	proxied.requestFailed(id, new NetServiceException(exception));
    }
    if (listener != null)
        listener.requestFailed(id, exception);
    }
}
