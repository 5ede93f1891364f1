/*
 * Places the child widgets of a DesktopPaneComponent by type. Internal windows are registered with
 * the desktop, menus go onto the layered pane's popup layer, and anything else goes into the
 * desktop's content container at the child's position. Layout bridges are applied to that content
 * container, not to the desktop pane itself.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.client.tags.xal.LayoutBridge;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;

import unnamed.BaseMenu;
import unnamed.ClientComponent;
import unnamed.DesktopPaneComponent;
import unnamed.EditorLayerPane;
import unnamed.InternalWindow;
import unnamed.LayeredPaneOperations;
import unnamed.RefreshingBorderLayout;
import unnamed.RichLabel;

public class DesktopPaneBridge extends PanelBridge {


	/**
	 * The content container gets a RefreshingBorderLayout before the component is set. There is no
	 * null guard here, so each call creates a new pane.
	 */
	protected void createUiComponent() {
		DesktopPaneComponent desktopPane = new DesktopPaneComponent(getApplicationContext());
        desktopPane.getContainer().setLayout(new RefreshingBorderLayout());
		setUiComponent(desktopPane);
	}

	public void componentBridgeAdded(StructureChangeEvent event, AwtComponentBridge bridge) {
		// The placed component, not the child's raw widget, is what gets type-tested;
		// componentBridgeRemoved uses the same lookup, so adding and removing act on the same
		// instance.
		Container cmp = RichLabel.getPlacedComponent(bridge.getUiComponent());
		DesktopPaneComponent desktopPane = (DesktopPaneComponent)getUiComponent();
        Container pane = desktopPane.getContainer();
		LayeredPaneOperations lpane = desktopPane.getLayeredPane();
		if (cmp instanceof InternalWindow) {
			desktopPane.addInternalWindow((InternalWindow)cmp);
		} else if (cmp instanceof BaseMenu) {
			// When the layered pane is an EditorLayerPane, the menu is first added to it at index
			// 0; in every case it is then put on the popup layer.
			if (lpane instanceof EditorLayerPane) {
				((EditorLayerPane) lpane).add(cmp, null, 0);
			}
			lpane.addToLayer(cmp, LayeredPaneOperations.POPUP_LAYER);
		} else {
			// Other children go under the "Center" constraint at the event index, converted to a
			// container index by translateIndexToContainerIndex.
			pane.add(cmp, "Center",translateIndexToContainerIndex(event.getIndex(), pane));
		}
	}

	/**
    * Gets called when a new layout bridge is added to this bridge. Calls
    * setLayoutBridge() to set the new layout bridge on the desktop pane's
    * container.
    * @param event contains the notification event
    * @param bridge contains a reference to the added child layout bridge.
    */
   public void layoutBridgeAdded(StructureChangeEvent event, LayoutBridge bridge)
   {
	   DesktopPaneComponent desktopPane = (DesktopPaneComponent)getUiComponent();
       ClientComponent container = desktopPane.getContainer();
       setLayoutBridge(bridge, container);
   }
   
   /**
    * Clears the layout on the content container whichever layout bridge was removed.
    */
   public void layoutBridgeRemoved(StructureChangeEvent event, LayoutBridge bridge)
   {
	   DesktopPaneComponent desktopPane = (DesktopPaneComponent)getUiComponent();
       ClientComponent container = desktopPane.getContainer();
       setLayoutBridge(null, container);
   }

	/**
	 * Mirrors componentBridgeAdded: a window leaves the desktop, a menu leaves the layered pane,
	 * and anything else leaves the content container.
	 */
	public void componentBridgeRemoved(StructureChangeEvent event, AwtComponentBridge bridge) {
		DesktopPaneComponent entry = (DesktopPaneComponent) getUiComponent();
		Container container = entry.getContainer();
		LayeredPaneOperations lpane = entry.getLayeredPane();
		Container cmp = RichLabel.getPlacedComponent(bridge.getUiComponent());
		if (cmp instanceof InternalWindow) {
			entry.removeInternalWindow((InternalWindow)cmp);
		} else if (cmp instanceof BaseMenu) {
			lpane.remove(cmp);
		} else {
			container.remove(cmp);
		}
	}
	
}
