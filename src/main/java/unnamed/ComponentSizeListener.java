/*
 * Reacts to resizes of a WrapPanel only when its width has changed: it reapplies wrap layout if a
 * focusable child exists, relays out the parent, then records the new width.
 */
package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ComponentSizeListener extends ComponentAdapter
	{
		private int lastWidth;
		private final WrapPanel owner;

		ComponentSizeListener(WrapPanel owner)
		{
			this.owner = owner;
		}

		public void componentResized(ComponentEvent e)
		{
			if (owner.getBounds().width != lastWidth)
			{
				if (WrapPanel.hasFocusableChildOf(owner))
				{
					WrapPanel.ensureWrapLayoutOf(owner);
				}

				if (owner.getParent() != null)
				{
					owner.getParent().doLayout();
				}

				lastWidth = owner.getBounds().width;
			}
		}
	}
