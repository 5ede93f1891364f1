/*
 * Receives HTTP response notifications: start, progress with response data, and finish.
 */
package unnamed;

import com.obnonor.client.netservice.HttpResponse;

import java.lang.reflect.InvocationTargetException;

public interface NetServiceCallback {

  public void onStarted(HttpResponse ir) throws InvocationTargetException;

  public void onProgress(HttpResponse res, ResponseData rd);

  public void onFinished(HttpResponse ir) throws InvocationTargetException;
}
