package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.ClientSession;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

/**
 * The client's focus and tooltip model (ClientContext.getFocusManager()): it follows the
 * focused component of every registered component, tells the active menu and the modal
 * component from it, and shows a label's tooltip in the popup layer after a short delay.
 */
public class TooltipAction implements Runnable, ActiveFocusListener {
    private static final long TOOLTIP_DELAY = 750L;

    private ClientContext context;
    private Component focusedComponent;
    private TooltipScheduler scheduler;

    private Point tipLocation;
    private RichLabel tipHost;
    private String tipText;
    private RichLabel tipLabel;
    private LayeredPaneOperations tipPane;

    public TooltipAction(ClientContext context, ClientSession session) {
        this.context = context;
        this.scheduler = new TooltipScheduler(session, this, TOOLTIP_DELAY);
    }

    public void registerComponent(ClientComponent component) {
        component.addActiveFocusListener(this);
    }

    public void registerChild(ClientComponent child) {
        child.addActiveFocusListener(this);
    }

    public Component getFocusedComponent() {
        return focusedComponent;
    }

    public void setFocusedComponent(Component component) {
        focusedComponent = component;
    }

    /** The menu that holds the focused component, if any. */
    public BaseMenu getActiveMenu() {
        for (Component c = focusedComponent; c != null; c = c.getParent()) {
            if (c instanceof BaseMenu) {
                return (BaseMenu) c;
            }
        }
        return null;
    }

    /** The modal dialog shown over the focused component's frame, if any. */
    public ClientComponent getModalComponent() {
        if (focusedComponent == null) {
            return null;
        }
        DesktopPaneComponent frame = ClientComponent.findOwnerFrame(focusedComponent);
        return frame == null ? null : frame.getModalDialog();
    }

    /** Shows the tip at the given point of the host after the tooltip delay. */
    public void show(Point location, RichLabel host, String tip) {
        synchronized (this) {
            tipLocation = location;
            tipHost = host;
            tipText = tip;
        }
        scheduler.schedule();
    }

    /** Cancels a pending tip and hides the one shown. */
    public void cancel(Object source) {
        scheduler.cancel();
        synchronized (this) {
            tipHost = null;
        }
        if (tipLabel != null && tipPane != null) {
            tipPane.remove(tipLabel);
            ((Component) tipPane).repaint();
        }
        tipLabel = null;
        tipPane = null;
    }

    /** Called by the scheduler on the UI queue: shows the pending tip. */
    public void run() {
        RichLabel host;
        Point location;
        String text;
        synchronized (this) {
            host = tipHost;
            location = tipLocation;
            text = tipText;
        }
        if (host == null || text == null || !host.isShowing()) {
            return;
        }
        LayeredContainer panel = host.findEnclosingPanel();
        if (panel == null) {
            return;
        }
        LayeredPaneOperations pane = panel.getLayeredPane();
        RichLabel label = new RichLabel(context);
        label.setText(text, true);
        Dimension size = label.getPreferredSize();
        Point hostOrigin = host.getLocationOnScreen();
        Point paneOrigin = pane.getLocationOnScreen();
        label.setBounds(hostOrigin.x - paneOrigin.x + location.x, hostOrigin.y - paneOrigin.y + location.y + 20,
                size.width, size.height);
        pane.addToLayer(label, LayeredPaneOperations.POPUP_LAYER);
        tipLabel = label;
        tipPane = pane;
        label.repaint();
    }

    public void activeLost(FocusChangeEvent fce) {
    }

    public void activeGained(FocusChangeEvent fce) {
    }

    public void activeFocusLost(FocusChangeEvent fce) {
        if (fce.getSource() == focusedComponent) {
            focusedComponent = null;
        }
    }

    public void activeFocusGained(FocusChangeEvent fce) {
        focusedComponent = (Component) fce.getSource();
    }

    public boolean beforeActiveFocusLost(FocusChangeEvent fce) {
        return true;
    }
}
