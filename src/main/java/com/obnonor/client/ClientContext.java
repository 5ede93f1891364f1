/*
 * Holds one client's UI managers and runtime flags, which other client code reaches through
 * getters. The constructor builds the managers, wiring the repaint manager to the UI update queue
 * and handing this context or the session to the managers that need them; most other members just
 * read or set a field. Named focus chains are created on first request and kept by name until
 * removed.
 */
package com.obnonor.client;

import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.stylesheet.StylesheetPropertyCache;
import com.obnonor.util.PlatformInfo;

import java.awt.Component;
import java.awt.Dialog;
import java.util.Hashtable;

import unnamed.ClientClipboard;
import unnamed.DebugModeHandler;
import unnamed.FocusChain;
import unnamed.FocusManager2;
import unnamed.InputEventRouter;
import unnamed.InputMethodHandler;
import unnamed.KeyBindingManager;
import unnamed.KeyboardManager;
import unnamed.LaunchConfigKeys;
import unnamed.RepaintManager;
import unnamed.TooltipAction;

public class ClientContext
{
    private InputEventRouter viewManager;
    private KeyBindingManager eventDispatcher;
    private FocusManager2 windowManager;
    private TooltipAction focusManager;
    private Hashtable stores;
    private Hashtable namedStores;
    private RepaintManager displayManager;
    private KeyboardManager keyboardManager;
    private UiUpdateQueue uiQueue;
    private ClientSession session;
    private int maxDepth;
    private boolean enabled;
    private Dialog dialog;
    private InputMethodHandler platformLayer;
    private StylesheetPropertyCache styleSheet;
    private boolean debugMode;
    private boolean ready;
    private boolean busy;
    private boolean interactive;
    private boolean locked;
    private String quality, textQuality;
    private ClientClipboard clipboard;

    public ClientContext(Component componentIn, ClientSession session)
    {
        stores = new Hashtable();
        namedStores = new Hashtable();
        // Defaults to Integer.MAX_VALUE, so no depth limit applies until setMaxDepth lowers it.
        maxDepth = 0x7fffffff;
        enabled = true;
        busy = false;
        interactive = true;
        locked = false;
        // Both quality settings start at "low" until changed through their setters.
        quality = "low";
        textQuality = "low";
        this.session = session;
        eventDispatcher = new KeyBindingManager(this);
        focusManager = new TooltipAction(this, session);
        uiQueue = new UiUpdateQueue(session);
        // Only a ClientPanel is passed on; a null or any other component gives the factory null.
        windowManager = FocusManager2.create(componentIn == null || !(componentIn instanceof ClientPanel) ? null : (ClientPanel) componentIn);
        // The repaint manager is given the update queue created just above, so uiQueue must be
        // built first.
        displayManager = new RepaintManager(componentIn, uiQueue);
        keyboardManager = new KeyboardManager();
        viewManager = new InputEventRouter(this);
        styleSheet = new StylesheetPropertyCache(session);
        // The input method handler is only made for a real component on platforms where isJvm11 is
        // false; otherwise platformLayer stays null and getPlatformLayer returns null.
        if (componentIn != null && !PlatformInfo.isJvm11())
            platformLayer = new InputMethodHandler(componentIn);
        // A headless launch parameter of exactly "true" stops the repaint manager at once; any
        // other value, or none, leaves it running.
        if ("true".equals(session.getParameter(LaunchConfigKeys.headless)))
            displayManager.stop();
    }

    /**
     * Does nothing when no input method handler was created.
     */
    public void flushPlatformLayer()
    {
        if (platformLayer != null)
            platformLayer.detach();
    }

    /**
     * Created on first call and then reused for the life of this context.
     */
    public ClientClipboard getClipboard()
    {
        if (clipboard == null)
            clipboard = new ClientClipboard();
        return clipboard;
    }

    public KeyBindingManager getEventDispatcher()
    {
        return eventDispatcher;
    }

    public Dialog getDialog()
    {
        return dialog;
    }

    public void setDialog(Dialog dialog)
    {
        this.dialog = dialog;
    }

    public int getMaxDepth()
    {
        return maxDepth;
    }

    public void setMaxDepth(int maxDepth)
    {
        this.maxDepth = maxDepth;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public ClientSession getClientSession()
    {
        return session;
    }

    public InputEventRouter getViewManager()
    {
        return viewManager;
    }

    public FocusManager2 getWindowManager()
    {
        return windowManager;
    }

    public TooltipAction getFocusManager()
    {
        return focusManager;
    }

    public RepaintManager getDisplayManager()
    {
        return displayManager;
    }

    public KeyboardManager getKeyboardManager()
    {
        return keyboardManager;
    }

    public UiUpdateQueue getUiUpdateQueue()
    {
        return uiQueue;
    }

    public InputMethodHandler getPlatformLayer()
    {
        return platformLayer;
    }

    /**
     * Looks up and, when absent, creates and registers the chain under one lock, so concurrent
     * callers asking for the same name share one FocusChain.
     */
    public FocusChain getNamedStore(String s)
    {
        synchronized (namedStores)
        {
            FocusChain focuschain = (FocusChain)namedStores.get(s);
            if(focuschain == null)
            {
                focuschain = new FocusChain();
                namedStores.put(s, focuschain);
            }
            return focuschain;
        }
    }

    /**
     * A later getNamedStore call with the same name gets a fresh, empty chain.
     */
    public void removeNamedStore(String s)
    {
        namedStores.remove(s);
    }

    public StylesheetPropertyCache getStyleSheet()
    {
        return styleSheet;
    }

    /**
     * Turning the flag on calls DebugModeHandler.enable each time; turning it off only clears the
     * flag.
     */
    public void setDebugMode(boolean flag)
    {
        debugMode = flag;
        if(debugMode)
            DebugModeHandler.enable(this);
    }

    public boolean isDebugMode()
    {
        return debugMode;
    }

    public void setReady(boolean flag)
    {
        ready = flag;
    }

    public boolean isReady()
    {
        return ready;
    }

    public void setBusy(boolean flag)
    {
        busy = flag;
    }

    public boolean isBusy()
    {
        return busy;
    }

    public void setInteractive(boolean flag)
    {
        interactive = flag;
    }

    public boolean isInteractive()
    {
        return interactive;
    }

    public void setQuality(String s)
    {
        quality = s;
    }

    public String getQuality()
    {
        return quality;
    }

    public void setTextQuality(String s)
    {
        textQuality = s;
    }

    public String getTextQuality()
    {
        return textQuality;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean flag)
    {
        locked = flag;
    }

}
