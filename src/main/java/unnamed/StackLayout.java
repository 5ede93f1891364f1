/*
 * Lays out a container's visible components in one line: orientation 0 stacks them top to bottom
 * and 1, the default, side by side. layoutContainer first gives each its preferred size along the
 * stacking axis and fits it across. It then shares leftover or missing space by the weights given
 * as Integer constraints, and places the components in order, shifting the run by justification.
 * Preferred and minimum layout sizes sum the children along the stacking axis and take their
 * maximum across it.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.Hashtable;

public class StackLayout implements LayoutManager2, ContainerProcessor {
   private int orientation = 1;
   private int justification = 0;
   /**
    * Maps each component to its Integer weight; a component without one weighs 0, so its share of
    * free space is zero.
    */
   private Hashtable constraints = new Hashtable();
   private int alignment = 2;
   private Container container;

   public StackLayout()
   {
   }

   public StackLayout(int orientation, int alignment, int justification)
   {
      this.setOrientation(orientation);
      this.setAlignment(alignment);
      this.setJustification(justification);
   }

   /**
    * Setters refresh this container through RefreshingBorderLayout; until it is set, including
    * during the three-argument constructor, they pass null.
    */
   public void setContainer(Container container)
   {
      this.container = container;
   }

   public int getOrientation()
   {
      return this.orientation;
   }

   public void setOrientation(int orientation)
   {
      this.orientation = orientation;
      RefreshingBorderLayout.refreshContainer(this.container);
   }

   public void setAlignment(int alignment)
   {
      this.alignment = alignment;
      RefreshingBorderLayout.refreshContainer(this.container);
   }

   public void setJustification(int justification)
   {
      this.justification = justification;
      RefreshingBorderLayout.refreshContainer(this.container);
   }

   public float getLayoutAlignmentY(Container target)
   {
      return 0.0F;
   }

   public float getLayoutAlignmentX(Container target)
   {
      return 0.0F;
   }

   public Dimension maximumLayoutSize(Container target)
   {
      return new Dimension(2147483647, 2147483647);
   }

   public void layoutContainer(Container parent)
   {
      Rectangle bounds = parent.getBounds();
      int count = parent.getComponentCount();
      int totalWeight = 0;
      Insets insets = parent.getInsets();
      // x and y start at the insets and, in the first loop, advance by preferred widths or heights
      // to measure how much of the stacking axis the components want.
      int x = insets.left;
      int y = insets.top;
      int availableWidth = bounds.width - insets.left - insets.right;
      int availableHeight = bounds.height - insets.top - insets.bottom;
      Rectangle[] rects = new Rectangle[count];

      for(int index = 0; index < count; ++index) {
         Component component = ClientComponent.getVisibleComponent(parent, index);
         if(null != component) {
            Dimension preferred;
            if(component instanceof ClientComponent) {
               preferred = ((ClientComponent)component).getPreferredSizeFor(false, availableWidth);
            } else {
               preferred = component.getPreferredSize();
            }

            totalWeight += this.getWeight(component);
            int preferredWidth = preferred.width;
            int preferredHeight = preferred.height;
            int size;
            int offset;
            if(this.orientation == 0) {
               // Across the stack a component gets at most the available width. Alignment 0 puts
               // it at the left inset, 1 at the right edge and 2 in the centre, while 4 stretches
               // it to the full width; 3 and any other value use x, which stays at the left inset
               // in this orientation.
               size = Math.min(preferredWidth, availableWidth);
               switch(this.alignment) {
               case 0:
                  offset = insets.left;
                  break;
               case 1:
                  offset = availableWidth - size + insets.left;
                  break;
               case 2:
                  offset = (availableWidth - size) / 2 + insets.left;
                  break;
               case 3:
                  offset = x;
                  break;
               case 4:
                  offset = x;
                  size = availableWidth;
                  break;
               default:
                  offset = x;
               }

               // The y of -1 is a placeholder: the passes below read it as not yet clamped, and
               // the final loop supplies the real position.
               rects[index] = new Rectangle(offset, -1, size, preferred.height);
               y += preferredHeight;
            } else {
               // Side by side, the same alignment rules apply vertically, with y fixed at the top
               // inset for case 3 and the default.
               size = Math.min(preferredHeight, availableHeight);
               switch(this.alignment) {
               case 0:
                  offset = insets.top;
                  break;
               case 1:
                  offset = availableHeight - size + insets.top;
                  break;
               case 2:
                  offset = (availableHeight - size) / 2 + insets.top;
                  break;
               case 3:
                  offset = y;
                  break;
               case 4:
                  offset = y;
                  size = availableHeight;
                  break;
               default:
                  offset = y;
               }

               rects[index] = new Rectangle(-1, offset, preferred.width, size);
               x += preferredWidth;
            }
         }
      }

      // Free space is the stacking-axis room left after preferred sizes and may be negative.
      // Example: height 300 with no insets and preferred heights 100 and 50 leaves 150.
      int free = availableHeight - y + insets.top;
      if(this.orientation == 1) {
         free = availableWidth - x + insets.left;
      }

      boolean changed = true;

      // share the free space by weight; a component clamped by its min/max size is marked
      // with the pass number in its unused coordinate and drops out of later passes
      for(int pass = 0; totalWeight > 0 && changed; ++pass) {
         changed = false;
         int remaining = free;

         int i;
         int size;
         int target;
         for(i = 0; i < count; ++i) {
            Component component = ClientComponent.getVisibleComponent(parent, i);
            if(null != component && (this.orientation != 0 || rects[i] == null || rects[i].y >= pass || rects[i].y == -1) && (this.orientation != 1 || rects[i] == null || rects[i].x >= pass || rects[i].x == -1)) {
               // Example, stacked vertically with free 150 and weights 1 and 1: A (preferred 100,
               // maximum 120) targets 175, is clamped to 120 and marked with pass 0. B (preferred
               // 50) takes 125, leaving 55, which the next pass gives to B alone, ending at 180.
               float share = (float)this.getWeight(component) / (float)totalWeight;
               if(this.orientation == 0) {
                  target = rects[i].height + (int)(free * share);
                  // Growth is capped by the maximum size and shrinking by the minimum size; a
                  // component whose size differs from its target is marked with the current pass
                  // and its weight is withdrawn in the loop below.
                  if(free > 0) {
                     size = Math.min(target, component.getMaximumSize().height);
                  } else {
                     size = Math.max(target, component.getMinimumSize().height);
                  }

                  // remaining also keeps the pixels lost when free * share is truncated to int;
                  // whatever is left after the last pass is placed by justification.
                  remaining -= size - rects[i].height;
                  rects[i].height = size;
                  if(size != target) {
                     rects[i].y = pass;
                     changed = true;
                  }
               } else {
                  target = rects[i].width + (int)((float)free * share);
                  if(free > 0) {
                     size = Math.min(target, component.getMaximumSize().width);
                  } else {
                     size = Math.max(target, component.getMinimumSize().width);
                  }

                  remaining -= size - rects[i].width;
                  rects[i].width = size;
                  if(size != target) {
                     rects[i].x = pass;
                     changed = true;
                  }
               }
            }
         }

         for(i = 0; i < count; ++i) {
            if(this.orientation == 0 && rects[i] != null && rects[i].y == pass || this.orientation == 1 && rects[i] != null && rects[i].x == pass) {
               Component component = ClientComponent.getVisibleComponent(parent, i);
               if(null != component) {
                  totalWeight -= this.getWeight(component);
               }
            }
         }

         free = remaining;
      }

      // Justification 1 pushes the run to the far end by the leftover space and 2 centres it; 0
      // and other values keep it at the leading inset.
      int pos = this.orientation == 0?insets.top:insets.left;
      switch(this.justification) {
      case 0:
      default:
         break;
      case 1:
         pos += free;
         break;
      case 2:
         pos += free / 2;
      }

      // Each component starts where the previous one ended along the stacking axis, with its
      // cross-axis position and both sizes taken from rects.
      for(int index = 0; index < count; ++index) {
         Component component = ClientComponent.getVisibleComponent(parent, index);
         if(null != component) {
            if(this.orientation == 0) {
               component.setBounds(rects[index].x, pos, rects[index].width, rects[index].height);
               pos += rects[index].height;
            } else {
               component.setBounds(pos, rects[index].y, rects[index].width, rects[index].height);
               pos += rects[index].width;
            }
         }
      }

   }

   public void invalidateLayout(Container target)
   {
   }

   public void addLayoutComponent(String name, Component component)
   {
   }

   /**
    * Only Integer constraints are stored as weights; any other constraint, or adding by name,
    * leaves the component at weight 0.
    */
   public void addLayoutComponent(Component component, Object constraint)
   {
      if(constraint instanceof Integer) {
         this.constraints.put(component, constraint);
      }

   }

   public void removeLayoutComponent(Component component)
   {
      this.constraints.remove(component);
   }

   public int getWeight(Component component)
   {
      Integer weight = (Integer)this.constraints.get(component);
      return weight != null?weight.intValue():0;
   }

   public Dimension preferredLayoutSize(Container parent)
   {
      return this.computeLayoutSize(parent, false);
   }

   public Dimension minimumLayoutSize(Container parent)
   {
      return this.computeLayoutSize(parent, true);
   }

   /**
    * Adds the insets to these totals; unlike layoutContainer, it uses plain getPreferredSize for
    * every component.
    */
   protected Dimension computeLayoutSize(Container parent, boolean minimum)
   {
      int count = parent.getComponentCount();
      Insets insets = parent.getInsets();
      int height = 0;
      int width = 0;
      int totalHeight = 0;

      for(int i = 0; i < count; ++i) {
         Component component = ClientComponent.getVisibleComponent(parent, i);
         if(null != component) {
            Dimension size;
            if(minimum) {
               size = component.getMinimumSize();
            } else {
               size = component.getPreferredSize();
            }

            if(this.orientation == 0) {
               width = Math.max(size.width, width);
               height += size.height;
            } else {
               height = Math.max(size.height, height);
               width += size.width;
            }
         }
      }

      totalHeight = height + (insets.top + insets.bottom);
      width += insets.left + insets.right;
      return new Dimension(width, totalHeight);
   }
}
