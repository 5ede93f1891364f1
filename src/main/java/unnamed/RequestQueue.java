/*
 * Keeps added requests in insertion order; getRequest throws ArrayIndexOutOfBoundsException for an
 * index outside zero to count minus one.
 */
package unnamed;

import com.obnonor.client.netservice.HttpRequest;

import java.util.Vector;

public class RequestQueue extends BasicHttpResponse implements RequestList
{
	private Vector requests = new Vector() ;
	public RequestQueue()
	{		
	}
	public void addRequest(HttpRequest r)
	{
		requests.addElement(r) ;
	}
	public int getRequestCount()
	{
		return requests.size() ;
	}
	public HttpRequest getRequest(int index)
	{
		return (HttpRequest)requests.elementAt(index) ;
	}
	
}
