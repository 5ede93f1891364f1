/*
 * Panel bridge whose component is a BaseMenu flagged as a context popup from creation. The
 * contextPopup attribute switches that flag, and every other attribute goes through PanelBridge.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.OrientedFlowLayout;
import unnamed.BaseMenu;

public class PopupBridge extends PanelBridge {

	public static final String CONTEXT_POPUP = "contextPopup".intern();

	protected void createUiComponent()
	{
		// A component already present is kept, so only the first call builds the menu.
		if(getUiComponent() == null)
		{
			BaseMenu aSimple = new BaseMenu(getApplicationContext());
			aSimple.setLayout(new OrientedFlowLayout(0));
			aSimple.setContextPopup(true);
			setUiComponent(aSimple);
		}
	}

	public void attributeSet(AttributeChangeEvent attributechangeevent)
	{

			String as = attributechangeevent.getName();
			String s = attributechangeevent.getNewValue();
			BaseMenu basemenu = (BaseMenu)getUiComponent();
			// Matched by reference against the interned CONTEXT_POPUP constant.
			if(as == CONTEXT_POPUP)
				basemenu.setContextPopup(AttributeConverter.toBoolean(s));
			else
				super.attributeSet(attributechangeevent);

	}
}
