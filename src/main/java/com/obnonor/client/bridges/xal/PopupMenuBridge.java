package com.obnonor.client.bridges.xal;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.BaseMenu;
import unnamed.MenuPanel;

/**
 * Bridge for a popup menu XAL tag.
 */
public class PopupMenuBridge extends PanelBridge
{

	protected void createUiComponent()
	{
		// attributeSet casts to BaseMenu, so this MenuPanel must be one.
		setUiComponent(new MenuPanel(getApplicationContext()));
		((MenuPanel) getUiComponent()).setContextPopup(true);
	}

	/**
	 * Process a change of state of an element attribute.
	 *
	 * @param event The state change event.
	 */
	public void attributeSet(AttributeChangeEvent event)
	{
		String name = event.getName();
		String value = event.getNewValue();
		BaseMenu popup = (BaseMenu) getUiComponent();

		// Shares PopupBridge's interned name, so the == match works here too.
		if (name == PopupBridge.CONTEXT_POPUP)
		{
			popup.setContextPopup(AttributeConverter.toBoolean(value));
		}
		else
		{
			super.attributeSet(event);
		}
	}
}
