/*
 * Binds a ScrollPane widget to an XML element. Scroll-position and scrollbar-policy attributes are
 * pushed into the widget. Scrollbar value changes are written back to the element and reported as
 * a position-change event. setUiComponent attaches child bridges for both scrollbars, built under
 * the DOM lock, and subscribes to their state changes; unload removes those subscriptions before
 * the superclass unload. The position attributes and the scrollValue property form a round trip,
 * so the element keeps mirroring the visible offset.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unnamed.ClientComponent;
import unnamed.RichLabel;
import unnamed.ScrollPane;

public class ScrollPaneBridge extends PanelBridge implements PropertyChangeListener
{
    /**
     * Policy names and widget constants are parallel arrays paired by index: for the vertical bar,
     * "never" gives 21, "always" 22 and "automatic" 20.
     */
    public static final String[] SCROLLBAR_NAMES = {"never", "always", "automatic"};
    public static final int[] SCROLLBAR_VALUES = {21, 22, 20};
    /**
     * Horizontal counterpart of SCROLLBAR_VALUES, with the same name order; "automatic" gives 30,
     * the value passed in createUiComponent.
     */
    public static final int[] SCROLLBAR_HORIZONTAL_VALUES = {31, 32, 30};

    private ScrollbarBridge horizontalBridge;

    private ScrollbarBridge verticalBridge;

    public void setUiComponent(ClientComponent uiComponent)
    {
        // Only the first component is accepted, so the scrollbar bridges and listeners are never
        // attached twice.
        if (getUiComponent() == null)
        {
            super.setUiComponent(uiComponent);

            ScrollPane space = (ScrollPane) uiComponent;


            // The child bridges add elements to the shared DOM, so they are built while holding
            // the document's synchronization object.
            synchronized (getUiDocument().getDomSynchronizationObject())
            {
                horizontalBridge = new HorizontalScrollbarBridge();
                configureChildBridge(horizontalBridge, space.getHorizontalScrollBar(), XalTokens.HORIZONTAL_SCROLLBAR, null);

                verticalBridge = new VerticalScrollbarBridge();
                configureChildBridge(verticalBridge, space.getVerticalScrollBar(), XalTokens.VERTICAL_SCROLLBAR, null);
            }

            space.getHorizontalScrollBar().addStateChangeListener(this);
            space.getVerticalScrollBar().addStateChangeListener(this);
        }
    }

    public void unload()
    {
        ScrollPane spaceComponent = (ScrollPane) getUiComponent();
        spaceComponent.getHorizontalScrollBar().removeStateChangeListener(this);
        spaceComponent.getVerticalScrollBar().removeStateChangeListener(this);

        super.unload();
    }


	public void attributeSet(AttributeChangeEvent e)
	{
		String attr = e.getName();
		String newVal = e.getNewValue();

		ScrollPane scroller = (ScrollPane) getUiComponent();

		// Attribute names are matched by reference against the XalTokens constants, so a name must
		// be that same String instance to be recognised. Any unmatched name falls through to
		// PanelBridge.
		if(attr==XalTokens.POS_VERTICAL)
		{
		    Component sbufView = scroller.getViewport().getView();
			// With no view set there is nothing to scroll, and the attribute is ignored.
			if (sbufView!=null)
			{
			    int newViewPosValue = AttributeConverter.toInteger(newVal);

			    // The target rectangle starts at the requested position minus the viewport's view
			    // offset. For example, a requested 120 with an offset y of 20 reveals a rectangle
			    // at y 100, as wide as the view and as tall as the viewport.
			    int scrollValue = newViewPosValue - scroller.getViewport().getViewOffset().y;

			    Rectangle rect = new Rectangle(0, scrollValue, sbufView.getSize().width, scroller.getViewport().getSize().height);
			    scroller.scrollRectToVisible(rect);
			    scroller.setWheelEnabled(true);
			}
		}
		else if(attr==XalTokens.POS_HORIZONTAL)
		{
			Component sbufView = scroller.getViewport().getView();
			if(sbufView!=null)
			{
			    int newViewPosValue = AttributeConverter.toInteger(newVal);

			    int scrollValue = newViewPosValue - scroller.getViewport().getViewOffset().x;

			    Rectangle rect = new Rectangle(scrollValue, 0, scroller.getViewport().getSize().width, sbufView.getSize().height);
			    scroller.scrollRectToVisible(rect);
			    scroller.setWheelEnabled(true);
			}
		}
		else if(attr==XalTokens.VERTICAL_SCROLLBAR_POLICY)
		{
            int valInt = AttributeConverter.toIntFromEnum(newVal, SCROLLBAR_NAMES, SCROLLBAR_VALUES);

			scroller.setVerticalScrollBarPolicy(valInt);
		}
		else if(attr==XalTokens.HORIZONTAL_SCROLLBAR_POLICY)
		{
            int valInt = AttributeConverter.toIntFromEnum(newVal, SCROLLBAR_NAMES, SCROLLBAR_HORIZONTAL_VALUES);

			scroller.setHorizontalScrollBarPolicy(valInt);
		}
		else
		{
			super.attributeSet(e);
		}
	}

    public void propertyChange(PropertyChangeEvent evt)
    {
        Element el = getElement();
        // Only scrollValue changes are handled. The source decides the axis: the horizontal bar
        // updates POS_HORIZONTAL, and every other source is treated as vertical.
        if (evt.getPropertyName().equals("scrollValue"))
        {
            String value = String.valueOf(evt.getNewValue());

            ClientEvent evt1 = new ClientEvent(el);

            ScrollPane pane = (ScrollPane) getUiComponent();
            if(evt.getSource() == pane.getHorizontalScrollBar())
            {
                evt1.setParameter(XalTokens.POS_HORIZONTAL, value);
                // Writing the attribute back keeps the element in step with the widget; the same
                // value also travels as the event parameter.
                writeBackAttribute(XalTokens.POS_HORIZONTAL, value);
            }
            else
            {
                evt1.setParameter(XalTokens.POS_VERTICAL, value);
                writeBackAttribute(XalTokens.POS_VERTICAL, value);
            }

            fireEvent(XalTokens.ON_POSITION_CHANGE, evt1);
        }
    }

	protected void createUiComponent()
	{
        // both scrollbars start with the "automatic" policy
        setUiComponent(new ScrollPane(getApplicationContext(), null, 20, 30));
	}

    public void componentBridgeRemoved(StructureChangeEvent sce, AwtComponentBridge child)
    {
        // Removes the child's placed component from the viewport, so a removed child stops being
        // shown inside the scroll pane.
        Container comp = RichLabel.getPlacedComponent(child.getUiComponent());
        ScrollPane sbufView  = (ScrollPane) getUiComponent();
        sbufView.getViewport().remove(comp);
    }
}
