package unnamed;

/**
 * What the host (browser page or standalone frame) calls back on the display
 * service: opening browser windows ({@link ScriptCallbacks}) and, through
 * {@link Runnable#run()}, showing the invalid-licence alert.
 */
public interface WindowHost extends ScriptCallbacks, Runnable {
}
