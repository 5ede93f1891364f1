/*
 * Accumulates each HttpResponse passed to handleResponse in arrival order and hands them back by
 * zero-based position.
 */
package unnamed;

import com.obnonor.client.netservice.HttpResponse;

import java.util.Vector;

public class ResponseList extends BasicHttpResponse implements ResponseHandler
{
    private Vector responses;

    public ResponseList ()
    {
        this.responses = new Vector ();
    }

    public void handleResponse (HttpResponse response)
    {
        this.responses.addElement (response);
    }

    /**
     * Count of responses received so far, which is also the position the next one will take.
     */
    public int getIndex ()
    {
        return this.responses.size();
    }

    public HttpResponse getChild (int index)
    {
        return (HttpResponse) this.responses.elementAt (index);
    }
}
