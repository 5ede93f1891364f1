package unnamed;

/**
 * The queue on which XInclude results are handed to their listeners.
 */
public interface Dispatcher extends RequestSink {
}
