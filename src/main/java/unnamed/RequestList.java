/*
 * An HTTP request that also holds further HTTP requests, reached by index.
 */
package unnamed;

import com.obnonor.client.netservice.HttpRequest;

public interface RequestList extends HttpRequest
{
	void addRequest(HttpRequest r) ;
	int getRequestCount() ;
	HttpRequest getRequest(int index) ;	
}
