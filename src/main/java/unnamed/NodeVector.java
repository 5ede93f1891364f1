/*
 * Counts leaves by recursing into each LayoutNode's children; a node with none counts as one.
 */
package unnamed;

import java.util.Vector;

public class NodeVector extends Vector
{
   public int countLeaves()
   {
      int total = 0;

      for(int i = 0; i < this.size(); ++i) {
         total += Math.max(1, ((LayoutNode)this.elementAt(i)).getChildren().countLeaves());
      }

      return total;
   }
}
