package unnamed;

import com.obnonor.client.netservice.HttpResponse;

/**
 * Lets a caller block in <code>awaitResponse</code> until
 * <code>onResponse</code> has been called for the given response.
 * This class is not meant to be reused.  
 */

public class ResponseWaiter
    implements ResponseData
{
    private HttpResponse response = null;
    private boolean waiting = false;

    /**
     * @param expected				the response to wait for
     */
    public ResponseWaiter(HttpResponse expected) {
        response = expected;
    }

    /**
     * Wakes up the waiting caller if the delivered response is the expected one.
     */
    public synchronized void onResponse(HttpResponse delivered) {
        // The response is matched by reference; any other response is ignored.
        if (delivered == response) {
            if (waiting)
                notifyAll();
            // Once cleared, awaitResponse() returns at once, so a response delivered before the
            // wait does not block the caller.
            response = null;
        }
    }

    public synchronized void awaitResponse() {
	// An interrupt ends the wait silently.
	if (response != null) {
            try {
                waiting = true;
                wait();
                waiting = false;
	    }
	    catch (InterruptedException e) {
            }
        }
    }
}
