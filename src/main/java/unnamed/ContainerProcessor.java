package unnamed;

import java.awt.Container;

/**
 * Visitor that executes an action on a Container.
 */

public
interface ContainerProcessor{
/**
 * Gives the processor the container it acts on.
 */
void setContainer(Container c);
}
