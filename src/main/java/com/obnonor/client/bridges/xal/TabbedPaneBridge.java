/*
 * Bridge that ties a TabbedPane to an XML element. TabCard children become tabs, and layout
 * attributes set padding, overlap, placement and overflow mode. Placement changes are reflected as
 * class names on the pane and on its two scroll buttons. setUiComponent subscribes to state
 * changes and creates child bridges for the previous and next buttons; init then applies the
 * widget's current placement, which needs those bridges to exist. Class names are computed first
 * and then written together under the DOM lock.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unnamed.ClientComponent;
import unnamed.TabCard;
import unnamed.TabbedPane;

public class TabbedPaneBridge extends PanelBridge implements PropertyChangeListener
{
    // placements: 1 top, 2 bottom, 3 right, 4 left
    private static final int[] placementValues = {1, 3, 2, 4};
    /**
     * Overflow-mode values, paired by index with XalTokens.TAB_ALIGNMENT_NAMES.
     */
    private static final int[] alignmentValues = {0, 2};


	/**
	 * Bridges for the previous and next scroll buttons; their elements carry the direction style
	 * classes.
	 */
	private ButtonBridge leftButtonBridge;
	private ButtonBridge rightButtonBridge;

    /**
     * Style classes for the scroll buttons. Placements 1 and 2 use the left/right pair, and any
     * other placement uses the up/down pair.
     */
    private static final String leftButtonStyle = ".tabPaneButtonLeft";
    private static final String rightButtonStyle = ".tabPaneButtonRight";
    private static final String upButtonStyle = ".tabPaneButtonUp";
    private static final String downButtonStyle = ".tabPaneButtonDown";

    public void createUiComponent()
    {
        setUiComponent(new TabbedPane(getApplicationContext()));
    }

	public void setUiComponent(ClientComponent uiComponent)
	{
        // Only the first component is taken, so the button bridges and the state listener are
        // attached once.
        if (getUiComponent() == null)
        {
            super.setUiComponent(uiComponent);

            TabbedPane tc = (TabbedPane) uiComponent;
            tc.addStateChangeListener(this);

            leftButtonBridge = new ButtonBridge();
            configureChildBridge(leftButtonBridge, tc.getPreviousButton(), XalTokens.SCROLL_SCROLLBUTTON, leftButtonStyle);

            rightButtonBridge = new ButtonBridge();
            configureChildBridge(rightButtonBridge, tc.getNextButton(), XalTokens.SCROLL_SCROLLBUTTON, rightButtonStyle);
        }
	}

	public void unload()
	{
		TabbedPane tc = (TabbedPane) getUiComponent();

		tc.removeStateChangeListener(this);

		super.unload();
	}

    public void init()
    {
        super.init();

        TabbedPane tabbedPane = (TabbedPane) getUiComponent();

        // Using placement 1 as the old value strips the top-placement classes and the left/right
        // button styles before the current placement is applied. A fresh pane therefore ends with
        // one consistent set of classes.
        updateTabPlacement(1, tabbedPane.getPlacement());
    }

	public void attributeSet(AttributeChangeEvent e)
	{
		String attr = e.getName();
		String newVal = e.getNewValue();

		TabbedPane tc = (TabbedPane) getUiComponent();
		if(attr==XalTokens.TAB_GROWTH)
		{
			tc.setPadding(AttributeConverter.toInteger(newVal));
		}
		else if(attr==XalTokens.TAB_OVERLAP)
		{
			tc.setTabOverlap(AttributeConverter.toInteger(newVal));
		}
		else if(attr==XalTokens.TAB_PLACEMENT)
		{
			// Placement and alignment names are looked up in the token tables and mapped to widget
			// constants.
			int value = AttributeConverter.toIntFromEnum(newVal, XalTokens.TAB_PLACEMENT_NAMES, placementValues);

			tc.setPlacement(value);
		}
		else if(attr==XalTokens.TAB_ALIGNMENT)
		{
			int value = AttributeConverter.toIntFromEnum(newVal, XalTokens.TAB_ALIGNMENT_NAMES, alignmentValues);

			tc.setOverflowMode(value);
		}
		else
		{
		    super.attributeSet(e);
		}
	}

    public void propertyChange(PropertyChangeEvent evt)
    {
        if (evt.getPropertyName().equals(XalTokens.TAB_PLACEMENT))
        {
            Integer newValue = (Integer) evt.getNewValue();
            Integer oldValue = (Integer) evt.getOldValue();

            updateTabPlacement(oldValue.intValue(), newValue.intValue());
        }
    }

    private void updateTabPlacement(int oldPlacement, int newPlacement)
    {
        Element el = getElement();

        String clsName = el.getAttribute(XalTokens.CLASSNAME);

        String leftButtonCls = leftButtonBridge.getElement().getAttribute(XalTokens.CLASSNAME);
        String rightButtonCls = rightButtonBridge.getElement().getAttribute(XalTokens.CLASSNAME);


        // For example, changing from 1 to 4 removes .tabPaneButtonLeft and .tabPaneButtonRight and
        // drops TAB_BOX_TOP. It then prepends .tabPaneButtonUp, .tabPaneButtonDown and
        // TAB_BOX_LEFT.
        if (oldPlacement == 1 || oldPlacement == 2)
        {
            leftButtonCls = PanelBridge.removeClassName(leftButtonCls, leftButtonStyle);
            rightButtonCls = PanelBridge.removeClassName(rightButtonCls, rightButtonStyle);
        }
        else
        {
            leftButtonCls = PanelBridge.removeClassName(leftButtonCls, upButtonStyle);
            rightButtonCls = PanelBridge.removeClassName(rightButtonCls, downButtonStyle);
        }

        if (oldPlacement == 1)
        {
            clsName = PanelBridge.removeClassName(clsName, XalTokens.TAB_BOX_TOP);
        }
        else if (oldPlacement == 2)
        {
            clsName = PanelBridge.removeClassName(clsName, XalTokens.TAB_BOX_BOTTOM);
        }
        else if (oldPlacement == 4)
        {
            clsName = PanelBridge.removeClassName(clsName, XalTokens.TAB_BOX_LEFT);
        }
        else if (oldPlacement == 3)
        {
            clsName = PanelBridge.removeClassName(clsName, XalTokens.TAB_BOX_RIGHT);
        }

        if (newPlacement == 1 || newPlacement == 2)
        {
            leftButtonCls = PanelBridge.prependClassName(leftButtonCls, leftButtonStyle);
            rightButtonCls = PanelBridge.prependClassName(rightButtonCls, rightButtonStyle);
        }
        else
        {
            leftButtonCls = PanelBridge.prependClassName(leftButtonCls, upButtonStyle);
            rightButtonCls = PanelBridge.prependClassName(rightButtonCls, downButtonStyle);
        }

        if (newPlacement == 1)
        {
            clsName = PanelBridge.prependClassName(clsName, XalTokens.TAB_BOX_TOP);
        }
        else if (newPlacement == 2)
        {
            clsName = PanelBridge.prependClassName(clsName, XalTokens.TAB_BOX_BOTTOM);
        }
        else if (newPlacement == 4)
        {
            clsName = PanelBridge.prependClassName(clsName, XalTokens.TAB_BOX_LEFT);
        }
        else if (newPlacement == 3)
        {
            clsName = PanelBridge.prependClassName(clsName, XalTokens.TAB_BOX_RIGHT);
        }

        // All three elements are written inside one lock, so the pane and its buttons change
        // together.
        synchronized (getUiDocument().getDomSynchronizationObject())
        {
            el.setAttribute(XalTokens.CLASSNAME, clsName);

            leftButtonBridge.getElement().setAttribute(XalTokens.CLASSNAME, leftButtonCls);
            rightButtonBridge.getElement().setAttribute(XalTokens.CLASSNAME, rightButtonCls);
        }
    }

    public void onChildRemoved(StructureChangeEvent sce)
    {
        // Type 1 changes return early, which skips afterChildRemoved as well.
        if(sce.getType()==1)
        {
            return;
        }

        TabbedPane tp = (TabbedPane) getUiComponent();
        Element changedChild = (Element) sce.getChange();
        AbstractTagImpl ch = (AbstractTagImpl) this.getUiContentHandler().getHandlerForElement(changedChild);

        // Only children handled by a TabBridge remove a tab; afterChildRemoved still runs for any
        // other element child.
        if(ch instanceof TabBridge)
        {
            tp.removeTab((TabCard) ((TabBridge) ch).getUiComponent());
        }

        afterChildRemoved(sce);
    }


    public void componentBridgeAdded(StructureChangeEvent sce, AwtComponentBridge child)
	{
		// Components that are not TabCards are ignored. A tab is inserted at the child's index
		// taken from the structure event.
		int idx = sce.getIndex();

		Container comp = child.getUiComponent();
		if(!(comp instanceof TabCard))
		    return;

		((TabbedPane) getUiComponent()).addTab((TabCard) comp, idx);
	}
}
