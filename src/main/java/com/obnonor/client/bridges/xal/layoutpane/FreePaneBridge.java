/*
 * Installs a ComponentLayoutManager and leaves all attribute handling and child constraints to
 * LayoutPaneBridge.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import com.obnonor.client.tags.xal.LayoutPaneBridge;

import unnamed.ComponentLayoutManager;

public class FreePaneBridge
    extends LayoutPaneBridge
{

    public FreePaneBridge()
    {
    }

    protected void createLayoutManager()
    {
        setLayoutManager(new ComponentLayoutManager());
    }
}
