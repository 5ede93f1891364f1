/*
 * Serves as the header strip of a TreeTable2 grid, mapping each header component to its LayoutNode
 * column and acting as its own layout manager. addColumn registers ActionComponent headers for
 * action and mouse events: a click asks the grid to sort, a press on a header's right edge starts
 * a resize, and any other drag (when the grid allows row selection) moves the column.
 * resizeComponent lives from press to release, while dragColumn, dragComponent, dragPoint and
 * dragIndicator are set on the first drag event and cleared on release. layoutContainer places
 * each column's editor at running x offsets taken from the grid.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

public class ColumnLayout2 extends ClientComponent 
    implements LayoutManager, ActionListener
{   
    /**
     * Supplies the column count, widths, sort handling and column moves, so every layout and
     * gesture here depends on it.
     */
    TreeTable2 grid;
	/**
	 * Set by mousePressed when the press lands in the resize edge zone and cleared by
	 * mouseReleased; while set, drags resize instead of move.
	 */
	private Component    resizeComponent = null;
	private Component    dragComponent = null;
	/**
	 * Cursor saved when the pointer enters a header, restored on exit and after a resize; one
	 * field is shared by every header, so the last entered header's cursor wins.
	 */
	private Cursor  defaultCursor = null;
	private LayoutNode   dragColumn = null;
	private DragOutline  dragIndicator;
	private Point        dragPoint;

	/**
	 * Header component to LayoutNode; getColumn returns null for any component not added through
	 * addColumn.
	 */
	private Hashtable columnMap = new Hashtable();

	public ColumnLayout2(ClientContext cc, TreeTable2 grid)
	{
		super(cc);
		this.grid = grid;
		// Installing itself as layout manager makes the preferredLayoutSize and layoutContainer
		// methods below govern this panel.
		setLayout(this);
	}
	
	public LayoutNode getColumn(Component component) 
    {
        return (LayoutNode) columnMap.get(component);
	}

	public void addColumn(Component component, LayoutNode column, int index)
	{
		columnMap.put(component, column);
		// Only ActionComponent headers get listeners, so other components are laid out but never
		// sort, resize or drag.
		if(component instanceof ActionComponent) 
        {
		    ((ActionComponent)component).addActionListener(this);
		    component.addMouseListener(this);
		    component.addMouseMotionListener(this);
		}
		add(component, null, index);
	}

	public void removeColumn(Component component)
	{
	    remove(component);
		
		if(component instanceof ActionComponent) 
		{
			((ActionComponent)component).removeActionListener(this);
			component.removeMouseListener(this);
			component.removeMouseMotionListener(this);
		}
		columnMap.remove(component);
	}

	public void actionPerformed(ActionEvent e)
	{
        LayoutNode column = getColumn((ActionComponent)e.getSource());
        
        // Don't sort if the column is disabled!
        if(!column.isEnabled()) return;

		// When the grid accepts the sort, mode 2 becomes 3 and any other mode becomes 2; a refusal
		// clears sorting by passing a null column.
		if(grid.fireColumnSorting(column)) 
        {
		    int sort = 2;
            if(column.getSelectionMode() == sort)
                 sort = 3;
			 column.setSelectionMode(sort, false);
        } else {
		    grid.sortByColumn(null, false, false);
		}
	}

	protected void paintEditorBackground(Graphics g) {}
	
	/** Return the layout bounds adjusting for partitions */
    public Dimension getLayoutSize()
    {
        Dimension oldDim = getSize();
        if(oldDim != null) {
            // One pixel per column is taken off the width, so a 500-wide strip with 5 columns
            // reports 495.
            oldDim.width -= grid.getColumnCount();
        } else {
            oldDim = new Dimension(0, 0);
        }
        return oldDim;
    }

	/** 
	 * Change cursor when hoving over right edge of columns
	 */
	public void mouseMoved(MouseEvent e)
	{
		// Skipped during a resize so the resize cursor is not replaced while the edge is being
		// dragged.
		if(e.getSource() != this && resizeComponent == null) {
			Component source = (Component)e.getSource();
			if(isOnResizeEdge(e.getPoint(), source)) {
				source.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
			} else {
				source.setCursor(defaultCursor);
			}
		}
		super.mouseMoved(e);
	}
	
	/** Gets the offset of viewable area */
    private Point getOriginOffset() 
    {
        Point p = new Point(0, 0);
        if(getParent() != null) {
            if(getParent() instanceof ScrollPanel)
                p = ((ScrollPanel) getParent()).getViewOffset();
        }
        return p;
    }

	public void mouseDragged(MouseEvent e)
	{
		// Coordinates are relative to the header being resized, so the new width is simply the
		// pointer x; a press at 97 on a 100-wide header dragged to 150 gives width 150.
		if(resizeComponent != null) {
			LayoutNode col = getColumn(resizeComponent);
			if(e.getX() < 0) return;
			col.setWidth(e.getX());
		
			// Update all parents with new width
			LayoutNode parent = col.getParent();
			// Each ancestor is re-summed from its children that have content, e.g. children of 80
			// and 150 give 230, then the next ancestor up is recomputed from that.
			while(parent != null) {
				int pw = 0;
				for(int n=0; n < parent.getChildCount(); n++) {
					if(parent.getChild(n).hasContent())
						pw += parent.getChild(n).getWidth();
				}
				parent.setWidth(pw);
				parent = parent.getParent();
			}
		} else if(grid.isRowSelectable()) {     
				// The first drag event starts the move; later ones only move the outline.
				if(dragColumn == null) {
					LayoutNode dc = getColumn((Component)e.getSource());

                // No drag on floating headers
                if(dc == null || dc.isFloating()) return;

					dragComponent = (Component)e.getSource();
					dragColumn = dc;
					Point p = e.getPoint();
					// The horizontal scroll offset is removed here and added back when probing, so
					// it cancels out of the probe point.
					p.x -= getOriginOffset().x;
					dragIndicator =  DragOutline.createDragging(
						(ClientComponent)e.getSource(), e.getPoint(), 1);
                    // The outline is stretched to the grid's inner height so it spans the whole
                    // column.
                    dragIndicator.setSize(
                        dragIndicator.getSize().width, 
                        grid.getHeight() - grid.getInsets().top - grid.getInsets().bottom);
					dragIndicator.setScrollSuppressed(true);
					dragPoint = p;
				} else if(!dragIndicator.isDropped()) {
					dragIndicator.moveDrag(e.getX(), dragPoint.y);
					Point p = new Point(dragIndicator.getDragOffset().x, 1);
					// Probe x is drag offset plus header x plus press x, in this panel's
					// coordinates; a header at 200 pressed at 30 and dragged 120 probes x 350, at
					// y 1 inside the strip.
					p.x += dragComponent.getBounds().x+dragPoint.x+getOriginOffset().x;
					Component layoutComponent = getComponentAt(p.x, p.y);
					if(layoutComponent != dragComponent) {
						if(layoutComponent != null && getColumn(layoutComponent) != null && !getColumn(layoutComponent).isFloating())
							DragOutline.createForComponent((ClientComponent)layoutComponent);
					}
				}
		}
		super.mouseDragged(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		if(resizeComponent != null) {
			resizeComponent.setCursor(defaultCursor);
			resizeComponent = null;
		}

		// An outline already dropped means the drag ended elsewhere, so the state is cleared and
		// no move happens below.
		if(dragIndicator != null && dragIndicator.isDropped()) {
            dragColumn = null;
            dragComponent = null;
        }
		
		if(dragColumn != null) {
			Point p = new Point(dragIndicator.getDragOffset().x, 1);
			p.x += dragComponent.getBounds().x+dragPoint.x+getOriginOffset().x;
			Component layoutComponent = getComponentAt(p.x, p.y);
			// Uses the same probe point as mouseDragged; the column moves to the target's display
			// index unless the target is floating.
			if(layoutComponent != null && layoutComponent != dragComponent && getColumn(layoutComponent) != null) {
			    LayoutNode dc = getColumn(layoutComponent);
				int idx = grid.indexOfDisplayColumn(dc);
				
                // Don't move into a floating header
				if(!dc.isFloating())
    				grid.moveColumn(dragColumn, idx);
			}
			dragColumn = null;
            dragComponent = null;
			if(dragIndicator != null)
			    dragIndicator.drop(e);
		}
		super.mouseReleased(e);
	}

	public void mouseExited(MouseEvent e) {
		if(e.getSource() != this && resizeComponent == null) {
			((Component)e.getSource()).setCursor(defaultCursor);
		}
		super.mouseExited(e);
	}

	public void mouseEntered(MouseEvent e) 
	{
		if(e.getSource() != this && resizeComponent == null) {
			Component source = (Component)e.getSource();
			defaultCursor = source.getCursor();
			if(isOnResizeEdge(e.getPoint(), source)) {
				source.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
			}
		}
		super.mouseEntered(e);
	}

	public void mousePressed(MouseEvent e) 
	{
        // Ignore events that were already consumed
	    if(e.isConsumed()) return;
        
		if(e.getSource() != this) {
			Component source = (Component)e.getSource();
			if(isOnResizeEdge(e.getPoint(), source)) {
				resizeComponent = source;
			}
		}
		super.mousePressed(e);
	}
	
	private boolean isOnResizeEdge(Point p, Component component) {
		if(!grid.isSortable())
			return false;
		// The zone is the last four pixels: on a 100-wide header, x from 97 to 100; nothing counts
		// as an edge unless the grid is sortable.
		if(p.x > component.getSize().width - 4 &&
		   p.x <= component.getSize().width) {
			return true;
		}
		return false;
	}

	/**
	 * Components are tracked through columnMap and placed from the grid's columns, so the manager
	 * keeps no list of its own.
	 */
	public void addLayoutComponent(String str, Component com) {}

	public void removeLayoutComponent(Component com){}

	public Dimension preferredLayoutSize(Container me)
	{
		// Width sums the grid's preferred widths; height is the tallest editor, 0 when no column
		// has one.
		Dimension dim = new Dimension(0, 0);
		for(int n=0; n < grid.getColumnCount(); n++) {
			LayoutNode col = grid.getColumn(n);
			dim.width += grid.getColumnPreferredWidth(col, false);
			
			// Embedded components
			RichLabel e = col.getEditor();
			if(e != null) 
				dim.height = Math.max(dim.height, e.getPreferredSize().height); 
		}
		return dim;
	}

	public Dimension minimumLayoutSize(Container me)
	{
		return preferredLayoutSize(me);
	}

	public void layoutContainer(Container me)
	{
		// Only editors are positioned. A floating column is shifted by the negated panel x, then
		// restored: with offv 300, x -120 and width 80, the editor sits at 420 and offv ends at
		// 380.
		int offv = 0;
		for(int col = 0; col < grid.getColumnCount(); col++) {

			LayoutNode col_node = grid.getDisplayColumn(col);
			int w = grid.getColumnPreferredWidth(col_node, true);
            
            // Offset the floating headers by the 
            // horizontal scroll bars viewport position
            if(col_node.isFloating())
                offv -= getLocation().x;

			// Embedded components
			RichLabel e = col_node.getEditor();
			if(e != null)
				e.setBounds(offv,0,w,me.getSize().height); 

			// Add column width to offset
			offv += w;

            // Undo the floating header offset
            if(col_node.isFloating())
                offv += getLocation().x;

		}
	}
	
    public void paint(Graphics g) 
    {
        // With embedded components the editors are re-laid on every paint; the parent is passed
        // and supplies the editors' height.
        layoutIfNeeded(g);
        super.paint(g);
    }

    protected void layoutIfNeeded(Graphics g)
    {
        if(grid.hasEmbeddedComponents)
            layoutContainer(getParent());
    }

}
