package unnamed;

/**
 * A peer that knows whether it is really shown on screen.
 */
public interface VisibilityPeer {

    boolean isVisibleOnScreen();
}
