/*
 * Carries the outcome of one labelled request, either a response or an exception, to a
 * NetServiceListener. run calls requestFailed when an exception is present and requestCompleted
 * otherwise.
 */
package unnamed;

import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;

/**
 * Hands the result of a request to its listener: run it on the listener's thread.
 */
public class ListenerCallback implements Runnable {
    private final NetServiceListener listener;
    private final String label;
    private final HttpResponse response;
    private final NetServiceException exception;

    public ListenerCallback(NetServiceListener listener, String label, HttpResponse response) {
        this.listener = listener;
        this.label = label;
        this.response = response;
        // This constructor reports success even if response is null, since run tests only the
        // exception.
        this.exception = null;
    }

    public ListenerCallback(NetServiceListener listener, String label, NetServiceException exception) {
        this.listener = listener;
        this.label = label;
        this.response = null;
        this.exception = exception;
    }

    public void run() {
        // A null listener turns the task into a no-op.
        if (listener == null) {
            return;
        }
        if (exception != null) {
            listener.requestFailed(label, exception);
        } else {
            listener.requestCompleted(label, response);
        }
    }
}
