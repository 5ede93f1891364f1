/*
 * Serves as a lightweight Swing base component that keeps its own layout bounds, enabled flag,
 * font settings and background paint, and resolves any unset value by climbing to ClientComponent
 * parents. Mouse and key events from child components registered through addChildComponent arrive
 * at this component's listener methods. They are re-created with this component as source, in its
 * coordinates, and run through processMouseEvent, processMouseMotionEvent or processKeyEvent,
 * which drop input while a modal dialog or editor overlay blocks it. A bit mask of state flags
 * follows press, pointer-over, active, disabled, selected and focus-block changes, and each real
 * change queues an asynchronous update on the client's UI update queue unless updates are
 * suppressed. Painting goes through paintComponent in a fixed layer order, optionally into an
 * offscreen image, while repaint and layout requests go to the client's display manager when it
 * has one.
 */
package unnamed;

import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeValueConversionAwareBridge;
import com.obnonor.client.tags.AttributeValueConverter;
import com.obnonor.client.ClientContext;
import com.obnonor.client.visualeditor.VisualEditor;
import com.obnonor.util.PlatformInfo;

import java.awt.AWTEvent;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;

/**
* Base lightweight component of the client.
* It handles bounds, visibility, layout, painting, state flags, font resolution and
* the forwarding of mouse and key events from registered child components.
*/
public class ClientComponent extends JComponent
	implements Accessible, MouseListener, MouseMotionListener, KeyListener, RenderableLayer, ActiveFocusListener, TreeEntryObserver
{

	/**Reflective handle for {@link java.awt.Component#getGraphicsConfiguration()}*/
	protected static Method graphicsConfigMethod = null;

	/**Reflective handle for {@link java.awt.GraphicsConfiguration#createCompatibleImage(int, int, int)}*/
	protected static Method createCompatibleImageMethod = null;
	
	/**
	 * Runs once per class load. If either lookup throws, the exception is swallowed and
	 * createCompatibleImageMethod stays null, so getOffscreenImage falls back to plain
	 * createImage.
	 */
	static
	{
		try
		{
			// Passing null as the parameter types selects the no-argument
			// getGraphicsConfiguration.
			graphicsConfigMethod = Class.forName("java.awt.Component").getMethod("getGraphicsConfiguration", null);
			createCompatibleImageMethod = Class.forName("java.awt.GraphicsConfiguration")
				.getMethod("createCompatibleImage", int.class, int.class, int.class);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	* Logical enabled flag of the component; when false the component is treated as disabled.
	*/
	private boolean enabledFlag = true;
	
	
	/**A PropertyListener support for attached listeners inspecting property changes to this component*/
	private PropertyChangeSupport propertyChangeSupport;	

	/**Flag to indicate the painting is to be done through an offscreen image*/
	private boolean bufferedPaint = false;
	
	/**Fixed width of the component, -1 if not set*/
	protected int fixedWidth = -1;
	/**Width ratio of the component, -1 if not set*/
	protected float widthRatio = -1;
	/**Width calculation mode: 1 ascent ratio, 2 descent ratio, 3 parent ratio, -1 if not specified.*/
	protected int widthMode = -1;
	
	/**Same as above for vertical dimension*/
	protected int fixedHeight = -1;
	protected float heightRatio = -1;
	protected int heightMode = -1;
	
	/**Same, for horizontal position*/
	protected float xRatio = -1;
	protected int xMode = -1;
	
	/**Same, for vertical position*/
	protected float yRatio = -1;
	protected int yMode = -1;
	
	/**Cached result of getPreferredSize()*/
	protected Dimension cachedPreferredSize = null;
	
	/**
	  *The index that should take precedence over the fallback index.
	  *<p>-1 if not set.
	  */
	private int primaryIndex = -1;
	
	/**
	  *<p>The fallback index.<br>
	  *It is used only if primary index is <code>-1</code>.
	  */	
	private int fallbackIndex = -1;
	
	/**The background paint of this component*/
	private Object backgroundPaint;
	
	/**The foreground color of this component*/
	private Color foregroundColor;
	
	/**Bounds of this component as last set through reshape()*/ 
	protected Rectangle layoutBounds = new Rectangle(0, 0, 0, 0);
	
	/**The class qualifier for the style resolution*/
	private String cssClass;
	
	/**The context menu of this component*/
	protected BaseMenu contextMenu;
	
	/**
	  *The mouse event that started a pending drag operation, null if there is none.
	  */	
	protected MouseEvent pressEvent = null;
	
	/**A flag set whenever the drag mode is enabled on a component*/
	private boolean dragEnabled = false;
	
	/**A flag set whenever the drop mode is enabled on a component*/
	private boolean dropTargetEnabled = false;
	
	/**
	* Whether the component is selectable.
	*/
	private boolean selectable = false;
	
	/**
	 * Bit mask of state flags. 
	 */
	private int stateFlags = 1;

	/**
	 *Listeners notified about state changes of this component.
	 */
	private Vector stateListeners = new Vector(1);
	
	/**
	 * Is this component can take focus?
	 */
	protected boolean focusable = false;
	
	/**
	 * Set through setFocusLocked. isFocusLockedByAncestor reports it for this component or any
	 * ClientComponent ancestor, and refreshFont mirrors that result into state bit 256.
	 */
	protected boolean focusLocked = false;

	/**
	 * Set through setFocusBlocked. A blocked component or ancestor makes isFocusTraversable false,
	 * and refreshFont mirrors the blocked state into state bit 128.
	 */
	protected boolean focusBlocked = false;
	
	/**
	 * When set, the background is not painted.
	 */
	private boolean transparentPaint;
	
	/**
	 * Custom cursor to display in pointer-over state if any.
	 */
	private Cursor customCursor;
	
	/**
	  *<p>Explicitly set font family of this component, null if inherited.
	  */
	protected String fontFamily = null;
	
	/**
	  *<p>Explicitly set pixel size of the font, -1 if not set.
	  */
	protected int fontSizePx = -1;
	
	/**
	  *<p>Bold mode of the font: 1 bold, 0 normal, -1 inherited.
	  */
	protected int fontBoldMode = -1;
	
	/**
	  *<p>Text alignment mode, -1 if inherited.
	  */
	protected int textAlignMode = -1;
	
	/**
	  *<p>Italic mode of the font: 1 italic, 0 normal, -1 inherited.
	  */
	protected int fontItalicMode = -1;
	
	/**
	 * Text decoration mode, -1 if not set.
	 */
	protected int decorationMode = -1;
	
	/**
	 * <p>Ratio for the automatic font size calculation, used together with <code>fontSizeUnit</code>.
	 * </p>
	 * <p>
	 * An explicit <code>fontSizePx</code> overrides the calculation.
	 * </p>
	 */
	protected float fontSizeRatio = -1;

	
	/**
	 * Unit of <code>fontSizeRatio</code>: 1 ascent ratio, 2 descent ratio, 3 height ratio, -1 if not set.
	 */
	protected int fontSizeUnit = -1;
	
	/**
	  *<p>Tiler of the background image.</p>
	  */
	private ImageResource backgroundTiler = null;
	
	/**Flag indicating that all the MouseEvents are suppressed*/
	private boolean mouseEventsDisabled = false;

	/**Flag indicating the mouse motion events are suppressed*/
	private boolean mouseMotionDisabled = false;
	
	/**Layer index for the layered components, 0 if not set*/
	private int layerIndex = 0;
	
	/**
	 * Stays -1 until setTabIndex is called; this class only stores and returns it.
	 */
	private int tabIndex = -1;
	
	/**
	 * Created in the constructor, and this class has no setter for it. It supplies insets,
	 * paddings, border painting and the shadow offset that is added to repaint, clip and offscreen
	 * extents.
	 */
	private BorderPainter borderHelper;
	
	/**The menu that handles focus and the context menu for this component.*/
	protected BaseMenu focusHandler;

	/**Cached, deferred listener list for the mouse events*/
	private Vector mouseListeners = new Vector();

	/**Cached, deferred listener list for the active focus events*/
	private Vector activeFocusListeners = new Vector();

	/**Cached, deferred listener list for the mouse motion events*/
	private Vector mouseMotionListeners = new Vector();

	/**Cached, deferred listener list for the external drag and drop events*/
	private Vector externalDropListeners = new Vector();

	/**Cached, deferred listener list for the context menu events*/
	private Vector contextMenuListeners = new Vector();
	
	/**
	  *A helper to register the component as a drop target and listen and process drop events if requested.
	  */	
	private ComponentDropListener dropTargetHandler = null;
	
	/**A flag set when a request was made to get focus before the peer is created*/
	protected boolean pendingFocus = false;
	
	/**A flag set when this element is active*/
	private boolean activeFlag = false;	
	
	
	/**Registered child components whose events are forwarded to this component*/
	private Vector childComponents = null;
	
	/**Client application context to provide access to framework services*/
	private ClientContext client = null;
	
	/**
	 * Whether the current jvm is 1.4 or more recent
	 * 
	 */
	private static final boolean jvmPlus14 = PlatformInfo.isJvmPlus("1.4");	
	
	
	/** resource lookup table for this component */
	private Object[] resourceCache;
	/** resource lookup name for this component */
	private String resourceKey;	
	
	/**
	 * Locale parsed from localeKey on the first resolveLocale call; setLocaleKey clears it so the
	 * next call parses again.
	 */
	private Locale cachedLocale; 
	/**
	 * Key parsed by resolveLocale; when null, the locale is taken from the nearest ClientComponent
	 * parent.
	 */
	private String localeKey;
	
	/**Flag to indicate if the component is currently in the notification process for peer addition*/
	protected boolean addingNotify;
	
	/**Flag to indicate if the component is currently in the notification process for peer removal*/
	private boolean removingNotify = false;
	
	/**
	 * When true, reshape skips its unchanged-bounds shortcut. reshape clears it again after
	 * applying the bounds.
	 */
	protected boolean resizePending;
	
	/**
	 * Key code noted by recordKeyPress and reset to -1 by every isSpaceActivation call.
	 */
	protected int lastKeyCode = -1;

	/**
	 * Only stored and returned here. It is separate from the Swing parent used by the font, enable
	 * and ancestry walks.
	 */
	protected ClientComponent parentPanel = null;

	/**
	 * Non-null only while key queueing is on. queueKeyEvent appends to it, and flushKeyEvents
	 * replays the events and sets the list back to null.
	 */
	public ArrayList deferredKeyEvents = null;

	/**
	  *Bit mask of rendering flags propagated to the children.
	  *
	  */	
	protected int renderFlags = -1;
	
	/**
	 * Returned by isOptimizedDrawingEnabled, which Swing reads as a promise that the children do
	 * not overlap.
	 */
	protected boolean optimizedDrawing = true;
	
	/**
	 * While true, scheduleUpdate discards update requests instead of posting them.
	 */
	private boolean updateSuppressed = false;
	
	/**
	 * The FocusManager2 instance registered as a mouse listener. addMouseListener detaches it and
	 * re-attaches it after every other new listener, so it stays last in the Swing listener chain.
	 */
	private MouseListener wrappedMouseListener;
	/**
	 * Key-listener counterpart of wrappedMouseListener, kept last by addKeyListener in the same
	 * way.
	 */
	private KeyListener wrappedKeyListener;
	
	/**
	 * Registers with the client model, controller and view manager first. It then listens to its
	 * own mouse, focus, key and motion events; the same handlers later receive events from
	 * registered children. The listener vectors are field-initialised, so the overridden add
	 * methods can already use them here. borderHelper is assigned only after these calls, which is
	 * why repaint checks it for null.
	 */
	public ClientComponent(ClientContext client)
	{
		this.client = client;
		getClientModel().registerComponent(this);
		getClientController().addListeners(this);
		client.getViewManager().addListeners(this);
		addMouseListener(this);
		addActiveFocusListener(this);
		addKeyListener(this);
		addMouseMotionListener(this);
		propertyChangeSupport = new PropertyChangeSupport(this);
		// Uses reflection to turn off Swing's focus traversal keys, so Tab and similar keys are
		// delivered as ordinary key events to the listeners.
		disableFocusTraversalKeys();
		borderHelper = new BorderPainter(this);
		// Runs the platform-specific cursor logic once with no custom cursor, which also records
		// null in customCursor.
		setCursor(null);
		resizePending = false;
		addingNotify = false;
		removingNotify = false;
	}
	
	/**
	 * Reports heavyweight only while removeNotify is running, because removeNotify sets
	 * removingNotify around the superclass call; at any other time the component is lightweight.
	 */
	public boolean isLightweight()
	{
		if (removingNotify)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Stores the flags, then recurses depth-first into each ClientComponent child before
	 * repainting, so the whole ClientComponent subtree ends up with the same value. Children added
	 * later receive the current flags from addImpl.
	 */
	public void propagateRenderFlags(int renderFlags)
	{
		this.renderFlags = renderFlags;
		Component[] kids = getComponents();
		if (kids != null && kids.length > 0)
		{
			ClientComponent kid = null;
			for (int i = 0; i < kids.length; i++)
			{
				Component comp = kids[i];
				if (comp != null && (comp instanceof ClientComponent))
				{
					kid = (ClientComponent)comp;
					kid.propagateRenderFlags(renderFlags);
				}
			}
		}
		repaint();
	}
	
	public boolean isOptimizedDrawingEnabled()
	{
		return optimizedDrawing;
	}
	
	public void setOptimizedDrawing(boolean flag)
	{
		optimizedDrawing = flag;
	}
	
	public int getLayerIndex()
	{
		return layerIndex;
	}

	public void setLayerIndex(int ind)
	{
		layerIndex = ind;
	}
	
	/**
	 * @return Returns the clientContext.
	 */
	public ClientContext getClient()
	{
		return client;
	}
	
	/**
	 * Returns the client's focus manager typed as TooltipAction; the constructor registers this
	 * component through it.
	 */
	public TooltipAction getClientModel()
	{
		return client.getFocusManager();
	}
	
	/**
	 * Returns the client's window manager typed as FocusManager2. Focus requests, focus restore
	 * and menu focus changes all go through it.
	 */
	public FocusManager2 getClientController()
	{
		return client.getWindowManager();
	}

	public void setParentPanel(ClientComponent parent)
	{
		parentPanel = parent;
	}
	
	public ClientComponent getParentPanel()
	{
		return parentPanel;
	}
	
	/**
	 * Makes this component the event sink for the child. The child's mouse, motion and key events
	 * reach this component's handlers, which forward them only because the child is recorded in
	 * childComponents.
	 */
	public void addChildComponent(ClientComponent child)
	{
		child.addMouseListener(this);
		child.addMouseMotionListener(this);
		// the child's own key listener is re-added after this one
		child.removeKeyListener(child);
		child.addKeyListener(this);
		child.addKeyListener(child);	
		// The child stops feeding the window manager and view manager directly and is registered
		// with the focus manager as a child. removeChildComponent does not reverse these three
		// steps.
		getClientController().removeListeners(child);				
		
		getClient().getFocusManager().registerChild(child);
		
		getClient().getViewManager().removeListeners(child);		
		
		// The vector is created lazily on the first registered child; until then both forward
		// methods return at once.
		if (childComponents == null)
		{
			childComponents = new Vector();
		}
		childComponents.addElement(child);
	}

	/**
	 * Undoes only the listener hookup and the childComponents entry. Removing a child that was
	 * never added changes nothing.
	 */
	public void removeChildComponent(ClientComponent child)
	{
		child.removeMouseListener(this);
		child.removeMouseMotionListener(this);
		child.removeKeyListener(this);

		if (childComponents != null)
		{
			childComponents.removeElement(child);
		}
	}
	
	/**
	 * These property-change listeners are separate from the StateListener list and receive only
	 * what firePropertyChanged sends.
	 */
	public void addStateChangeListener(PropertyChangeListener listener)
	{
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removeStateChangeListener(PropertyChangeListener listener)
	{
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	protected void firePropertyChanged(String name, Object oldValue, Object newValue)
	{
		propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
	}	
	
	/**
	 * Duplicates, judged by equals through contains, are ignored, so a listener is notified once
	 * per notifyStateListeners call.
	 */
	public void addStateListener(StateListener listener)
	{
		if (stateListeners.contains(listener))
		{
			return;
		}
		
		stateListeners.addElement(listener);
	}
	
	public void removeStateListener(StateListener listener)
	{
		stateListeners.removeElement(listener);
	}
	
	public void setUpdateSuppressed(boolean flag)
	{
		updateSuppressed = flag;
	}
	
	/**
	 * Posts an AsyncInvoker for this component to the client's UI update queue instead of updating
	 * inline. Each changed flag posts its own request. While updates are suppressed, requests are
	 * dropped rather than deferred.
	 */
	protected void scheduleUpdate()
	{
		if (updateSuppressed)
		{
			return;
		}
		
		getClient().getUiUpdateQueue().invokeLater(new AsyncInvoker(this));
	}	
	
	/**
	 * Passes the current stateFlags mask to each StateListener in registration order.
	 */
	public void notifyStateListeners()
	{
		if (stateListeners == null)
		{
			return;
		}
		
		for (int i = 0; i < stateListeners.size(); i++)
		{
			((StateListener)stateListeners.elementAt(i)).stateChanged(this, getStateFlags());
		}
	}
	
	/**
	 * Synchronised on the vector itself; a listener already present is not added twice.
	 */
	public void addDropListener(DragDropListener listener)
	{
		synchronized (externalDropListeners)
		{
			if (externalDropListeners.contains(listener))
			{
				return;
			}
		
			externalDropListeners.addElement(listener);
		}	
	}
	
	public void removeDropListener(DragDropListener listener)
	{
		synchronized (externalDropListeners)
		{
			externalDropListeners.removeElement(listener);		
		}
	}
	
	/**
	 * Returns the live external drop listener vector, so changes made by the caller alter which
	 * listeners receive drag-and-drop calls.
	 */
	public Vector getChildren()
	{
		return externalDropListeners;
	}
	
	/**
	 * Calls every listener even after one accepts, and returns true if any of them returned true.
	 * With no listeners the result is false.
	 */
	protected boolean fireExternalDragEnter(Point location, DropTargetDragEvent event)
	{
		if (externalDropListeners == null)
		{
			return false;
		}
	
		boolean returnValue = false;
		for (int i = 0; i < externalDropListeners.size(); i++)
		{
			if (((DragDropListener)externalDropListeners.elementAt(i)).onExternalDragEnter(this, location.x, location.y, event))
			{
				returnValue = true;
			}
		}

		return returnValue;
	}
	
	/**
	 * Passes the drop location and the AWT drop event to every registered listener in order; there
	 * is no return value to combine.
	 */
	protected void fireExternalDrop(Point location, DropTargetDropEvent event)
	{
		if (externalDropListeners == null)
		{
			return;
		}

		for (int i = 0; i < externalDropListeners.size(); i++)
		{
			((DragDropListener)externalDropListeners.elementAt(i)).onExternalDrop(this, location.x, location.y, event);
		}
	}		
	
	public void addContextMenuListener(ContextMenuListener listener)
	{
		synchronized (contextMenuListeners)
		{
			if (contextMenuListeners.contains(listener))
			{
				return;
			}
		
			contextMenuListeners.addElement(listener);
		}	
	}
	
	public void removeContextMenuListener(ContextMenuListener listener)
	{
		synchronized (contextMenuListeners)
		{		
			contextMenuListeners.removeElement(listener);		
		}
	}	
	
	/**
	 * Passes handled first and the menu handler second, the reverse of this method's parameter
	 * order.
	 */
	protected void fireContextMenu(BaseMenu menuHandler, Object handled, Object[] data)
	{
		for (int i = 0; i < contextMenuListeners.size(); i++)
		{
			((ContextMenuListener)contextMenuListeners.elementAt(i)).onContextMenu(handled, menuHandler, data);
		}
	}

	/**
	 * The constructor registers this component here, so its own activeGained, activeLost and
	 * activeFocusGained run alongside external listeners.
	 */
	public void addActiveFocusListener(ActiveFocusListener listener)
	{
		if (activeFocusListeners.contains(listener))
		{
			return;
		}
		
		activeFocusListeners.addElement(listener);
	}
	
	public void removeActiveFocusListener(ActiveFocusListener listener)
	{
		activeFocusListeners.removeElement(listener);
	}
	
	/**
	 * Any id other than FOCUS_GAINED, not only FOCUS_LOST, is delivered as activeFocusLost.
	 */
	public void fireActiveFocusChanged(FocusChangeEvent event)
	{
		for (int i = 0; i < activeFocusListeners.size(); i++)
		{
			if (event.getID() == FocusEvent.FOCUS_GAINED)
			{
				((ActiveFocusListener)activeFocusListeners.elementAt(i)).activeFocusGained(event);
			}
			else
			{
				((ActiveFocusListener)activeFocusListeners.elementAt(i)).activeFocusLost(event);
			}				
		}
	}	
	
	/**
	 * setActive is the caller. As in fireActiveFocusChanged, every id other than FOCUS_GAINED
	 * counts as a loss.
	 */
	protected void fireActiveChanged(FocusChangeEvent event)
	{
		for (int i = 0; i < activeFocusListeners.size(); i++)
		{
			if (event.getID() == FocusEvent.FOCUS_GAINED)
			{
				((ActiveFocusListener)activeFocusListeners.elementAt(i)).activeGained(event);
			}
			else
			{
				((ActiveFocusListener)activeFocusListeners.elementAt(i)).activeLost(event);
			}				
		}
	}
	
	/**
	 * Stops at the first listener that vetoes, so later listeners are not asked. An empty list
	 * allows the change.
	 */
	protected boolean fireBeforeActiveFocusLost(FocusChangeEvent event)
	{
		for (int i = 0; i < activeFocusListeners.size(); i++)
		{
			if (!((ActiveFocusListener)activeFocusListeners.elementAt(i)).beforeActiveFocusLost(event))
			{
				return false;
			}
		}	
		
		return true;
	}
	
	/**
	 * Keeps every listener in mouseMotionListeners even while motion is disabled, so
	 * setMouseMotionDisabled(false) can re-attach it. Swing gets the listener only while motion
	 * events are enabled.
	 */
	public void addMouseMotionListener(MouseMotionListener l)
	{
		synchronized (mouseMotionListeners)
		{
			if (!mouseMotionListeners.contains(l))
			{
				mouseMotionListeners.addElement(l);
			}
			if (!mouseMotionDisabled)
			{
				super.addMouseMotionListener(l);
			}
		}
	}
	
	/**
	 * Removes the listener from both the bookkeeping vector and Swing, whether or not motion is
	 * currently disabled.
	 */
	public void removeMouseMotionListener(MouseMotionListener l)
	{
		synchronized (mouseMotionListeners)
		{
			mouseMotionListeners.removeElement(l);
			super.removeMouseMotionListener(l);
		}
	}
	
	/**
	 * Add a private listener, called by addMouseListener()
	 */
	private void addWrappedMouseListener(java.awt.event.MouseListener l)
	{
		if (mouseListeners.contains(l))
		{
			return;
		}

		mouseListeners.addElement(l);
		if (!mouseEventsDisabled)
		{
			super.addMouseListener(l);
		}
	}
	
	/**
	 * Remove a private listener, called by removeMouseListener()
	 */
	private void removeWrappedMouseListener(java.awt.event.MouseListener l)
	{
		mouseListeners.removeElement(l);
		super.removeMouseListener(l);
	}
	
	/**
	 * Keeps the stored FocusManager2 listener last. When another listener arrives, the stored one
	 * is detached, the new one is attached, and the stored one is re-attached. Example: Swing
	 * order [A, M] with M stored; adding B gives [A] then [A, B] then [A, B, M], and the
	 * mouseListeners vector follows the same order.
	 */
	public void addMouseListener(java.awt.event.MouseListener l)
	{
		synchronized (mouseListeners)
		{
			// A new FocusManager2 replaces the stored reference but does not detach the previous
			// one.
			boolean storeNewWrapper = l instanceof FocusManager2;
			boolean storeOldWrapper = wrappedMouseListener != null && !storeNewWrapper;
			// the focus manager listener is kept last
			if (storeOldWrapper)
			{
				removeWrappedMouseListener(wrappedMouseListener);
			}	
			addWrappedMouseListener(l);
			if (storeOldWrapper)
			{
				addWrappedMouseListener(wrappedMouseListener);
			}
			if (storeNewWrapper)
			{
				wrappedMouseListener = l;
			}			
		}
	}
	
	/**
	 * Any FocusManager2 being removed clears the stored reference before the listener is detached.
	 */
	public void removeMouseListener(java.awt.event.MouseListener l)
	{
		synchronized (mouseListeners)
		{
			if (l instanceof FocusManager2)
			{
				wrappedMouseListener = null;
			}
			removeWrappedMouseListener(l);
		}
	}
	
	/**
	 * Applies the same keep-last rule as addMouseListener to FocusManager2 key listeners. It keeps
	 * no bookkeeping vector and does no duplicate check, and it locks mouseListeners, so key and
	 * mouse registration are serialised with each other.
	 */
	public void addKeyListener(KeyListener l)
	{
		synchronized (mouseListeners)
		{
			boolean storeNewWrapper = l instanceof FocusManager2;
			boolean storeOldWrapper = wrappedKeyListener != null && !storeNewWrapper;
			if (storeOldWrapper)
			{
				super.removeKeyListener(wrappedKeyListener);
			}	
			super.addKeyListener(l);
			if (storeOldWrapper)
			{
				super.addKeyListener(wrappedKeyListener);
			}
			if (storeNewWrapper)
			{
				wrappedKeyListener = l;
			}			
		}
	}
	
	/**
	 * Clears the stored key listener whenever any FocusManager2 is removed, even one other than
	 * the stored instance.
	 */
	public void removeKeyListener(KeyListener l)
	{
		if (l instanceof FocusManager2)
		{
			wrappedKeyListener = null;
		}
		super.removeKeyListener(l);
	}	
	

	/**
	 * Returns null by default.
	 * @param x
	 * @param y
	 * @return
	 */
	public DragOutline getHitTarget(int x, int y)
	{
		return null;
	}
	
	/**
	 * A layout manager that implements ContainerProcessor is given this component after it is
	 * installed.
	 */
	public void setLayout(LayoutManager mgr)
	{
		super.setLayout(mgr);
		if (mgr instanceof ContainerProcessor)
		{
			((ContainerProcessor)mgr).setContainer(this);
		}
	}
	
	/**
	 * Colour set by setOwnBackground. It is separate from backgroundPaint and read only by
	 * getInheritedBackground.
	 */
	private Color ownBackground = null;
	
	public void setOwnBackground(Color c)
	{
		ownBackground = c;
	}

	/**
	 * Follows logical parents while they are ClientComponents and returns the first own background
	 * found. It gives null at the first parent of another type.
	 */
	public Color getInheritedBackground()
	{
		if (ownBackground != null)
		{
			return ownBackground;
		}

		Container parent = getLogicalParent();
		if (parent instanceof ClientComponent)
		{
			return ((ClientComponent)parent).getInheritedBackground();
		}

		return null;	
	}
	
	/**
	 * Set an image tiler for the background tiling of the component
	 * @param imageTiler The ImageTiler for the tiling
	 */
	public void setBackgroundTiler(ImageResource imageTiler)
	{
		this.backgroundTiler = imageTiler;
		repaint();
	}
	
	/**
	 * @return The tiler for the image background
	 */
	public ImageResource getBackgroundTiler()
	{
		return backgroundTiler;
	}
	
	/**
	 * Sets the <code>BaseMenu</code> instance to use as the context menu.
	 * @param cm
	 */
	public void setContextMenu(BaseMenu cm)
	{
		contextMenu = cm;
	}
	
	/**
	 * Returns the context menu.
	 * @return
	 */
	public BaseMenu getContextMenu()
	{
		return contextMenu;
	}
	
	/**
	 * Only stored and returned here; nothing in this class resolves styles from it.
	 */
	public void setCssClass(String cssClass)
	{
		this.cssClass = cssClass;
	}

	public String getCssClass()
	{
		return cssClass;
	}
	
	/**
	 * Only sets the field and does not call Swing's setFocusable. The overridden isFocusable
	 * derives its answer from isFocusTraversable instead.
	 */
	public void setFocusable(boolean b)
	{
		focusable = b;	
	}

	/**
	 * @return true if this component can take focus for keyboard input.
	 */
	public boolean canTakeFocus()
	{
		return isFocusTraversable();
	}

	/**
	 * refreshFont(false) recomputes the state bits, including bit 256, for this component and its
	 * ClientComponent children without rebuilding any font.
	 */
	public void setFocusLocked(boolean focusLocked)
	{
		this.focusLocked = focusLocked;
		refreshFont(false);
	}

	/**
	 * Walks Swing parents, not logical parents, and stops at the first parent that is not a
	 * ClientComponent.
	 */
	public boolean isFocusLockedByAncestor()
	{
		if (focusLocked)
		{
			return true;
		}

		Container parent = getParent();
		if (parent instanceof ClientComponent)
		{
			if (((ClientComponent)parent).isFocusLockedByAncestor())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * refreshFont(false) updates bit 128 down the subtree. Because the block is inherited, it also
	 * makes every descendant non-traversable.
	 */
	public void setFocusBlocked(boolean focusBlocked)
	{
		this.focusBlocked = focusBlocked;
		refreshFont(false);
	}

	/**
	 * Same walk as isFocusLockedByAncestor: Swing parents only, stopping at the first
	 * non-ClientComponent.
	 */
	public boolean isFocusBlockedByAncestor()
	{
		if (focusBlocked)
		{
			return true;
		}

		Container parent = getParent();
		if (parent instanceof ClientComponent)
		{
			if (((ClientComponent)parent).isFocusBlockedByAncestor())
			{
				return true;
			}
		}	

		return false;
	}
	
	/**
	 * All three conditions must hold. For example, focusable true with a blocked ancestor gives
	 * false, and so do isFocusable, canTakeFocus and canRequestFocus.
	 */
	public boolean isFocusTraversable()
	{
		return focusable && isEnabled() && !isFocusBlockedByAncestor();
	}

	@Override
	public boolean isFocusable()
	{
		return isFocusTraversable();
	}
	
	public void setFallbackIndex(int fallbackIndex)
	{
		this.fallbackIndex = fallbackIndex;
	}

	public void setPrimaryIndex(int primaryIndex)
	{
		this.primaryIndex = primaryIndex;
	}
	
	/**
	 * Decide the proper index to return depending on what has been set up
	 *
	 * @return primaryIndex if set, else fallbackIndex
	 */
	public int getPreferredIndex()
	{
		if (primaryIndex != -1)
		{
			return primaryIndex;
		}

		return fallbackIndex;
	}

	/**
	 * This gives you the same info as <code>isComponentInInactiveDialog(this)</code>
	 */
	public boolean isInInactiveDialog()
	{
		return isComponentInInactiveDialog(this);
	}

	/**
	 * This basically checks whether the currently displaying modal dialog is not a parent
	 * of the passed component. (In other words, it looks for any inactive dialogs.)
	 *
	 * Used to detect modal disabled state.
	 */
	public static boolean isComponentInInactiveDialog(Component c)
	{
		DesktopPaneComponent ownerFrame = ClientComponent.findOwnerFrame(c);

		if (ownerFrame == null)
		{
			return false;
		}

		ModalDialog modalDialog = ownerFrame.getModalDialog();
		if (modalDialog != null)
		{
			if (!ClientComponent.isContainerAncestor(modalDialog, c))
			{
				return true;
			}
		}

		Container parent = ownerFrame.getParent();
		if (parent != null && (parent instanceof ClientComponent))
		{
			return ((ClientComponent) parent).isInInactiveDialog();
		}

		return false;
	}

	protected Component getFocusDelegate()
	{
		return this;
	}

	/**
	 * With an active client dialog, only components inside it through logical parents may take
	 * focus. With no dialog, any traversable component not blocked by a modal dialog may.
	 * isContainerAncestor returns false for a null dialog, so the inDialog result matters only
	 * when a dialog exists.
	 */
	public boolean canRequestFocus()
	{
		if (!isFocusTraversable())
		{
			return false;
		}

		if (isInInactiveDialog())
		{
			return false;
		}

		Dialog activeDialog = getClient().getDialog();

		boolean inDialog = ClientComponent.isContainerAncestor(activeDialog, this);

		if (activeDialog != null)
		{
			if (inDialog)
			{
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Final, so every Swing-style focus request goes through requestFocusFrom with no triggering
	 * input event.
	 */
	public final void requestFocus()
	{
		requestFocusFrom(null);
	}

	/**
	 * When the component is not displayable yet, it only records pendingFocus, and addNotify
	 * replays the request once the peer exists. The pending flag is recorded before the
	 * traversable check, so the replay applies that check later.
	 */
	public void requestFocusFrom(InputEvent e)
	{
		if (isDisplayable())
		{
			pendingFocus = false;
		}
		else
		{
			pendingFocus = true;
			return;
		}

		if (!isFocusTraversable())
		{
			return;
		}

		FocusManager2 focusManager = getClientController();

		// A component blocked by a modal dialog sends no request, but the loop below still clears
		// its ancestors' pending flags.
		if (!isInInactiveDialog())
		{
			Dialog activeDialog = getClient().getDialog();

			boolean inDialog = ClientComponent.isContainerAncestor(activeDialog, this);

			if (activeDialog != null)
			{
				if (inDialog)
				{
					focusManager.requestFocusOn(this, e);

					// Inside an active dialog, Swing's own requestFocus also runs on 1.2+ JVMs.
					// Outside any dialog only the focus manager is asked, and with a dialog open
					// elsewhere nothing is requested.
					if (PlatformInfo.isJvm12Plus())
					{
						super.requestFocus();
					}
				}
			}
			else
			{
				focusManager.requestFocusOn(this, e);
			}
		}

		// clear the pending focus flag of the ClientComponent ancestors
		for (Component c = getParent(); c != null; c = c.getParent())
		{
			// The walk stops at the first ancestor that is not a ClientComponent, so
			// ClientComponents above it keep their pending flag.
			if (c instanceof ClientComponent)
			{
				((ClientComponent)c).pendingFocus = false;
			}
			else
			{
				break;
			}
		}
	}

	/**
	 * Whether this component can receive mouse drag (and drop).
	 */
	public void setDragEnabled(boolean b)
	{
		// mousePressed records a drag origin only while this flag is true.
		this.dragEnabled = b;
	}

	public boolean isDragEnabled()
	{
		return dragEnabled;
	}
	
	/**
	 * Set this component to be selectable.
	 */
	public void setSelectable(boolean b)
	{
		// Returns early on no change; nothing else in this class reacts to the flag.
		if (selectable == b)
		{
			return;
		}
		
		selectable = b;
	}

	/**
	 * Enabling constructs a ComponentDropListener bound to this component. Disabling discards it
	 * and clears the Swing drop target. Below JVM 1.2 only the flag changes.
	 */
	public void setDropTargetEnabled(boolean enabled)
	{
		if (dropTargetEnabled == enabled)
		{
			return;
		}

		dropTargetEnabled = enabled;

		if (enabled)
		{
			if (PlatformInfo.isJvm12Plus())
			{
				dropTargetHandler = new ComponentDropListener(this);
			}
		}
		else
		{
			if (PlatformInfo.isJvm12Plus())
			{
				dropTargetHandler = null;
				this.setDropTarget(null);
			}
		}
	}
	
	public boolean isSelectable()
	{
		return selectable;
	}
	
	public BorderPainter getBorderHelper()
	{
		return borderHelper;
	}
	
	/**
	 * Both insets and getInsets come from the border helper, so Swing layouts see the same insets
	 * that the border painter uses.
	 */
	public Insets insets()
	{
		return getBorderHelper().getInsets();
	}

	public Insets getInsets()
	{
		return insets();
	}
	
	/**
	 * Get the current foreground color of the component
	 * @return
	 */
	public Color getForegroundColor()
	{
		return this.foregroundColor;
	}
	
	/**
	 * Set the component foreground.
	 * @param foreground Foreground color to set.
	 */
	public void setForeground(Color foreground)
	{		
		// Changes from and to null both count. An equal colour is ignored, so no font refresh or
		// repaint happens.
		if ((foreground == null && this.foregroundColor != null)
					|| (foreground != null && !foreground.equals(this.foregroundColor)))
		{
			this.foregroundColor = foreground;
			super.setForeground(foregroundColor);
			refreshFont(false);
			repaint();
		}
	}
	
	/**
	* Change the component's font size to the specified specific pixel size.
	* This resets the special font size unit.
	*/
	public void setFontSizePx(int size)
	{
		// An explicit pixel size and a size ratio exclude each other: each setter clears the
		// other, so refreshFont(true) and getFontSize see only the latest choice.
		if (fontSizePx != size)
		{
			fontSizeUnit = -1;
			fontSizeRatio = -1;
			fontSizePx = size;
			refreshFont(true);
		}
	}
	
	public void setFontSizeRatio(float ratio, int unit)
	{
		// The unit takes the values listed on fontSizeUnit; the size is computed from the parent's
		// font at refresh time.
		if ((ratio != fontSizeRatio) || (unit != fontSizeUnit))
		{
			fontSizePx = -1;
			fontSizeUnit = unit;
			fontSizeRatio = ratio;
			refreshFont(true);
		}
	}

	/**
	 * Change the component's font weight.
	 * @param style
	 */
	public void setFontBoldMode(int style)
	{
		// The mode follows fontBoldMode (1 bold, 0 normal, -1 inherit); refreshFont(true) rebuilds
		// the font from the parent's.
		if (fontBoldMode != style)
		{
			fontBoldMode = style;
			refreshFont(true);
		}
	}
	
	public void setTextAlignMode(int style)
	{
		// Only repaints. Alignment feeds getTextStyleFlags and isLargeText, not the Font object.
		if (textAlignMode != style)
		{
			textAlignMode = style;
			repaint();
		}
	}
	
	/**
	 * Change the component's font style.
	 * @param style
	 */
	public void setFontItalicMode(int style)
	{
		if (fontItalicMode != style)
		{
			fontItalicMode = style;
			refreshFont(true);
		}
	}
	
	public void setDecorationMode(int mode)
	{
		// refreshFont(false) updates flags and children without rebuilding the font; the mode is
		// read by getTextStyleFlags.
		if (decorationMode != mode)
		{
			decorationMode = mode;
			refreshFont(false);
		}
	}	

	public void setFontFamily(String family)
	{
		// There is no equality check, so every call rebuilds fonts for this subtree. A null family
		// returns to the parent's family.
		fontFamily = family;
		refreshFont(true);
	}

	public void setVisible(boolean b)
	{
		// An unchanged visibility returns before any Swing call, layout notice or repaint.
		if (b == isVisible())
		{
			return;
		}

		super.setVisible(b);

		// no layout notification inside a card layout

		if ((getParent() != null) && (getParent().getLayout() instanceof CardLayout))
		{
			return;
		}

		//update the display to hide or show
		notifyLayoutChanged();
		repaint();
	}

	public void setFocusHandler(BaseMenu fh)
	{
		focusHandler = fh;
	}

	public BaseMenu getFocusHandler()
	{
		return focusHandler;
	}

	public void setCursor(Cursor cursor)
	{
		// customCursor always records the requested cursor, null included. With
		// PlatformInfo.isJvm11NS(), null becomes the default cursor. With isJvm11MS(), a non-null
		// cursor is applied and pushed to ClientComponent children that have none of their own,
		// while null takes the inherited cursor under a ClientComponent parent and the default
		// otherwise. Other platforms pass the cursor straight to Swing.
		customCursor = cursor;
		
		if (PlatformInfo.isJvm11NS() && (cursor == null))
		{
			super.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
		}		
		
		if (PlatformInfo.isJvm11MS())
		{
			if (cursor != null)
			{
				super.setCursor(cursor);

				for (int i = 0; i < this.getComponentCount(); i++)
				{
					Component comp = getComponent(i);

					if (comp instanceof ClientComponent)
					{
						ClientComponent ncomp = (ClientComponent) comp;

						if (ncomp.customCursor == null)
						{
							ncomp.setCursor(null);
						}
					}
				}
			}
			else
			{
				if (getParent() instanceof ClientComponent)
				{
					super.setCursor(null);
					// Clearing first lets getCursor report the cursor the component would inherit,
					// which is then set explicitly.
					super.setCursor(getCursor());
				}
				else
				{
					super.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		}
		else
		{
			super.setCursor(cursor);
		}
	}
	
	public Cursor getCursor()
	{
		// The parent is asked only on isJvm11 platforms and only when the Swing cursor is null;
		// otherwise the Swing value, possibly null, is returned.
		Cursor cursor = super.getCursor();

		if (cursor != null)
		{
			return cursor;
		}

		if (PlatformInfo.isJvm11())
		{
			Component parent = getParent();

			if (parent != null)
			{
				return parent.getCursor();
			}
		}
		return cursor;
	}

	// focus traversal keys are ignored
	public void setFocusTraversalKeys(int id, Set keystrokes)
	{
	}
	
	/**
	 * Disable this component's mouse and mouse motion events capture.
	 */
	public void setMouseEventsDisabled(boolean b)
	{
		// Clicks first, then motion; each half returns early when it is already in the requested
		// state.
		setMouseClickDisabled(b);
		setMouseMotionDisabled(b);
	}

	/**
	 * Disable this component's mouse click events capture if it still has events registered.
	 * The registered listeners are detached while disabled and reattached afterwards.
	 */
	public void setMouseClickDisabled(boolean b)
	{
		// disableEvents stops Swing from processing mouse events for this component, and the
		// listeners are detached from Swing but kept in mouseListeners. Re-enabling attaches them
		// again in vector order, so the stored FocusManager2 listener is still last.
		if (mouseEventsDisabled == b)
		{
			return;
		}

		synchronized (mouseListeners)
		{		
			mouseEventsDisabled = b;
			if (mouseEventsDisabled)
			{
                disableEvents(AWTEvent.MOUSE_EVENT_MASK);
				for (int i = 0; i < mouseListeners.size(); i++)
				{
					super.removeMouseListener((MouseListener)mouseListeners.elementAt(i));
				}
			}
			else
			{
				enableEvents(AWTEvent.MOUSE_EVENT_MASK);
				for (int i = 0; i < mouseListeners.size(); i++)
				{
					super.addMouseListener((MouseListener)mouseListeners.elementAt(i));
				}
			}
		}
	}
	
	/**
	 * Disable this component's mouse motion events capture if it still has events registered.
	 * The registered listeners are detached while disabled and reattached afterwards.
	 */
	public void setMouseMotionDisabled(boolean b)
	{
		// Same detach-and-reattach scheme as setMouseClickDisabled, applied to motion listeners
		// and the motion event mask.
		if (mouseMotionDisabled == b)
		{
			return;
		}

		synchronized (mouseMotionListeners)
		{
			mouseMotionDisabled = b;
			if (mouseMotionDisabled)
			{
                disableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
                for (int i = 0; i < mouseMotionListeners.size(); i++)
                {
					super.removeMouseMotionListener((MouseMotionListener) mouseMotionListeners.elementAt(i));
                }
			}
			else
			{
                enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
                for (int i = 0; i < mouseMotionListeners.size(); i++)
                {
					super.addMouseMotionListener((MouseMotionListener) mouseMotionListeners.elementAt(i));
                }
			}
		}
	}

	/**
	 * Compares by identity and covers direct children only; null or a component that is not a
	 * child gives -1.
	 */
	public int indexOfChild(Component comp)
	{
		if (comp == null)
		{
			return -1;
		}
		for (int i = 0; i < this.getComponentCount(); i++)
		{
			if (this.getComponent(i) == comp)
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Add a state flag value to the local list of the states.
	 * An update is scheduled if the flags changed.
	 */
	protected void addStateFlag(int newState)
	{
		// Example: flags 1 plus 16 gives 17 and schedules an update; adding 16 again leaves 17 and
		// returns without scheduling.
		int prevStateFlags = stateFlags;

		stateFlags |= newState;

		if (prevStateFlags == stateFlags)
		{
			return;
		}

		scheduleUpdate();
	}
	
	/**
	 * Cleans up a flag; an update is scheduled if the flags changed.
	 */
	protected void removeStateFlag(int oldState)
	{
		// Example: 17 with 16 removed gives 1 and schedules an update; removing 4 from 1 changes
		// nothing and schedules nothing.
		int prevStateFlags = stateFlags;

		stateFlags &= ~oldState;

		if (prevStateFlags == stateFlags)
		{
			return;
		}

		scheduleUpdate();
	}

	public int getStateFlags()
	{
		return stateFlags;
	}

	/**
	 * Replaces the whole mask without scheduling an update or notifying state listeners.
	 */
	public void setStateFlags(int flags)
	{
		stateFlags = flags;
	}
	
	/**
	 * Assign or remove the selected flag from the component
	 * @param selected True to set it false otherwise
	 */
	public void setSelectedState(boolean selected)
	{
		// Bit 16 goes through addStateFlag and removeStateFlag, so an update is scheduled only
		// when it actually changes.
		if (selected)
		{
			addStateFlag(16);
		}
		else
		{
			removeStateFlag(16);
		}
	}

	/**
	 * Assign or remove the highlighted flag from the component
	 * @param highlighted True to set it false otherwise
	 */
	public void setHighlighted(boolean highlighted)
	{
		// Bit 64, handled the same way as the selected bit.
		if (highlighted)
		{
			addStateFlag(64);
		}
		else
		{
			removeStateFlag(64);
		}
	}
	
	public void mouseMoved(MouseEvent me)
	{		
		// Moves from registered children are re-dispatched as this component's motion events;
		// moves on this component itself are not forwarded.
		forwardMouseEvent(me);
	}
	
	public DragOutline getDragHandler()
	{
		// The active drag is the pinned item of the nearest layered enclosing panel. The result is
		// null when there is no such panel or when getPinnedItem returns null.
		if (this.findEnclosingPanel() == null)
		{
			return null;
		}
		
		return this.findEnclosingPanel().getPinnedItem();
	}
	
	public void mouseDragged(MouseEvent me)
	{
		// Starts a drag lazily. The first drag after a recorded press, with no active drag,
		// creates a DragOutline anchored at the press point, replays the press into it and moves
		// it to the current point. Later drags only move the existing handler. Drags from children
		// are forwarded but never start a drag here.
		DragOutline handler = getDragHandler();
		if (me.getSource() == this)
		{
			if (pressEvent != null && handler == null)
			{
				handler = DragOutline.createDragging(this, pressEvent.getPoint(), -1);
				handler.onMouseDrag(pressEvent);
				handler.moveDrag(me.getPoint().x, me.getPoint().y);
			}
			else if (handler != null)
			{
				handler.moveDrag(me.getPoint().x, me.getPoint().y);
			}
		}
		
		forwardMouseEvent(me);
	}
	
	public void mouseEntered(MouseEvent e)
	{		
		// Bit 4 is set only for this component's own enter events and only while it is enabled.
		if (!isEnabled())
		{
			return;
		}

		if (e.getSource() == this)
		{
			addStateFlag(4);
		}
	}

	public void mouseExited(MouseEvent e)
	{
		// Disabled components keep bit 4 here, but refreshFont already cleared it when they were
		// disabled.
		if (!isEnabled())
		{
			return;
		}

		if (e.getSource() == this)
		{
			removeStateFlag(4);
		}
	}

	public void mouseClicked(MouseEvent e)
	{
		// Disabled components and consumed clicks are neither handled nor forwarded.
		if (!isEnabled() || e.isConsumed())
		{
			return;
		}
		
		forwardMouseEvent(e);	
	}
	
	public void mousePressed(MouseEvent x)
	{
		if (!isEnabled() || x.isConsumed())
		{
			return;
		}		
		
		// For this component's own presses: a left press sets bit 2, a popup trigger opens the
		// context menu, and a left press on a showing, drag-enabled component becomes the drag
		// origin unless one is already recorded. Popup triggers come on press on some platforms
		// and on release on others, which is why mouseReleased checks too.
		if (x.getSource() == this)
		{
			if (isLeftClick(x))
			{
				addStateFlag(2);
			}
			
			if (x.isPopupTrigger())
			{
				showContextMenuAt(x.getPoint());
			}
				
			if (isDragEnabled() && isLeftClick(x) && this.isShowing() && (pressEvent == null))
			{
				pressEvent = x;
			}
		}	
			
		forwardMouseEvent(x);
	}

	/**
	 * Clears bit 2, then sets or clears bit 4 depending on whether the release point is inside the
	 * component. Any active drag handler is dropped, and pressEvent is cleared so the next drag
	 * needs a new press.
	 */
	public void mouseReleased(MouseEvent me)
	{
		if (!isEnabled() || me.isConsumed())
		{
			return;
		}		
		
		if (me.getSource() == this)
		{
			// getBounds is in parent coordinates while the event point is local, so the origin is
			// zeroed first. Example: size 100x20 and a release at (120, 5) clears bit 4.
			Rectangle bounds = getBounds();
			bounds.y = 0;
			bounds.x = 0;
			
			removeStateFlag(2);
				
			if (bounds.contains(me.getPoint()))
			{
				addStateFlag(4);
			}
			else
			{
				removeStateFlag(4);
			}
			
			if (me.isPopupTrigger())
			{
				showContextMenuAt(me.getPoint());
			}
	
			DragOutline dragHandler = getDragHandler();
			if (dragHandler != null)
			{	
				dragHandler.drop(me);
			}
			
			pressEvent = null;
		}	
		
		forwardMouseEvent(me);
	}
	
	public void keyPressed(KeyEvent e)
	{
		// Consumed presses are not forwarded; keyTyped and keyReleased forward without this check.
		if (e.isConsumed())
		{
			return;
		}	
			
		forwardKeyEvent(e);
	}
			
	public void invalidate2()
	{
		// Discards the recorded press so the next drag does not start from it.
		pressEvent = null;
	}

	/** Called when the size state of the component changes; subclasses adapt their layout. */
	public void setSizeState(int state)
	{
	}


	public void keyTyped(KeyEvent e)
	{
		forwardKeyEvent(e);
	}

	public void keyReleased(KeyEvent e)
	{
		forwardKeyEvent(e);
	}
	
	/**
	 * Only events whose source is a registered child are re-created with this component as source.
	 * They go through processKeyEvent, which applies the modal checks and notifies the client's
	 * event dispatcher. Consumption flows back: if a listener here consumes the copy, the child's
	 * original is consumed too.
	 */
	protected void forwardKeyEvent(KeyEvent e)
	{		
		if ((childComponents == null))
		{
			return;
		}
		
		if (!childComponents.contains(e.getSource()))
		{
			return;
		}
		
		KeyEvent newEvent = new KeyEvent(this, e.getID(), e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar());
		
		processKeyEvent(newEvent);
		
		if (newEvent.isConsumed())
		{
			e.consume();
		}
	}	
	
	/**
	 * Enter and exit events, events from this component and events from unregistered components
	 * are never forwarded. The copy keeps the consumed state, clicks, presses and releases go to
	 * processMouseEvent, and drags and moves go to processMouseMotionEvent.
	 */
	protected void forwardMouseEvent(MouseEvent e)
	{
		if ((e.getID() == MouseEvent.MOUSE_ENTERED) || (e.getID() == MouseEvent.MOUSE_EXITED))
		{
			return;
		}

		Component orig = (Component)e.getSource();
		if (orig == this)
		{
			return;
		}
		
		if (childComponents == null)
		{
			return;
		}
		
		if (!childComponents.contains(orig))
		{
			return;
		}
		
		// translate the point into this component's coordinates
		Component iter = orig;
		Point point = new Point(e.getX(), e.getY());
		
		// The x,y of each component from the child up to, but not including, this one are added.
		// Example: (5,5) in a child at (10,20) inside a panel at (3,4) becomes (15,25), then
		// (18,29).
		while (iter != this)
		{
			Rectangle currentBounds = iter.getBounds();
			point.x += currentBounds.x;
			point.y += currentBounds.y;
			iter = iter.getParent();
		}
		
		MouseEvent newEvent = new MouseEvent(this, e.getID(), e.getWhen(), e.getModifiers(), point.x, point.y, e.getClickCount(), e.isPopupTrigger());
		
		if (e.isConsumed())
		{
			newEvent.consume();
		}
		
		if (e.getID() != MouseEvent.MOUSE_CLICKED && e.getID() != MouseEvent.MOUSE_PRESSED && e.getID() != MouseEvent.MOUSE_RELEASED)
		{
			processMouseMotionEvent(newEvent);
		}
		else
		{
			processMouseEvent(newEvent);
		}
	}

	public void setActive(boolean active, Component opposite, InputEvent event)
	{
		// Fires only on a real change. The event carries the opposite component and the triggering
		// input event, and this component's own activeGained or activeLost sets or clears bit 32.
		if ((activeFlag == active))
		{
			return;
		}

		activeFlag = active;

		if (active)
		{
			fireActiveChanged(new FocusChangeEvent(this, FocusEvent.FOCUS_GAINED, opposite, event));
		}
		else
		{
			fireActiveChanged(new FocusChangeEvent(this, FocusEvent.FOCUS_LOST, opposite, event));
		}
	}	
	
	/**
	 * Default implementation defines the active focus semantics for the component.
	 */
	public void activeGained(FocusChangeEvent event)
	{
		if (event.getSource() == this)
		{
			addStateFlag(32);
			repaint();
		}
	}

	public void activeLost(FocusChangeEvent event)
	{
		if (event.getSource() == this)
		{
			removeStateFlag(32);
			repaint();
		}
	}

	public void activeFocusLost(FocusChangeEvent event)
	{
	}

	public void activeFocusGained(FocusChangeEvent event)
	{
		// scroll every enclosing scroll pane to this component
		for (Component parent = getParent(); parent != null; parent = parent.getParent())
		{
			// isValid is checked at each level, so an invalid component scrolls none of its
			// enclosing ScrollPanes.
			if (parent instanceof ScrollPane && this.isValid())
			{
				((ScrollPane) parent).scrollComponentToVisible(this);
			}
		}
	}

	public boolean beforeActiveFocusLost(FocusChangeEvent event)
	{
		// The default never vetoes, so fireBeforeActiveFocusLost depends only on external
		// listeners.
		return true;
	}

	public boolean isActive()
	{
		return activeFlag;
	}

	public void applyFocus(boolean focus)
	{
		// When gaining focus: if the focus handler menu is focusable, the controller must first
		// agree to move focus to it; then the menu is bound, attached, activated and, when
		// focusable, given Swing focus. When losing focus: the menu restores focus to the
		// controller's focused component if there is no last focus owner, otherwise to this
		// component.
		BaseMenu menu = getFocusHandler();

		if (menu == null)
		{
			return;
		}

		if (focus)
		{
			boolean isFocusableMenu = true;

			if (menu.isFocusable())
			{
				isFocusableMenu = getClientController().changeFocus(menu, false, null);
			}

			if (isFocusableMenu)
			{
				menu.bindComponent(this);				

				menu.attachComponent(this);

				menu.activate();

				if (menu.isFocusable())
				{
					menu.requestFocus();
				}
			}
		}
		else
		{
			Component restoreComponent = null;
			
			if (getClientController().getLastFocusOwner() == null)
			{
				restoreComponent = getClientController().getFocusedComponent();
			}
			
			if (restoreComponent == null)
			{
				restoreComponent = this;
			}
			
			menu.restoreFocusTo(restoreComponent);
		}
	}
	
	protected void showContextMenuAt(Point pt)
	{
		showContextMenu(pt, null);
	}
	
	/*
	*Notifies the context menu listeners and shows the context menu of the focus handler, if enabled.
	*/
	protected void showContextMenu(Point pt, Object[] data)
	{		
		// Listeners are told first, even when there is no handler or its context menu is disabled.
		// The menu opens at pt, in this component's coordinates, only if the controller agrees to
		// move focus to it.
		fireContextMenu(this.getFocusHandler(), this, data);
		
		BaseMenu focusController = getFocusHandler();
		if (focusController == null || !focusController.isContextMenuEnabled())
		{
			return;
		}
		
		boolean activateMenu = getClientController().changeFocus(focusController, false, null);
		if (activateMenu)
		{
			focusController.bindComponent(this);
			focusController.showAt(this, pt.x, pt.y);
			focusController.requestFocus();
		}
	}	

	public void addNotify()
	{
		// refreshFont runs with addingNotify set, so applyFont updates only this component's own
		// font and skips the child walk and the layout and repaint notices. Each child resolves
		// its own font when super.addNotify reaches it.
		addingNotify = true;
		refreshFont(true);
		
		if (PlatformInfo.isJvm11MS())
		{
			this.setCursor(customCursor);
		}
		
		addingNotify = false;

		super.addNotify();

		// A focus request made before the component was displayable is replayed now that the peer
		// exists.
		if (pendingFocus)
		{
			requestFocus();
		}
	}

	public void removeNotify()
	{
		// isLightweight returns false while the flag is set.
		removingNotify = true;
		super.removeNotify();
		removingNotify = false;
	}

	public boolean allowsChildFocus()
	{
		return false;
	}

	/**
	 * Updates the state flags and normalizes font weight, style and size
	 */
	protected void refreshFont(boolean resolve)
	{
		// Recomputes the state bits on every call. Disabled sets bit 8 and clears 2, 4 and 32;
		// blocked and locked ancestry map to bits 128 and 256. A new Font is built only when
		// resolve is true and the parent has a font, and applyFont then pushes the result down the
		// subtree.
		if (!isEnabled())
		{
			// A disabled component hands focus back through the controller before its flags
			// change.
			getClientController().restoreFocus(this);
		}

		Font font = null;
		// change the state flag of the style
		if (isEnabled())
		{
			removeStateFlag(8);
		}
		else
		{
			addStateFlag(8);
			removeStateFlag(2);
			removeStateFlag(4);
			removeStateFlag(32);
		}
		
		if (isFocusBlockedByAncestor())
		{
			addStateFlag(128);
		}
		else
		{
			removeStateFlag(128);
		}

		if (isFocusLockedByAncestor())
		{
			addStateFlag(256);
		}
		else
		{
			removeStateFlag(256);
		}

		// update the font only when to be resolved
		if (resolve && getParent() != null && (font = getParent().getFont()) != null)
		{
			String fontFamily = font.getName();
			int fontSize = font.getSize();

			if (this.fontFamily != null)
			{
				fontFamily = this.fontFamily;
			}

			// Example: parent Dialog bold 12, own pixel size 14, bold mode 0, italic mode -1. The
			// result is Dialog, plain, size 14, because bold mode 0 adds no bit and the parent has
			// no italic bit.
			if (fontSizePx != -1)
			{
				fontSize = fontSizePx;
			}
			else if (fontSizeUnit != -1)
			{
				fontSize = computeFontSizeFromRatio(getParent().getFont());
			}

			int fontStyle = 0;
			if (fontBoldMode == -1)
			{
				fontStyle |= (font.getStyle() & Font.BOLD);
			}
			else
			{
				if (fontBoldMode == 1)
				{
					fontStyle |= Font.BOLD;
				}
			}

			if (fontItalicMode == -1)
			{
				fontStyle |= (font.getStyle() & Font.ITALIC);
			}
			else
			{
				if (fontItalicMode == 1)
				{
					fontStyle |= Font.ITALIC;
				}
			}

			font = Style.getFont(fontFamily, fontStyle, fontSize);
		}
		applyFont(font);
	}
	
	/**
	* Apply the specified font to itself and refresh its child components recursively.
	*/
	private void applyFont(Font font)
	{
		// A null font leaves ownFont unchanged but still refreshes the children with resolve
		// false, so only their state flags are recomputed. Children are visited under the tree
		// lock.
		if (font != null)
		{
			setOwnFont(font);
		}
		
		if (addingNotify)
		{
			return;
		}
		
		synchronized (getTreeLock())
		{
			for (int i = 0; i < getComponentCount(); i++)
			{
				Component comp = getComponent(i);
				if (comp instanceof ClientComponent)
				{
					((ClientComponent)comp).refreshFont(font != null);
				}
			}
		}
		
		// Layout and repaint notices are skipped when no client is set.
		if (getClient() != null)
		{
			notifyLayoutChanged();	
			repaint();
		}
	}

	public Font getFont()
	{
		// The own font wins; otherwise the parent's font is used, recursively. A component with
		// neither an own font nor a parent gives null, and Swing's stored font is never consulted.
		if (ownFont != null)
		{
			return ownFont;
		}

		if (getParent() == null)
		{
			return null;
		}

		return getParent().getFont();
	}

	public Font getParentFont()
	{
		if (getParent() == null)
		{
			return null;
		}
		return getParent().getFont();
	}

	public void setOwnFont(Font font)
	{
		ownFont = font;
	}

	public void setFont(Font font)
	{
		// Routes the Swing setter through applyFont, so JComponent.setFont is never called.
		applyFont(font);
	}	
	
	private Font ownFont;
	
	private ClientComponent getParentComponent()
	{
		Container parent = getParent();
		if (parent instanceof ClientComponent)
		{
			return (ClientComponent)parent;
		}
		return null;
	}
	
	public String getFontFamily()
	{
		// An explicit family wins, then the current font's name, then the SansSerif logical font.
		if (fontFamily != null)
		{
			return fontFamily;
		}

		Font currentFont = getFont();
		if (currentFont != null)
		{
			return currentFont.getName();
		}

		return "SansSerif";
	}
	
	/**
	 * Retrieves the font size of this component, which may be explicitly set or inherited from the parent.
	 * @return The font size in pixels.
	 */
	public int getFontSize()
	{
		// Order: explicit pixel size, then the ratio applied to the parent's font (skipped when
		// there is no parent font), then the current font's size, then 11.
		if (fontSizePx != -1)
		{
			return fontSizePx;
		}
		else if (fontSizeUnit != -1)
		{
			Font parentFont = getParentFont();
			if (parentFont != null)
			{
				return computeFontSizeFromRatio(parentFont);
			}
		}

		Font currentFont = getFont();
		if (currentFont != null)
		{
			return currentFont.getSize();
		}
		return 11; // default when no font is available
	}
	
	/**
	* @return true if the font size is computed from a ratio.
	*/
	public boolean hasFontSizeRatio()
	{
		return (fontSizeUnit != -1);
	}
	
	public int computeFontSizeFromRatio(Font base)
	{
		// Units 1 and 2 delegate to FontMetricsHelper with the ratio, and unit 3 scales the line
		// height. Example: height 15 and ratio 1.2 give round(18.0), which is 18. Any other unit,
		// -1 included, returns -1.
		int val = -1;

		FontMetrics metrics = getFontMetrics(base);
		switch (fontSizeUnit)
		{
			case 1:
			{
				val = FontMetricsHelper.getInstance().getAscentScaled(fontSizeRatio, base, metrics);
				break;
			}
			case 2:
			{
				val = FontMetricsHelper.getInstance().getDescentScaled(fontSizeRatio, base, metrics);
				break;
			}
			case 3:
			{
				val = Math.round((float)metrics.getHeight() * fontSizeRatio);
				break;
			}
		}
		return val;
	}
	
	public int getFontBoldMode()
	{
		return fontBoldMode;
	}

	public int getFontItalicMode()
	{
		return fontItalicMode;
	}

	public int getDecorationMode()
	{
		return decorationMode;
	}
	
	/**
	 * @return A combination of text style bits, inherited from the parent and overridden by this component's modes
	 */
	public int getTextStyleFlags()
	{
		// Starts from the parent ClientComponent's flags and lets each mode override: 1 sets, 0
		// clears and -1 keeps the inherited bit. Decoration modes 1, 2 and 3 each add their own
		// bit on top of inherited ones, and mode 0 clears all three. Example: a parent with bit 1
		// and italic mode 1 here, bold -1, gives 3.
		int style = 0;
		
		ClientComponent parentComponent = getParentComponent();
		if (null != parentComponent)
		{
			style = parentComponent.getTextStyleFlags();
		}
		
		if (fontBoldMode == 1)
		{
			style |= 1;
		}
		else if (fontBoldMode == 0)
		{
			style &= ~1;
		}

		if (fontItalicMode == 1)
		{
			style |= 2;
		}
		else if (fontItalicMode == 0)
		{
			style &= ~2;
		}
		
		if (decorationMode == 3)
		{
			style |= 0x4000;
		}
		if (decorationMode == 1)
		{
			style |= 0x10000;
		}
		if (decorationMode == 2)
		{
			style |= 0x8000;
		}
		if (decorationMode == 0)
		{
			style = style & ~0x4000
				& ~0x8000
				& ~0x10000;
		}
		
		if (textAlignMode == 1)
		{
			style |= 0x2000;
		}
		else if (textAlignMode == 0)
		{
			style &= ~0x2000;
		}

		return style;
	}

	private int getInheritedTextAlign()
	{
		// Returns the first mode that is not -1 up the ClientComponent chain, or -1 when none is
		// set.
		if (textAlignMode != -1)
		{
			return textAlignMode;
		}
		
		ClientComponent nextNyclComponent = getParentComponent();

		if (nextNyclComponent != null)
		{
			return nextNyclComponent.getInheritedTextAlign();
		}
		
		return -1;
	}
	/**
	 * An inherited text align mode decides if set (mode 1); otherwise the font size
	 * is compared with the client's maximum depth.
	 */
	public boolean isLargeText()
	{	
		// An inherited mode 0 gives false whatever the size. With no mode set, the size must
		// strictly exceed getMaxDepth: size 16 against 14 is true, 14 against 14 is false.
		int textAlign = getInheritedTextAlign();
		
		if (textAlign != -1)
		{
			return textAlign == 1;
		} else
		{
			if (getFontSize() > getClient().getMaxDepth())
			{
				return true;
			}
		}
		
		return false;
	}		
	
	/**
	 * Sets the ClientComponent's enabled flag and calls the parent method as well
	 */
	public void setEnabled(boolean b)
	{
		// refreshFont(false) updates the disabled flags through the subtree and, when disabling,
		// returns focus through the controller.
		this.enabledFlag = b;
		super.setEnabled(b);
		refreshFont(false);
	}

	/**
	 * Returns <code>true<code> if the component is enabled - both logically and peer-wise
	 */
	public boolean isEnabled()
	{
		// Checks the logical flag, then the parent's isEnabled recursively up the whole hierarchy,
		// then Swing's own flag. A disabled ancestor disables every descendant without touching
		// their flags.
		if (!enabledFlag)
		{
			return false;
		}

		Component parent = getParent();
		if (parent != null && !parent.isEnabled())
		{
			return false;
		}

		return super.isEnabled();
	}

	public void setLocaleKey(String key)
	{
		localeKey = key;
		cachedLocale = null;
	}

	public Locale resolveLocale()
	{
		// The nearest ClientComponent with a locale key decides, and its parsed locale is cached
		// until the key changes. With no key up the ClientComponent chain the result is null.
		if (localeKey != null)
		{
			if (cachedLocale != null)
			{
				return cachedLocale;
			}
			return cachedLocale = InputMethodHandler.parseLocale(localeKey);
		}

		ClientComponent parent = getParentComponent();
		if (parent == null)
		{
			return null;
		}
		return parent.resolveLocale();
	}	
	
	public void setResourceKey(String key)
	{
		resourceKey = key;
		resourceCache = null;
	}

	public Object getResources()
	{
		// Same lookup as resolveLocale: the nearest key wins and its parsed subsets are cached
		// until setResourceKey changes the key.
		if (resourceKey != null)
		{
			if (resourceCache != null)
			{
				return resourceCache;
			}
			return resourceCache = InputMethodHandler.parseSubsets(resourceKey);
		}

		ClientComponent parent = getParentComponent();
		if (parent == null)
		{
			return null;
		}
		return parent.getResources();
	}

	public String formatValue(Object data)
	{
		// The base implementation returns an empty string for any data, null included.
		return "";
	}	
	
	public void setBackgroundPaint(Object newPaint)
	{
		// Identity or equals skips the repaint; null to null already returns at this first check.
		if (backgroundPaint == newPaint)
		{
			return;
		}
				
		if ((backgroundPaint != null) && (newPaint != null) && newPaint.equals(backgroundPaint))
		{
			return;
		}		
		
		backgroundPaint = newPaint;
		repaint();
	}
	
	public Object getBackgroundPaint()
	{
		return backgroundPaint;
	}
	
	public Object resolveBackgroundPaint()
	{
		// Returns the nearest own paint up the ClientComponent chain, Style.LOCK included. At the
		// first parent of another type, that parent's Swing background is returned.
		if (backgroundPaint != null)
		{
			return backgroundPaint;
		}
		
		if (getParent() == null)
		{
			return null;
		}
		
		if (getParent() instanceof ClientComponent)
		{
			return ((ClientComponent)getParent()).resolveBackgroundPaint();
		}
		
		return getParent().getBackground();
	}
	
	/**
	* Returns the own background color, the first color of a color ramp, or the parent's background.
	*/
	public Color getBackground()
	{
		// Style.LOCK or null defers to the parent's background, a ColorRamp reports its first
		// colour, and any other paint is cast to Color.
		if ((backgroundPaint == Style.LOCK) || (backgroundPaint == null))
		{
			return getParent() == null ? null : getParent().getBackground();
		}
		
		if (backgroundPaint instanceof ColorRamp)
		{
			return ((ColorRamp)backgroundPaint).getFirstColor();
		}
		else
		{
			return (Color)backgroundPaint;
		}
	}
	
	/**
	  *Repaints the given region of this component after a 20 ms delay.
	  *@param rect <code>Rectangle</code> relative to this component to paint again.
	  */
	public void repaintRegion(Rectangle rect)
	{
		repaint(20, rect.x, rect.y, rect.width, rect.height);
	}	
	
	public void repaint()
	{
		// borderHelper is null until late in the constructor, so repaints before that use no
		// shadow. Example: a 100x40 component with shadow 3 repaints 0,0,103,43.
		int borderSize = 0;
		if (getBorderHelper() != null)
		{
			borderSize = getBorderHelper().getShadowOffset();
		}
		
		repaint(0, 0,
			layoutBounds.width + borderSize,
			layoutBounds.height + borderSize);
	}

	/**
	 * Converts to parent coordinates by adding layoutBounds.x and y, treating negative offsets as
	 * 0. Width and height are capped at this component's size plus shadow. It recurses through
	 * ClientComponent parents until a plain container repaints. Example: bounds (10,5,50,20), no
	 * shadow, request (-2,3,80,10) gives (10,8,50,10).
	 */
	public void repaintParents(long tm, int x, int y, int width, int height)
	{
		Component component = getParent();
		
		if (component != null)
		{
			int borderSize = 0;
			
			if (getBorderHelper() != null)
			{
				borderSize = getBorderHelper().getShadowOffset();
			}
			
			x = layoutBounds.x + (x < 0 ? 0 : x);
			y = layoutBounds.y + (y < 0 ? 0 : y);
			width = (width > layoutBounds.width + borderSize) ? layoutBounds.width + borderSize : width;
			height = (height > layoutBounds.height + borderSize) ? layoutBounds.height + borderSize : height;
			
			if (component instanceof ClientComponent)
			{
				((ClientComponent)component).repaintParents(tm, x, y, width, height);
			}
			else
			{
				component.repaint(tm, x, y, width, height);
			}
		}
	}
	
	/**
	 * While true, repaint(long, int, int, int, int) drops every request, including those from
	 * repaint() and repaintRegion.
	 */
	private boolean repaintSuppressed = false;
	public void setRepaintSuppressed(boolean flag)
	{
		repaintSuppressed = flag;
	}

	public void repaint(long time, int x, int y, int width, int height)
	{
		// repaint() reaches this method through Component.repaint(int, int, int, int). With a
		// display manager, the rectangle is queued there as dirty and the time argument is
		// ignored.
		if (repaintSuppressed)
		{
			return;
		}
		RepaintManager repaintManager = getClient().getDisplayManager();
		if (repaintManager == null)
		{		
			super.repaint(time, x, y, width, height);
		}
		else
		{		
			repaintManager.addDirtyRect(this, x, y, width, height);
		}
	}
	
	private Image offscreenImage = null;

	/**
	 * Sized to the component plus shadow, and reused while that size matches. Otherwise it is
	 * recreated, preferring a translucent compatible image on 1.4+ JVMs, with createImage as
	 * fallback. A zero dimension returns null, and paintComponent then paints nothing.
	 */
	private Image getOffscreenImage()
	{
		Dimension size = getSize();
		size.width += getBorderHelper().getShadowOffset();
		size.height += getBorderHelper().getShadowOffset();

		if ((size.height == 0) || (size.width == 0))
		{
			return null;
		}

		if ((offscreenImage == null)
			|| (offscreenImage.getWidth(null) != size.width)
			|| (offscreenImage.getHeight(null) != size.height))
		{
			if (jvmPlus14)
			{
				if (createCompatibleImageMethod != null)
				{
					try
					{
						Object config = graphicsConfigMethod.invoke(this, null);
						offscreenImage = (Image) createCompatibleImageMethod.invoke(config,
							new Integer[] {new Integer(size.width), new Integer(size.height), new Integer(Transparency.TRANSLUCENT)});
					}
					catch (InvocationTargetException ite)
					{
					}
					catch (IllegalAccessException iae)
					{
					}
				}
				if (offscreenImage == null)
				{
					offscreenImage = createImage(size.width, size.height);
				}
			}
			else
			{
				offscreenImage = createImage(size.width, size.height);
			}
			// A garbage collection is requested after each reallocation, so frequent resizing
			// requests it each time.
			System.gc();
		}

		return offscreenImage;
	}
	
	/**
	 * True only when the client's display service has a visual editor and that editor says this
	 * component paints its background.
	 */
	protected boolean paintsBackgroundInEditor()
	{
		DisplayService ds = getClient().getClientSession().getDisplayService();
		if (ds != null)
		{
			VisualEditor vizEditor = ds.getVisualEditor();
			if (vizEditor != null)
			{
				return vizEditor.componentPaintsBackground(this);
			}
		}
		return false;
	}
	
	/**
	 * Climbs past Style.LOCK. resolveBackgroundPaint stops at the first paint, LOCK included, so
	 * this method restarts from the parent until it finds a real paint, a plain container's Swing
	 * background, or null.
	 */
	protected Object resolveEffectiveBackground()
	{
		Object background = resolveBackgroundPaint();
		if (null != background && background != Style.LOCK)
		{
			return background;
		}
		
		Component parent = getParent();
		
		if (null != parent)
		{
			if (parent instanceof ClientComponent)
			{
				return ((ClientComponent)parent).resolveEffectiveBackground();
			}
			return parent.getBackground();
		}
		
		return null;
	}

	/**
	 * Paint this component's background paint or image
	 */
	protected void paintBackground2(Graphics g)
	{
		// Transparent painting skips both the fill and the tiler. A real paint fills the full
		// layout size using the border paddings. Without one, only a visual editor that asks for
		// it gets the effective background, white if none is found.
		if (isTransparentPaint())
		{
			return;
		}
			
		Object background = resolveBackgroundPaint();
			
		if (null != background && background != Style.LOCK)
		{
			int paddings[] = getBorderHelper().getPaddings();
			paintBackgroundFill(g, 0, 0, layoutBounds.width, layoutBounds.height, paddings, background);
		} else
		{
			//  For editor, to know what the background should be for component rendering.
			if (paintsBackgroundInEditor())
			{
				Object backgroundToUse = resolveEffectiveBackground();
				if (null == backgroundToUse || backgroundToUse == Style.LOCK)
				{
					backgroundToUse = Color.white;
				}
				int paddings[] = getBorderHelper().getPaddings();
				paintBackgroundFill(g, 0, 0, layoutBounds.width, layoutBounds.height, paddings, backgroundToUse);
			}	
		}
			
		ImageResource tiler = getBackgroundTiler();
		if (tiler != null)
		{
			int initialx = 0;
			int initialy = 0;

			int maxx = layoutBounds.width;
			int maxy = layoutBounds.height;

			int tilex = tiler.getTileWidth(this);
			int tiley = tiler.getTileHeight(this);
			
			if ((tiley <= 0) || (tilex <= 0))
			{
				return;
			}
			
			// Tiles start at (0,0) and step by the tile size until the layout size is covered.
			// Example: 100x30 with 40x20 tiles draws at x 0, 40, 80 and y 0, 20, six tiles in all,
			// with edge tiles cut by the clip.
			for (int x = initialx; x < maxx; x += tilex)
			{
				for (int y = initialy; y < maxy; y += tiley)
				{
				
					tiler.paintTile(g, x, y, this);
				}
			}
		}
	}

	public boolean isOpaque()
	{
		// Opaque unless the resolved paint is Style.LOCK; a null resolved paint also counts as
		// opaque.
		return resolveBackgroundPaint() != Style.LOCK;
	}
	
	public LayeredContainer findEnclosingPanel()
	{
		// Includes this component itself and follows Swing parents, returning the first
		// LayeredContainer whose isLayered is true.
		if ((this instanceof LayeredContainer) && ((LayeredContainer)this).isLayered())
		{
			return (LayeredContainer)this;
		}
		
		Component curr = getParent();
		
		while (null != curr)
		{
			if ((curr instanceof LayeredContainer) && ((LayeredContainer)curr).isLayered())
			{
				return (LayeredContainer)curr;
			}
			
			curr = curr.getParent();
		}
		
		return null;
	}
	
	public boolean isEditorOverlay()
	{
		// True only while the glass pane is active, no visual editor is set, and this component is
		// outside the client's current dialog. With no dialog, isContainerAncestor returns false,
		// so the component counts as outside.
		ClientDisplayService service = (ClientDisplayService)(getClient().getClientSession().getDisplayService());
		if (!service.isGlassPaneActive())
		{
			return false;
		}
		
		if (service.getVisualEditor() != null)
		{
			return false;
		}
		
		Dialog dialog = getClient().getDialog();
		return !isContainerAncestor(dialog, this);
	}

	protected void processMouseEvent(MouseEvent e)
	{
		// While blocked by an inactive dialog or the editor overlay, only releases get through.
		// Non-popup releases are moved to (-1,-1), so mouseReleased clears bits 2 and 4. Exit
		// events skip this block, letting mouseExited clear bit 4.
		if ((isInInactiveDialog() || isEditorOverlay()) && e.getID() != MouseEvent.MOUSE_EXITED)
		{
			if (e.getID() == MouseEvent.MOUSE_RELEASED)
			{
				MouseEvent newEvent = e;
				if ((!e.isPopupTrigger()))
				{
					newEvent = new MouseEvent(this, e.getID(), e.getWhen(), e.getModifiers(), -1, -1, e.getClickCount(), e.isPopupTrigger());
				}

				super.processMouseEvent(newEvent);
			}

			return;
		}

		switch (e.getID())
		{
			case MouseEvent.MOUSE_PRESSED :
			case MouseEvent.MOUSE_RELEASED :
			case MouseEvent.MOUSE_CLICKED :
			{
				// Presses, releases and clicks are dropped while disabled; enter and exit still
				// reach the listeners.
				if (!isEnabled())
				{
					return;
				}
			}
		}
	
		super.processMouseEvent(e);
	}

	// focus traversal methods are no-ops

	public void transferFocus()
	{
	}

	public Container getFocusCycleRootAncestor()
	{
		return null;
	}

	public boolean isFocusCycleRoot(Container container)
	{
		return false;
	}

	public void nextFocus()
	{
	}

	/**
	 * Always false; focus requests go to the client's focus manager through requestFocusFrom, not
	 * through Swing's focus owner.
	 */
	public boolean hasFocus()
	{
		return false;
	}

	public boolean isFocusOwner()
	{
		return false;
	}

	public void transferFocusBackward()
	{
	}

	public void transferFocusUpCycle()
	{
	}
	
	public void queueKeyEvent(KeyEvent e)
	{
		// While queueing is on, events are stored for flushKeyEvents; otherwise they are processed
		// at once.
		if (deferredKeyEvents != null)
		{
			deferredKeyEvents.add(e);
		}
		else
		{
			this.processKeyEvent(e);
		}
	}
	
	protected void setKeyQueueing(boolean mode)
	{
		// Turning queueing on twice keeps the existing queue; turning it off replays every queued
		// event in arrival order and then discards the list.
		if (mode)
		{
			if (deferredKeyEvents == null)
			{
				deferredKeyEvents = new ArrayList();
			}
		}
		else
		{
			flushKeyEvents();
		}
	}
	
	protected void flushKeyEvents()
	{
		if (deferredKeyEvents != null)
		{
			int index;
			int len = deferredKeyEvents.size();
			Object queued = null;
			
			for (index = 0 ; index < len ; index++)
			{
				queued = deferredKeyEvents.get(index);
				if (queued instanceof KeyEvent)
				{
					// Replayed events go through processKeyEvent, with the same modal checks as
					// live events.
					this.processKeyEvent((KeyEvent)queued);
				}
			}
			
			deferredKeyEvents.clear();
			deferredKeyEvents = null;
		}
	}
	
	protected void processKeyEvent(KeyEvent e)
	{
		// Blocked components drop key events before any listener sees them.
		if (isInInactiveDialog() || isEditorOverlay())
		{
			return;
		}

		// super event dispatching happens first
		super.processKeyEvent(e);

		// Presses and releases, but not typed events, go to the client's event dispatcher even
		// when a listener has already consumed them.
		if (e.getID() == KeyEvent.KEY_PRESSED)
		{
			getClient().getEventDispatcher().keyPressed(e);
		}
		else if (e.getID() == KeyEvent.KEY_RELEASED)
		{
			getClient().getEventDispatcher().keyReleased(e);
		}
	}

	protected void recordKeyPress(KeyEvent e)
	{
		lastKeyCode = e.getKeyCode();
	}

	/**
	 * True only for a space event whose key code differs from the last recorded press. The record
	 * is reset either way. Example: after recordKeyPress(space), a space event returns false; with
	 * no record it returns true.
	 */
	protected boolean isSpaceActivation(KeyEvent e)
	{
		boolean val = false;
		int currKeyCode = e.getKeyCode();
		if ((lastKeyCode != currKeyCode) && (currKeyCode == KeyEvent.VK_SPACE))
		{
			val = true;
		}

		lastKeyCode = -1;
		return val;
	}	
	
	protected void processMouseMotionEvent(MouseEvent e)
	{
		// Blocked components drop all motion. Disabled ones still receive moves but not drags.
		// Unlike processMouseEvent, the editor overlay does not block motion.
		if (isInInactiveDialog())
		{
			return;
		}

		if ((e.getID() != MouseEvent.MOUSE_MOVED) && !isEnabled())
		{
			return;
		}

		super.processMouseMotionEvent(e);
	}
		
	public DesktopPaneComponent getOwnerFrame()
	{
		return findOwnerFrame(this);
	}
	
	/**
	 * Returns the component itself when it is a frame. Otherwise it starts from the Swing parent,
	 * follows logical parents through ClientComponents, and returns null when no
	 * DesktopPaneComponent is found.
	 */
	public static DesktopPaneComponent findOwnerFrame(Component realComponent)
	{
		if (realComponent instanceof DesktopPaneComponent)
		{
			return (DesktopPaneComponent)realComponent;
		}

		Container owner = realComponent.getParent();
		
		// ClientComponents are followed through their logical parents, other components through their parents
		while (null != owner)
		{
			if (owner instanceof DesktopPaneComponent)
			{
				return (DesktopPaneComponent)owner;
			}

			if (owner instanceof ClientComponent)
			{
				owner = ((ClientComponent)owner).getLogicalParent();
			}
			else
			{
				owner = owner.getParent();
			}
		}

		return null;
	}
	
	public Container getLogicalParent()
	{
		// Defaults to the Swing parent. findOwnerFrame, isContainerAncestor and
		// getInheritedBackground follow this method, so a subclass returning another container
		// changes the ancestry used for dialog and modal checks.
		return getParent();
	}
	
	public Container getEffectiveParent()
	{
		return getLogicalParent();
	}
	
	/**
	* Get the nearest logical parent.
	* May return null if the given Component is null or not in a hierarchy.
	*/
	public static Container getLogicalParentOf(Component c)
	{
		if (c == null)
		{
			return null;
		}

		if (c instanceof ClientComponent)
		{
			return ((ClientComponent) c).getLogicalParent();
		}

		return c.getParent();
	}

	public boolean isAncestorOf2(Component c)
	{
		return ClientComponent.isContainerAncestor(this, c);
	}

	/**
	 * A component counts as its own ancestor. Each call climbs one logical parent and ends with
	 * false at the top. Example: dialog D, panel P, button B: (D, B) checks B, then P, then D, and
	 * returns true.
	 */
	public static boolean isContainerAncestor(Container ostensibleAncestor, Component ostensibleDescendant)
	{
		if (ostensibleAncestor == null || ostensibleDescendant == null)
		{
			return false;
		}
		if (ostensibleAncestor == ostensibleDescendant)
		{
			return true;
		}

		Container logicalParent = ostensibleDescendant.getParent();

		if (ostensibleDescendant instanceof ClientComponent)
		{
			logicalParent = ((ClientComponent) ostensibleDescendant).getLogicalParent();
		}

		return isContainerAncestor(ostensibleAncestor, logicalParent);
	}
	
	protected void paintBorder(Graphics g)
	{
		getBorderHelper().paint(g);
	}

	/**
	 * No implementation, called from <code>paintComponent(Graphics, boolean)</code>.
	 */
	protected void paintContent(Graphics g)
	{
	}
	
	public void update(Graphics g)
	{
		paint(g);
	}
	
	/**
	  *@return Whether painting goes through an offscreen image.
	  */
	public boolean isBufferedPaint()
	{
		// All three must hold: the flag from setBufferedPaint, an opaque resolved paint, and a
		// 1.4+ JVM.
		return bufferedPaint && isOpaque() && jvmPlus14;
	}
	
	public void setTransparentPaint(boolean transparentPaint)
	{
		this.transparentPaint = transparentPaint;
	}
	
	public boolean isTransparentPaint()
	{
		return transparentPaint;
	}
	
	void paintComponent(Graphics graphics, boolean bufferedPaint)
	{
		// Clips to the layout size plus shadow, intersected with the incoming clip. It then paints
		// background, border, editor background, content, children and after-children in that
		// order, copies the offscreen image back when buffering, and restores the caller's clip.
		// An empty layout size paints nothing.
		int borderSize = getBorderHelper().getShadowOffset();
		int width = layoutBounds.width + borderSize;
		int height = layoutBounds.height + borderSize;

		if (layoutBounds.width <= 0 || layoutBounds.height <= 0)
		{
			return;
		}
		
		Graphics g2 = graphics;
		
		// The caller's clip is saved before it is narrowed and is restored afterwards only when
		// one existed.
		Rectangle outClip = g2.getClipBounds();
		Rectangle clipRect = new Rectangle(0, 0, width, height);
						
		if (outClip != null)
		{
			clipRect = clipRect.intersection(outClip);
		}
		
		g2.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);	

		Image offscreen = null;
		// Buffered painting draws into the offscreen image with the same clip and copies it at
		// 0,0. If no image can be made, nothing is painted.
		if (bufferedPaint)
		{
			offscreen = getOffscreenImage();
			if (offscreen == null)
			{
				return;
			}
			
			g2 = offscreen.getGraphics();
			g2.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
		}	
		
		g2.setFont(getFont());
		try
		{
			paintBackground2(g2);
			paintBorder(g2);
			paintEditorBackground(g2);
			paintContent(g2);
			paintLightweightChildren(g2);
			paintAfterChildren(g2);
			
			if (bufferedPaint)
			{
				graphics.drawImage(offscreen, 0, 0, this);
				// Only the offscreen Graphics is disposed; the caller's Graphics stays usable.
				g2.dispose();
			}		
			
			if (outClip != null)
			{
				graphics.setClip(outClip.x, outClip.y, outClip.width, outClip.height);	
			}
		}
		catch (Exception e)
		{
			// Any exception while painting is printed and not rethrown, and the caller's clip then
			// stays as narrowed above.
			e.printStackTrace();
		}
	}
	
	protected void paintAfterChildren(Graphics g)
	{
	}
	
	protected void paintEditorBackground(Graphics g)
	{
		// Lets the visual editor draw over the border before content and children are painted.
		DisplayService ds = getClient().getClientSession().getDisplayService();
		if (ds != null)
		{
			VisualEditor vizEditor = ds.getVisualEditor();
			if (vizEditor != null)
			{
				vizEditor.paintBackground(g, this);
			}
		}
	}

	public void paintOverlay(Graphics gr)
	{
		// Sums x,y offsets from this component up to the direct child of the ClientPanel, shifts
		// by the negated sum, paints that whole top child, then undoes the shift. Example: this at
		// (5,5) in a panel at (20,10) inside the top child gives x=25, y=15.
		int x = 0;
		int y = 0;
		
		Component currentComp = this;
		Rectangle currentBounds;
		
		// walk up to the child of the ClientPanel, summing the offsets
		while (!(currentComp.getParent() instanceof ClientPanel))
		{
			currentBounds = currentComp.getBounds();
			currentComp = currentComp.getParent();
			x += currentBounds.x;
			y += currentBounds.y;
		}
		
		gr.translate(-x, -y);
		currentComp.paint(gr);
		gr.translate(x, y);
	}
	
	public void paintBackground(Graphics g)
	{
		// Paints the whole subtree with transparentPaint on, so this component skips its
		// background. paintLightweightChildren passes the flag down for the pass. It is left false
		// afterwards whatever it was before.
		setTransparentPaint(true);
		
		paint(g);
		
		setTransparentPaint(false);
	}

	public void paint(Graphics g)
	{
		paintComponent(g, isBufferedPaint());
	}
	
	/**
	 * Paints visible lightweight children from the last index to the first, so index 0 ends on
	 * top; heavyweight children are skipped. Each child rectangle grows by its shadow offset and
	 * is intersected with the clip, and the graphics is translated to the child's origin for the
	 * paint and back afterwards.
	 */
	protected void paintLightweightChildren(Graphics g)
	{
		Component comp;
		Rectangle profile;
		
        synchronized (getTreeLock())
        {
    		Rectangle clip = g.getClipBounds();
    		// Paint in reverse child order 
    		for (int i = getComponentCount() - 1; i >= 0; i--)
    		{
    			comp = getComponent(i);
    			if (comp.isLightweight() && comp.isVisible())
    			{
    				profile = comp.getBounds();
                                if (comp instanceof ClientComponent) {
                                    profile.width += ((ClientComponent)comp).getBorderHelper().getShadowOffset();
                                    profile.height += ((ClientComponent)comp).getBorderHelper().getShadowOffset();
                                }
                                Rectangle newClip = new Rectangle(profile.x, profile.y, profile.width, profile.height);
    				// With no clip, every visible child is painted.
    				if (clip == null || clip.intersects(profile))
    				{
    					if (clip != null)
    					{
                                            newClip = clip.intersection(newClip);
                                        }
                                                
                                        g.setClip(newClip.x, newClip.y, newClip.width, newClip.height);
                                        g.translate(profile.x, profile.y);
    					
    					// propagate the suppression flag
            			if (isTransparentPaint())
            			{
    						if (comp instanceof ClientComponent)
    						{
    							((ClientComponent)comp).setTransparentPaint(true);
    						}
    						else if (comp instanceof EditorLayerPane)
    						{
    							((EditorLayerPane)comp).setPaintingChildren(true);
    						}
            			}
    					
    					comp.paint(g);
    					
    					if (isTransparentPaint())
    					{
    						if (comp instanceof ClientComponent)
    						{
    							((ClientComponent)comp).setTransparentPaint(false);
    						}
    						else if (comp instanceof EditorLayerPane)
    						{
    							((EditorLayerPane)comp).setPaintingChildren(false);
    						}
            			}
    					
                                        g.translate(-profile.x, -profile.y);
    					// The clip goes back to the pre-child clip, so the next sibling is clipped
    					// against the same area.
    					if (clip != null)
    					{
                                            g.setClip(clip.x, clip.y, clip.width, clip.height);
    					}
    				}
    			}
            }
        }
	}
	
	
	/**
	 * Same clip, translate and shadow handling as one iteration of paintLightweightChildren, but
	 * for a single child, without the tree lock and without passing transparency down.
	 */
	protected void paintChild(Graphics g, Component comp)
	{
		Rectangle clip = g.getClipBounds();
		Rectangle profile = comp.getBounds();
		
		if (((comp instanceof ClientComponent)))
		{
			profile.width += ((ClientComponent)comp).getBorderHelper().getShadowOffset();
			profile.height += ((ClientComponent)comp).getBorderHelper().getShadowOffset();
		}
		
		Rectangle newClip = new Rectangle(profile.x, profile.y, profile.width, profile.height);
		
		if (clip == null || clip.intersects(profile))
		{		
			if (clip != null)
			{
				newClip = clip.intersection(newClip);
			}
			
			g.setClip(newClip.x, newClip.y, newClip.width, newClip.height);
			g.translate(profile.x, profile.y);		
			comp.paint(g);
			g.translate(-profile.x, -profile.y);
				
			if (clip != null)
			{
				g.setClip(clip.x, clip.y, clip.width, clip.height);
			}				
		}
	}
	
	protected void addImpl(Component comp, Object constraints, int index)
	{
		// A child added after render flags were set (not -1) receives them. Layout is then
		// rescheduled and this component repainted.
		super.addImpl(comp, constraints, index);
		if (renderFlags != -1)
		{
			if (comp != null)
			{
				if (comp instanceof ClientComponent)
				{
					((ClientComponent) comp).propagateRenderFlags(renderFlags);
				}	
			}
		}
		
		notifyLayoutChanged();
		
		repaint();
	}
	
	public void remove(int index)
	{
		// Layout is rescheduled and the component repainted after each removal by index.
		super.remove(index);
		notifyLayoutChanged();
		
		repaint();
	}
	
	public void notifyLayoutChanged()
	{
		// Layout changes are batched through the display manager's scheduleValidation. With no
		// display manager nothing happens, not even Swing revalidation.
		RepaintManager repaintManager = getClient().getDisplayManager();
		if (repaintManager == null)
		{
			return;
		}
		repaintManager.scheduleValidation(this);
	}
	
	public void notifyLayoutInvalid()
	{
		// Unlike notifyLayoutChanged, this asks the display manager to invalidate the component
		// rather than schedule validation.
		RepaintManager repaintManager = getClient().getDisplayManager();
		if (repaintManager == null)
		{
			return;
		}
		repaintManager.invalidateComponent(this);
	}
	
	public void reshape(int x, int y, int w, int h)
	{
		// AWT's setBounds, setSize and setLocation reach reshape. Unchanged bounds return early
		// unless resizePending is set. layoutBounds is updated before super.reshape, so the
		// overridden getters already report the new bounds during that call. onResize fires only
		// when the size changed.
		if (!resizePending 
					&& (layoutBounds.x == x && layoutBounds.y == y && layoutBounds.width == w && layoutBounds.height == h))
		{
			return;
		}
		
		// getBounds still returns the old Swing bounds here because super.reshape has not run yet.
		Rectangle previousBounds = getBounds();
	
		this.layoutBounds.setBounds(x, y, w, h);
		
		super.reshape(x, y, w, h);
		
		resizePending = false;
		
		if (previousBounds.height != h
						|| previousBounds.width != w)
		{
			onResize(w, h);
		}
		
		// When showing, the old area plus shadow is repainted on the parent, so the vacated pixels
		// are redrawn.
		if (isShowing())
		{
			Component parent = getParent();
			if (parent != null)
			{
				parent.repaint(previousBounds.x, previousBounds.y,
								previousBounds.width + getBorderHelper().getShadowOffset(), 
								previousBounds.height + getBorderHelper().getShadowOffset());
			}
		}
	}
	
	protected void onResize(int w, int h)
	{
	}
	
	/**
	 * The position and size getters read layoutBounds, not Swing's fields; they agree after each
	 * reshape.
	 */
	public int getWidth()
	{
		return layoutBounds.width;
	}

	public int getHeight()
	{
		return layoutBounds.height;
	}
	
	public int getX()
	{
		return layoutBounds.x;
	}

	public int getY()
	{
		return layoutBounds.y;
	}
	
	public Dimension getPreferredSizeFor(boolean vertical, int constraint)
	{
		return getPreferredSize();
	}
	
	public Dimension getPreferredSize()
	{		
		// The cache is reused only while the component is valid and no width or height ratio is
		// set, since ratio results depend on fonts or the parent's size.
		if ((cachedPreferredSize != null) && isValid() && !hasPreferredSizeOverride())
		{
			return cachedPreferredSize;
		}
		
		cachedPreferredSize = new Dimension(0, 0);
		
		if (fixedWidth > 0)
		{
			cachedPreferredSize.width = fixedWidth;
		}
		
		// Ratio modes are applied after fixed sizes and win over them. An unknown mode gives -1,
		// and that side is then filled from the layout.
		if (widthMode > 0)
		{
			cachedPreferredSize.width = computeWidth();
		}
		
		if (fixedHeight > 0)
		{
			cachedPreferredSize.height = fixedHeight;
		}
		
		if (heightMode > 0)
		{
			cachedPreferredSize.height = computeHeight();
		}
		
		// Example: fixedWidth 80, no height setting, layout reports 120x30: the width stays 80,
		// the height becomes 30, then adjustPreferredSize runs. With no layout manager the missing
		// sides stay 0.
		if ((cachedPreferredSize.width > 0) && (cachedPreferredSize.height > 0))
		{
			return cachedPreferredSize;
		}
		
		Dimension currentSize = new Dimension(0, 0);

		LayoutManager mgr = getLayout();
		if (mgr != null) {
			if (mgr instanceof CustomLayoutSizer)
			{
				currentSize = ((CustomLayoutSizer)mgr).calculateSize(this, cachedPreferredSize);
			} else {
				currentSize = super.getPreferredSize();
			}
		}
		
		if (cachedPreferredSize.width <= 0)
		{
			cachedPreferredSize.width = currentSize.width;
		}

		if (cachedPreferredSize.height <= 0)
		{
			cachedPreferredSize.height = currentSize.height;
		}
		
		cachedPreferredSize = adjustPreferredSize(cachedPreferredSize);
		
		return cachedPreferredSize;
	}
	
	/**
	 * Bypasses the cache and the fixed and ratio rules.
	 */
	public Dimension getSuperPreferredSize()
	{
		return super.getPreferredSize();
	}
	
	public boolean shouldNotifyLayout()
	{
		return true;
	}
	
	public void setFixedWidth(int width)
	{
		// A fixed width and a width ratio exclude each other. The component is resized at once,
		// keeping its current height.
		fixedWidth = width;
		widthRatio = -1;
		widthMode = -1;
		
		this.setSize(fixedWidth, getSize().height);
		
		if (this.shouldNotifyLayout())
		{
			this.notifyLayoutChanged();
		}
	}
	
	public void setWidthRatio(float widthRatio, int widthMode)
	{
		// Leaves fixedWidth as it is; getPreferredSize applies the ratio after the fixed width, so
		// the ratio wins when both are set.
		this.widthMode = widthMode;
		this.widthRatio = widthRatio;
		
		if (this.shouldNotifyLayout())
		{
			this.notifyLayoutChanged();
		}
	}
	
	public final int getFixedWidth()
	{
		return fixedWidth;
	}

	public void setFixedHeight(int height)
	{
		// Same as setFixedWidth for the vertical side; the current width is kept.
		fixedHeight = height;
		heightRatio = -1;
		heightMode = -1;
		
		this.setSize(getSize().width, fixedHeight);
		
		if (this.shouldNotifyLayout())
		{
			this.notifyLayoutChanged();
		}
	}

	public void setHeightRatio(float heightRatio, int heightMode)
	{
		// Vertical counterpart of setWidthRatio; the ratio wins over any fixed height in
		// getPreferredSize.
		this.heightMode = heightMode;
		this.heightRatio = heightRatio;
		
		if (this.shouldNotifyLayout())
		{
			this.notifyLayoutChanged();
		}
	}	
	
	public boolean hasPreferredSizeOverride()
	{
		// A true result makes getPreferredSize recompute on every call.
		return hasWidthRatio() || hasHeightRatio();
	}
	
	public boolean hasWidthRatio()
	{
		return (widthMode != -1);
	}
	
	public boolean hasHeightRatio()
	{
		return (heightMode != -1);
	}
	
	public boolean hasFixedWidth()
	{
		return (fixedWidth != -1);
	}
	
	public boolean hasFixedHeight()
	{
		return (fixedHeight != -1);
	}
	
	protected Dimension adjustPreferredSize(Dimension def)
	{
		return def;
	}
	
	protected Dimension getParentSize()
	{
		// ClientComponent parents report getLayoutSize, other parents their Swing size. With no
		// parent the size is 0x0, so parent-ratio modes then give 0.
		Component parent = this.getParent();
		
		if (parent != null)
		{
			if (parent instanceof ClientComponent)
			{
				return ((ClientComponent)parent).getLayoutSize();
			}
			
			return parent.getSize();
		}
		
		return new Dimension(0, 0);
	}
	
	public Dimension getLayoutSize()
	{
		return getSize();
	}
	
	// modes: 1 ascent ratio, 2 descent ratio, 3 parent ratio
	protected int computeWidth()
	{
		int val = -1;
		
		switch (widthMode)
		{
			case 1:
			{
				Font font = getFont();
				FontMetrics metrics = getFontMetrics(font);
				val = FontMetricsHelper.getInstance().getAscentScaled(widthRatio, font, metrics);
				
				break;
			}
			
			case 2:
			{
				Font font = getFont();
				FontMetrics metrics = getFontMetrics(font);
				val = FontMetricsHelper.getInstance().getDescentScaled(widthRatio, font, metrics);
				
				break;
			}
			
			case 3:
			{
				// Example: parent width 300 and ratio 0.25 give 75.
				val = Math.round((float)getParentSize().width * widthRatio);
				break;
			}
		}
		
		return val;
	}
	
	protected int computeHeight()
	{
		int val = -1;
		
		switch (heightMode)
		{
			case 1:
			{
				Font font = getFont();
				FontMetrics metrics = getFontMetrics(font);
				val = FontMetricsHelper.getInstance().getAscentScaled(heightRatio, font, metrics);
				
				break;
			}
			
			case 2:
			{
				Font font = getFont();
				FontMetrics metrics = getFontMetrics(font);
				val = FontMetricsHelper.getInstance().getDescentScaled(heightRatio, font, metrics);
				
				break;
			}

			case 3:
			{
				// Example: parent height 50 and ratio 0.5 give 25.
				val = Math.round((float)getParentSize().height * heightRatio);
				break;
			}
		}
		
		return val;
	}
	
	public void resetXBinding()
	{
		// Clears the binding without scheduling layout, unlike setXBinding.
		xRatio = -1;
		xMode = -1;
	}

	public void resetYBinding()
	{
		yRatio = -1;
		yMode = -1;
	}
	
	public void setXBinding(float xRatio, int xMode)
	{
		this.xMode = xMode;
		this.xRatio = xRatio;
		
		if (this.shouldNotifyLayout())
		{
			this.notifyLayoutChanged();
		}
	}
	
	/**
	 * Set the vertical position ratio for the component.
	 * @param yRatio The ratio
	 * @param yMode The mode how the ratio should be calculated
	 */	
	public void setYBinding(float yRatio, int yMode)
	{
		this.yMode = yMode;
		this.yRatio = yRatio;
		
		if (this.shouldNotifyLayout())
		{
			this.notifyLayoutChanged();
		}
	}
	
	public boolean hasPositionBinding()
	{
		return (hasXBinding() || hasYBinding());
	}
	
	public boolean hasXBinding()
	{
		return (xMode != -1);
	}
	
	public boolean hasYBinding()
	{
		return (yMode != -1);
	}
	
	public Point getBoundLocation()
	{
		// Starts from the current location and replaces only the bound axes.
		Point p = getLocation();
		
		if (hasXBinding())
		{
			p.x = computeX();
		}
		
		if (hasYBinding())
		{
			p.y = computeY();
		}
		
		return p;
	}
	
	/**
	 * Computes the X position from the binding, or returns the current one.
	 * @return
	 */
	public int computeX()
	{
		// Unknown modes, -1 included, keep the current x. Mode 3 is relative to the parent's size:
		// width 200 with ratio 0.1 gives 20.
		int val = getBounds().x;
		
		switch (xMode)
		{
			case 1:
			{
				Font font = getFont();
				FontMetrics metrics = getFontMetrics(font);
				val = FontMetricsHelper.getInstance().getAscentScaled(xRatio, font, metrics);
				
				break;
			}
			
			case 2:
			{
				Font font = getFont();
				FontMetrics metrics = getFontMetrics(font);
				val = FontMetricsHelper.getInstance().getDescentScaled(xRatio, font, metrics);
				
				break;
			}

			case 3:
			{
				val = Math.round((float)getParentSize().width * xRatio);
				break;
			}
		}
		
		return val;
	}
	
	/**
	 * Computes the Y position from the binding, or returns the current one.
	 * @return
	 */
	public int computeY()
	{
		// Unknown modes, -1 included, keep the current y. Mode 3 scales the parent's height: 80
		// with ratio 0.25 gives 20.
		int val = getBounds().y;
		
		switch (yMode)
		{
			case 1:
			{
				Font font = getFont();
				FontMetrics metrics = getFontMetrics(font);
				val = FontMetricsHelper.getInstance().getAscentScaled(yRatio, font, metrics);
				
				break;
			}
			
			case 2:
			{
				Font font = getFont();
				FontMetrics metrics = getFontMetrics(font);
				val = FontMetricsHelper.getInstance().getDescentScaled(yRatio, font, metrics);
				
				break;
			}
			
			case 3:
			{
				val = Math.round((float)getParentSize().height * yRatio);
				break;
			}
		}
		
		return val;
	}
	
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
	{
		// Once an image reports its width or height, layout is rescheduled and the component
		// repainted; the superclass result still tells AWT whether further updates are wanted.
		if (((infoflags & ImageObserver.WIDTH) > 0) || ((infoflags & ImageObserver.HEIGHT) > 0))
		{
			notifyLayoutChanged();
			repaint();
		}
		
		return super.imageUpdate(img, infoflags, x, y, width, height);
	}
	
	public static boolean isLeftClick(InputEvent e)
	{
		// True when button 1 is set, or when neither button 2 nor button 3 is. Events with no
		// button bits therefore count as left clicks too.
		return ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)
			|| ((e.getModifiers() & (MouseEvent.BUTTON2_MASK | MouseEvent.BUTTON3_MASK)) == 0);
	}

	/**
	 * Looked up once through the class of the first instance and then reused by every later
	 * instance.
	 */
	private static Method focusKeysMethod = null;
	private static boolean focusKeysMethodLoaded = false;

	/**
	 * Disable focus traversal keys on this component.
	 */
	private void disableFocusTraversalKeys()
	{
		// A failed lookup leaves the handle null and the call is skipped; the loaded flag prevents
		// repeated lookups.
		if (!focusKeysMethodLoaded)
		{
			try
			{
				focusKeysMethod = getClass().getMethod("setFocusTraversalKeysEnabled", new Class[] { boolean.class });
			}
			catch (Exception e)
			{
			}
			focusKeysMethodLoaded = true;
		}
		
		try
		{
			if (focusKeysMethod != null)
			{
				focusKeysMethod.invoke(this, new Object[] { new Boolean(false) });
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static Color adjustColor(Color original, int redTune, int greenTune, int blueTune)
	{
		// Each channel is clamped to 0..255 after its tune is added. Example: red 250+10 gives
		// 255, blue 5-20 gives 0. The result is opaque because alpha is not carried over.
		int red = Math.max(Math.min(255, original.getRed() + redTune), 0);
		int green = Math.max(Math.min(255, original.getGreen() + greenTune), 0);
		int blue = Math.max(Math.min(255, original.getBlue() + blueTune), 0);
		
		return new Color(red, green, blue);
	}
	
	/**
	 * Paint a background object to a given graphics object.
	 * Supported paints are Color and ColorRamp.
	 * @param g
	 * @param paint
	 */
	public static void paintBackgroundFill(Graphics g, int startX, int startY, int x2, int y2, int[] paddings, Object paint)
	{	
		// A ColorRamp paints itself with the four paddings. A Color fills x2 by y2 when all
		// paddings are 0; otherwise it draws an eight-point polygon with corners cut by the
		// paddings, filled and outlined in that colour. Other paint types draw nothing. Example:
		// all paddings 3 on 100x40 makes the top edge run from x 3 to 96.
		if (g == null)
		{
			return;
		}
		Object oldRef = paint;
		if (oldRef != null)
		{
			if (oldRef instanceof ColorRamp)
			{
				ColorRamp ramp = (ColorRamp)oldRef;
				ramp.paint(g, startX, startY, x2, y2, paddings[0], paddings[1], paddings[2], paddings[3]);
			}
			else if (oldRef instanceof Color)
			{
				Color color = (Color)oldRef;
				
				if ((paddings[0] == 0) && (paddings[1] == 0)
					&& (paddings[2] == 0) && (paddings[3] == 0))
				{
					g.setColor(color);
					g.fillRect(startX, startY, x2, y2);				
				}
				else
				{
					g.setColor(color);
					
					// octagon with cut corners
					int[] xPoints = new int[8];
					int[] yPoints = new int[8];

					xPoints[0] = paddings[Style.FONT_BOLD_ITALIC];
					xPoints[1] = x2 - paddings[Style.FONT_PLAIN] - 1;
					xPoints[2] = x2 - 1;
					xPoints[3] = x2 - 1;
					xPoints[4] = x2 - 1 - paddings[Style.FONT_BOLD];
					xPoints[5] = paddings[Style.FONT_ITALIC];
					xPoints[6] = 0;
					xPoints[7] = 0;

					yPoints[0] = 0;
					yPoints[1] = 0;
					yPoints[2] = paddings[Style.FONT_PLAIN];
					yPoints[3] = y2 - 1 - paddings[Style.FONT_BOLD];
					yPoints[4] = y2 - 1;
					yPoints[5] = y2 - 1;
					yPoints[6] = y2 - paddings[Style.FONT_ITALIC] - 1;
					yPoints[7] = paddings[Style.FONT_BOLD_ITALIC];
					
					g.fillPolygon(xPoints, yPoints, 8);
					g.drawPolygon(xPoints, yPoints, 8);
				}
			}
		}
	}	
	
	/**
	* Visible child is a child that is not invisible and not the IME handler.
	*/
	public static final Component getVisibleComponent(Container container, int index) {
		// Hidden children and ImeTextField instances give null, so callers skip them; the index
		// must be a valid child index.
		Component nextItem = container.getComponent(index);
		if (nextItem instanceof ImeTextField || !nextItem.isVisible()) {
			return null;
		} else {
			return nextItem;
		}
	}
	
	/**
	 * If available returns the attribute value converter for the
	 * XAL bridge corresponding to the Swing component.
	 * 
	 * @return the converter if exists, <code>null</code> otherwise
	 */
	public AttributeValueConverter getAttributeConverter() {
		AttributeValueConverter converter = null;
		
		// The tag handler registered for this component is looked up each call; only handlers that
		// implement AttributeValueConversionAwareBridge provide a converter.
		AbstractTagImpl tag = getClient().getClientSession().getUiContentHandler().getHandlerForPeer(this);
		
		if (tag instanceof AttributeValueConversionAwareBridge) {
			converter = ((AttributeValueConversionAwareBridge) tag).getAttributeValueConverter();
		}
		
		return converter;
	}
	
	/**
	 * Get the value of the given attribute from the element of the tag
	 * handler of this peer.
	 * 
	 * @param attrName name of the attribute value of which has to be returned
	 * @return the attribute value, <code>null</code> if there is no handler
	 */
	protected String getHandlerAttribute(String attrName) {
		
		String attrValue = null;
		
		AbstractTagImpl tag = getClient().getClientSession().getUiContentHandler().getHandlerForPeer(this);
		if (tag != null) {
			attrValue = tag.getElement().getAttribute(attrName);
		}
		return attrValue;
	}
	
	/** Accessibility support */
	protected AccessibleContext accessibleCtx;
	protected AccessibleSupport accessibleHelper = null;

	/**
	 * Created lazily. If the reflective lookup fails, the context stays null and the lookup is
	 * tried again on the next call.
	 */
	public AccessibleContext getAccessibleContext() {
		if (accessibleCtx == null) {

			try {
				// the accessible context is created reflectively; failures leave it null
				Class clazz = Class.forName("com.obnonor.client.component.accessible.AccessibleNFactory");

				if (clazz != null) {

					Method method = clazz.getMethod("createAccessibleComponent",  new Class[] { ClientComponent.class });
					if (method != null) {
						accessibleCtx = (AccessibleContext) method.invoke(null, new Object[] { this });
					}
				}
			} catch(Exception ex) {
			}
		}
		return accessibleCtx;
	}
	
	public AccessibleSupport getAccessibleHelper() {
		return accessibleHelper;
	}
	
	public void setAccessibleHelper(AccessibleSupport accessibleHelper) {
		// Below JVM 1.2 the helper is ignored, so applyAccessibleName and
		// applyAccessibleDescription then do nothing.
		if (PlatformInfo.isJvm12Plus()) {
			this.accessibleHelper = accessibleHelper;
		}
	}
	
	public String getAccessibleNameValue() {
		// Read from the tag handler's element each call; null when there is no handler.
		return getHandlerAttribute(XalTokens.ACCESSIBLE_NAME);
	}
	
	public String getAccessibleDescriptionValue() {
		return getHandlerAttribute(XalTokens.ACCESSIBLE_DESCRIPTION);
	}
	
	public void applyAccessibleName(String name) {
		// Does nothing until setAccessibleHelper has stored a helper.
		if (accessibleHelper != null) {
			accessibleHelper.setAccessibleName(name);
		}
	}
	
	public void applyAccessibleDescription(String descr) {
		if (accessibleHelper != null) {
			accessibleHelper.setAccessibleDescription(descr);
		}
	}

	public void dispatchFocusEvent(final FocusEvent fe) {
		// Public route into the protected processFocusEvent, so focus events reach this
		// component's focus listeners through a direct call.
		processFocusEvent(fe); 
	}

	public void applyLayoutHint(Object layoutHint) {
		Container parent = getParent();
		if (parent != null) {
			LayoutManager layout = parent.getLayout();
			// Applies the hint only when the parent uses a SpanGridLayout; any other layout
			// ignores it.
			if (layout != null && layout instanceof SpanGridLayout) {
				SpanGridLayout gridLayout = (SpanGridLayout)layout;
				gridLayout.setConstraints(this, layoutHint);
			}
		}
	}
	
	public void applyLayoutConstraint(Object layoutHint) {
		Container parent = getParent();
		if (parent != null) {
			LayoutManager layout = parent.getLayout();
			// Registers the constraint only when the parent uses a RefreshingBorderLayout.
			if (layout != null && layout instanceof RefreshingBorderLayout) {
				RefreshingBorderLayout borderLayout = (RefreshingBorderLayout)layout;
				borderLayout.addRefreshing(this, layoutHint);
			}
		}
	}	
	
	public String getTestid() {
		String testId = "";
		// Returns an empty string unless the client is in debug mode.
		if (getClient().isDebugMode()) {
			testId = TestIdHelper.createTestId(this);
		}
		return testId;
	}	
	
	public static ClientComponent findEnclosingComponent(Component src) {
		// Starts at the parent, so src itself never matches. It follows Swing parents and returns
		// null when no ClientComponent is found.
		ClientComponent owner = null;
		Container parent = src.getParent();
		while (parent != null) {
			if (parent instanceof ClientComponent) {
				owner = (ClientComponent) parent;
				break;
			}
			parent = parent.getParent();
		}
		return owner;
	}
	
	/**
	* Removes all the children.
	*/
	public void removeAllChildren() {
		removeAll();
	}
	
	/**
	  * Sets whether painting goes through an offscreen image
	  *@param bufferedPaint <code>true</code> if the flag desired to be set, <code>false</code> otherwise
	  */
	public void setBufferedPaint(boolean bufferedPaint)
	{
		// Takes effect only together with an opaque resolved paint and a 1.4+ JVM, as
		// isBufferedPaint checks.
		this.bufferedPaint = bufferedPaint;
	}
	

	/**
	 * Callback for image update states of the Entry
	 */
	public void entryImageUpdated() {
		repaint();
	}


	/**
	 * Callback for the obtained image dimensions of the Entry
	 */
	public void entrySizeAvailable(int w , int h) {
		// The reported dimensions are not used; only a layout pass is scheduled.
		notifyLayoutChanged();
	}
	
	public int getTabIndex()
	{
		return tabIndex;
	}
	
	public void setTabIndex(int tabIndex)
	{
		this.tabIndex = tabIndex;
	}	
}
