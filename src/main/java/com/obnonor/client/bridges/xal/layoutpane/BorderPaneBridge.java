/*
 * Configures a border layout for a pane. Gap attributes are converted to measures and applied to
 * the RefreshingBorderLayout, and other attributes go to LayoutPaneBridge. Each child's border
 * position attribute is mapped to the constraint name the layout is given.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.xal.ContainerBridge;
import com.obnonor.client.tags.xal.LayoutPaneBridge;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.RefreshingBorderLayout;

public class BorderPaneBridge
    extends LayoutPaneBridge
    implements XalTokens
{

    /**
     * Parallel to positionNames: the token at index i maps to the name at the same index, so
     * BORDER_POSITION_NORTH at index 2 yields "North". Both arrays must keep the same order and
     * length.
     */
    private static final String positionTokens[] = {
        XalTokens.BORDER_POSITION_EAST, XalTokens.BORDER_POSITION_WEST, XalTokens.BORDER_POSITION_NORTH, XalTokens.BORDER_POSITION_SOUTH, XalTokens.BORDER_POSITION_CENTER
    };
    private static final String positionNames[] = {
        "East", "West", "North", "South", "Center"
    };

    public BorderPaneBridge()
    {
    }

    public void attributeSet(AttributeChangeEvent attributechangeevent)
    {
        // The cast assumes createLayoutManager has installed a RefreshingBorderLayout. Names are
        // compared by reference, so an event name must be the same String instance as the
        // XalTokens constant to match.
        RefreshingBorderLayout refreshingborderlayout = (RefreshingBorderLayout)getLayoutManager();
        String s = attributechangeevent.getName();
        String s1 = attributechangeevent.getNewValue();
        if(s == XalTokens.VERTICAL_GAP)
        {
            int f = XalAttributeConverter.toMeasure(s1);
            refreshingborderlayout.setVgap(f);
        } else
        if(s == XalTokens.HORIZONTAL_GAP)
        {
            int f1 = XalAttributeConverter.toMeasure(s1);
            refreshingborderlayout.setHgap(f1);
        } else
        {
            super.attributeSet(attributechangeevent);
        }
    }

    public Object getConstraintForChild(ContainerBridge containerbridge)
    {
        Element element = containerbridge.getElement();
        String s = element.getAttribute(XalTokens.BORDER_POSITION);
        try
        {
            return AttributeConverter.toObjectFromEnum(s, positionTokens, positionNames);
        }
        catch(AttributeConversionException attributeconversionexception)
        {
            // An unknown position is reported against the child element, and the child then falls
            // back to Center.
            reportInvalidXmlException(XalTokens.BORDER_POSITION, s, element, attributeconversionexception);
        }
        return "Center";
    }

    protected void createLayoutManager()
    {
        setLayoutManager(new RefreshingBorderLayout());
    }

}
