package com.obnonor.client.bridges.xal;

import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;
import java.awt.event.ActionEvent;

import unnamed.ClientComponent;
import unnamed.MenuPanel;
import unnamed.PopupButton;

/**
 * Bridge for &lt;menu&gt; XAL tag.
 */

public class MenuBridge extends ButtonBridge
{
	/**
	 * Creates a ClientComponent to be used within this bridge.
	 */
	protected void createUiComponent()
	{
		setUiComponent(new PopupButton(getApplicationContext(), "", null, false));
	}

	public void setUiComponent(ClientComponent component)
	{
		// Only the first component is taken. It must be a PopupButton, because it is cast here and
		// in componentBridgeAdded.
		if (getUiComponent() == null)
		{
			super.setUiComponent(component);
			PopupButton menuUiComponent = (PopupButton) component;
			menuUiComponent.setPopupAlignment(0);
			menuUiComponent.addActionListener(this);
		}
	}

	/**
	 * Called when a button is clicked.
	 *
	 * @param e The ActionEvent that occurred.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Only the "popup" action command fires ON_COMMAND. Other commands from the button are
		// ignored.
		if (!"popup".equals(e.getActionCommand()))
		{
			return;
		}

		fireEvent(XalTokens.ON_COMMAND, null);
	}

	/**
	 * Handler which is called when a child component bridge is added to this element.
	 *
	 * @param event Structure change event.
	 * @param child The child bridge that was added.
	 */
	public void componentBridgeAdded(StructureChangeEvent event, AwtComponentBridge child)
	{
		Container contents = child.getUiComponent();
		// Only a MenuPanel child becomes the popup. Other children are not attached here.
		if (contents instanceof MenuPanel)
		{
			((PopupButton) getUiComponent()).setPopup((MenuPanel) contents);
		}
	}
}
