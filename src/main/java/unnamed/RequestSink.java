package unnamed;

/**
 * Runs tasks later on its own thread (the UI thread for the session).
 */
public interface RequestSink {

    void invokeLater(Runnable task);
}
