/*
 * Merges repaint and revalidation requests and runs them on a daemon thread. While no batch is
 * open, addDirtyRect repaints at once; otherwise it adds each rectangle to one bounding box in the
 * target's coordinates. scheduleValidation queues components for validation. The worker waits
 * while a batch is open, posts the queued validations to the UI update queue, repaints the box,
 * then sleeps until more work arrives. The lock monitor guards the batch count, and the instance
 * monitor guards the box and the node list.
 */
package unnamed;

import com.obnonor.client.UiUpdateQueue;
import com.obnonor.client.mco.AbstractMco;
import com.obnonor.util.PlatformInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.util.Vector;

public class RepaintManager extends AbstractMco implements Runnable
{	
	/**
	 * Number of open batches; while it is positive, rectangles are stored and the worker pauses.
	 */
	private int pendingCount = 0 ;
	/**
	 * The four dirty sides are in target coordinates, and -1 marks a side as not yet set.
	 */
	private int dirtyLeft = -1 ;
	private int dirtyTop = -1 ;
	private int dirtyRight = -1 ;
	private int dirtyBottom = -1 ;
	private Component target ;
	private Vector dirtyNodes = new Vector() ;
	private boolean dirty = false ;
	private Thread thread = null ;
	private UiUpdateQueue updateQueue = null ;
	private final Object lock = new Object() ;
	private boolean stopped = false ;				
	
	public void unload()
	{
		stop() ;
	}
	public void stop()
	{
		stopped = true ;
		thread.interrupt() ;
	}
	
	public RepaintManager(Component target, UiUpdateQueue q)
	{		
		this.target = target ;
		this.updateQueue = q ;
		thread = new Thread(this, "Repaint") ;
		thread.setDaemon(true) ;
		thread.start() ;
	}
	
	
	public void run()
	{
		
		while(!stopped)
		{
			try
			{
				synchronized (lock)
				{
					if (pendingCount > 0)
					{						
						// Blocks until setBatching brings the count down to zero or below and
						// calls notify.
						lock.wait() ;
					}
				}
				flushValidations() ;
				flushRepaint() ;
				synchronized (this)
				{
					// The check and the wait share the monitor that the producers notify under, so
					// work added before this point wakes the loop again.
					if (!dirty && dirtyNodes.size() == 0)
						wait() ;
				}			
			}
			catch (InterruptedException ie)
			{
				// stop sets the flag before it interrupts, so an interrupt seen with the flag set
				// ends the loop.
				if (stopped)
				{				
					break ;
				}
				ie.printStackTrace() ;
			}
			catch (Exception e)
			{
				e.printStackTrace() ;
			}
		}
	}

	
	
	private synchronized void flushRepaint()
	{
		if (dirty && target != null)
		{
			if (PlatformInfo.isJvm12Plus())
			{
				// Example: a box with left 10, top 5, right 40 and bottom 25 repaints a 30 by 20
				// area at (10, 5).
				target.repaint(dirtyLeft, dirtyTop,
					   dirtyRight - dirtyLeft, dirtyBottom - dirtyTop) ;
			}
			else
			{				
				updateQueue.invokeLater(new RepaintTask(target, new Rectangle(dirtyLeft, dirtyTop,
						dirtyRight - dirtyLeft, dirtyBottom - dirtyTop))) ;				
			}
			dirty = false ;
			dirtyLeft = -1 ;
			dirtyTop = -1 ;
			dirtyBottom = -1 ;
			dirtyRight = -1 ;			
		}			
	}
	
	private void flushValidations()
	{
		Vector invalids = null ;
		
		synchronized (this)
		{
			if (dirtyNodes.size() == 0)
				return ;
			// Swaps in a fresh list under the monitor, so the tasks are posted without holding it.
			invalids = dirtyNodes ;
			dirtyNodes = new Vector() ;
		}		

		for (int i = 0; i < invalids.size(); i++)
		{
			Component child = (Component)invalids.elementAt(i) ;
			updateQueue.invokeLater(new ValidateTask(child)) ;
		}
	}
	
	public void setBatching(boolean batch)
	{
		synchronized (lock)
		{
			if (batch)
				pendingCount++ ;
			else
				pendingCount-- ;
			if (pendingCount <= 0)
				lock.notify() ;
		}		
	}
	public int getPendingCount()
	{
		return pendingCount ;
	}
	public void addDirtyRect(Component c, int x, int y, int w, int h)
	{		
		boolean dispatch = false ;
		
		synchronized (lock)
		{
			// With no batch open, the rectangle goes straight to the component's own repaint path
			// and nothing is stored.
			dispatch = pendingCount <= 0 ;
		}
		
		if (dispatch)
		{
			if (c instanceof ClientComponent)
			{
			 	((ClientComponent)c).repaintParents(20L, x, y, w, h);
			}
			else if (c instanceof EditorLayerPane)
			{
				((EditorLayerPane)c).repaintInParent(20L, x, y, w, h) ;	
			}			
			return ;
		}
		
		synchronized (this)
		{
			if (c == target)
			{
				// already relative to this
				unionDirtyRect(x,y,w,h) ;
				dirty = true ;
				notify() ;
				return ;
			}
			
			Rectangle r = null ;
	
			// Climbs the parents and adds each bounds offset to turn (x, y) into target
			// coordinates; for example, offsets (5,5) then (10,0) move (2,3) to (17,8). A
			// component that is not under the target is dropped.
			do
			{
				r = c.getBounds() ;
				c = c.getParent() ;
				if (c == null)
					return ;
				x += r.x ;
				y += r.y ;
			}
			while (c != target) ;
			
			unionDirtyRect(x,y,w,h) ;
			dirty = true ;				
			notify() ;
		}
	}	
	public void invalidateComponent(Component  c)
	{										
		Component parent = c.getParent() ;
		// A TreeTable child is measured again and refreshed in place, and then the table itself is
		// scheduled in its place.
		if (parent instanceof TreeTable)
		{
			c.invalidate();
			c.getPreferredSize() ;
			((TreeTable)parent).refreshNodeAt(c) ;
			c = parent ;			
		}
		scheduleValidation(c) ;		
	}
	
	public void scheduleValidation(Component child)
	{				
		child.invalidate();
		
		synchronized (this)
		{
			// Stops at a desktop pane that manages its own layout, which is then queued, or at a
			// parent without a layout, where the child is queued. Duplicates are skipped, and
			// reaching a null parent queues nothing.
			for (;;)
			{
				Container parent = child.getParent() ;
				if (parent == null)
					break ;
				
				// a parent that manages its own layout is validated as a whole
				if (parent instanceof DesktopPaneComponent && ((DesktopPaneComponent)parent).managesLayout())
				{
					if (!dirtyNodes.contains(parent))
					{
						dirtyNodes.addElement(parent) ;
						notify() ;
					}				
					break ;
				}
				else if (parent.getLayout() == null)
				{
					if (!dirtyNodes.contains(child))
					{
						dirtyNodes.addElement(child) ;
						notify() ;
					}
					break ;
				}
				child = parent ;
			}
		}
	}
	private void unionDirtyRect(int x, int y, int w, int h)
	{
		// Each side grows on its own: box (0,0)-(10,10) plus x 5, y 5, w 10, h 2 becomes
		// (0,0)-(15,10).
		int right = x + w ;
		int bot = y + h ;
		
		if (dirtyLeft == -1)
			dirtyLeft = x ;
		else if (x < dirtyLeft)
			dirtyLeft = x ;
		
		if (dirtyTop == -1)
			dirtyTop = y ;
		else if (y < dirtyTop)
			dirtyTop = y ;
		
		if (dirtyRight == -1)
			dirtyRight = right ;
		else if (dirtyRight < right)
			dirtyRight = right ;
		
		if (dirtyBottom == -1)
			dirtyBottom = bot ;
		else if (dirtyBottom < bot)
			dirtyBottom = bot ;
	}
	
	public void validateComponent(Component c)
	{
		c.validate() ;		
	}		
}
