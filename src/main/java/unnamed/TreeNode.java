/*
 * A tree-table node that holds ordered child nodes, a list of row items that may be plain values
 * or AWT components, three image slots, and a height. The height is given either in pixels or
 * relative to the owning table's font or size. Expanded, expandable, dirty, laid-out and visible
 * states share one bit field. Each child records its index in its parent, and navigation uses it
 * to walk to the next or previous visible node in display order. The owning table is found by
 * climbing the parents, and most changes notify it so it can lay out again, repaint, or attach and
 * detach node components.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Vector;

public class TreeNode extends BaseElement implements RenderableLayer , ComponentListener
{
	private Vector children = new Vector() ;
	private int depth = 0 ;
	private int height = 0 ;
	private int priority = 0 ;
	/**
	 * Relative height factor; it is read only while heightUnit is not -1.
	 */
	private float heightValue = -1 ;
	/**
	 * -1 means the height is absolute pixels; 1 and 2 scale by the font ascent and descent
	 * helpers, and 3 by the owner's height.
	 */
	private int heightUnit = -1 ;
	// flag bits: 1 expanded, 2 expandable, 4 dirty, 8 selectable,
	// 16 laid out, 32 has components, 64 visible
	private int flags = 64 ;
	
	private Vector listeners = null ;
	
	private Vector components = new Vector() ;
	
	private TreeNode parent = null ;
	private ImageResource leadingContent ;
	private ImageResource centerContent ;
	private ImageResource trailingContent ;
	/**
	 * Position in the parent's children list, kept in step by insertChild and removeChild.
	 */
	int indexInParent = 0 ;
	
	/**
	 * Measures the component again and hands this node to the table through revalidate if it is
	 * dirty. It also tells a ClientComponent parent that its layout changed.
	 */
	private void refreshComponent(Component comp)
	{
		comp.invalidate();
		comp.getPreferredSize();
		revalidate();
		
		Container parent = comp.getParent() ;
		if (parent instanceof ClientComponent)
		{
			((ClientComponent)parent).notifyLayoutChanged();
		}		
	}	
	public void componentShown(ComponentEvent e)
	{
		refreshComponent(e.getComponent());		
	}

	public void componentResized(ComponentEvent e)
	{
		refreshComponent(e.getComponent());
	}

	public void componentHidden(ComponentEvent e)
	{
		refreshComponent(e.getComponent());
	}

	public void componentMoved(ComponentEvent e)
	{
		// Moves of components the table embeds are ignored; other moves are handled like resizes.
		if (getContainer().isEmbedded(e.getComponent()))
			return;			
		refreshComponent(e.getComponent());
	}

	
	public TreeNode(ClientContext client)
	{
		this(false, client) ;
	}
	private boolean hasFlag(int f)
	{
		// True when any bit of f is set.
		return (flags & f) > 0 ;
	}
	private void setFlag(int f, boolean val)
	{
		if (val)
			flags |= f ;
		else
			flags &= ~f ;
	}
	public TreeNode(boolean selectable, ClientContext client)
	{
		super(client);
		setFlag(8, selectable) ;
	}
	
	/**
	 * Each content setter also registers the image with the table as a decoration, but only when
	 * the image is non-null and the node has a table; otherwise it just stores the image.
	 */
	public void setLeadingContent(ImageResource r)
	{
		leadingContent = r ;
		if (leadingContent != null && getContainer() != null)
		{
			getContainer().addDecoration(leadingContent);
		}		
	}
	public void setCenterContent(ImageResource r)
	{
		centerContent = r ;
		if (centerContent != null && getContainer() != null)
		{
			getContainer().addDecoration(centerContent);
		}		
	}
	public void setTrailingContent(ImageResource r)
	{
		trailingContent = r ;
		if (trailingContent != null && getContainer() != null)
		{
			getContainer().addDecoration(trailingContent);
		}
	}
	public ImageResource getLeadingContent()
	{
		return leadingContent ;
	}
	public ImageResource getCenterContent()
	{
		return centerContent ;
	}
	public ImageResource getTrailingContent()
	{
		return trailingContent ;
	}
	
	public boolean isSelectable()
	{			
		return hasFlag(8) ;
	}

	private boolean draggable = false ;
	private boolean droppable = false ;

	public void setDraggable(boolean draggable)
	{
		this.draggable = draggable ;
	}

	public boolean isDragSource()
	{
		return draggable ;
	}

	public void setDroppable(boolean droppable)
	{
		this.droppable = droppable ;
	}
	
	public boolean hasContent()
	{
		return hasFlag(64) ;
	}
	
	public void setVisible(boolean visible)
	{
		// Does nothing when the value is unchanged, so listeners see only real changes, and the
		// old value sent is the negation of the new one.
		if (hasContent() == visible)
			return ;
		setFlag(64, visible) ;
		fireChange("visible", new Boolean(!visible),
				new Boolean(visible)) ;				
	}
	
	public boolean hasComponents()
	{
		return hasFlag(32) ;
	}
	
	public synchronized void listenComponent(Component comp)
	{
		
		// Only items this node already holds get a listener, so insertItem must add an item before
		// it listens.
		if (components.contains(comp))
		{
			comp.addComponentListener(this);
		}					
	}
	public synchronized void unlistenComponent(Component comp)
	{
		if (components.contains(comp))
		{
			comp.removeComponentListener(this);			
		}
					
	}
	public synchronized void insertItem(Object obj, int index)
	{
		// Any index out of range appends, including -1 and the current size. With 3 items, index 3
		// appends and index 2 inserts before the last item.
		if (index < 0 || index > components.size() - 1)
		{
			components.addElement(obj) ;
		}
		else
		{
			components.insertElementAt(obj, index);
		}
		if (obj instanceof Component)
		{
			// Marks the node as holding components and starts watching this one for size and
			// visibility changes.
			setFlag(32, true) ;
			listenComponent((Component)obj);			
		}
		if (getContainer() != null)
		{
			getContainer().setPendingRedraw(true) ;
		}
	}
	public synchronized void removeItem(Object obj)
	{				
		// Stops listening before removal, because unlistenComponent acts only on items still in
		// the list.
		if (obj instanceof Component)
		{
			unlistenComponent((Component)obj) ;
		}
		components.removeElement(obj) ;
		if (getContainer() != null)
		{
			getContainer().removeValueComponent(this, obj) ;
		}
	}
	public synchronized void removeItemAt(int index)
	{		
		// Throws ArrayIndexOutOfBoundsException for a bad index before anything is changed.
		Object val = components.elementAt(index) ;
		if (val instanceof Component)
		{
			unlistenComponent((Component)val) ;
		}
		
		components.removeElementAt(index);
		if (getContainer() != null)
		{
			getContainer().removeValueComponent(this, val) ;
		}
	}
	public int itemCount()
	{
		return components.size() ;
	}
	public Object getItem(int index)
	{
		// Unlike removeItemAt, an index out of range returns null instead of throwing.
		if (index >= 0 && index < components.size())
		{
			return components.elementAt(index) ;
		}
		return null ;
	}	
	protected int indexOfItem(Object item)
	{
		return components.indexOf(item) ;
	}
	
	public void addListener(DragDropListener drag)
	{
		// The listener list is created on first use, and adding the same listener twice has no
		// effect.
		if (listeners == null)
			listeners = new Vector() ;
		if (listeners.contains(drag))
			return ;
		listeners.addElement(drag) ;
	}
	public void invalidate2()
	{
		if (getContainer() != null)
		{
			
			getContainer().resetBodyLayout() ;
		}
	}
	public Vector getChildren()
	{
		return listeners ;
	}
	
	public boolean isDirty()
	{
		return hasFlag(4) ;
	}
	void markDirty()
	{
		setFlag(4, true) ;
	}
	public void revalidate()
	{
		// Only a dirty node is handed to the table, and the flag is cleared first, so repeat calls
		// do nothing until markDirty is called.
		if (!isDirty())
			return ;
		setFlag(4, false) ;
		TreeTable2 table = getContainer() ;
		if (table != null)
		{
			table.trackNode(this);
		}		
	}
	void setLaidOut(boolean laidOut)
	{
		setFlag(16, laidOut) ;
	}
	boolean isLaidOut()
	{
		return hasFlag(16) ;
	}
	
	public boolean isExpanded2()
	{
		return hasFlag(1) ;
	}
	
	public void onSizeChanged()
	{
		revalidate();
		if (getContainer() != null)
		{
			getContainer().refreshAll() ;
		}			
	}
	public void onChanged()
	{		
		if (getContainer() != null)
		{
			getContainer().repaint() ;
		}
	}
	
	public void setHeight(int height)
	{
		if (this.height == height)
			return ;
		// The old value is computed before the change, so the event reports the height the table
		// used until now.
		int tmp = computeHeight(getContainer()) ;
		
		this.height = height ;
		// An absolute height drops any relative setting, so computeHeight returns the stored
		// pixels.
		heightUnit = -1 ;
		this.heightValue = -1 ;
						
		fireChange("height", new Integer(tmp),
				new Integer(this.height)) ;		
	}
	public void setHeightRelative(float value, int type)
	{
		if (heightValue == value && heightUnit == type)
			return ;
		int temp = computeHeight(getContainer()) ;
		heightUnit = type ;
		heightValue = value ;
		// The pixel height is set to zero, and the new height comes from computeHeight with the
		// new unit.
		height = 0 ;
		int h = computeHeight(getContainer()) ;
		fireChange("height", new Integer(temp),
				new Integer(h)) ;
	}
	public int computeHeight(TreeTable2 owner)
	{
		int h = height ;
		// With no owner, a relative height resolves to 0; an unknown unit leaves the stored pixel
		// value.
		if (heightUnit != -1)
		{
			if (owner != null)
			{
				switch (heightUnit)
				{
					case 1:
						Font f = owner.getFont() ;
						FontMetrics fm = owner.getFontMetrics(f) ;
						h = FontMetricsHelper.getInstance().getAscentScaled(heightValue,f, fm);
						break ;
					case 2:
						f = owner.getFont() ;
						fm = owner.getFontMetrics(f) ;
						h = FontMetricsHelper.getInstance().getDescentScaled(heightValue, f, fm);
						break ;
					case 3:
						// fraction of the owner's height
						h = Math.round(owner.getSize().height * heightValue) ;
						break ;
				}
			}
			else
			{
				h = 0 ;
			}					
		}	
		return h ;
	}
	public void insertChild(TreeNode rule, TreeNode prev)
	{
		int pos = -1 ;
		
		// Order and index changes happen under the shared lock, so navigation sees consistent
		// indices.
		synchronized (getLock())
		{
			if (prev != null)
				pos = children.indexOf(prev) ;
			
			// The new node goes before prev, not after it, and an unknown or null prev appends.
			// Children A, B, C with prev B become A, rule, B, C, and B and C move to indices 2 and
			// 3.
			if (pos != -1)
			{
				children.insertElementAt(rule, pos) ;
				rule.indexInParent = pos ;
				for ( int i = pos + 1; i < children.size(); i++)
				{
					TreeNode rule2 = (TreeNode)children.elementAt(i) ;
					rule2.indexInParent += 1 ;
				}				
			}
			else
			{				
				children.addElement(rule) ;
				rule.indexInParent = children.size() - 1 ;
			}
			rule.parent = this ;
			if (getContainer() != null)
			{

				getContainer().attachNode(rule, this) ;
			}
		}
	}
	public void removeChild(TreeNode rule)
	{		
		synchronized (getLock())
		{
			// Uses the removed node's recorded index to shift every later sibling down by one
			// before removing it.
			for (int i = rule.indexInParent + 1; i < children.size(); i++)
			{
				TreeNode rule2 = (TreeNode)children.elementAt(i) ;
				rule2.indexInParent -= 1 ;
			}			
			children.removeElement(rule) ;
			rule.parent = null ;
			if (getContainer() != null)
			{
				getContainer().detachNodeComponents(rule) ;
			}
		}
	}
	public TreeNode getChild(int index)
	{
		synchronized (getLock())
		{
			return (TreeNode)children.elementAt(index) ;
		}			
	}
	public int getChildCount()
	{			
		return children.size() ;
	}
	public int getLevel()
	{
		synchronized (getLock())
		{
			// A root is level 0 when selectable and -1 otherwise, so the children of a root that
			// cannot be selected are at level 0.
			if (parent == null)
				return isSelectable() ? 0 : -1 ;
			return 1 + parent.getLevel() ;
		}			
	}
	public TreeNode getParent()
	{
		return parent ;
	}
	public TreeNode getNextNode()
	{
		return findNextNode(null, true) ;
	}
	public TreeNode getLastVisibleDescendant()
	{
		synchronized (getLock())
		{
			// A collapsed or childless node is its own last visible descendant; otherwise the walk
			// goes into the last child whose content is visible.
			if (!isExpanded2() || getChildCount() == 0)
				return this ;
			for (int i = getChildCount() - 1; i >= 0; i--)
				{
				TreeNode child = getChild(i) ;
				if (child.hasContent())
				{
					return child.getLastVisibleDescendant() ;
				}
			}
			return this ;
		}			
	}
	public TreeNode getPreviousNode()
	{
		return findPreviousNode(true) ;
	}
	
	public void setExpanded2(boolean expanded)
	{
		if (isExpanded2() == expanded)
			return ;
		setFlag(1, expanded) ;
		
		fireChange("expanded", new Boolean(!expanded),
				new Boolean(expanded)) ;		
		
		if (expanded)
		{
			// Expanding marks the node as expandable; collapsing leaves that bit set.
			setFlag(2, true) ;
		}			
	}
	
	boolean isExpandable()
	{
		return hasFlag(2) ;
	}
	
	private int indexOfChild(TreeNode child)
	{
		if (child == null)
			return -1 ;
		// A node under another parent gives -1, so sibling searches start from the end (previous)
		// or from the first child (next).
		if (child.getParent() != this)
			return -1 ;
		return child.indexInParent ;
	}
	
	public int getIndexInParent()
	{
		return indexInParent ;
	}
	private TreeNode findPreviousSibling(TreeNode child, boolean fullSearch)
	{
		synchronized (getLock())
		{
			// With fullSearch, a collapsed node shows no children, so its subtree is skipped.
			if (getChildCount() <= 0 || (fullSearch && !isExpanded2()))
				return null ;
			int index = indexOfChild(child) ;
			if (index < 0)
				index = getChildCount() ;
			for (int i = index - 1; i >= 0; i--)
			{
				TreeNode c = getChild(i) ;
				if (c.hasContent())
				{
					// Goes into the nearest earlier visible sibling and returns its deepest last
					// visible node, or the sibling itself, which matches display order.
					TreeNode val = c.findPreviousSibling(null, fullSearch) ;
					if (val != null)
						return val ;
					return c ;
				}
			}
			return null ;
		}			
	}
	
	private TreeNode findNextSibling(TreeNode child, boolean fullSearch)
	{
		synchronized (getLock())
		{
			if (getChildCount() <= 0 || (fullSearch && !isExpanded2()))
				return null ;			
			int index = indexOfChild(child) + 1 ;			
			while (index < getChildCount())
			{
				TreeNode c = getChild(index) ;
				if (c.hasContent())
					return c ;
				index++ ;
			}
			return null ;
		}			
	}
	
	private TreeNode findPreviousNode(boolean fullSearch)
	{
		synchronized (getLock())
		{
			if (parent == null)
				return null ;
			TreeNode s = parent.findPreviousSibling(this, fullSearch) ;
			if (s != null) return s ;
			return parent ;
		}
	}
	
	private TreeNode findNextNode(TreeNode prevChild, boolean fullSearch)
	{
		synchronized (getLock())
		{
			// Tries the visible children after prevChild first, then climbs to the parent to go on
			// after this node; getNextNode passes null, so it starts at the first child.
			TreeNode val = findNextSibling(prevChild, fullSearch) ;
			if (val != null)
				return val ;
			if (parent == null)
				return null ;
			return parent.findNextNode(this, fullSearch) ;
		}			
	}
	public TreeTable2 getContainer()
	{
		// A node without a table of its own uses the nearest ancestor's table.
		if (super.getContainer() != null)
			return super.getContainer() ;
		if (getParent() != null)
			return getParent().getContainer() ;
		return null ;
	}
	public void paintOverlay(Graphics g)
	{
		getContainer().paintNode(g, this) ;		
	}
	public void paintBackground(Graphics g)
	{
		// Paints the same node with transparent painting switched on, then switches the table's
		// flag off again.
		getContainer().setTransparentPaint(true) ;		
		getContainer().paintNode(g, this) ;
		getContainer().setTransparentPaint(false) ;
	}
	
	void setDepth(int depth)
	{
		this.depth = depth ;
	}
	int getDepth()
	{
		return depth ;
	}
	Vector getChildren2()
	{
		return children ;
	}
	public int getPriority()
	{
		return priority ;
	}
	
	public void setPriority(int val)
	{
		priority = val ;
	}
}
