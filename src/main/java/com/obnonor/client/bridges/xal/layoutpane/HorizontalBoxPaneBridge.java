/*
 * Supplies a new StackLayout, left at its default orientation, as the box pane's layout.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import unnamed.StackLayout;

public class HorizontalBoxPaneBridge
    extends BoxPaneBridge
{

    public HorizontalBoxPaneBridge()
    {
    }

    protected StackLayout getBoxLayout()
    {
        return new StackLayout();
    }
}
