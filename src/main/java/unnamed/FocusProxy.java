package unnamed;

/**
 * A component that hands Tab traversal on to another component, as a radio
 * group hands it to its selected, first or last button.
 */
public interface FocusProxy
{
    /** The component that takes the focus instead of this one. */
    public ClientComponent getForwardTarget();

    /** The first component of the group this one belongs to. */
    public ClientComponent getFirstTarget();

    /** The last component of the group this one belongs to. */
    public ClientComponent getLastTarget();
}
