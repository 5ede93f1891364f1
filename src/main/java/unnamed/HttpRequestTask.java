/*
 * Base for runnable tasks that each hold one HTTP request with its listener, sink and service.
 */
package unnamed;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.netservice.impl.RequestServiceImpl;

public abstract class HttpRequestTask implements Runnable
{

    /////////////
    // Variables
    /////////////
    protected HttpRequest request;
    protected NetServiceListener listener;
    protected RequestServiceImpl service;
    protected RequestSink sink;
    protected String label;

    ///////////
    // Structor
    ///////////
    public HttpRequestTask(HttpRequest request, NetServiceListener listener,
	RequestSink sink,
	RequestServiceImpl service, String baseName)
    {
	super();
	this.request = request;
	this.listener = listener;
	this.sink = sink;
	this.service = service;

	// Create a label
	this.label = baseName + ":" + request.getUri();
    }

    /**
     * Subclasses do the request work here; the constructor only stores references and builds a
     * label such as "fetch:/a/b" from baseName "fetch" and URI "/a/b".
     */
    public abstract void run();

}
