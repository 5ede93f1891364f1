package unnamed;

import com.obnonor.client.netservice.HttpResponse;

import java.net.URLConnection;

/**
 * Callbacks for a streamed multipart answer.
 */
public interface MultipartOptions {

    /** The headers are read; returns whether the parts are wanted. */
    boolean onResponseStart(HttpResponse response, URLConnection connection);

    /** One part arrived; returns whether to go on handing parts over. */
    boolean onNextPart(HttpResponse part);

    /** The answer has ended. */
    void onLastPart();

    void onException(Exception e);
}
