/*
 * Base bridge that ties a SplitPane to an XML element and places the left/top and right/bottom
 * split containers into its two sides. The split ratio travels both ways: the split-position
 * attribute sets the ratio, and ratio changes from the widget are written back as a percentage.
 * Subclasses choose the orientation by calling createUiComponent(int).
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unnamed.SplitPane;
import unnamed.ValueChangeListener2;
import unnamed.WeightedValue;

public abstract class SplitterBridge extends PanelBridge implements ValueChangeListener2, PropertyChangeListener
{
	protected ButtonBridge _splitBarBridge;

	protected ButtonBridge _lockLeftBridge;
	protected ButtonBridge _lockRightBridge;

	public void createUiComponent(int orientation)
	{
        // Guarded so that the widget and its two listeners are created only once.
        if (getUiComponent() == null)
        {
            SplitPane split = new SplitPane(getApplicationContext());
            split.setOrientation(orientation);
            setUiComponent(split);

            split.addStateChangeListener(this);
            split.addAdjustmentListener(this);
        }
	}

	public void unload()
	{
		((SplitPane) getUiComponent()).removeStateChangeListener(this);

		super.unload();
	}

    public void propertyChange(PropertyChangeEvent event)
    {
        if (event.getPropertyName().equals("split-percentage"))
        {
            Float newValue = (Float) event.getNewValue();

            // The element is written while holding the document's DOM synchronization object.
            synchronized (getUiDocument().getDomSynchronizationObject())
            {
                Element element = getElement();
                // Converts the widget's fraction into a percentage string. For example, 0.25
                // becomes "25.0" and is stored as "25.0%", the form that attributeSet parses with
                // toPercentage.
                String percentage = String.valueOf(newValue.floatValue() * 100.0f);
                element.setAttribute(XalTokens.SPLIT_POSITION, new StringBuffer().append(percentage).append("%").toString());
            }
        }
    }

	public void adjustmentValueChanged(WeightedValue e)
	{
		Element el = getElement();
		// An accepted adjustment fires the element's onStateChange script and a non-accepted one
		// its onSelect script, each only when that attribute is present.
		if(e.isAccepted() && el.getAttribute(XalTokens.ON_STATE_CHANGE)!=null)
		{
			String event = el.getAttribute(XalTokens.ON_STATE_CHANGE);
			fireEvent(XalTokens.ON_STATE_CHANGE, event, el, null);
		}
		else if(!e.isAccepted() && el.getAttribute(XalTokens.ON_SELECT)!=null)
		{
			String event = el.getAttribute(XalTokens.ON_SELECT);
			fireEvent(XalTokens.ON_SELECT, event, el, null);
		}
	}

	public void attributeSet(AttributeChangeEvent e)
	{
		String attr = e.getName();
		String val = e.getNewValue();

        SplitPane pane = (SplitPane) getUiComponent();
		// The split position is parsed as a percentage and passed to the pane as its ratio; other
		// attributes go to PanelBridge.
		if(attr.equals(XalTokens.SPLIT_POSITION))
		{
            float value = AttributeConverter.toPercentage(val);
			pane.setSplitRatio(value);
		}
		else
			super.attributeSet(e);
	}

    public void onChildAdded(StructureChangeEvent sce)
    {
        int type = sce.getType();
        if(type==0)
        {
            Element changedChild = (Element) sce.getChange();
            AbstractTagImpl ch = (AbstractTagImpl) getUiContentHandler().getHandlerForElement(changedChild);

            // Only children handled by a SplitContainer are placed here; other element children
            // are not placed.
            if(ch instanceof SplitterBridge$SplitContainer)
            {
                splitContainerAddedTo((SplitterBridge$SplitContainer) ch);
            }
        }
    }

    protected void splitContainerAddedTo(SplitterBridge$SplitContainer handler)
    {
        SplitPane pane = (SplitPane) getUiComponent();

        //--  check if it is top or left
        if(handler.getElement().getLocalName().equals(XalTokens.LEFT) || handler.getElement().getLocalName().equals(XalTokens.TOP))
        {
            pane.setFirstComponent(handler._childComponent);
        }
        else
        {
            pane.setSecondComponent(handler._childComponent);
        }

    }

    protected void splitContainerRemovedFrom(SplitterBridge$SplitContainer handler)
    {
        SplitPane pane = (SplitPane) getUiComponent();

        //--  check if it is top or left
        if(handler.getElement().getLocalName().equals(XalTokens.LEFT) || handler.getElement().getLocalName().equals(XalTokens.TOP))
        {
            pane.setFirstComponent(null);
        }
        else
        {
            pane.setSecondComponent(null);
        }

    }

    public void onChildRemoved(StructureChangeEvent sce)
    {
        // Type 1 changes are ignored. For other removals the side comes from the removed child's
        // own local name, and a name matching none of the four sides leaves the pane unchanged.
        if(sce.getType() == 1)
        {
            return;
        }

        SplitPane dp = (SplitPane) getUiComponent();

        Element changedChild = (Element) sce.getChange();
        //--  check if it is top or left
        if(changedChild.getLocalName().equals(XalTokens.LEFT) || changedChild.getLocalName().equals(XalTokens.TOP))
        {
            dp.setFirstComponent(null);
        }
        else if(changedChild.getLocalName().equals(XalTokens.RIGHT) || changedChild.getLocalName().equals(XalTokens.BOTTOM))
        {
            dp.setSecondComponent(null);
        }

    }
}
