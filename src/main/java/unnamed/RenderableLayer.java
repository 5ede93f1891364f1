/*
 * Layer contract: children, invalidation, and separate background and overlay painting.
 */
package unnamed;

import java.awt.Graphics;
import java.util.Vector;

public interface RenderableLayer
{
    Vector getChildren ();

    void invalidate2 ();

    void paintOverlay (Graphics g);
    void paintBackground (Graphics g);
}
