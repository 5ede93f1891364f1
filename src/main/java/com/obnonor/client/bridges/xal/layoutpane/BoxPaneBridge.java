/*
 * Base for stacked box panes. Subclasses supply an oriented StackLayout, and this class sets its
 * alignment to 0 before installing it. Pack and align attribute words are mapped to integer codes,
 * and each child's flex attribute becomes an Integer constraint.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.xal.ContainerBridge;
import com.obnonor.client.tags.xal.LayoutPaneBridge;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.StackLayout;

public abstract class BoxPaneBridge
    extends LayoutPaneBridge
    implements XalTokens
{

    /**
     * Indexed in step with XalTokens.PACK_NAMES: the n-th name maps to packValues[n].
     */
    private static final int packValues[] = {
        0, 2, 1
    };
    /**
     * Indexed in step with XalTokens.BOX_ALIGN_NAMES, so name order decides which code each word
     * gets.
     */
    private static final int alignValues[] = {
        0, 2, 1, 4
    };

    public BoxPaneBridge()
    {
    }

    public void attributeSet(AttributeChangeEvent attributechangeevent)
    {
        StackLayout stacklayout = (StackLayout)getLayoutManager();
        String s = attributechangeevent.getName();
        String s1 = attributechangeevent.getNewValue();
        if(s == XalTokens.PACK)
        {
            int i = AttributeConverter.toIntFromEnum(s1, XalTokens.PACK_NAMES, packValues);
            stacklayout.setJustification(i);
        } else
        if(s == XalTokens.ALIGN)
        {
            int j = AttributeConverter.toIntFromEnum(s1, XalTokens.BOX_ALIGN_NAMES, alignValues);
            stacklayout.setAlignment(j);
        } else
        {
            super.attributeSet(attributechangeevent);
        }
    }

    protected void createLayoutManager()
    {
        StackLayout stacklayout = getBoxLayout();
        // Alignment 0 is applied before installation so it holds until an align attribute arrives.
        stacklayout.setAlignment(0);
        setLayoutManager(stacklayout);
    }

    protected abstract StackLayout getBoxLayout();

    public Object getConstraintForChild(ContainerBridge containerbridge)
    {
        String s = containerbridge.getElement().getAttribute(XalTokens.FLEX);
        Integer integer = null;
        // Without flex the constraint is null. A non-numeric flex such as "1.5" makes new Integer
        // throw; the stack trace is printed and null is returned as well.
        if(s != null)
        {
            try
            {
                integer = new Integer(s);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return integer;
    }
}
