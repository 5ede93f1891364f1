/*
 * Desktop pane bridge whose component comes from DesktopPaneComponent.createInstance with the
 * session's client context.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientSessionImpl;

import unnamed.DesktopPaneComponent;

public class RootPaneBridge extends DesktopPaneBridge {

	protected void createUiComponent()
	{
		setUiComponent(DesktopPaneComponent.createInstance(((ClientSessionImpl)getSession()).getClientContext()));
	}

}
