package unnamed;

import com.obnonor.client.netservice.NetService;
import com.obnonor.client.netservice.RequestService;
import com.obnonor.client.netservice.extended.MessagingService;
import com.obnonor.client.netservice.extended.SynchronizationService;

/**
 * A serviceHub integrates services defined in {@link com.obnonor.client.netservice} and {@link com.obnonor.client.netservice.extended}.
 */
public interface ServiceHub extends NetService {

	/**
	 * Returns the request service.
	 */
	public RequestService getRequestService();

	/**
	 * Returns the messaging service.
	 */
	public MessagingService getMessagingService();

	/**
	 * Returns the synchronization service.
	 */
	public SynchronizationService getSynchronizationService();

}
