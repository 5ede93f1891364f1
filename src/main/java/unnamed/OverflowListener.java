/*
 * Keeps a TabbedPane's scroll buttons in step with whether its visible tabs fit the header panel,
 * rechecking on every resize, show and move. updateOverflow sums tab lengths along the bar's
 * orientation and shows both buttons only on overflow. It then scrolls the selected tab into view
 * and enables the buttons according to where the selected tab sits.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Enumeration;
import java.util.Vector;

class OverflowListener extends ComponentAdapter
	{
		private final TabbedPane bar;

		OverflowListener(TabbedPane bar)
		{
			this.bar = bar;
		}

		public void componentResized(ComponentEvent e)
		{
			updateOverflow();
		}

		public void componentShown(ComponentEvent e)
		{
			updateOverflow();
		}

		public void componentMoved(ComponentEvent e)
		{
			updateOverflow();
		}

		public synchronized void updateOverflow()
		{
			Enumeration enumeration = bar.getVisibleTabs().elements();

			Component c = null;
			int total = 0;
			boolean overflowing = false;

			int dimension;

			if (TabbedPane.isHorizontalOf(bar))
			{
				dimension = TabbedPane.headerPanelOf(bar).getSize().width;
			}
			else
			{
				dimension = TabbedPane.headerPanelOf(bar).getSize().height;
			}

			Vector tabs = bar.getVisibleTabs();

			while (enumeration.hasMoreElements())
			{
				c = (TabCard)enumeration.nextElement();

				Dimension d = c.getPreferredSize();

				if (TabbedPane.isHorizontalOf(bar))
				{
					// Each tab adds its preferred length minus the overlap, but the selected tab
					// adds 8 more instead. For example, with header 300, overlap 5 and 100-wide
					// tabs with the first selected, the sums are 108, 203 and 298, all within 310.
					// A fourth tab reaches 393 and overflows.
					total += (d.width - (c.equals(bar.getSelectedTab()) ? -8 : TabbedPane.tabOverlapOf(bar)));
				}
				else
				{
					total += (d.height - (c.equals(bar.getSelectedTab()) ? -8 : TabbedPane.tabOverlapOf(bar)));
				}

				if (total > (dimension + 10))
				{
					overflowing = true;

					break;
				}

			}

			TabbedPane.previousButtonOf(bar).setVisible(overflowing);
			TabbedPane.nextButtonOf(bar).setVisible(overflowing);

			bar.scrollPane.scrollComponentToVisible(bar.getSelectedTab());

			if (tabs.size() > 0)
			{
				if (tabs.elementAt(0).equals(bar.getSelectedTab()))
				{
					TabbedPane.previousButtonOf(bar).setEnabled(false);
					TabbedPane.nextButtonOf(bar).setEnabled(true);
				}
				else if (tabs.elementAt(tabs.size() - 1).equals(bar.getSelectedTab()))
				{
					TabbedPane.previousButtonOf(bar).setEnabled(true);
					TabbedPane.nextButtonOf(bar).setEnabled(false);
				}
				else
				{
					// Neither end tab is selected, so the button state is left to
					// ButtonStateUpdater, queued on the client's UI update queue.
					bar.getClient().getUiUpdateQueue().invokeLater(new ButtonStateUpdater(this));
				}
			}
		}

		static TabbedPane barOf(OverflowListener listener)
		{
			return listener.bar;
		}
	}
