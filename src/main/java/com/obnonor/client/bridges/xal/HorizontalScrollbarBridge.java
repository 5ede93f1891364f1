/*
 * Builds a horizontal scroll bar bridge. The inherited creation step is asked for orientation 1.
 * configureChildBridges then wraps the bar's decrement, increment and thumb buttons in button
 * bridges, each given a scroll token and a left, right or thumb style name.
 */
package com.obnonor.client.bridges.xal;

import unnamed.ScrollBar;

public class HorizontalScrollbarBridge
	extends ScrollbarBridge
{
	
		
	protected void 
	createUiComponent()
	{
		// 1: horizontal orientation
		super.createUiComponent( 1);
	}
	
	protected void 
	configureChildBridges()
	{
		ScrollBar sb = (ScrollBar) getUiComponent();
	
		
		_topButtonBridge = new ButtonBridge();
		configureChildBridge( _topButtonBridge,
							  sb.getDecButton(), 
							  XalTokens.SCROLL_SCROLLBUTTON,
							  ".scrollButtonLeft");	
		
		_bottomButtonBridge = new ButtonBridge();
		configureChildBridge( _bottomButtonBridge,
							  sb.getIncButton(),
							  XalTokens.SCROLL_SCROLLBUTTON,
							  ".scrollButtonRight");

		_thumbButtonBridge = new ButtonBridge();
		configureChildBridge( _thumbButtonBridge,
							  sb.getThumb(),
							  XalTokens.SCROLL_THUMBBUTTON,
							  ".thumbButtonHorizontal");
	
	}
 
	
}
