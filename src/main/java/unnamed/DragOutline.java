/*
 * Provides an overlay component that stands for either a dragged item or a drop-target highlight
 * on a LayeredContainer's layered pane. The factories register a panel bridge for it and place it
 * there: as the pinned item when dragging, or as the floating item when it marks a drop target.
 * While the drag runs, moveDrag moves it with the pointer, hit-tests the enclosing panel for a
 * drop target, and auto-scrolls scroll panels near their edges by sending synthetic press and
 * release events to the scroll bar buttons. drop notifies the source's DragDropListener children
 * of the drag end and the floating target's children of the drop; it and finishDrag clear both the
 * pinned and floating items. As a ComponentListener on scrolled content, it re-checks the drop
 * target when content moves under a pointer that stays still.
 */
package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.PanelBridge;
import com.obnonor.client.xml.DocumentHandler;
import com.obnonor.util.PlatformInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class DragOutline extends ClientComponent implements ComponentListener {
    /**
     * Location in layered-pane coordinates right after creation; drag offsets and new positions
     * are measured from here.
     */
    private Point startLocation;
    /**
     * Point inside the source where the pointer was pressed; subtracting it keeps the grab offset
     * while the outline moves.
     */
    private Point pressPoint;
    private RenderableLayer source;
    /**
     * Set while solid mode paints the source overlay, so a nested paint call returns at once.
     */
    private boolean painting;
    private Component sourceComponent;
    /**
     * First child of the scroll panel being auto-scrolled; this outline listens to its moves.
     */
    private Component scrolledComponent;
    /**
     * Screen location of the source at creation, used to measure how far the source has moved on
     * screen since then.
     */
    private Point originOnScreen;
    private Vector payload;
    /**
     * Set only by finishDrag; drop leaves it unchanged.
     */
    private boolean dropped;
    /**
     * 1 paints only the normal outline, 2 paints the source overlay, 3 paints the source
     * background; any other value paints like 1.
     */
    private int dragMode;
    private boolean macOS;
    private ScrollBar horizontalScroller;
    private ScrollBar verticalScroller;
    private ActionComponent horizontalPress;
    private ActionComponent verticalPress;
    /**
     * Blocks vertical auto-scroll only; horizontal scrolling still works.
     */
    private boolean scrollSuppressed;
    
    private DragOutline(final ClientContext clientContext) {
        super(clientContext);
        this.painting = false;
        this.payload = null;
        this.dropped = false;
        this.dragMode = 1;
        this.macOS = false;
        this.horizontalScroller = null;
        this.verticalScroller = null;
        this.horizontalPress = null;
        this.verticalPress = null;
        this.scrollSuppressed = false;
        this.setBackgroundPaint(Style.LOCK);
        this.setMouseEventsDisabled(true);
        this.setDragEnabled(false);
        this.setSelectable(false);
        // The platform flag decides in paintBorder whether XOR mode is used.
        this.macOS = PlatformInfo.isMacOSX();
    }
    
    private static DragOutline createFromComponent(final ClientComponent clientComponent, final Point point, final boolean b, final int n) {
        // The component serves as both the source component and the layer to render, and the
        // outline takes its own size and screen location.
        return createOutline(clientComponent, clientComponent, point, b, clientComponent.findEnclosingPanel(), clientComponent.getSize(), clientComponent.getLocationOnScreen(), n, null);
    }
    
    public static DragOutline createDragging(final ClientComponent clientComponent, final Point point, final int n) {
        return createFromComponent(clientComponent, point, true, n);
    }
    
    public static DragOutline createForComponent(final ClientComponent clientComponent) {
        // A drop outline ignores the mode argument because createOutline reads it only when
        // dragging.
        return createFromComponent(clientComponent, new Point(0, 0), false, -1);
    }
    
    public static DragOutline createOutline(final Component sourceComponent, final RenderableLayer source, final Point pressPoint, final boolean b, final LayeredContainer layeredContainer, final Dimension dimension, final Point location, final int n, final Vector payload) {
        final DragOutline dragOutline = new DragOutline(layeredContainer.getClient());
        dragOutline.source = source;
        dragOutline.payload = payload;
        dragOutline.sourceComponent = sourceComponent;
        final PanelBridge panelBridge = new PanelBridge();
        final ClientSessionImpl clientSessionImpl = (ClientSessionImpl)layeredContainer.getClient().getClientSession();
        // The bridge element is named "dragOutline" or "dropOutline", and that element supplies
        // the dragMode attribute below.
        panelBridge.configureWithExistingComponent(layeredContainer.getClient().getClientSession(), dragOutline, b ? "dragOutline" : "dropOutline", null);
        clientSessionImpl.getBridgeManager().registerBridge(panelBridge);
        ((DocumentHandler)clientSessionImpl.getDocumentProvider()).getUiContentHandler().removeHandlerForPeer(dragOutline);
        if (b) {
            dragOutline.dragMode = n;
            // A mode of -1 means the element's dragMode attribute decides; an unknown attribute
            // leaves -1, which paint treats like outline mode.
            if (dragOutline.dragMode == -1) {
                final String attribute = panelBridge.getElement().getAttribute("dragMode");
                if ("solid".equals(attribute)) {
                    dragOutline.dragMode = 2;
                }
                else if (ElementAttributes.DRAG_MODE_BACKGROUND.equals(attribute)) {
                    dragOutline.dragMode = 3;
                }
                else if ("outline".equals(attribute)) {
                    dragOutline.dragMode = 1;
                }
            }
        }
        dragOutline.setSize(dimension);
        if (b) {
            layeredContainer.setPinnedItem(dragOutline);
        }
        else {
            layeredContainer.setFloatingItem(dragOutline);
        }
        // The caller's Point object itself is moved into pane coordinates, e.g. screen (300,200)
        // with the pane at (100,50) becomes (200,150).
        final Point point = location;
        final Point location2 = layeredContainer.getLayeredPane().getLocationOnScreen();
        point.x -= location2.x;
        point.y -= location2.y;
        dragOutline.setLocation(point.x, point.y);
        dragOutline.startLocation = dragOutline.getLocation();
        dragOutline.pressPoint = pressPoint;
        dragOutline.originOnScreen = sourceComponent.getLocationOnScreen();
        return dragOutline;
    }
    
    @Override
    public void paint(final Graphics graphics) {
        // Ignores nested calls made while the solid overlay is painting.
        if (this.painting) {
            return;
        }
        if (this.dragMode != 1) {
            if (this.dragMode == 2) {
                this.painting = true;
                this.source.paintOverlay(graphics);
                this.painting = false;
            }
            else if (this.dragMode == 3) {
                this.source.paintBackground(graphics);
            }
        }
        super.paint(graphics);
    }
    
    @Override
    protected void paintBorder(final Graphics graphics) {
        // Outside macOS the border is XORed with white so it shows over any colour; setPaintMode
        // afterwards restores normal painting for later drawing on this Graphics.
        if (!this.macOS) {
            graphics.setXORMode(Color.white);
        }
        super.paintBorder(graphics);
        graphics.setPaintMode();
    }
    
    /**
     * Gives how far the outline has moved since creation, e.g. start (200,150) and now (230,140)
     * give (30,-10).
     */
    public Point getDragOffset() {
        final Point point = new Point();
        point.x = this.getLocation().x - this.startLocation.x;
        point.y = this.getLocation().y - this.startLocation.y;
        return point;
    }
    
    /**
     * Takes the pointer in source coordinates and adds how far the source has moved on screen
     * since creation, so the pointer stays correct if the source scrolls mid-drag. For example,
     * start (200,150), press (10,5) and pointer (40,25) with the source unmoved put the outline at
     * (230,170).
     */
    public void moveDrag(final int n, final int n2) {
        final ClientComponent enclosingPanel = this.findEnclosingPanel();
        if (enclosingPanel == null) {
            return;
        }
        final Point locationOnScreen = this.sourceComponent.getLocationOnScreen();
        locationOnScreen.x -= this.originOnScreen.x;
        locationOnScreen.y -= this.originOnScreen.y;
        final int n3 = n + locationOnScreen.x;
        final int n4 = n2 + locationOnScreen.y;
        this.setLocation(this.startLocation.x + n3 - this.pressPoint.x, this.startLocation.y + n4 - this.pressPoint.y);
        // The hit test uses the pointer position itself, not the outline corner, shifted by the
        // panel insets.
        this.updateDropTarget(enclosingPanel, this.startLocation.x + n3 + enclosingPanel.getInsets().left, this.startLocation.y + n4 + enclosingPanel.getInsets().top);
        // When no edge scroll applies, any held scroll button is released, so leaving the edge
        // zone stops scrolling.
        if (!this.scrollAtEdge(enclosingPanel, this.startLocation.x + n3 + enclosingPanel.getInsets().left, this.startLocation.y + n4 + enclosingPanel.getInsets().top)) {
            this.releaseScrollers();
        }
    }
    
    public void onMouseDrag(final MouseEvent mouseEvent) {
        // Each call notifies every listener child of a drag start, passing the press point and
        // payload.
        this.fireDragStart(mouseEvent);
    }
    
    /**
     * Ends a drag without drag-end or drop notifications and marks the outline as dropped.
     */
    public void finishDrag() {
        this.releaseScrollers();
        final LayeredContainer enclosingPanel = this.findEnclosingPanel();
        if (enclosingPanel == null) {
            return;
        }
        enclosingPanel.setPinnedItem(null);
        enclosingPanel.setFloatingItem(null);
        this.source.invalidate2();
        this.dropped = true;
    }
    
    public boolean isDropped() {
        return this.dropped;
    }
    
    /**
     * Steps run in order: scrolling stops, the source's listeners get the drag end, then the
     * current floating drop target gets the drop, and only then are both items cleared.
     */
    public void drop(final MouseEvent mouseEvent) {
        this.releaseScrollers();
        this.fireDragEnd(mouseEvent);
        final LayeredContainer enclosingPanel = this.findEnclosingPanel();
        if (enclosingPanel == null) {
            return;
        }
        if (enclosingPanel.getFloatingItem() != null) {
            enclosingPanel.getFloatingItem().fireDrop(mouseEvent, this);
        }
        enclosingPanel.setPinnedItem(null);
        enclosingPanel.setFloatingItem(null);
    }
    
    private void fireDragStart(final MouseEvent mouseEvent) {
        // Listeners are the source's children; each child must implement DragDropListener or the
        // cast throws ClassCastException.
        final Vector children = this.source.getChildren();
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.size(); ++i) {
            ((DragDropListener)children.elementAt(i)).onDragStart(this.source, this.pressPoint.x, this.pressPoint.y, mouseEvent, this.payload);
        }
    }
    
    private void fireDragEnd(final MouseEvent mouseEvent) {
        final Vector children = this.source.getChildren();
        if (children == null) {
            return;
        }
        final Point dragOffset = this.getDragOffset();
        for (int i = 0; i < children.size(); ++i) {
            ((DragDropListener)children.elementAt(i)).onDragEnd(this.source, dragOffset.x, dragOffset.y, mouseEvent, this.payload);
        }
    }
    
    /**
     * Runs on the target outline and passes the dragged outline's position relative to this one,
     * e.g. dragged at (230,170) and target at (200,100) give (30,70). getLocation returns new
     * Points, so the subtraction does not move either component.
     */
    private void fireDrop(final MouseEvent mouseEvent, final DragOutline dragOutline) {
        final Vector children = this.source.getChildren();
        if (children == null) {
            return;
        }
        final Point location = dragOutline.getLocation();
        final Point location2 = this.getLocation();
        location.x -= location2.x;
        location.y -= location2.y;
        for (int i = 0; i < children.size(); ++i) {
            ((DragDropListener)children.elementAt(i)).onDrop(this.source, location.x, location.y, mouseEvent, dragOutline.source, dragOutline.payload);
        }
    }
    
    /**
     * Searches depth-first in child order and returns the first match. It considers visible
     * ClientComponents other than DragOutlines, plus EditorLayerPanes, and a ClientComponent must
     * also be enabled. Bounds include the right and bottom edges. A component's own hit target
     * comes first, then its children with translated coordinates, then a new floating drop outline
     * if the component is selectable; so a hit replaces the floating item as a side effect.
     */
    private DragOutline findDropTarget(final Container container, final int n, final int n2) {
        for (int i = 0; i < container.getComponentCount(); ++i) {
            final Component component = container.getComponent(i);
            if ((component instanceof ClientComponent && !(component instanceof DragOutline) || component instanceof EditorLayerPane) && component.isVisible()) {
                boolean b = true;
                if (component instanceof ClientComponent) {
                    b = ((ClientComponent)component).isEnabled();
                }
                final Rectangle bounds = component.getBounds();
                if (n >= bounds.x && n <= bounds.x + bounds.width && n2 >= bounds.y && n2 <= bounds.y + bounds.height && b) {
                    DragOutline dragOutline = null;
                    if (component instanceof ClientComponent) {
                        dragOutline = ((ClientComponent)component).getHitTarget(n - bounds.x, n2 - bounds.y);
                    }
                    if (dragOutline == null && component instanceof Container) {
                        dragOutline = this.findDropTarget((Container)component, n - bounds.x, n2 - bounds.y);
                    }
                    if (dragOutline != null) {
                        return dragOutline;
                    }
                    if (component instanceof ClientComponent && ((ClientComponent)component).isSelectable()) {
                        return createForComponent((ClientComponent)component);
                    }
                }
            }
        }
        return null;
    }
    
    private void updateDropTarget(final ClientComponent clientComponent, final int n, final int n2) {
        // The UI document's DOM lock and then the AWT tree lock are held while the tree is
        // searched and the floating item changes.
        synchronized (((ClientSessionImpl)clientComponent.getClient().getClientSession()).getDocumentRegistry().getUiDocument().getDomSynchronizationObject()) {
            synchronized (this.getTreeLock()) {
                if (this.findDropTarget(clientComponent, n, n2) == null) {
                    // With no target, the old floating highlight is removed and the cursor reset.
                    this.findEnclosingPanel().setFloatingItem(null);
                    this.setCursor(null);
                }
                else {
                    // Cursor type 12 is the AWT hand cursor, shown while over a drop target.
                    this.setCursor(Cursor.getPredefinedCursor(12));
                }
            }
        }
    }
    
    /**
     * Stops auto-scrolling by sending a synthetic button-1 release (event 502) to each active
     * scroll bar and forgetting it. Both scroll bars are always released, whichever one is being
     * replaced.
     */
    private void releaseScrollers() {
        if (this.scrolledComponent != null) {
            this.scrolledComponent.removeComponentListener(this);
        }
        if (this.horizontalScroller != null) {
            final MouseEvent mouseEvent = new MouseEvent(this.horizontalScroller.getDecButton(), 502, 0L, 16, 0, 0, 0, false);
            this.horizontalScroller.mouseReleased(mouseEvent);
            this.horizontalScroller = null;
            this.horizontalPress = null;
        }
        if (this.verticalScroller != null) {
            final MouseEvent mouseEvent2 = new MouseEvent(this.verticalScroller.getDecButton(), 502, 0L, 16, 0, 0, 0, false);
            this.verticalScroller.mouseReleased(mouseEvent2);
            this.verticalScroller = null;
            this.verticalPress = null;
        }
    }
    
    public void setScrollSuppressed(final boolean scrollSuppressed) {
        this.scrollSuppressed = scrollSuppressed;
    }
    
    /**
     * Repeated calls with the same scroll bar and button do nothing, so each moveDrag at an edge
     * keeps one press instead of pressing again. A different target first releases any scroll bar
     * being held.
     */
    private void beginHorizontalScroll(final ScrollBar horizontalScroller, final ActionComponent horizontalPress) {
        if (this.horizontalScroller == horizontalScroller && this.horizontalPress == horizontalPress) {
            return;
        }
        if (this.horizontalScroller != null) {
            this.releaseScrollers();
        }
        this.horizontalScroller = horizontalScroller;
        this.horizontalPress = horizontalPress;
        final MouseEvent mouseEvent = new MouseEvent(this.horizontalPress, 501, 0L, 16, 0, 0, 0, false);
        this.horizontalScroller.mousePressed(mouseEvent);
    }
    
    private void beginVerticalScroll(final ScrollBar verticalScroller, final ActionComponent verticalPress) {
        // Suppression is checked here as well as in scrollAtEdge.
        if (this.scrollSuppressed) {
            return;
        }
        if (this.verticalScroller == verticalScroller && this.verticalPress == verticalPress) {
            return;
        }
        if (this.verticalScroller != null) {
            this.releaseScrollers();
        }
        this.verticalScroller = verticalScroller;
        this.verticalPress = verticalPress;
        final MouseEvent mouseEvent = new MouseEvent(this.verticalPress, 501, 0L, 16, 0, 0, 0, false);
        this.verticalScroller.mousePressed(mouseEvent);
    }
    
    /**
     * Returns true once it starts or keeps an edge scroll in the first matching scroll panel,
     * searching depth-first. The edge zone is 20 pixels, e.g. bounds x=0 and width 300 with n=290
     * give 310 > 300, so the increment button is pressed unless the value is already at max minus
     * visible amount. The left and top tests take priority when both edges are in reach.
     */
    private boolean scrollAtEdge(final Container container, final int n, final int n2) {
        for (int i = 0; i < container.getComponentCount(); ++i) {
            final Component component = container.getComponent(i);
            if ((component instanceof ClientComponent && !(component instanceof DragOutline) || component instanceof EditorLayerPane) && component.isVisible()) {
                final Rectangle bounds = component.getBounds();
                boolean b = false;
                boolean enabled = true;
                if (component instanceof ClientComponent) {
                    enabled = ((ClientComponent)component).isEnabled();
                }
                if (n >= bounds.x && n <= bounds.x + bounds.width && n2 >= bounds.y && n2 <= bounds.y + bounds.height) {
                    if (component instanceof ScrollPanel && enabled) {
                        final ScrollPanel scrollPanel = (ScrollPanel)component;
                        // The scroll panel's parent must be a ScrollPane, or the cast throws.
                        final ScrollPane scrollPane = (ScrollPane)scrollPanel.getParent();
                        final ScrollBar horizontalScrollBar = scrollPane.getHorizontalScrollBar();
                        final ScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
                        if (horizontalScrollBar.isVisible()) {
                            if (n - 20 < bounds.x && horizontalScrollBar.getValue() > 0) {
                                this.beginHorizontalScroll(horizontalScrollBar, horizontalScrollBar.getDecButton());
                                b = true;
                            }
                            else if (n + 20 > bounds.x + bounds.width && horizontalScrollBar.getValue() < horizontalScrollBar.getMax() - horizontalScrollBar.getVisibleAmount()) {
                                this.beginHorizontalScroll(horizontalScrollBar, horizontalScrollBar.getIncButton());
                                b = true;
                            }
                        }
                        // Vertical scrolling also needs isEnabled2 on the panel and no
                        // suppression.
                        if (scrollPanel.isEnabled2() && verticalScrollBar.isVisible() && !this.scrollSuppressed) {
                            if (n2 - 20 < bounds.y && verticalScrollBar.getValue() > 0) {
                                this.beginVerticalScroll(verticalScrollBar, verticalScrollBar.getDecButton());
                                b = true;
                            }
                            else if (n2 + 20 > bounds.y + bounds.height && verticalScrollBar.getValue() < verticalScrollBar.getMax() - verticalScrollBar.getVisibleAmount()) {
                                this.beginVerticalScroll(verticalScrollBar, verticalScrollBar.getIncButton());
                                b = true;
                            }
                        }
                        if (b) {
                            if (scrollPanel.getComponentCount() > 0) {
                                this.scrolledComponent = scrollPanel.getComponent(0);
                                // Removing before adding keeps this listener registered only once
                                // across repeated edge moves.
                                this.scrolledComponent.removeComponentListener(this);
                                this.scrolledComponent.addComponentListener(this);
                            }
                            return true;
                        }
                    }
                    if (this.scrollAtEdge((Container)component, n - bounds.x, n2 - bounds.y)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Only moves of the scrolled content matter; hide, show and resize are ignored.
     */
    @Override
    public void componentHidden(final ComponentEvent componentEvent) {
    }
    
    @Override
    public void componentShown(final ComponentEvent componentEvent) {
    }
    
    @Override
    public void componentResized(final ComponentEvent componentEvent) {
    }
    
    @Override
    public void componentMoved(final ComponentEvent componentEvent) {
        final LayeredContainer enclosingPanel = this.findEnclosingPanel();
        if (enclosingPanel == null) {
            return;
        }
        final Point locationOnScreen = this.getLocationOnScreen();
        final Point location = enclosingPanel.getLocationOnScreen();
        locationOnScreen.x -= location.x;
        locationOnScreen.y -= location.y;
        locationOnScreen.x += this.pressPoint.x;
        locationOnScreen.y += this.pressPoint.y;
        this.updateDropTarget(enclosingPanel, locationOnScreen.x, locationOnScreen.y);
    }
}
