/*
 * Supplies a new OrientedFlowLayout with orientation set to 1; the horizontal variant's
 * default-orientation layout differs only in that setting.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import java.awt.LayoutManager;

import unnamed.OrientedFlowLayout;

public class VerticalFlowPaneBridge
    extends FlowPaneBridge
{

    public VerticalFlowPaneBridge()
    {
    }

    protected LayoutManager getFlowLayout()
    {
        OrientedFlowLayout orientedflowlayout = new OrientedFlowLayout();
        orientedflowlayout.setOrientation(1);
        return orientedflowlayout;
    }
}
