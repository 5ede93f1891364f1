/*
 * Base bridge that connects a ScrollBar widget to an XML element. Min, max, position and increment
 * attributes become widget calls, and widget adjustments become a position attribute and events.
 * Subclasses pick the orientation through createUiComponent(int) and supply configureChildBridges,
 * which runs once, after the adjustment listener is registered.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.ClientComponent;
import unnamed.ScrollBar;
import unnamed.ValueChangeListener2;
import unnamed.WeightedValue;

public abstract class ScrollbarBridge extends PanelBridge implements ValueChangeListener2
{
	protected ButtonBridge _topButtonBridge;
	protected ButtonBridge _bottomButtonBridge;
	protected ButtonBridge _thumbButtonBridge;

	public ScrollbarBridge()
	{
        super();
	}

    public void setUiComponent(ClientComponent uiComponent)
    {
        // Any later component is ignored, so the listener and child bridges are attached only
        // once.
        if (getUiComponent() == null)
        {
            super.setUiComponent(uiComponent);

            ScrollBar bar = (ScrollBar) uiComponent;
            bar.addAdjustmentListener(this);

            configureChildBridges();
        }
    }

    public void unload()
    {
        ScrollBar barComponent = (ScrollBar) getUiComponent();
        barComponent.removeAdjustmentListener(this);

        super.unload();
    }

    protected abstract void configureChildBridges();

    protected void createUiComponent(int orientation)
	{
        ScrollBar space = new ScrollBar(getApplicationContext());
        space.setOrientation(orientation);

        setUiComponent(space);
	}

	/**
	 * The weight is truncated to int and written back to SLIDER_POS before any event fires. An
	 * accepted adjustment fires onPositionChange and a non-accepted one fires onSelect, each only
	 * when the element declares that handler attribute.
	 */
	public void adjustmentValueChanged(WeightedValue e)
	{
	    Element el = getElement();

		ClientEvent evt = new ClientEvent(el);
		evt.setParameter(XalTokens.SLIDER_POS, String.valueOf(String.valueOf((int) e.getWeight())));

			writeBackAttribute(XalTokens.SLIDER_POS, String.valueOf((int) e.getWeight()));
			if (e.isAccepted() && el.getAttribute(XalTokens.ON_POSITION_CHANGE)!=null)
			{
	   			fireEvent(XalTokens.ON_POSITION_CHANGE, evt);
			}
			else if (!e.isAccepted() && el.getAttribute(XalTokens.ON_SELECT)!=null)
			{
				fireEvent(XalTokens.ON_SELECT, evt);
			}
	}

	public void attributeSet(AttributeChangeEvent e)
	{
		String attr = e.getName();
		String newVal = e.getNewValue();

	    ScrollBar slider = (ScrollBar) getUiComponent();

		// Each slider attribute is parsed as an integer and matched by reference to its token;
		// other names go to PanelBridge.
		if(attr==XalTokens.SLIDER_MIN)
		{
			slider.setMin(AttributeConverter.toInteger(newVal));
		}
		else if(attr==XalTokens.SLIDER_MAX)
		{
		    slider.setMax(AttributeConverter.toInteger(newVal));
		}
		else if(attr==XalTokens.SLIDER_POS)
		{
		    slider.setValue(AttributeConverter.toInteger(newVal));
		}
		else if(attr==XalTokens.SLIDER_INCREMENT)
		{
		    slider.setUnitIncrement(AttributeConverter.toInteger(newVal));
		}
		else if(attr==XalTokens.SLIDER_PAGE_INCREMENT)
		{
		    slider.setBlockIncrement(AttributeConverter.toInteger(newVal));
		}
		else
		{
			super.attributeSet(e);
		}
	}
}
