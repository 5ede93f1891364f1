package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.OrientedFlowLayout;
import unnamed.gb;

public class PopupBridge extends PanelBridge {

	public static final String CONTEXT_POPUP = "contextPopup".intern();

	protected void createUiComponent()
	{
		if(getUiComponent() == null)
		{
			gb aSimple = new gb(getApplicationContext());
			aSimple.setLayout(new OrientedFlowLayout(0));
			aSimple.setContextPopup(true);
			setUiComponent(aSimple);
		}
	}

	public void attributeSet(AttributeChangeEvent attributechangeevent)
	{

			String as = attributechangeevent.getName();
			String s = attributechangeevent.getNewValue();
			gb basemenu = (gb)getUiComponent();
			if(as == CONTEXT_POPUP)
				basemenu.setContextPopup(AttributeConverter.toBoolean(s));
			else
				super.attributeSet(attributechangeevent);

	}
}
