/*
 * Pairs a tree node with a layout node and defines when two such pairs count as equal.
 */
package unnamed;

public class ComponentSlot {
	public TreeNode container;
	public LayoutNode slot;

	public ComponentSlot(TreeNode node, LayoutNode slot) {
		this.container = node;
		this.slot = slot;
	}

	public boolean equals(Object oth) {
			if (oth instanceof ComponentSlot) {
				ComponentSlot other = (ComponentSlot) oth;
				if(container.getContainer()!=null) {
					// Only this slot's container is checked; if it is a SpanTableView, the pairs
					// match when it returns the identical value object for both.
					if(container.getContainer() instanceof SpanTableView) {
						if( container.getContainer().getValueAt(container, slot) == container.getContainer().getValueAt(other.container, other.slot)) {
							return(true);
						}
					}
				}
				return (container == other.container && slot == other.slot);
			} else {	
				return super.equals(oth);
			}
	}
}
