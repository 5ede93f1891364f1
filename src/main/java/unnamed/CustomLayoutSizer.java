/*
 * ContainerProcessor that computes a parent container's Dimension from a forced Dimension.
 */
package unnamed;

import java.awt.Container;
import java.awt.Dimension;

public interface CustomLayoutSizer extends ContainerProcessor {
	public Dimension calculateSize(Container parent, Dimension forcedSize);
}
