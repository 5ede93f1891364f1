/*
 * Supplies FlowPaneBridge with a new OrientedFlowLayout at its default orientation, one per call.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import java.awt.LayoutManager;

import unnamed.OrientedFlowLayout;

public class HorizontalFlowPaneBridge
    extends FlowPaneBridge
{

    public HorizontalFlowPaneBridge()
    {
    }

    protected LayoutManager getFlowLayout()
    {
        return new OrientedFlowLayout();
    }
}
