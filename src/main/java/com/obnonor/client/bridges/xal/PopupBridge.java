package com.obnonor.client.bridges.xal;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.BorderLayout;

import unnamed.BaseMenu;
import unnamed.RefreshingBorderLayout;

/**
 * Bridge for &lt;popup&gt; XAL tag.
 */
public class PopupBridge extends PanelBridge
{
	/**
	 * Interned for == comparison in attributeSet. PopupMenuBridge matches on this same constant.
	 */
	public static final String CONTEXT_POPUP = "contextPopup".intern();

	protected void createUiComponent()
	{
		// Repeated calls keep the existing component.
		if (getUiComponent() == null)
		{
			BaseMenu panel = new BaseMenu(getApplicationContext());
			// The popup is a context popup until CONTEXT_POPUP says otherwise.
			panel.setContextPopup(true);
			panel.setLayout(new RefreshingBorderLayout());
			setUiComponent(panel);
		}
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

		if (name == CONTEXT_POPUP)
		{
			popup.setContextPopup(AttributeConverter.toBoolean(value));
		}
		else
		{
			super.attributeSet(event);
		}
	}

	/**
	 * Handler which is called when a child component bridge is added to this element.
	 *
	 * @param event Structure change event.
	 * @param child The child bridge that was added.
	 */
	public void componentBridgeAdded(StructureChangeEvent event, AwtComponentBridge child)
	{
		BaseMenu popup = (BaseMenu) getUiComponent();
		// Every child is placed at CENTER. The event's index is mapped to a container position
		// first.
		popup.add(child.getUiComponent(), BorderLayout.CENTER, translateIndexToContainerIndex(event.getIndex(), popup));
	}
}
