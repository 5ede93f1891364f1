package unnamed;

import com.obnonor.session.SessionConfig;

/**
 * Callback that receives a session configuration.
 */
public interface SessionConfigHandler {

  /**
   * Called with a session configuration.
   */
  public void onSessionConfig(SessionConfig config);

}
