package unnamed;

/**
 * The queue on which request results are handed to their listeners.
 */
public interface EventQueue extends RequestSink {
}
