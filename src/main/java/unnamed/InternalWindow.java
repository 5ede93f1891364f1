/*
 * Implements a window that lives inside another container: a title bar with an icon, a title and
 * three buttons sits above a content pane. The window can be dragged by its title bar, resized
 * from its edges and corners, and switched between minimized (1), maximized (2) and restored (3)
 * states. The mouse handlers share the hitArea bit set: mouseMoved and mouseExited pick the edge
 * or title bar under the pointer and set the cursor, mousePressed adds the drag bit, mouseDragged
 * moves or resizes from it, and mouseReleased clears it. The buttons and title bar double clicks
 * call maximize, minimize and restore, which fire a vetoable "-ing" event, update restoreBounds
 * and the button icons, then fire the matching "-ed" event.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

/**
 * A movable, resizable window frame nested inside another container, with a
 * title bar holding an icon, a title and minimize, maximize and close buttons.
 * Window state changes are reported to registered window state listeners.
 */

public class InternalWindow extends ClientComponent
                   implements MouseMotionListener, ActionListener
{

  /**
   * Bar across the top, laid out with BorderLayout (icon west, title centre, buttons east); it is
   * also the source of the mouse events that move the window.
   */
  private ClientComponent titleBar;
  private RichLabel      titleLabel;
  private ClientComponent buttonPanel;
  /**
   * Set by setContent and placed in the centre; the constructor fills it with the component built
   * by createTitleBar.
   */
  private ClientComponent contentPane;
  private RichLabel      iconLabel;

  private ActionComponent minimizeButton;
  private ActionComponent maximizeButton;
  private ActionComponent closeButton;

  /**
   * Cursor last set through setCursor; applyCursor(null) returns to it after a resize cursor was
   * shown.
   */
  private Cursor         savedCursor;

  /**
   * Icons are kept so that state changes can swap the minimize and maximize buttons between their
   * own icon and restoreIcon.
   */
  private ImageResource minimizeIcon;
  private ImageResource maximizeIcon;
  private ImageResource restoreIcon;

  /**
   * When false, setHitArea refuses every edge area, so the window can still be moved by its title
   * bar but not resized.
   */
  private boolean resizable = true;
  private boolean locked = false;

  /**
   * Set by drags that change size or position; setLocked(true) clears both.
   */
  private boolean resized = false;
  private boolean moved = false;

  /**
   * Bit set: 1 top, 2 bottom, 4 right, 8 left edge, 16 title bar, 32 a resize drag is running;
   * corners combine two edges, e.g. 9 is top and left.
   */
  private int             hitArea           = 0;
  /**
   * State held before the last maximize, so the maximize button can return to minimized instead of
   * restored.
   */
  private int             previousState     = 0;
  /**
   * 1 minimized, 2 maximized, 3 restored; windows start restored.
   */
  private int             windowState       = 3;
  /**
   * Press point in title bar coordinates; null when no move drag is running, so mouseDragged
   * ignores title bar drags not started by a left press.
   */
  private Point           dragOrigin;
  /**
   * Geometry to return to when restoring; all zero until the window first has real bounds.
   */
  private Rectangle       restoreBounds     = new Rectangle(0, 0, 0, 0);
  private Vector          listeners         = new Vector();

  public InternalWindow(ClientContext ctx)
  {
    super(ctx);

    titleBar = new ClientComponent(ctx);
    titleBar.setLayout(new BorderLayout(0, 0));
    titleBar.setCursor(Cursor.getDefaultCursor());

    iconLabel = new RichLabel(ctx);
    // Mouse events are turned off on both labels; the title bar itself is what listens for moves.
    iconLabel.setMouseEventsDisabled(true);
    titleBar.add(iconLabel, BorderLayout.WEST);
    iconLabel.setLineSpacing(1);

    titleLabel = new RichLabel(ctx);
    titleBar.add(titleLabel, BorderLayout.CENTER);
    titleLabel.setLineSpacing(1);
    titleLabel.setMouseEventsDisabled(true);

    buttonPanel = new ClientComponent(ctx);
    titleBar.add(buttonPanel, BorderLayout.EAST);

    buttonPanel.setLayout(new OrientedFlowLayout(2, 1, 2));

    minimizeButton = new ActionComponent(ctx);
    buttonPanel.add(minimizeButton);
    // Every button reports to actionPerformed, which tells them apart by event source.
    minimizeButton.addActionListener(this);
    minimizeButton.setFocusable(false);

    maximizeButton = new ActionComponent(ctx);
    buttonPanel.add(maximizeButton);
    maximizeButton.addActionListener(this);
    maximizeButton.setFocusable(false);

    closeButton = new ActionComponent(ctx);
    buttonPanel.add(closeButton);
    closeButton.addActionListener(this);
    closeButton.setFocusable(false);

    // The handlers below tell title bar events from the window's own by e.getSource(): title bar
    // events move, window events resize.
    titleBar.addMouseListener(this);
    titleBar.addMouseMotionListener(this);

    setLayout(new BorderLayout());
    // setContent will call add(contentPane, BorderLayout.CENTER);
    setContent(createTitleBar());
    add(titleBar, BorderLayout.NORTH);

    setFocusable(true);

    // Only the exact parameter value "false" turns buffered painting off; a null or any other
    // value leaves it on.
    String enableBufferedPaint = ctx.getClientSession().getParameter(LaunchConfigKeys.dialogBufferEnable);
    if ("false".equals(enableBufferedPaint))
    {
      setBufferedPaint(false);
    }
    else
    {
      setBufferedPaint(true);
    }
  }

  /*
    Falls back to the position of this window in its owner frame, offset by 1000.
  */
  public int getPreferredIndex()
  {
    int preferredIndex = super.getPreferredIndex();

    // Any index other than -1 from the superclass is used as is.
    if (preferredIndex != -1)
    {
      return (preferredIndex);
    }

    DesktopPaneComponent ownerFrame = getOwnerFrame();

    if (ownerFrame == null)
    {
      // Here preferredIndex is -1, so a window without an owner frame reports -1.
      return (preferredIndex);
    }

    // Windows are ranked by their place in the owner frame, e.g. position 2 gives 1002; a window
    // the owner does not list gives -1.
    int zposition = ownerFrame.indexOfWindow(this);

    if (zposition == -1)
    {
      return (zposition);
    }

    return (1000 + zposition);
  }

  /**
   * Returns comp itself if it is a window, else the nearest InternalWindow up its logical parent
   * chain, or null when the chain ends without one.
   */
  public static InternalWindow findWindow(Component comp)
  {
    if (comp instanceof InternalWindow)
    {
      return (InternalWindow) comp;
    }

    Container pParent = ClientComponent.getLogicalParentOf(comp);

    while (pParent != null)
    {
      if (pParent instanceof InternalWindow)
      {
        return (InternalWindow) pParent;
      }

      pParent = ClientComponent.getLogicalParentOf(pParent);
    }

    return (null);
  }

  /**
   * Records the component so getContentPane returns it and places it in the centre.
   */
  protected void setContent(ClientComponent content)
  {
    contentPane = content;
    add(contentPane, BorderLayout.CENTER);
  }

  /**
   * Builds the component the constructor passes to setContent as the content pane: a flow layout
   * with mouse events off and a Style.LOCK background.
   */
  protected ClientComponent createTitleBar()
  {
    ClientComponent titleBar = new ClientComponent(getClient());
    titleBar.setLayout(new OrientedFlowLayout(0));
    titleBar.setMouseEventsDisabled(true);
    titleBar.setBackgroundPaint(Style.LOCK);
    return (titleBar);
  }

  public void setCloseVisible(boolean visible)
  {
    setButtonVisible(closeButton, visible);
  }

  public void setMaximizeVisible(boolean visible)
  {
    setButtonVisible(maximizeButton, visible);
  }

  public void setMinimizeVisible(boolean visible)
  {
    setButtonVisible(minimizeButton, visible);
  }

  /**
   * Only acts when the visibility differs; hiding a button that holds focus moves focus to the
   * window so it does not stay on a hidden component.
   */
  private void setButtonVisible(ActionComponent component, boolean visible)
  {
    if (!visible)
    {
      if (component.isVisible())
      {
        component.setVisible(false);

        if (getClientController().getFocusedComponent() == component)
        {
          getClientController().requestFocusOn(this, null);
        }
      }
    }
    else if (!component.isVisible())
    {
      component.setVisible(true);
    }
  }

  /**
   * No-op when unchanged. Locking clears the moved and resized flags and asks for a new layout;
   * unlocking only stores the flag.
   */
  public void setLocked(boolean locked)
  {
    if (this.locked == locked)
    {
      return;
    }

    this.locked = locked;

    if (this.locked)
    {
      moved = false;
      resized = false;
      notifyLayoutChanged();
    }
  }

  //---------------------------------------------------------------------------
  //  Window event handlers
  //---------------------------------------------------------------------------

  public void addListener(WindowStateListener listener)
  {
    // A listener already registered (by equals) is not added again, so each is told once per
    // event.
    if (listeners.contains(listener))
    {
      return;
    }

    listeners.addElement(listener);
  }

  public void removeListener(WindowStateListener listener)
  {
    listeners.removeElement(listener);
  }

  /**
   * Listeners run in registration order, each receiving the same event object, so one that
   * consumes it is seen by the caller's isConsumed check; IDs outside 2157 to 2164 reach no
   * callback.
   */
  protected void fireWindowEvent(ConsumableEvent event)
  {
    for (int i = 0; i < listeners.size(); i++)
    {
      WindowStateListener listener = (WindowStateListener) listeners.elementAt(i);

      switch (event.getID())
      {
        case 2157: // closing
        {
          listener.windowClosing(event);
          break;
        }
        case 2158: // closed
        {
          listener.windowClosed(event);
          break;
        }
        case 2159: // minimizing
        {
          listener.windowMinimizing(event);
          break;
        }
        case 2160: // minimized
        {
          listener.windowMinimized(event);
          break;
        }
        case 2161: // maximizing
        {
          listener.windowMaximizing(event);
          break;
        }
        case 2162: // maximized
        {
          listener.windowMaximized(event);
          break;
        }
        case 2163: // restoring
        {
          listener.windowRestoring(event);
          break;
        }
        case 2164: // restored
        {
          listener.windowRestored(event);
          break;
        }
      }
    }
  }

  public void setResizable(boolean value)
  {
    resizable = value;
  }

  public boolean isResizable()
  {
    return (resizable);
  }

  boolean isResized()
  {
    return (resized);
  }

  boolean isMoved()
  {
    return (moved);
  }

  public boolean isLocked()
  {
    return (locked);
  }

  /**
   * Records the new geometry as restoreBounds only while restored; AWT's setBounds goes through
   * reshape, so ordinary moves and resizes keep it current, while changes made when minimized or
   * maximized leave it alone.
   */
  public void reshape(int x, int y, int w, int h)
  {
    super.reshape(x, y, w, h);

    if (windowState == 3)
    {
      restoreBounds.x = x;
      restoreBounds.y = y;
      restoreBounds.width = w;
      restoreBounds.height = h;
    }
  }

  public ActionComponent getCloseButton()
  {
    return (closeButton);
  }

  public ClientComponent getTitleBar()
  {
    return (titleBar);
  }

  public RichLabel getIconLabel()
  {
    return (iconLabel);
  }

  public ActionComponent getMinimizeButton()
  {
    return (minimizeButton);
  }

  public ActionComponent getMaximizeButton()
  {
    return (maximizeButton);
  }

  public ClientComponent getContentPane()
  {
    return (contentPane);
  }

  public void setCloseIcon(ImageResource imgsrc)
  {
    closeButton.setImage(imgsrc, 0);
  }

  /**
   * While minimized the minimize button shows restoreIcon, so only the stored icon changes until
   * the next state change.
   */
  public void setMinimizeIcon(ImageResource imgsrc)
  {
    minimizeIcon = imgsrc;

    if (getState() != 1)
    {
      minimizeButton.setImage(imgsrc, 0);
    }
  }

  public void setMaximizeIcon(ImageResource imgsrc)
  {
    maximizeIcon = imgsrc;

    // While maximized the maximize button shows restoreIcon, so the new icon is only stored.
    if (getState() != 2)
    {
      maximizeButton.setImage(imgsrc, 0);
    }
  }

  public void setIconImage(ImageResource imgsrc)
  {
    iconLabel.setImage(imgsrc, 0);
  }

  public void setRestoreIcon(ImageResource imgsrc)
  {
    restoreIcon = imgsrc;

    // the restore icon replaces the button of the current state
    if (getState() == 2)
    {
      maximizeButton.setImage(imgsrc, 0);
    }
    else if (getState() == 1)
    {
      minimizeButton.setImage(imgsrc, 0);
    }
  }

  public void setTitle(String title)
  {
    titleLabel.setTextSilently(title);
  }

  public String getTitle()
  {
    return (titleLabel.getText());
  }

  public void bringToFront()
  {
    Container parent = getParent();

    // Only a parent implementing LayeredPaneOperations can reorder its children; otherwise nothing
    // happens.
    if ((parent == null) || !(parent instanceof LayeredPaneOperations))
    {
      return;
    }

    LayeredPaneOperations layeredPane = (LayeredPaneOperations)parent;
    layeredPane.moveToFront(this);
  }

  //---------------------------------------------------------------------------
  //  Focus event handlers
  //---------------------------------------------------------------------------

  public void activeGained(FocusChangeEvent ce)
  {
    super.activeGained(ce);
    // Becoming active raises the window above its siblings.
    bringToFront();
  }

  public void activeLost(FocusChangeEvent ce)
  {
    super.activeLost(ce);
  }

  //---------------------------------------------------------------------------
  //  Mouse event handlers
  //---------------------------------------------------------------------------

  public void mousePressed(MouseEvent e)
  {
    // ignore events already consumed elsewhere
    if (e.isConsumed())
    {
      return;
    }

    // Presses start nothing while maximized. On the title bar the press point becomes the move
    // anchor; on the window, a press over an edge adds bit 32 so mouseDragged resizes.
    if (ClientComponent.isLeftClick(e))
    {
      if ((e.getSource() == titleBar) && (windowState != 2))
      {
        dragOrigin = e.getPoint();
      }
      else if ((e.getSource() == this) && (windowState != 2))
      {
        if (hitArea != 0)
        {
          hitArea |= 32;
        }
      }
    }

    // Consumed events returned above without reaching the superclass.
    super.mousePressed(e);
  }

  public void mouseReleased(MouseEvent e)
  {
    // Ends any move or resize: clears the anchor and bit 32 (-33 has every bit but 32 set),
    // keeping the edge bits that match the pointer.
    dragOrigin = null;
    hitArea &= -33;
    super.mouseReleased(e);
  }

  public void mouseClicked(MouseEvent e)
  {
    // A title bar double click maximizes when the maximize button is shown, or restores a
    // maximized window; a minimized window is maximized too.
    if ((e.getSource() == titleBar) && (e.getClickCount() == 2))
    {
      if ((windowState != 2) && getMaximizeButton().isVisible())
      {
        maximize(true);
      }
      else if (windowState == 2)
      {

        restore(true);

      }
    }
  }

  public void mouseDragged(MouseEvent e)
  {
    Point originalPoint = e.getPoint();
    // The point stays in the source's coordinates but is pulled back so it lies inside the parent,
    // so drags beyond the parent do not push the window further out.
    Point point = convertToParent(originalPoint, (Container) e.getSource());

    // The left or top edge may come no closer than 5 pixels to the parent's right or bottom side.
    int leftOffset = 5;
    int topOffset = 5;

    if ((e.getSource() == titleBar) && (windowState != 2))
    {
      if (dragOrigin == null)
      {
        return;
      }

      // Moves by the pointer's offset from the press point, e.g. anchor (40, 10), pointer (70, 15)
      // and window at (100, 50) give (130, 55).
      int newx = getX() + point.x - dragOrigin.x;
      int newy = getY() + point.y - dragOrigin.y;

      if (newx > (getParent().getSize().width - leftOffset))
      {
        newx = getParent().getSize().width - leftOffset;
      }

      // Going left of zero is allowed unless layoutBounds ends before 5, in which case x becomes
      // layoutBounds.x + 5; y below is handled the same way.
      if ((newx < 0) &&
          ((super.layoutBounds.width + super.layoutBounds.x) < leftOffset))
      {
        newx = super.layoutBounds.x + leftOffset;
      }

      if (newy > (getParent().getSize().height - topOffset))
      {
        newy = getParent().getSize().height - topOffset;
      }

      if ((newy < 0) &&
          ((super.layoutBounds.height + super.layoutBounds.y) < topOffset))
      {
        newy = super.layoutBounds.y + topOffset;
      }

      setLocation(newx, newy);
      moved = true;
    }
    else if ((e.getSource() == this) && ((hitArea & 0x20) > 0))
    {
      int offset = 100; // minimum width while resizing

      int[] borders = getBorderHelper().getWidths();
      // Title bar height plus the border widths selected by Style.FONT_PLAIN and
      // Style.FONT_ITALIC: the least height a resize may leave.
      int decorationHeight = titleBar.getPreferredSize().height +
                             borders[Style.FONT_PLAIN] + borders[Style.FONT_ITALIC];

      Rectangle bounds = getBounds();
      Rectangle newBounds = new Rectangle(bounds.x, bounds.y, bounds.width,
                                          bounds.height);

      // Top edge: point.y is in window coordinates, so the top moves by point.y and the height
      // shrinks by the same amount, capped to keep decorationHeight. E.g. y 100, height 300,
      // decoration 40, point.y 290: capped to 260, giving y 360 and height 40.
      if ((hitArea & 1) > 0)
      {
        if ((bounds.height - decorationHeight) < point.y)
        {
          point.y = bounds.height - decorationHeight;
        }

        newBounds.y += point.y;

        if (newBounds.y <= (getParent().getSize().height - topOffset))
        {
          newBounds.height -= point.y;
        }
        else
        {
          newBounds.y = getParent().getSize().height - topOffset;
        }
      }
      else if ((hitArea & 2) > 0)
      {
        // Bottom edge: the pointer row becomes the last row, e.g. point.y 199 gives height 200,
        // never below decorationHeight.
        newBounds.height = point.y + 1;

        if (newBounds.height < decorationHeight)
        {
          newBounds.height = decorationHeight;
        }

        // A window above the parent's top is stretched so its bottom reaches y 5.
        if ((newBounds.y < 0) &&
            ((newBounds.height + newBounds.y) < topOffset))
        {
          newBounds.height = topOffset - newBounds.y;
        }
      }

      // Left and right edges follow the top and bottom logic with 100 as the minimum width.
      if ((hitArea & 8) > 0)
      {
        if ((bounds.width - offset) < point.x)
        {
          point.x = bounds.width - offset;
        }

        newBounds.x += point.x;

        if (newBounds.x <= (getParent().getSize().width - leftOffset))
        {
          newBounds.width -= point.x;
        }
        else
        {
          newBounds.x = getParent().getSize().width - leftOffset;
        }
      }
      else if ((hitArea & 4) > 0)
      {
        newBounds.width = point.x + 1;

        if (newBounds.width < offset)
        {
          newBounds.width = offset;
        }

        if ((newBounds.x < 0) &&
            ((newBounds.width + newBounds.x) < leftOffset))
        {
          newBounds.width = leftOffset - newBounds.x;
        }
      }

      // Flags record whether this drag moved or resized the window.
      if ((newBounds.x != bounds.x) || (newBounds.y != bounds.y))
      {
        moved = true;
      }

      if ((newBounds.width != bounds.width) ||
          (newBounds.height != bounds.height))
      {
        resized = true;
      }

      setBounds(newBounds.x, newBounds.y, newBounds.width, newBounds.height);
      notifyLayoutChanged();
      repaint();
    }

    super.mouseDragged(e);
  }

  private void updateHitArea(MouseEvent e)
  {
    // Drag in progress
    if ((hitArea & 0x20) > 0)
    {
      return;
    }

    Insets insets = getInsets();

    // within three pixels of the edge is enough to count as a hit
    Insets bounds = new Insets(insets.top + 3, insets.left + 3, insets.bottom + 3, insets.right + 3);

    // E.g. insets of 4 on a 200 by 100 window: top when y <= 7, bottom when y >= 93, left when x
    // <= 7, right when x >= 193; corners get the sum of two edge bits.
    if (e.getY() <= bounds.top)
    {
      if (e.getX() <= bounds.left)
      {
        setHitArea(9);
      }
      else if (e.getX() >= (getSize().width - bounds.right))
      {
        setHitArea(5);
      }
      else
      {
        setHitArea(1);
      }
    }
    else if (e.getY() >= (getSize().height - bounds.bottom))
    {
      if (e.getX() <= bounds.left)
      {
        setHitArea(10);
      }
      else if (e.getX() >= (getSize().width - bounds.right))
      {
        setHitArea(6);
      }
      else
      {
        setHitArea(2);
      }
    }
    else if (e.getX() <= bounds.left)
    {
      setHitArea(8);
    }
    else if (e.getX() >= (getSize().width - bounds.right))
    {
      setHitArea(4);
    }
    else
    {
      setHitArea(0);
    }
  }

  public void mouseMoved(MouseEvent e)
  {
    // Over the window the edge is recomputed; over the title bar the move area is set unless a
    // resize is running or the window is maximized.
    if (e.getSource() == this)
    {
      updateHitArea(e);
    }
    else if ((e.getSource() == titleBar) && ((hitArea & 0x20) == 0) && (windowState != 2))
    {
      setHitArea(16);
    }

    super.mouseMoved(e);
  }

  public void mouseExited(MouseEvent e)
  {
    // Leaving the title bar clears the area unless resizing; leaving the window recomputes it from
    // the exit point.
    if (e.getSource() == titleBar)
    {
      if ((hitArea & 0x20) == 0)
      {
        setHitArea(0);
      }
    }
    else if (e.getSource() == this)
    {
      updateHitArea(e);
    }

    super.mouseExited(e);
  }

  public void maximize(boolean fireEvent)
  {
    // A listener that consumes "maximizing" stops the change; with fireEvent false no events fire
    // and nothing can veto.
    if (fireEvent)
    {
      ConsumableEvent wEvent = new ConsumableEvent(this,
                              2161);
      fireWindowEvent(wEvent);

      if (wEvent.isConsumed())
      {
        return;
      }
    }

    // saveRestoreBounds must run before windowState changes, because what it saves depends on the
    // old state; the bounds themselves are not changed here.
    previousState = windowState;
    saveRestoreBounds();
    windowState = 2;
    maximizeButton.setImage(restoreIcon, 0);
    minimizeButton.setImage(minimizeIcon, 0);
    notifyLayoutChanged();

    if (fireEvent)
    {
      fireWindowEvent(new ConsumableEvent(this, 2162));
    }
  }

  public void minimize(boolean fireEvent)
  {
    if (fireEvent)
    {
      ConsumableEvent wEvent = new ConsumableEvent(this,
                              2159);
      fireWindowEvent(wEvent);

      if (wEvent.isConsumed())
      {
        return;
      }
    }

    // The window is set to restoreBounds before it is marked minimized.
    saveRestoreBounds();

    setBounds(restoreBounds);
    windowState = 1;
    minimizeButton.setImage(restoreIcon, 0);
    maximizeButton.setImage(maximizeIcon, 0);
    notifyLayoutChanged();

    if (fireEvent)
    {
      fireWindowEvent(new ConsumableEvent(this, 2160));
    }
  }

  public void restore(boolean fireEvent)
  {
    if (fireEvent)
    {
      ConsumableEvent wEvent = new ConsumableEvent(this,
                              2163);
      fireWindowEvent(wEvent);

      if (wEvent.isConsumed())
      {
        return;
      }
    }

    // Bounds are set after windowState becomes 3, so later moves while restored update
    // restoreBounds through reshape.
    saveRestoreBounds();
    windowState = 3;
    maximizeButton.setImage(maximizeIcon, 0);
    minimizeButton.setImage(minimizeIcon, 0);

    setBounds(restoreBounds);
    notifyLayoutChanged();

    if (fireEvent)
    {
      fireWindowEvent(new ConsumableEvent(this, 2164));
    }
  }

  public void fireWindowClosed()
  {
    // Sends only the "closed" event; the close button sends only "closing", and the window never
    // removes itself here.
    fireWindowEvent(new ConsumableEvent(this, 2158));
  }

  // 1 = minimized, 2 = maximized, 3 = restored
  public int getState()
  {
    return (windowState);
  }

  private void saveRestoreBounds()
  {
    // Nothing is saved before the window has bounds, so restoreBounds keeps its zero size.
    if ((getBounds() == null) || getBounds().equals(new Rectangle(0, 0, 0, 0)))
    {
      return;
    }

    // A maximized position is not stored as the place to return to.
    if (windowState != 2)
    {
      restoreBounds.x = getX();
      restoreBounds.y = getY();
    }

    // A first save with no recorded size falls back to the preferred size.
    if ((restoreBounds.height == 0) && (restoreBounds.width == 0))
    {
      restoreBounds.height = getPreferredSize().height;
      restoreBounds.width = getPreferredSize().width;
    }

    // Restored windows save their full size; minimized ones only the width, keeping the earlier
    // height.
    if (windowState == 3)
    {
      restoreBounds.height = getBounds().height;
      restoreBounds.width = getBounds().width;
    }
    else if (windowState == 1)
    {
      restoreBounds.width = getBounds().width;
    }
  }

  //---------------------------------------------------------------------------
  //  Action event handlers
  //---------------------------------------------------------------------------

  public void actionPerformed(ActionEvent ae)
  {
    // The minimize button toggles between minimized and restored.
    if (ae.getSource() == minimizeButton)
    {
      if (windowState == 1)
      {
        restore(true);
      }
      else
      {
        minimize(true);
      }
    }

    if (ae.getSource() == maximizeButton)
    {
      if (windowState == 2)
      {
        // return to the state before maximizing unless the client is busy
        if (getClient().isBusy())
        {
          restore(true);
        }
        else
        {
          // A window maximized from minimized goes back to minimized; previousState is cleared on
          // the way.
          if (previousState == 1)
          {
            previousState = 0;
            minimize(true);
          }
          else
          {
            restore(true);
          }
        }
      }
      else
      {
        maximize(true);
      }
    }
    else if (ae.getSource() == closeButton)
    {
      // Close only announces "closing"; listeners decide what follows.
      fireWindowEvent(new ConsumableEvent(this, 2157));
    }
  }

  /**
   * Sets the cursor without touching savedCursor, so resize cursors are temporary; null restores
   * savedCursor.
   */
  private void applyCursor(Cursor cursor)
  {
    if (cursor == null)
    {
      super.setCursor(savedCursor);
    }
    else
    {
      super.setCursor(cursor);
    }
  }

  public void setCursor(Cursor cursor)
  {
    // Public cursor changes are remembered for applyCursor(null).
    savedCursor = cursor;
    super.setCursor(cursor);
  }

  public String formatValue(Object value)
  {
    // Labels for the title bar parts; anything else gets an empty string.
    String formatText = "";

    if (value == closeButton)
    {
      formatText = "Close Button";
    }
    else if (value == minimizeButton)
    {
      formatText = "Minimize Button";
    }
    else if (value == maximizeButton)
    {
      formatText = "Maximize Button";
    }
    else if (value == titleBar)
    {
      formatText = "Titlebar";
    }

    return (formatText);
  }

  private void setHitArea(int newArea)
  {
    // A non-resizable window accepts only area 0 or values with the title bar bit, so edges never
    // show resize cursors or start a resize.
    if (!resizable && (newArea != 0) && ((newArea & 16) == 0))
    {
      return;
    }

    hitArea = newArea;

    // Both cursors are reset first so only the new area's cursor remains; area 0 and values
    // without a case keep the defaults.
    titleBar.setCursor(Cursor.getDefaultCursor());

    applyCursor(null);

    switch (hitArea)
    {
      case (1):
      {
        applyCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
        break;
      }
      case (2):
      {
        applyCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
        break;
      }
      case (8):
      {
        applyCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
        break;
      }
      case (4):
      {
        applyCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        break;
      }
      case (9):
      {
        applyCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
        break;
      }
      case (5):
      {
        applyCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
        break;
      }
      case (10):
      {
        applyCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
        break;
      }
      case (6):
      {
        applyCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        break;
      }
      case (16):
      {
        // The move cursor goes on the title bar, not the window.
        titleBar.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        break;
      }
    }
  }

  /**
   * Sums the locations of cParent and its ancestors up to this window's parent (which must be in
   * that chain) to place s in parent coordinates, then shifts s by how far that lies outside the
   * parent. E.g. a parent x of -20 adds 20 to s.x; x 520 in a 500-wide parent subtracts 20. The
   * returned point is s itself, changed in place.
   */
  private Point convertToParent(Point s, Container cParent)
  {
    Point point = s;
    Component thisparent = getParent();
    Point locationPoint = new Point(s.x, s.y);

    while (cParent != thisparent)
    {
      locationPoint.x += cParent.getLocation().x;
      locationPoint.y += cParent.getLocation().y;
      cParent = cParent.getParent();
    }

    if (locationPoint.x < 0)
    {
      point.x -= locationPoint.x;
    }

    if (locationPoint.y < 0)
    {
      point.y -= locationPoint.y;
    }

    if (locationPoint.x > thisparent.getSize().width)
    {
      point.x -= locationPoint.x - thisparent.getSize().width;
    }

    if (locationPoint.y > thisparent.getSize().height)
    {
      point.y -= locationPoint.y - thisparent.getSize().height;
    }

    return (point);
  }
}
