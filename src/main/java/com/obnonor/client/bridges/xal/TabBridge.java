/*
 * Bridge for a single tab: a TabCard toggle whose component child becomes the tab's content.
 * Placement changes are mirrored as a class name on the element. Item and action listeners are
 * registered in createUiComponent and the state listener in setUiComponent; unload removes all
 * three before the superclass unload.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unnamed.ClientComponent;
import unnamed.TabCard;
import unnamed.RichLabel;

public class TabBridge extends ToggleButtonBridge implements PropertyChangeListener
{
	public void createUiComponent()
	{
		TabCard result = new TabCard(getApplicationContext());
		result.addItemListener(this);
		result.addActionListener(this);

        setUiComponent(result);
	}

	public void setUiComponent(ClientComponent uiComponent)
	{
        if (getUiComponent() == null)
        {
            super.setUiComponent(uiComponent);

            TabCard result = (TabCard) uiComponent;
            result.addStateChangeListener(this);
        }
	}

	public void unload()
	{
		TabCard result = (TabCard) getUiComponent();

		result.removeStateChangeListener(this);
		result.removeItemListener(this);
		result.removeActionListener(this);

		super.unload();
	}

    public void propertyChange(PropertyChangeEvent event)
    {
        // Placement values arrive as Integers, and the old and new values drive the class-name
        // swap.
        if (event.getPropertyName().equals(XalTokens.TAB_PLACEMENT))
        {
            Integer newValue = (Integer) event.getNewValue();
            Integer oldValue = (Integer) event.getOldValue();

            applyTabPlacement(oldValue.intValue(), newValue.intValue());
        }
    }

    // placements: 1 top, 2 bottom, 3 right, 4 left
    private void applyTabPlacement(int oldPlacement, int newPlacement)
    {
        Element el = getElement();
        String clsName = el.getAttribute(XalTokens.CLASSNAME);

        // The old placement's class is removed, then the new one's is prepended. For example,
        // moving from 1 to 2 drops TAB_TOP and puts TAB_BOTTOM first. A value outside 1 to 4 adds
        // or removes nothing on its side.
        if (oldPlacement == 1)
        {
            clsName = PanelBridge.removeClassName(clsName, XalTokens.TAB_TOP);
        }
        else if (oldPlacement == 2)
        {
            clsName = PanelBridge.removeClassName(clsName, XalTokens.TAB_BOTTOM);
        }
        else if (oldPlacement == 4)
        {
            clsName = PanelBridge.removeClassName(clsName, XalTokens.TAB_LEFT);
        }
        else if (oldPlacement == 3)
        {
            clsName = PanelBridge.removeClassName(clsName, XalTokens.TAB_RIGHT);
        }

        if (newPlacement == 1)
        {
            clsName = PanelBridge.prependClassName(clsName, XalTokens.TAB_TOP);
        }
        else if (newPlacement == 2)
        {
            clsName = PanelBridge.prependClassName(clsName, XalTokens.TAB_BOTTOM);
        }
        else if (newPlacement == 4)
        {
            clsName = PanelBridge.prependClassName(clsName, XalTokens.TAB_LEFT);
        }
        else if (newPlacement == 3)
        {
            clsName = PanelBridge.prependClassName(clsName, XalTokens.TAB_RIGHT);
        }

        // The rebuilt class list replaces the attribute in a single write.
        el.setAttribute(XalTokens.CLASSNAME, clsName);
    }


	/**
	 * The child's placed component becomes the tab content and replaces any earlier one.
	 */
	public void componentBridgeAdded(StructureChangeEvent sce, AwtComponentBridge child)
	{
		((TabCard) getUiComponent()).setTabComponent(RichLabel.getPlacedComponent(child.getUiComponent()));
	}

	public void componentBridgeRemoved(StructureChangeEvent sce, AwtComponentBridge child)
	{
		TabCard tc = (TabCard) getUiComponent();
		Container comp = RichLabel.getPlacedComponent(child.getUiComponent());
		// The content is cleared only if the removed child is the one currently shown, so removing
		// an unrelated child leaves the tab intact.
		if(tc.getTabComponent() == comp)
			tc.setTabComponent(null);
	}

}
