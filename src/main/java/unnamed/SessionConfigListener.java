package unnamed;

import com.obnonor.session.SessionConfig;

/**
 * Told when the server's session configuration has arrived.
 */
public interface SessionConfigListener {

    void configAvailable(SessionConfig config);
}
