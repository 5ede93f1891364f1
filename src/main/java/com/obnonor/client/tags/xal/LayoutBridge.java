package com.obnonor.client.tags.xal;

import java.awt.LayoutManager;

import com.obnonor.client.bridges.xal.XalTokens;

/**
 * Bridge of a layout element of a XAL container: it keeps the layout manager
 * of the container and gives the constraint of each child.
 */
public abstract class LayoutBridge extends StylesheetAwareTagImpl
{
    private LayoutManager _layoutManager = null;

    /**
     * Associates this bridge with a layout manager.
     */
    public final void setLayoutManager( LayoutManager layoutManager )
    {
        _layoutManager = layoutManager;
        getUiContentHandler().setHandlerForPeer( layoutManager, this );
    }

    public void unload()
    {
        super.unload();
        getUiContentHandler().removeHandlerForPeer( getLayoutManager() );
    }

    /**
     * Returns the layout manager which is associated with this bridge.
     */
    public final LayoutManager getLayoutManager()
    {
        return _layoutManager;
    }

    public void init()
    {
        createLayoutManager();
        parseInitialAttributes( getElement() );
        super.init();
    }

    /**
     * Creates the layout manager which is associated with this LayoutBridge.
     */
    protected abstract void createLayoutManager();

    /**
     * Returns the constraint with which the component of the given child
     * container is added.
     */
    public Object getConstraintForChild( ContainerBridge cb )
    {
        return null;
    }

    public String[] getUrlAttributeNames()
    {
        return XalTokens.IMG_TAG_NAMES;
    }
}
