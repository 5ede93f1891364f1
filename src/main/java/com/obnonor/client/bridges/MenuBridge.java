/*
 * Shows a menu as a popup button whose popup is driven by a child PanelBridge configured as the
 * menu panel. A "popup" action fires ON_POPUP. Each child bridge is placed in the popup at the
 * container index translated from its document position. Nested popup buttons get the sub-menu
 * class prepended to their class name.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;
import java.awt.event.ActionEvent;

import unnamed.AttributeNames;
import unnamed.ClientComponent;
import unnamed.PopupButton;

/**
 * AWT-based bridge class
 */
public class MenuBridge extends ButtonBridge {
    private PanelBridge panel;
    
	/**
	 * Default constructor.
	 */
	public MenuBridge() {
        super();
	}

    protected void createUiComponent() {
        setUiComponent(new PopupButton(getApplicationContext()));
    }
    
    /**
     * Only the first call does anything, so the listener and the panel bridge are created once.
     */
    public void setUiComponent(ClientComponent component) {
        if (getUiComponent()==null) {
        	super.setUiComponent(component);
        	
            PopupButton btn = (PopupButton) component;
            btn.setTextIndent(0);
            
            btn.addActionListener(this);
            
            panel = new PanelBridge();
            configureChildBridge(panel, btn.getPopup(), AttributeNames.MENU_PANEL, null);
        }
    }
    
    public void actionPerformed(ActionEvent e) {
        // Other action commands are ignored, and the popup event is fired with no event object.
        if ("popup".equals(e.getActionCommand()))
            fireEvent(AttributeNames.ON_POPUP, null);
    }
    
    public void componentBridgeAdded(StructureChangeEvent sce, AwtComponentBridge childBridge) {
        Element eventSource = (Element)sce.getChange();
        Container uiComp = childBridge.getUiComponent();
        if (uiComp instanceof PopupButton) {
            String targetClassName = eventSource.getAttribute(AttributeNames.CLASS_NAME);
            targetClassName = PanelBridge.prependClassName(targetClassName, AttributeNames.SUB_MENU_CLASS);
            // The child's class attribute is changed while holding the DOM synchronization object,
            // so the write does not interleave with other DOM access.
            synchronized (getUiDocument().getDomSynchronizationObject()) {
                eventSource.setAttribute(AttributeNames.CLASS_NAME, targetClassName);
            }
        }
        
        int userIndex = sce.getIndex();
        PopupButton comp = (PopupButton) getUiComponent();
        // The document index of the child is mapped to a position in the popup container before it
        // is inserted.
        int index = translateIndexToContainerIndex(userIndex, comp.getPopup());
        comp.getPopup().add(uiComp, index);
    }
    
}
