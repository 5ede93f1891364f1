/*
 * Base for flow panes whose subclasses build the layout. This class converts gap attributes to
 * measures and maps align names from LayoutPaneBridge.ALIGN_NAMES to integer codes on the
 * OrientedFlowLayout.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.xal.LayoutPaneBridge;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.LayoutManager;

import unnamed.OrientedFlowLayout;

public abstract class FlowPaneBridge
    extends LayoutPaneBridge
    implements XalTokens
{

    /**
     * Identity mapping: the n-th align name gives code n, so ALIGN_NAMES order must match the
     * codes the layout expects.
     */
    private static final int alignValues[] = {
        0, 1, 2
    };

    public FlowPaneBridge()
    {
    }

    public void attributeSet(AttributeChangeEvent attributechangeevent)
    {
        // The cast requires getFlowLayout to return an OrientedFlowLayout, even though it is
        // declared as LayoutManager.
        OrientedFlowLayout orientedflowlayout = (OrientedFlowLayout)getLayoutManager();
        String s = attributechangeevent.getName();
        String s1 = attributechangeevent.getNewValue();
        if(s == XalTokens.VERTICAL_GAP)
        {
            int f = XalAttributeConverter.toMeasure(s1);
            orientedflowlayout.setVerticalGap(f);
        } else
        if(s == XalTokens.HORIZONTAL_GAP)
        {
            int f1 = XalAttributeConverter.toMeasure(s1);
            orientedflowlayout.setHorizontalGap(f1);
        } else
        if(s == XalTokens.ALIGN)
        {
            int i = AttributeConverter.toIntFromEnum(s1, LayoutPaneBridge.ALIGN_NAMES, alignValues);
            orientedflowlayout.setAlignment(i);
        } else
        {
            super.attributeSet(attributechangeevent);
        }
    }

    protected void createLayoutManager()
    {
        setLayoutManager(getFlowLayout());
    }

    /**
     * Each shown subclass returns a new instance on every call.
     */
    protected abstract LayoutManager getFlowLayout();
}
