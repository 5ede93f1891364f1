package unnamed;

/**
 * <p> Interface for generic ClientComponent UI state listeners.
 */
public interface StateListener {
    /**
     * For changes in any UI state not related to raising an event.
     * @param c Component.
     * @param state The constant state type of the UI defined in that component.
     */
    public void stateChanged(ClientComponent c, int state);
}
