/*
 * Connects a XAL window element to an InternalWindow. setUiComponent builds bridges for the
 * minimize, maximize and close buttons and the title bar, plus a listener that writes the window's
 * place and size back to the element. Attribute changes set the title, icons, flags and state;
 * minimized and maximized met during the first attribute parse are held back and applied once that
 * parse is done. The window's state callbacks fire the element's onClosing, onMinimized and other
 * handlers, where a Boolean false consumes the event, and write the resulting state attributes
 * back. Child bridges are placed in the window's content pane.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.client.tags.xal.ContainerBridge;
import com.obnonor.client.tags.xal.LayoutBridge;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import unnamed.ClientComponent;
import unnamed.ConsumableEvent;
import unnamed.InternalWindow;
import unnamed.WindowStateListener;
import unnamed.RichLabel;

/**
 * Bridge for the XAL window tag: an internal window of a desktop pane. The
 * children are shown in the content pane of the window.
 */
public class WindowBridge extends PanelBridge implements WindowStateListener
{
    /**
     * Interned so that the identity tests in attributeSet and onAttributeRemoved match attribute
     * names that are the same interned instances.
     */
    private static final String titleName = "title".intern();
    private static final String minimizeIconName = "minimizeIcon".intern();
    private static final String maximizeIconName = "maximizeIcon".intern();
    private static final String closeIconName = "closeIcon".intern();
    private static final String restoreIconName = "restoreIcon".intern();
    private static final String iconName = "icon".intern();
    private static final String resizableName = "resizable".intern();
    private static final String minimizeVisibleName = "minimizeVisible".intern();
    private static final String maximizeVisibleName = "maximizeVisible".intern();
    private static final String closeVisibleName = "closeVisible".intern();
    private static final String minimizedName = "minimized".intern();
    private static final String maximizedName = "maximized".intern();
    private static final String lockedName = "locked".intern();
    private static final String titleBackgroundName = "titleBackgroundColor".intern();
    private static final String titleColorName = "titleColor".intern();
    private static final String titleVisibleName = "titleVisible".intern();

    private static final String onClosedName = "onClosed";
    private static final String onClosingName = "onClosing";
    private static final String onMinimizingName = "onMinimizing";
    private static final String onMinimizedName = "onMinimized";
    private static final String onMaximizingName = "onMaximizing";
    private static final String onMaximizedName = "onMaximized";
    private static final String onRestoringName = "onRestoring";
    private static final String onRestoredName = "onRestored";

    private ButtonBridge minimizeBridge;
    private ButtonBridge maximizeBridge;
    private ButtonBridge closeBridge;
    /**
     * Holds the bridge of the title bar, as setupWindowContentPane configures it.
     */
    private PanelBridge contentBridge;

    private ComponentListener componentListener;

    /**
     * True only while super.parseInitialAttributes runs; the apply methods then record the state
     * instead of changing the window.
     */
    private boolean initializing = false;
    // 1 = minimized, 2 = maximized, 3 = restored
    private int initialState = 3;

    protected void createUiComponent()
    {
        InternalWindow window = new InternalWindow(getApplicationContext());
        setUiComponent(window);
    }

    protected void parseInitialAttributes(Element elem)
    {
        initializing = true;
        super.parseInitialAttributes(elem);
        initializing = false;

        // Example: maximized="true" in the element sets initialState to 2 during the parse; here,
        // with initializing false again, applyMaximizedState calls window.maximize(false). State 3
        // needs no call.
        if (initialState != 3)
        {
            InternalWindow window = (InternalWindow) getUiComponent();
            if (initialState == 2)
                applyMaximizedState(window);
            else
                applyMinimizedState(window);
        }
    }

    public void setUiComponent(ClientComponent comp)
    {
        // Only the initialization -- no clear up logic executed in here
        if (getUiComponent() == null)
        {
            // The window must be registered first, since setupWindowContentPane reads it back
            // through getUiComponent.
            super.setUiComponent(comp);

            InternalWindow window = (InternalWindow) comp;
            minimizeBridge = new ButtonBridge();
            // Each button gets a button bridge of its own, styled by its own class.
            configureChildBridge(minimizeBridge, window.getMinimizeButton(), "button", ".minimizeButton");

            maximizeBridge = new ButtonBridge();
            configureChildBridge(maximizeBridge, window.getMaximizeButton(), "button", ".maximizeButton");

            closeBridge = new ButtonBridge();
            configureChildBridge(closeBridge, window.getCloseButton(), "button", ".closeButton");

            setupWindowContentPane();

            componentListener = new ComponentAdapter()
            {
                // writes the place and size of the window back to the element
                public void componentMoved(ComponentEvent e)
                {
                    // Coordinates are written as text, so a move to (120, 40) writes x="120" and
                    // y="40"; a resize writes width and height the same way.
                    writeBackAttribute(XalTokens.X, e.getComponent().getLocation().x + "");
                    writeBackAttribute(XalTokens.Y, e.getComponent().getLocation().y + "");
                }

                public void componentResized(ComponentEvent e)
                {
                    writeBackAttribute(XalTokens.WIDTH, e.getComponent().getSize().width + "");
                    writeBackAttribute(XalTokens.HEIGHT, e.getComponent().getSize().height + "");
                }
            };
            // These three registrations are undone in unload.
            window.addComponentListener(componentListener);
            window.addListener(this);
            window.getContentPane().addDropListener(this);
        }
    }

    /**
     * Configures the bridge of the window's title bar, which is styled by its own class.
     */
    protected void setupWindowContentPane()
    {
        InternalWindow window = (InternalWindow) getUiComponent();
        contentBridge = new PanelBridge();
        // The title bar gets a panel bridge of class .titleBar; titleBackgroundColor, titleColor
        // and titleVisible in attributeSet act on this same title bar.
        configureChildBridge(contentBridge, window.getTitleBar(), "panel", ".titleBar");
    }

    public void unload()
    {
        InternalWindow window = (InternalWindow) getUiComponent();
        window.removeListener(this);
        window.getContentPane().removeDropListener(this);
        window.removeComponentListener(componentListener);
        // The listeners registered in setUiComponent are removed before the superclass unload
        // runs.
        super.unload();
    }

    public void componentBridgeAdded(StructureChangeEvent event, AwtComponentBridge bridge)
    {
        // A child goes into the content pane, not the window itself; constraints come from the
        // layout bridge only for container bridges, else they are null.
        Container window = ((InternalWindow) getUiComponent()).getContentPane();
        Component child = RichLabel.getPlacedComponent(bridge.getUiComponent());

        Object constraints = null;
        if (getLayoutBridge() != null && bridge instanceof ContainerBridge)
            constraints = getLayoutBridge().getConstraintForChild((ContainerBridge) bridge);

        // The element index of the child is translated to a position among the content pane's
        // components.
        window.add(child, constraints, translateIndexToContainerIndex(event.getIndex(), window));
    }

    public void layoutBridgeAdded(StructureChangeEvent event, LayoutBridge layoutBridge)
    {
        InternalWindow window = (InternalWindow) getUiComponent();
        // The layout is installed on the content pane, which holds the children.
        setLayoutBridge(layoutBridge, window.getContentPane());
    }

    private void applyMinimizedState(InternalWindow window)
    {
        // During the first parse the state is only recorded, so the last of these apply calls
        // decides the initial state.
        if (initializing)
            initialState = 1;
        else
            window.minimize(false);
    }

    private void applyMaximizedState(InternalWindow window)
    {
        if (initializing)
            initialState = 2;
        else
            window.maximize(false);
    }

    private void applyRestoredState(InternalWindow window)
    {
        if (initializing)
            initialState = 3;
        else
            window.restore(false);
    }

    public void attributeSet(AttributeChangeEvent event)
    {
        String name = event.getName();
        String value = event.getNewValue();
        InternalWindow window = (InternalWindow) getUiComponent();

        // Icon attributes are loaded as images from their values; boolean flags go through
        // AttributeConverter.toBoolean.
        if (name == titleName)
            window.setTitle(value);
        else if (name == minimizeIconName)
            window.setMinimizeIcon(loadImage(value));
        else if (name == maximizeIconName)
            window.setMaximizeIcon(loadImage(value));
        else if (name == closeIconName)
            window.setCloseIcon(loadImage(value));
        else if (name == restoreIconName)
            window.setRestoreIcon(loadImage(value));
        else if (name == iconName)
            window.setIconImage(loadImage(value));
        else if (name == resizableName)
            window.setResizable(AttributeConverter.toBoolean(value));
        else if (name == minimizeVisibleName)
            window.setMinimizeVisible(AttributeConverter.toBoolean(value));
        else if (name == maximizeVisibleName)
            window.setMaximizeVisible(AttributeConverter.toBoolean(value));
        else if (name == closeVisibleName)
            window.setCloseVisible(AttributeConverter.toBoolean(value));
        else if (name == minimizedName)
        {
            // A false value restores the window only when getState() reports 1; a window in any
            // other state is left as it is.
            if (AttributeConverter.toBoolean(value))
                applyMinimizedState(window);
            else if (window.getState() == 1)
                applyRestoredState(window);
        }
        else if (name == maximizedName)
        {
            // Likewise, a false maximized restores only a window whose state is 2.
            if (AttributeConverter.toBoolean(value))
                applyMaximizedState(window);
            else if (window.getState() == 2)
                applyRestoredState(window);
        }
        else if (name == lockedName)
            window.setLocked(AttributeConverter.toBoolean(value));
        else if (name == titleBackgroundName)
            window.getTitleBar().setBackgroundPaint(loadPattern(value));
        else if (name == titleColorName)
            window.getTitleBar().setForeground(XalAttributeConverter.toColor(value));
        else if (name == titleVisibleName)
            window.getTitleBar().setVisible(AttributeConverter.toBoolean(value));
        else
            super.attributeSet(event);
    }

    public void onAttributeRemoved(AttributeChangeEvent event)
    {
        // Only the title has a removal case of its own here; other removed names go to the
        // superclass.
        if (event.getName() == titleName)
            ((InternalWindow) getUiComponent()).setTitle(null);
        else
            super.onAttributeRemoved(event);
    }

    public void componentBridgeRemoved(StructureChangeEvent event, AwtComponentBridge bridge)
    {
        InternalWindow window = (InternalWindow) getUiComponent();
        // Removes from the content pane the same placed component that componentBridgeAdded put
        // there.
        window.getContentPane().remove(RichLabel.getPlacedComponent(bridge.getUiComponent()));
    }

    public void layoutBridgeRemoved(StructureChangeEvent event, LayoutBridge layoutBridge)
    {
        InternalWindow window = (InternalWindow) getUiComponent();
        // Removing the layout bridge leaves the content pane with no layout bridge.
        setLayoutBridge(null, window.getContentPane());
    }

    private boolean isVetoed(Object eval)
    {
        // Only a handler result of Boolean false vetoes; null, true or any other value lets the
        // window go on.
        return eval instanceof Boolean && !((Boolean) eval).booleanValue();
    }

    public void windowClosed(ConsumableEvent evt)
    {
        // onClosed is fired while the element is still in the tree; an element with no parent is
        // left in place.
        fireEvent(onClosedName, null);
        // removing itself from the DOM
        Element elem = getElement();
        if (elem.getParent() != null)
            elem.getParent().removeChild(elem);
    }

    public void windowClosing(ConsumableEvent evt)
    {
        // When onClosing does not veto, the window is asked to report the close through
        // fireWindowClosed.
        if (isVetoed(fireEvent(onClosingName, null)))
            evt.consume();
        else
            ((InternalWindow) getUiComponent()).fireWindowClosed();
    }

    public void windowMinimizing(ConsumableEvent evt)
    {
        if (isVetoed(fireEvent(onMinimizingName, null)))
            evt.consume();
    }

    public void windowMinimized(ConsumableEvent evt)
    {
        // The write-back runs whether or not onMinimized consumed the event: maximized is removed
        // and minimized set to true.
        if (isVetoed(fireEvent(onMinimizedName, null)))
            evt.consume();
        writeBackRemoveAttribute(maximizedName);
        writeBackAttribute(minimizedName, XalTokens.TRUE);
    }

    public void windowMaximizing(ConsumableEvent evt)
    {
        if (isVetoed(fireEvent(onMaximizingName, null)))
            evt.consume();
    }

    public void windowMaximized(ConsumableEvent evt)
    {
        if (isVetoed(fireEvent(onMaximizedName, null)))
            evt.consume();
        // As for minimizing, maximized is written as true and minimized removed after the handler,
        // consumed or not.
        writeBackRemoveAttribute(minimizedName);
        writeBackAttribute(maximizedName, XalTokens.TRUE);
    }

    public void windowRestoring(ConsumableEvent evt)
    {
        if (isVetoed(fireEvent(onRestoringName, null)))
            evt.consume();
    }

    public void windowRestored(ConsumableEvent evt)
    {
        if (isVetoed(fireEvent(onRestoredName, null)))
            evt.consume();
        // Restoring removes both state attributes, the element form of state 3.
        writeBackRemoveAttribute(minimizedName);
        writeBackRemoveAttribute(maximizedName);
    }
}
