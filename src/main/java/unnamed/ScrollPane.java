/*
 * A scrolling container built from a viewport, optional row and column header panels, a vertical
 * and a horizontal scroll bar and two corner components, each added under a string constraint that
 * ScrollLayout places. Scrolling a rectangle into view is applied to the viewport and to each
 * header so they stay aligned. Mouse wheel events are enabled and read through reflection; they
 * are turned on while the vertical scroll bar is shown and the pane is displayed, and each wheel
 * event queues a ReflowTask that moves the vertical scroll bar. A ScrollSync tied to the session's
 * sync context is attached at construction.
 */
package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.util.PlatformInfo;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

public class ScrollPane extends ClientComponent implements ComponentListener
{
    /**
     * Starts at 20 and the horizontal one at 30, but the constructor overwrites both with its
     * arguments.
     */
    private int verticalScrollBarPolicy;
    private int horizontalScrollBarPolicy;
    private boolean wheelEnabled;
    private ClientComponent lowerRightCorner;
    private ClientComponent upperRightCorner;
    private ScrollPanel viewport;
    private ScrollPanel rowHeader;
    protected ScrollPanel columnHeader;
    private ScrollBar horizontalScrollBar;
    private ScrollBar verticalScrollBar;
    private ScrollSync scrollController;
    private boolean scrollbarsAlwaysVisible = false;
    /**
     * Static, so one reflection failure turns wheel handling off for every ScrollPane in the
     * process.
     */
    private static boolean wheelSupported = true;
    private boolean scrollLocked = false;
    /**
     * Tracks whether wheel events are currently enabled, so addNotify and removeNotify only toggle
     * when needed.
     */
    private boolean wheelListening = false;
    /**
     * Set by markDirty; isLayoutCurrent reports its inverse.
     */
    boolean dirty;
    static Class class$java$awt$AWTEvent;
    static Class class$java$awt$event$MouseEvent;
    
    public ScrollPane(final ClientContext clientContext, final Component component, final int verticalScrollBarPolicy, final int horizontalScrollBarPolicy) {
        super(clientContext);
        this.verticalScrollBarPolicy = 20;
        this.horizontalScrollBarPolicy = 30;
        this.wheelEnabled = true;
        // The layout is installed first so the constrained add calls that follow are placed by
        // ScrollLayout.
        this.setLayout(new ScrollLayout());
        // Runs before any scroll bar exists; later visibility changes of the vertical bar switch
        // wheel events on and off.
        this.enableWheelEvents(true);
        this.setVerticalScrollBarPolicy(verticalScrollBarPolicy);
        this.setHorizontalScrollBarPolicy(horizontalScrollBarPolicy);
        // The viewport is created before setViewportView so that call finds one ready.
        this.setViewport(this.createViewport());
        this.setVerticalScrollBar(this.createVerticalScrollBar());
        this.setHorizontalScrollBar(this.createHorizontalScrollBar());
        this.lowerRightCorner = new ClientComponent(clientContext);
        this.upperRightCorner = new ClientComponent(clientContext);
        this.add(this.lowerRightCorner, "LOWER_RIGHT_CORNER");
        this.add(this.upperRightCorner, "UPPER_RIGHT_CORNER");
        this.upperRightCorner.getBorderHelper().setColors(new Color[] { Color.gray, Color.gray, Color.gray, Color.gray });
        // Gray on all four sides, but only the fourth width entry is non-zero, so a single
        // one-pixel line is drawn.
        this.upperRightCorner.getBorderHelper().setWidths(new int[] { 0, 0, 0, 1 });
        if (component != null) {
            this.setViewportView(component);
        }
        // The cast requires the session to be a ClientSessionImpl, otherwise construction fails
        // with ClassCastException.
        this.scrollController = new ScrollSync(((ClientSessionImpl)clientContext.getClientSession()).getScrollSyncContext());
        this.scrollController.attach(this);
    }
    
    public void setWheelEnabled(final boolean wheelEnabled) {
        this.wheelEnabled = wheelEnabled;
    }
    
    public boolean isWheelEnabled() {
        return this.wheelEnabled;
    }
    
    public void setScrollLocked(final boolean scrollLocked) {
        this.scrollLocked = scrollLocked;
    }
    
    public boolean isScrollLocked() {
        return this.scrollLocked;
    }
    
    /**
     * Focus goes to the viewed component when it can take it, else stays on the pane.
     */
    protected Component getFocusDelegate() {
        final Component view = this.getViewport().getView();
        if (view != null && view.isFocusTraversable()) {
            return view;
        }
        return this;
    }
    
    public void requestFocusFrom(final InputEvent inputEvent) {
        final Component view = this.getViewport().getView();
        // A non-focusable or missing view leaves focus handling to ClientComponent.
        if (view != null && view.isFocusTraversable()) {
            if (view instanceof ClientComponent) {
                ((ClientComponent)view).requestFocusFrom(inputEvent);
            }
            else {
                view.requestFocus();
            }
        }
        else {
            super.requestFocusFrom(inputEvent);
        }
    }
    
    public void setLayout(final LayoutManager layoutManager) {
        // Any other layout manager is ignored silently, so ScrollLayout stays in place.
        if (layoutManager == null || layoutManager instanceof ScrollLayout) {
            super.setLayout(layoutManager);
        }
    }
    
    public void markDirty() {
        this.dirty = true;
    }

    public boolean isLayoutCurrent() {
        return !this.dirty;
    }
    
    public void setScrollbarsAlwaysVisible(final boolean scrollbarsAlwaysVisible) {
        this.scrollbarsAlwaysVisible = scrollbarsAlwaysVisible;
    }
    
    public boolean isScrollbarsAlwaysVisible() {
        return this.scrollbarsAlwaysVisible;
    }
    
    public int getHorizontalScrollBarPolicy() {
        return this.horizontalScrollBarPolicy;
    }
    
    public int getVerticalScrollBarPolicy() {
        return this.verticalScrollBarPolicy;
    }
    
    public void setVerticalScrollBarPolicy(final int verticalScrollBarPolicy) {
        this.verticalScrollBarPolicy = verticalScrollBarPolicy;
        this.notifyLayoutChanged();
    }
    
    public void scrollComponentToVisible(Component parent) {
        // Only components inside this pane can be scrolled to, and the view itself needs no
        // scrolling.
        if (!this.isAncestorOf(parent)) {
            return;
        }
        final Rectangle bounds = parent.getBounds();
        if (parent == this.getViewport().getView()) {
            return;
        }
        // translate the bounds into the coordinate space of the viewport's view
        while (parent.getParent() != this.getViewport().getView()) {
            parent = parent.getParent();
            // Reaching the top without meeting the view means the component is not under it, so
            // nothing scrolls.
            if (parent == null) {
                return;
            }
            // Example: a component at (5, 10) in a panel at (20, 30) directly inside the view ends
            // with bounds at (25, 40).
            bounds.x += parent.getBounds().x;
            bounds.y += parent.getBounds().y;
        }
        // Subtracting the view offset turns view coordinates into the coordinates
        // scrollRectToVisible expects.
        bounds.x -= this.getViewport().getViewOffset().x;
        bounds.y -= this.getViewport().getViewOffset().y;
        this.scrollRectToVisible(bounds);
    }
    
    public void scrollRectToVisible(final Rectangle rectangle) {
        this.getViewport().scrollToRect(rectangle);
        if (this.getRowHeader() != null) {
            this.getRowHeader().scrollToRect(rectangle);
        }
        if (this.getColumnHeader() != null) {
            this.getColumnHeader().scrollToRect(rectangle);
        }
    }
    
    public void setHorizontalScrollBarPolicy(final int horizontalScrollBarPolicy) {
        this.horizontalScrollBarPolicy = horizontalScrollBarPolicy;
        this.notifyLayoutChanged();
    }
    
    // mouse wheel events exist only from JVM 1.4 on, so they are reached through reflection
    private void enableWheelEvents(final boolean wheelListening) {
        // Below JVM 1.4 the flag is cleared, so later calls and processEvent skip wheel handling.
        if (ScrollPane.wheelSupported && PlatformInfo.isJvmPlus("1.4")) {
            try {
                // The flag is recorded before the reflective lookup, so it stays set even when the
                // lookup fails.
                this.wheelListening = wheelListening;
                final Field field = ((ScrollPane.class$java$awt$AWTEvent == null) ? (ScrollPane.class$java$awt$AWTEvent = class$("java.awt.AWTEvent")) : ScrollPane.class$java$awt$AWTEvent).getField("MOUSE_WHEEL_EVENT_MASK");
                if (wheelListening) {
                    // MOUSE_WHEEL_EVENT_MASK is a static field, so the argument passed to getLong
                    // is ignored.
                    this.enableEvents(field.getLong(ScrollPane.class$java$awt$AWTEvent));
                }
                else {
                    this.disableEvents(field.getLong(ScrollPane.class$java$awt$AWTEvent));
                }
            }
            catch (Exception ex) {
                // Any failure disables wheel support for all panes from now on.
                ex.printStackTrace();
                ScrollPane.wheelSupported = false;
            }
        }
        else {
            ScrollPane.wheelSupported = false;
        }
    }
    
    protected void processEvent(final AWTEvent awtEvent) {
        if (!ScrollPane.wheelSupported) {
            super.processEvent(awtEvent);
            return;
        }
        if (awtEvent instanceof MouseEvent) {
            try {
                // Wheel events are handled when the client is not interactive, or when it is and
                // this pane is enabled.
                if (awtEvent.getID() == ((ScrollPane.class$java$awt$event$MouseEvent == null) ? (ScrollPane.class$java$awt$event$MouseEvent = class$("java.awt.event.MouseEvent")) : ScrollPane.class$java$awt$event$MouseEvent).getField("MOUSE_WHEEL").getInt((ScrollPane.class$java$awt$event$MouseEvent == null) ? (ScrollPane.class$java$awt$event$MouseEvent = class$("java.awt.event.MouseEvent")) : ScrollPane.class$java$awt$event$MouseEvent) && (!this.getClient().isInteractive() || (this.getClient().isInteractive() && this.isEnabled()))) {
                    final ClientComponent modalComponent = this.getClientModel().getModalComponent();
                    // While a modal component is up, only panes inside it react to the wheel.
                    if (modalComponent == null || modalComponent.isAncestorOf2(this)) {
                        final int wheelRotation = (int)awtEvent.getClass().getMethod("getWheelRotation", (Class[])null).invoke(awtEvent, (Object[])null);
                        final ScrollBar verticalScrollBar = this.getVerticalScrollBar();
                        // Example: a rotation of -1 with a unit increment of 16 queues a move of
                        // -64; the update runs later on the UI update queue.
                        this.getClient().getUiUpdateQueue().invokeLater(new ReflowTask(this, verticalScrollBar, 4 * wheelRotation * verticalScrollBar.getUnitIncrement()));
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                ScrollPane.wheelSupported = false;
            }
        }
        // Every event, wheel or not, still reaches the superclass.
        super.processEvent(awtEvent);
    }
    
    public ScrollBar createHorizontalScrollBar() {
        // 1 marks the horizontal bar and 2 the vertical one for ProportionalLayout.
        return new ProportionalLayout(this, this.getClient(), 1);
    }
    
    public ScrollBar getHorizontalScrollBar() {
        return this.horizontalScrollBar;
    }
    
    private void setHorizontalScrollBar(final ScrollBar horizontalScrollBar) {
        // Unlike the vertical bar, the horizontal bar gets no component listener, so its
        // visibility never affects wheel events.
        this.add(this.horizontalScrollBar = horizontalScrollBar, "HORIZONTAL_SCROLLBAR");
        this.notifyLayoutChanged();
        this.repaint();
    }
    
    public ScrollBar createVerticalScrollBar() {
        return new ProportionalLayout(this, this.getClient(), 2);
    }
    
    public ScrollBar getVerticalScrollBar() {
        return this.verticalScrollBar;
    }
    
    public void setVerticalScrollBar(final ScrollBar verticalScrollBar) {
        this.add(this.verticalScrollBar = verticalScrollBar, "VERTICAL_SCROLLBAR");
        // Listening lets componentShown and componentHidden switch wheel events with this bar's
        // visibility.
        verticalScrollBar.addComponentListener(this);
        this.notifyLayoutChanged();
        this.repaint();
    }
    
    public void componentResized(final ComponentEvent componentEvent) {
    }
    
    public void componentMoved(final ComponentEvent componentEvent) {
    }
    
    public void componentShown(final ComponentEvent componentEvent) {
        if (componentEvent.getSource() == this.verticalScrollBar) {
            this.enableWheelEvents(true);
        }
    }
    
    public void componentHidden(final ComponentEvent componentEvent) {
        if (componentEvent.getSource() == this.verticalScrollBar) {
            this.enableWheelEvents(false);
        }
    }
    
    protected ScrollPanel createViewport() {
        return new ScrollPanel(this.getClient());
    }
    
    public ScrollPanel getViewport() {
        return this.viewport;
    }
    
    public void setViewport(final ScrollPanel viewport) {
        this.viewport = viewport;
        // A null viewport is stored but not added.
        if (viewport != null) {
            this.add(viewport, "VIEWPORT");
        }
        this.notifyLayoutChanged();
        this.repaint();
    }
    
    public void setViewportView(final Component view) {
        if (this.getViewport() == null) {
            // Creates a viewport on demand so a view can be set after setViewport(null).
            this.setViewport(this.createViewport());
        }
        this.getViewport().setView(view);
    }
    
    public ScrollPanel getRowHeader() {
        return this.rowHeader;
    }
    
    public void setRowHeader(final ScrollPanel rowHeader) {
        final ScrollPanel previous = this.getRowHeader();
        this.rowHeader = rowHeader;
        // A non-null header is added under ROW_HEADER; passing null removes the previous one.
        if (rowHeader != null) {
            this.add(rowHeader, "ROW_HEADER");
        }
        else if (previous != null) {
            this.remove(previous);
        }
        this.notifyLayoutChanged();
        this.repaint();
    }
    
    public void setRowHeaderView(Component view) {
        if (this.getRowHeader() == null) {
            // Headers reuse createViewport, so they behave like the main viewport.
            this.setRowHeader(this.createViewport());
        }
        this.getRowHeader().setView(view);
    }
    
    public ScrollPanel getColumnHeader() {
        return this.columnHeader;
    }
    
    public void setColumnHeader(final ScrollPanel columnHeader) {
        final ScrollPanel previous = this.getColumnHeader();
        this.columnHeader = columnHeader;
        if (columnHeader != null) {
            this.add(columnHeader, "COLUMN_HEADER");
        }
        else if (previous != null) {
            this.remove(previous);
        }
        this.notifyLayoutChanged();
        this.repaint();
    }
    
    public void setColumnHeaderView(Component view) {
        if (this.getColumnHeader() == null) {
            this.setColumnHeader(this.createViewport());
        }
        this.getColumnHeader().setView(view);
    }
    
    protected void addImpl(final Component view, final Object o, final int index) {
        synchronized (this.getTreeLock()) {
            // An add without a constraint sets the viewport's view instead of adding a child; with
            // no viewport the component is dropped.
            if (o == null) {
                if (this.viewport != null) {
                    this.viewport.setView(view);
                }
            }
            else {
                super.addImpl(view, o, index);
            }
        }
    }
    
    public void addNotify() {
        // Wheel events are enabled on display only when not already on and the vertical bar is
        // visible.
        if (!this.wheelListening && this.verticalScrollBar != null && this.verticalScrollBar.isVisible()) {
            this.enableWheelEvents(true);
        }
        super.addNotify();
    }
    
    public void removeNotify() {
        // Turned off on removal so a detached pane does not receive wheel events.
        if (this.wheelListening) {
            this.enableWheelEvents(false);
        }
        super.removeNotify();
    }
    
    public void setFocusBlocked(final boolean focusBlocked) {
        super.setFocusBlocked(focusBlocked);
        if (this.getViewport() != null) {
            final Component view = this.getViewport().getView();
            // The blocked state is passed on only when the view is a RichLabel.
            if (view instanceof RichLabel) {
                ((RichLabel)view).setFocusBlocked(focusBlocked);
            }
        }
    }
    
    /**
     * Turns a missing class into NoClassDefFoundError, so a failed lookup is reported as an Error
     * rather than a checked exception.
     */
    static Class class$(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
