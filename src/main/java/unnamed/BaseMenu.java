package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A lightweight popup (context menu, drop-down, date popup). It is shown on
 * the popup layer of the layered pane that encloses its invoker and stays
 * hidden until it is shown there.
 */
public class BaseMenu extends ClientComponent
{
    /** Direction: the popup opens to the right of its invoker (submenus). */
    public static final int DIRECTION_RIGHT = 5;

    /** The component the menu belongs to and is shown for. */
    private Container invoker;
    private Component anchor;
    private int layerPosition = -1;
    private boolean contextPopup;
    private Object menuContext;
    private int popupDirection;
    private int maximumHeight = -1;
    private int minimumWidth = -1;

    public BaseMenu(ClientContext client)
    {
        super(client);
        setVisible(false);
    }

    /**
     * Creates a popup belonging to <code>parent</code>, placed at
     * <code>index</code> within the popup layer when shown.
     */
    public BaseMenu(ClientContext client, Container parent, int index)
    {
        this(client);
        invoker = parent;
        layerPosition = index;
    }

    public Component getInvoker()
    {
        return invoker;
    }

    public void setInvoker(Container c)
    {
        invoker = c;
    }

    public Container getOwner()
    {
        return invoker;
    }

    public void setOwner(Container c)
    {
        invoker = c;
    }

    public void clearOwner()
    {
        invoker = null;
    }

    /**
     * The component the menu is shown for.
     */
    public void bindComponent(ClientComponent c)
    {
        invoker = c;
    }

    /**
     * The component the menu is shown attached to by showMenu().
     */
    public void attachComponent(ClientComponent c)
    {
        anchor = c;
    }

    public void setContextPopup(boolean b)
    {
        contextPopup = b;
    }

    public boolean isContextMenuEnabled()
    {
        return contextPopup;
    }

    public void setMenuContext(Object context)
    {
        menuContext = context;
    }

    public void setPopupDirection(int direction)
    {
        popupDirection = direction;
    }

    public void setMaximumHeight(int height)
    {
        maximumHeight = height;
        invalidateMenu();
    }

    public void setMinimumWidth(int width)
    {
        minimumWidth = width;
        invalidateMenu();
    }

    /**
     * The size the contents ask for, without the popup's width and height limits.
     */
    public Dimension getContentSize()
    {
        LayoutManager mgr = getLayout();
        return mgr == null ? new Dimension(0, 0) : mgr.preferredLayoutSize(this);
    }

    protected Dimension adjustPreferredSize(Dimension d)
    {
        if (minimumWidth > 0 && d.width < minimumWidth)
        {
            d.width = minimumWidth;
        }
        if (maximumHeight > 0 && d.height > maximumHeight)
        {
            d.height = maximumHeight;
        }
        return d;
    }

    public void invalidateMenu()
    {
        invalidate();
    }

    public boolean isDismissed()
    {
        return !isShowing();
    }

    public void activate()
    {
        showMenu();
    }

    /**
     * Shows the menu next to its anchor (or invoker): below it, or to its
     * right for the right direction.
     */
    public void showMenu()
    {
        Component at = anchor != null ? anchor : invoker;
        if (at == null)
        {
            setVisible(true);
            return;
        }
        if (popupDirection == DIRECTION_RIGHT)
        {
            showAt(at, at.getWidth(), 0);
        }
        else
        {
            showAt(at, 0, at.getHeight());
        }
    }

    /**
     * Shows the menu at (x, y) relative to component c, on the popup layer
     * of the layered pane enclosing c, kept inside that pane.
     */
    public void showAt(Component c, int x, int y)
    {
        LayeredContainer panel = findLayeredContainer(c);
        if (panel == null)
        {
            return;
        }
        LayeredPaneOperations layers = panel.getLayeredPane();
        if (getParent() != layers)
        {
            if (getParent() != null)
            {
                getParent().remove(this);
            }
            if (layers instanceof EditorLayerPane)
            {
                ((EditorLayerPane) layers).add(this, null, 0);
            }
            layers.addToLayerAt(this, LayeredPaneOperations.POPUP_LAYER, layerPosition);
        }
        Point origin = locationIn(c, (Component) layers);
        Rectangle area = layers.getBounds();
        invalidate();
        Dimension size = getPreferredSize();
        int px = origin.x + x;
        int py = origin.y + y;
        if (px + size.width > area.width)
        {
            px = Math.max(0, area.width - size.width);
        }
        if (py + size.height > area.height)
        {
            py = Math.max(0, area.height - size.height);
        }
        setBounds(px, py, size.width, size.height);
        setVisible(true);
        validate();
    }

    public void closeMenu(Component eventComponent)
    {
        setVisible(false);
    }

    /**
     * Closes the menu as focus goes back to <code>c</code>.
     */
    public void restoreFocusTo(Component c)
    {
        if (isVisible())
        {
            closeMenu(c);
        }
    }

    private static LayeredContainer findLayeredContainer(Component c)
    {
        if (c instanceof ClientComponent)
        {
            return ((ClientComponent) c).findEnclosingPanel();
        }
        for (Component cur = c; cur != null; cur = cur.getParent())
        {
            if (cur instanceof LayeredContainer && ((LayeredContainer) cur).isLayered())
            {
                return (LayeredContainer) cur;
            }
        }
        return null;
    }

    private static Point locationIn(Component c, Component target)
    {
        Point p = new Point(0, 0);
        for (Component cur = c; cur != null; cur = cur.getParent())
        {
            if (cur == target)
            {
                return p;
            }
            p.x += cur.getX();
            p.y += cur.getY();
        }
        Point screen = c.getLocationOnScreen();
        Point origin = target.getLocationOnScreen();
        return new Point(screen.x - origin.x, screen.y - origin.y);
    }
}
