/*
 * Bridges a scroll pane element to its ScrollPane component. The scrollbar attribute sets the
 * vertical policy through the name-to-value tables, and other attributes go to the panel bridge. A
 * removed child is taken out of the pane's viewport.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;

import unnamed.AttributeNames;
import unnamed.ClientComponent;
import unnamed.RichLabel;
import unnamed.ScrollPane;

/**
 * Bridge for NXML scroll panes; the child components are shown in the
 * viewport of the pane.
 */
public class ScrollPaneBridge extends PanelBridge
{
    /**
     * The three arrays are parallel by index: "always" maps to 22 vertically and 32 horizontally.
     */
    public static final String[] SCROLLBAR_NAMES = {"never", "always", "automatic"};
    public static final int[] SCROLLBAR_VALUES = {21, 22, 20};
    public static final int[] SCROLLBAR_HORIZONTAL_VALUES = {31, 32, 30};

    public void setUiComponent(ClientComponent uiComponent)
    {
        // The component is set only once; any later call keeps the first component.
        if (getUiComponent() == null)
        {
            super.setUiComponent(uiComponent);
        }
    }

    public void attributeSet(AttributeChangeEvent e)
    {
        String attr = e.getName();
        String newVal = e.getNewValue();

        if (attr == AttributeNames.SCROLLBAR)
        {
            ScrollPane scroller = (ScrollPane) getUiComponent();
            // The attribute value is looked up in SCROLLBAR_NAMES and turned into the matching
            // entry of SCROLLBAR_VALUES.
            scroller.setVerticalScrollBarPolicy(AttributeConverter.toIntFromEnum(newVal, SCROLLBAR_NAMES, SCROLLBAR_VALUES));
        }
        else
        {
            super.attributeSet(e);
        }
    }

    protected void createUiComponent()
    {
        // both scrollbars start with the "automatic" policy
        setUiComponent(new ScrollPane(getApplicationContext(), null, 20, 30));
    }

    public void componentBridgeRemoved(StructureChangeEvent sce, AwtComponentBridge child)
    {
        // The container that RichLabel reports as placed for the child's component is the one
        // taken out of the viewport.
        Container comp = RichLabel.getPlacedComponent(child.getUiComponent());
        ScrollPane pane = (ScrollPane) getUiComponent();
        pane.getViewport().remove(comp);
    }
}
