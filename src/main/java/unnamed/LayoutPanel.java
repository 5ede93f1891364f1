package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * A column header panel laid out by a ColumnWidthLayout.
 */
public class LayoutPanel extends ColumnLayout2 implements ComponentListener {

	/**
	 * When false, invalidate() does nothing.
	 */
	private boolean layoutSuspended = true;

	/**
	 * @param ctx   the client context.
	 * @param table the table, which must be a SpanTableView.
	 */
	public LayoutPanel(ClientContext ctx, TreeTable2 table ) {
		super(ctx, table);

		setLayout(new ColumnWidthLayout( (SpanTableView) table));
		addComponentListener(this);
	}

	/**
	 * Sorts by the clicked column through the grid if the body layout
	 * spans rows or the column has children, else handles it as before.
	 */
	public void actionPerformed(ActionEvent e) {
		// The grid's body view must use a GridTableLayout, and the event source must be an
		// ActionComponent. Otherwise these casts throw ClassCastException.
		GridTableLayout layout = (GridTableLayout) super.grid.bodyView.getLayout();
		LayoutNode node = getColumn((ActionComponent) e.getSource());
		// Disabled columns ignore clicks entirely.
		if (!node.isEnabled())
			return;
		if (layout.isRowSpanning() || node.getChildCount() > 0) {
			super.grid.fireColumnSorting(node);
		} else {
			super.actionPerformed(e);
		}
	}

	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
		// Only grids with embedded components lay out again when the panel moves.
		if (grid.hasEmbeddedComponents) {
			// suppress invalidation while laying out
			layoutSuspended = false;
			// The finally block restores the flag even if doLayout throws; otherwise invalidate
			// would stay switched off.
			try {
				doLayout();
			}
			finally {
				layoutSuspended = true;
			}
		}
	}

	public void componentResized(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}

	/**
	 * Nothing to be done prior to painting.
	 */
	protected void layoutIfNeeded(Graphics g) {
	}

	public void addColumn(Component col, LayoutNode node, int index) {
		((ColumnWidthLayout) getLayout()).markDirty();
		super.addColumn(col, node, index);
	}

	public void removeColumn(Component col) {
		((ColumnWidthLayout) getLayout()).markDirty();
		super.removeColumn(col);
	}

	public void invalidate() {
		if (!layoutSuspended) {
			return;
		}
		super.invalidate();
		// force row-table-views to invalidate too...
		((GridPanel) (((SpanTableView) grid).bodyView)).invalidate();
	}
}
