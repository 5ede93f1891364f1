/*
 * Configures a span grid. Pane attributes set the column count, equal sizing and gaps on the
 * SpanGridLayout. Each child's span, grab, indent and alignment attributes are read into a
 * LayoutSpec that serves as its constraint.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.xal.ContainerBridge;
import com.obnonor.client.tags.xal.LayoutPaneBridge;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.LayoutSpec;
import unnamed.SpanGridLayout;

public class GridPaneBridge
    extends LayoutPaneBridge
    implements XalTokens
{

    /**
     * Identity mapping from a position in GRID_ALIGN_NAMES to its code, so the third name gives 2.
     */
    private static final int alignValues[] = {
        0, 1, 2, 3
    };

    public GridPaneBridge()
    {
    }

    protected void createLayoutManager()
    {
        setLayoutManager(new SpanGridLayout());
    }

    public void attributeSet(AttributeChangeEvent attributechangeevent)
    {
        SpanGridLayout spangridlayout = (SpanGridLayout)getLayoutManager();
        String s = attributechangeevent.getName();
        String s1 = attributechangeevent.getNewValue();
        // Names are compared by reference, as in the other pane bridges; unmatched ones fall
        // through to LayoutPaneBridge.
        if(s == XalTokens.GRID_COLUMNS)
        {
            int i = AttributeConverter.toInteger(s1);
            spangridlayout.setSpanCount(i);
        } else
        if(s == XalTokens.GRID_EVENLY_SPACE)
        {
            boolean flag = AttributeConverter.toBoolean(s1);
            spangridlayout.setEqualSize(flag);
        } else
        if(s == XalTokens.VERTICAL_GAP)
        {
            int f = XalAttributeConverter.toMeasure(s1);
            spangridlayout.setVgap(f);
        } else
        if(s == XalTokens.HORIZONTAL_GAP)
        {
            int f1 = XalAttributeConverter.toMeasure(s1);
            spangridlayout.setHgap(f1);
        } else
        {
            super.attributeSet(attributechangeevent);
        }
    }

    public Object getConstraintForChild(ContainerBridge containerbridge)
    {
        // A fresh LayoutSpec is built per child, and fields whose attribute is absent keep
        // LayoutSpec's defaults.
        LayoutSpec layoutspec = new LayoutSpec();
        Element element = containerbridge.getElement();
        // s and s1 track the attribute currently being read so the catch can report exactly which
        // one failed.
        String s = null;
        String s1 = null;
        try
        {
            s = XalTokens.COLUMN_SPAN;
            s1 = element.getAttribute(s);
            if(s1 != null)
                layoutspec.height = AttributeConverter.toInteger(s1);
            s = XalTokens.ROW_SPAN;
            s1 = element.getAttribute(s);
            if(s1 != null)
                layoutspec.width = AttributeConverter.toInteger(s1);
            s = XalTokens.V_GRAB_SPACE;
            s1 = element.getAttribute(s);
            if(s1 != null)
                layoutspec.fill = AttributeConverter.toBoolean(s1);
            s = XalTokens.H_GRAB_SPACE;
            s1 = element.getAttribute(s);
            if(s1 != null)
                layoutspec.expand = AttributeConverter.toBoolean(s1);
            s = XalTokens.H_INDENT;
            s1 = element.getAttribute(s);
            if(s1 != null)
                layoutspec.anchor = XalAttributeConverter.toMeasure(s1);
            s = XalTokens.VALIGN;
            s1 = element.getAttribute(s);
            if(s1 != null)
                layoutspec.x = AttributeConverter.toIntFromEnum(s1, XalTokens.GRID_ALIGN_NAMES, alignValues);
            s = XalTokens.HALIGN;
            s1 = element.getAttribute(s);
            if(s1 != null)
                layoutspec.y = AttributeConverter.toIntFromEnum(s1, XalTokens.GRID_ALIGN_NAMES, alignValues);
        }
        catch(Exception e)
        {
            // The first failing conversion ends the reads: it is reported with its name and value,
            // the remaining attributes are skipped, and the partly filled spec is still returned.
            // For example, if the first span conversion throws, the grab, indent and alignment
            // attributes are never read, even when valid.
            reportInvalidXmlException(s, s1, element, e);
        }
        return layoutspec;
    }
}
