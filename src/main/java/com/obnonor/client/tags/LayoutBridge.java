package com.obnonor.client.tags;

import java.awt.LayoutManager;

import unnamed.AttributeNames;

public abstract class LayoutBridge extends StylesheetAwareTagImpl  {
    public static final String[] ALIGN_NAMES = {"start", "center", "end"};

    private LayoutManager _layoutManager = null;

    /**
     * Associates this bridge with a layout manager.
     */
    public final void setLayoutManager(LayoutManager layoutManager) {
        _layoutManager = layoutManager;
        // Lets getHandlerForPeer map the manager back to this bridge; unload removes the entry
        // again.
        getUiContentHandler().setHandlerForPeer(layoutManager, this);
    }

    public void unload() {
        super.unload();
        getUiContentHandler().removeHandlerForPeer(getLayoutManager());
    }

    /**
     * Returns the layout manager which is associated with this bridge.
     */
    public final LayoutManager getLayoutManager() {
        return _layoutManager;
    }

    public void init() {
        // The manager is created before attributes are parsed and before the superclass applies
        // stylesheet attributes, so their handlers can already reach it.
        createLayoutManager();
        parseInitialAttributes(getElement());
        super.init();
    }

    /**
     * Creates the layout manager which is associated with this LayoutBridge.
     */
    protected abstract void createLayoutManager();

    /**
     * Returns the object to be used as a constraint when a component
     * wishes to add itself as a child of a container which uses this
     * LayoutBridge.
     */
    public Object getConstraintForChild(ContainerBridge cb) {
        // Null means the child is added without a constraint.
        return null;
    }

    public String[] getUrlAttributeNames() {
        return AttributeNames.URL_ATTRIBUTES;
    }
}
