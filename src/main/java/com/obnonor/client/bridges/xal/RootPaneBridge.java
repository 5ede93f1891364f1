package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientSessionImpl;

import unnamed.DesktopPaneComponent;
import unnamed.RefreshingBorderLayout;

/**
 * XAL RootPane is implemented with a desktop pane.
 */

public class RootPaneBridge extends DesktopPaneBridge 
{
	/**
	 * Creates a ClientComponent to be used within this bridge.
	 */
	protected void createUiComponent()
	{
		// Expects the session to be a ClientSessionImpl. The layout goes on the inner container,
		// not the component itself.
		DesktopPaneComponent uiComponent = DesktopPaneComponent.createInstance(((ClientSessionImpl) getSession()).getUiContext());
		uiComponent.getContainer().setLayout(new RefreshingBorderLayout());
		setUiComponent(uiComponent);
	}
}
