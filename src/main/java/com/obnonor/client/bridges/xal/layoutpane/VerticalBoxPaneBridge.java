/*
 * Supplies a StackLayout whose orientation is set to 0 before BoxPaneBridge applies its alignment
 * and installs it.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import unnamed.StackLayout;

public class VerticalBoxPaneBridge
    extends BoxPaneBridge
{

    public VerticalBoxPaneBridge()
    {
    }

    protected StackLayout getBoxLayout()
    {
        StackLayout stacklayout = new StackLayout();
        stacklayout.setOrientation(0);
        return stacklayout;
    }
}
