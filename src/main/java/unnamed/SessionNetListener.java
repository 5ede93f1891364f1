/*
 * Forwards network failures to the client session as an event carrying the request id and
 * exception; completed requests are ignored.
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;

public class SessionNetListener implements NetServiceListener{
	ClientSessionImpl session=null;
	public SessionNetListener(ClientSessionImpl session)
	{
		super();
		this.session = session;
	}
	
	/**
	 * Successful responses produce no session event.
	 */
	public void requestCompleted(String requestId, HttpResponse response) {
	}

	public void requestFailed(String requestId, NetServiceException e) {
		session.reportNetEvent(12, requestId, e);
	}

}
