package com.obnonor.client.bridges;

import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;

import unnamed.BaseMenu;
import unnamed.DesktopPaneComponent;
import unnamed.EditorLayerPane;
import unnamed.InternalWindow;
import unnamed.LayeredPaneOperations;
import unnamed.RichLabel;

/**
 * This component is able to host internal windows. Menus are placed on the
 * popup layer, all other children go into the content container.
 */
public class DesktopPaneBridge extends PanelBridge
{

	protected void createUiComponent()
	{
		setUiComponent(new DesktopPaneComponent(getApplicationContext()));
	}

	/**
	 * After a bridge was added to this container, add its UI component to the
	 * container binding this component.
	 */
	public void componentBridgeAdded(StructureChangeEvent evt,
			AwtComponentBridge bridge)
	{
		// The placed component, not the raw UI component, decides the target: internal windows go
		// to the desktop, menus to the popup layer, all others to the content container.
		// componentBridgeRemoved uses the same test, so a child leaves the place it was added to.
		Container comp = RichLabel.getPlacedComponent(bridge.getUiComponent());
		DesktopPaneComponent holder = (DesktopPaneComponent) getUiComponent();
		Container pane = holder.getContainer();

		LayeredPaneOperations layers = holder.getLayeredPane();
		if (comp instanceof InternalWindow) holder
				.addInternalWindow((InternalWindow) comp);
		else if (comp instanceof BaseMenu)
		{
			// Only an editor layer pane gets the menu added at index 0 before it is placed on the
			// popup layer.
			if (layers instanceof EditorLayerPane)
			{
				// add back
				((EditorLayerPane) layers).add(comp, null, 0);
			}
			// add honoring layers
			layers.addToLayer(comp, LayeredPaneOperations.POPUP_LAYER);
		}
		else
		{
			// The event index is mapped to a position in the content container before inserting.
			int idx = evt.getIndex();
			// Stays null without a layout bridge or when the child is not a container bridge.
			Object cnstrnt = null;
			if (getLayoutBridge() != null && bridge instanceof ContainerBridge)
			{
				cnstrnt = getLayoutBridge().getConstraintForChild(
						(ContainerBridge) bridge);
			}
			pane.add(comp, cnstrnt,
					translateIndexToContainerIndex(idx, pane));
		}
	}

	/**
	 * A new layout-manager has been added, assign it to the UI component of this
	 * container.
	 */
	public void layoutBridgeAdded(StructureChangeEvent evt, LayoutBridge bridge)
	{
		// The layout goes to the inner content container, where non-menu children are added.
		setLayoutBridge(bridge,
				((DesktopPaneComponent) getUiComponent()).getContainer());
	}

	/**
	 * The old layout-manager has been removed from this container, unset it from
	 * the UI component of this container.
	 */
	public void layoutBridgeRemoved(StructureChangeEvent evt,
			LayoutBridge bridge)
	{
		setLayoutBridge(null,
				((DesktopPaneComponent) getUiComponent()).getContainer());
	}

	/**
	 * A child-bridge was removed. Remove the UI component from the container
	 * associated with this container.
	 */
	public void componentBridgeRemoved(StructureChangeEvent evt,
			AwtComponentBridge bridge)
	{
		DesktopPaneComponent holder = (DesktopPaneComponent) getUiComponent();
		Container pane = holder.getContainer();
		LayeredPaneOperations layers = holder.getLayeredPane();
		
		Container comp = RichLabel.getPlacedComponent(bridge.getUiComponent());
		// This must keep the same order of tests as componentBridgeAdded, or a child is removed
		// from a place it was never added to.
		if (comp instanceof InternalWindow)
		{
			holder.removeInternalWindow((InternalWindow) comp);
		}
		else if(comp instanceof BaseMenu){
			layers.remove(comp);
		}
		else
		{
			pane.remove(comp);
		}
	}
}
