package unnamed;

/**
 * Interface for a component to listen to window activation and focus
 * changes.
 */
public interface ActiveFocusListener {
    /** Called when the component loses activation.
    */
    public void activeLost(FocusChangeEvent fce);

    /** Called when the component gains activation.
    */
    public void activeGained(FocusChangeEvent fce);

    /** Called whenever the component will transition from focused to no-longer-focused.
     */
    public void activeFocusLost(FocusChangeEvent fce);

    /** Called whenever the component gains focus.
     */
    public void activeFocusGained(FocusChangeEvent fce);

    /** Called before the focus leaves this component. Returns whether the focus may
     *  move on.
     */
    public boolean beforeActiveFocusLost(FocusChangeEvent fce);
}
