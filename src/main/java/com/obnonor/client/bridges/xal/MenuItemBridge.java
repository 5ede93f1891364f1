/*
 * Makes a menu item from the popup button that MenuBridge creates: the button is drawn without a
 * border, every action fires the command event, and a child menu panel becomes the item's submenu.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;
import java.awt.event.ActionEvent;

import unnamed.ClientComponent;
import unnamed.MenuPanel;
import unnamed.PopupButton;

/**
 * Bridge for &lt;menuItem&gt; XAL tag.
 */

public class MenuItemBridge extends MenuBridge
{
	/**
	 * Sets the ClientComponent to be used within this bridge.
	 */
	public void setUiComponent(ClientComponent component)
	{
		if (getUiComponent() == null)
		{
			super.setUiComponent(component);
			PopupButton menuUiComponent = (PopupButton) component;
			menuUiComponent.setBorderEnabled(false);
			menuUiComponent.setPopupAlignment(0);
			menuUiComponent.setState(6);
			menuUiComponent.addActionListener(this);
		}
	}

	/**
	 * Unlike MenuBridge, any action command fires ON_COMMAND, not only popup.
	 */
	public void actionPerformed(ActionEvent e)
	{
		fireEvent(XalTokens.ON_COMMAND, null);
	}

	public void componentBridgeAdded(StructureChangeEvent event, AwtComponentBridge child)
	{
		Container contents = child.getUiComponent();
		if (contents instanceof MenuPanel)
		{
			((PopupButton) getUiComponent()).setPopup((MenuPanel) contents);
			// The menu-parent token is prepended to the element's class name, and the attribute is
			// written while holding the document's DOM synchronization object.
			String className = com.obnonor.client.bridges.PanelBridge.prependClassName(getElement().getAttribute(XalTokens.CLASSNAME), XalTokens.MENU_PARENT);
			synchronized (getUiDocument().getDomSynchronizationObject())
			{
				getElement().setAttribute(XalTokens.CLASSNAME, className);
			}
		}
	}
}
