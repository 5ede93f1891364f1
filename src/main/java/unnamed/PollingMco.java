/*
 * Process-wide background poller that toggles an editor controller's blink state every 600 ms. The
 * single instance lives in a static field, registers with the client session's MCO container when
 * constructed, and is reused by getOrCreate with a new controller. setRunning starts or stops the
 * worker thread. Pausing only skips the toggle while the loop keeps sleeping, and unload stops the
 * thread and drops the instance.
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.mco.AbstractMco;

public class PollingMco extends AbstractMco implements Runnable {
  private static PollingMco instance = null;
  private TextEditorController client;
  private Thread thread = null;
  private boolean stopped = true;
  private boolean paused = false;

  public static void pausePolling() {
    if (instance != null) {
      instance.paused = true;
    }

  }

  public static void resumePolling() {
    if (instance != null) {
      instance.paused = false;
    }

  }

  public static PollingMco getOrCreate(TextEditorController client) {
    if (instance == null) {
      instance = new PollingMco(client);
    } else {
      instance.setClient(client);
    }

    return instance;
  }

  /**
   * Overwrites the static instance, so constructing one directly replaces any instance made
   * earlier.
   */
  public PollingMco(TextEditorController client) {
    this.client = client;
    instance = this;
    ((ClientSessionImpl) this.client.host.getClient().getClientSession()).getMcoContainer().addMco(null, instance);
  }

  public void setClient(TextEditorController client) {
    this.client = client;
  }

  public void setRunning(boolean running) {
    if (running) {
      this.startThread();
    } else {
      this.stopThread();
    }

  }

  public void unload() {
    this.stopThread();
    this.client = null;
    instance = null;
  }

  /**
   * An interrupt from stopThread only cuts the sleep short; the loop exits at the next check of
   * stopped.
   */
  public void run() {
    while (!this.stopped) {
      if (!this.paused) {
        this.client.toggleBlink();
      }

      try {
        Thread.sleep(600L);
      } catch (InterruptedException e) {
        ;
      }
    }

  }

  /**
   * Does nothing when a thread is already running, so repeated starts create only one thread.
   */
  private synchronized void startThread() {
    if (this.thread != null) {
      return;
    } else {
      this.stopped = false;
      this.thread = new Thread(this);
      this.thread.start();
    }
  }

  private synchronized void stopThread() {
    if (this.thread == null) {
      return;
    } else {
      this.stopped = true;
      this.thread.interrupt();
      this.thread = null;
    }
  }
}
