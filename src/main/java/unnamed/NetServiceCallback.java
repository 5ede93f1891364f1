package unnamed;

import com.obnonor.client.netservice.HttpResponse;

public interface NetServiceCallback {

  public void onStarted(HttpResponse ir);

  public void onProgress(HttpResponse res, ResponseData rd);

  public void onFinished(HttpResponse ir);
}
