/*
 * Builds a vertical scroll bar and gives its decrement, increment and thumb buttons button bridges
 * of their own, each styled by its own class.
 */
package com.obnonor.client.bridges.xal;

import unnamed.ScrollBar;

public class VerticalScrollbarBridge
	extends ScrollbarBridge
{
	
	protected void 
	createUiComponent()
	{
		// 2: vertical orientation
		super.createUiComponent( 2);
	}
	
	protected void 
	configureChildBridges()
	{
		ScrollBar sb = (ScrollBar) getUiComponent();
		
		// The decrement button is the top one, styled as .scrollButtonUp; the increment button is
		// the bottom one.
		_topButtonBridge = new ButtonBridge();
		configureChildBridge( _topButtonBridge,
							  sb.getDecButton(), 
							  XalTokens.SCROLL_SCROLLBUTTON,
							  ".scrollButtonUp");	
		
		_bottomButtonBridge = new ButtonBridge();
		configureChildBridge( _bottomButtonBridge,
							  sb.getIncButton(),
							  XalTokens.SCROLL_SCROLLBUTTON,
							  ".scrollButtonDown");

		_thumbButtonBridge = new ButtonBridge();
		configureChildBridge( _thumbButtonBridge,
							  sb.getThumb(),
							  XalTokens.SCROLL_THUMBBUTTON,
							  ".thumbButtonVertical");
	
	}
 
}
