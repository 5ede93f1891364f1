/*
 * Panel bridge backed by a MenuPanel marked as a context popup. Whenever a child bridge with a
 * PopupButton component is added, the child element's style class gets MENU_ITEM_CLASS put in
 * front, so menu buttons pick up menu-item styling. contextPopup toggles the popup flag; other
 * attributes go through PanelBridge.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import unnamed.MenuPanel;
import unnamed.PopupButton;
import unnamed.BaseMenu;

public class PopupMenuBridge extends PanelBridge
{

	protected void createUiComponent()
	{
		setUiComponent(new MenuPanel(getApplicationContext()));
		((MenuPanel)getUiComponent()).setContextPopup(true);
	}

	public void componentBridgeAdded(StructureChangeEvent structurechangeevent, AwtComponentBridge awtcomponentbridge)
	{
		super.componentBridgeAdded(structurechangeevent, awtcomponentbridge);
		// Runs after the superclass has added the child, so only PopupButton children are
		// restyled.
		if(awtcomponentbridge.getUiComponent() instanceof PopupButton)
		{
			Element element = (Element)structurechangeevent.getChange();
			// A class list of "primary" becomes MENU_ITEM_CLASS followed by ",primary", and an
			// empty one becomes MENU_ITEM_CLASS alone. The class is prepended on each addition
			// without checking whether it is already there.
			String s = prependClassName(element.getAttribute(STYLE_CLASS), MENU_ITEM_CLASS);
			synchronized(getUiDocument().getDomSynchronizationObject())
			{
				element.setAttribute(STYLE_CLASS, s);
			}
		}
	}

	public void attributeSet(AttributeChangeEvent attributechangeevent)
	{
			String s = attributechangeevent.getName();
			String s1 = attributechangeevent.getNewValue();
			BaseMenu basemenu = (BaseMenu)getUiComponent();
			if(s == PopupBridge.CONTEXT_POPUP)
			{
				basemenu.setContextPopup(AttributeConverter.toBoolean(s1));
			} else
			{
				super.attributeSet(attributechangeevent);
			}

	}
}
