package unnamed;

/**
 * Runs tasks on the UI thread.
 */
public interface UiUpdateScheduler extends EventQueue, Dispatcher {

    void invokeAndWait(Runnable task);

    boolean isUiUpdateThread();
}
