package unnamed;

/**
 * Listener that can be notified about value changes.
 */
public interface ValueListener {
    /**
     * Called to notify the listener about value change.
     *
     * @param newValue The new value.
     */
    void onValueChanged(Object newValue);
}
