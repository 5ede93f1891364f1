/*
 * Creates a Separator whose orientation follows the element's local name. A line-color attribute
 * overrides its color, and the override is cleared when the attribute is removed.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.Separator;

public class SeparatorBridge extends PanelBridge
{

	protected void createUiComponent()
	{

		// 200 is the vertical orientation, 100 the horizontal one
		int orientation = 200;
		Element el = getElement();
		String type = el.getLocalName();
		if (type.equals(XalTokens.HORIZONTAL_SEPARATOR))
		{
			orientation = 100;
		}

        setUiComponent(new Separator(getApplicationContext(), orientation));
	}

	public void attributeSet(AttributeChangeEvent e)
	{
		String attr = e.getName();
		String val = e.getNewValue();

        Separator sep = (Separator) getUiComponent();

		if(attr==XalTokens.LINE_COLOR)
		{
			sep.setOverrideColor(AttributeConverter.toColor(val));
		}
		else
			super.attributeSet(e);
	}

	public void onAttributeRemoved(AttributeChangeEvent e)
	{
		String attr = e.getName();
        Separator sep = (Separator) getUiComponent();

		if(attr==XalTokens.LINE_COLOR)
		{
			// Passing null drops the color override once the attribute is removed.
			sep.setOverrideColor(null);
		}
		else
			super.onAttributeRemoved(e);
	}
}
