/*
 * Builds a horizontal split pane through the inherited creation step with split mode 2. The first
 * time a component is attached, it bridges the split bar and the first and second panels as
 * buttons carrying split-bar and lock tokens.
 */
package com.obnonor.client.bridges.xal;

import unnamed.ClientComponent;
import unnamed.SplitPane;

public class HorizontalSplitPaneBridge
	extends SplitterBridge
{
	
	
	protected void 
	createUiComponent()
	{
		// 2: horizontal split
		super.createUiComponent( 2);
	}
	
	public void 
	setUiComponent( ClientComponent comp)
	{
		// Later calls are ignored outright, even for a different component, so the child bridges
		// are created only once.
		if( getUiComponent() == null)
		{
			super.setUiComponent( comp);
		
			SplitPane sp = (SplitPane) comp;
			
			_splitBarBridge = new ButtonBridge();
			configureChildBridge( _splitBarBridge,
								  sp.EnterRedirect(), 
								  XalTokens.SPLIT_BAR,
								  "splitBarHorizontal");
			
			_lockLeftBridge = new ButtonBridge();
			configureChildBridge( _lockLeftBridge,
								  sp.getFirstPanel(), 
								  XalTokens.SPLIT_BAR,
								  XalTokens.SPLIT_BAR_LOCK_LEFT);	
			
			_lockRightBridge = new ButtonBridge();
			configureChildBridge( _lockRightBridge,
								  sp.getSecondPanel(), 
								  XalTokens.SPLIT_BAR,
								  XalTokens.SPLIT_BAR_LOCK_RIGHT);	
		}
	}
	
}
