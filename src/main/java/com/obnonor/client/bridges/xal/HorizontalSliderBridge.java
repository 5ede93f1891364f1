/*
 * Builds a horizontal slider by creating the ScrollBar itself with orientation 1.
 * configureChildBridges bridges only the thumb, styled as a slider button, and gives the end
 * buttons no bridges.
 */
package com.obnonor.client.bridges.xal;

import unnamed.ScrollBar;

public class HorizontalSliderBridge
	extends ScrollbarBridge
{
	
	protected void 
	configureChildBridges()
	{
		ScrollBar sb = (ScrollBar) getUiComponent();
					
		_thumbButtonBridge = new ButtonBridge();
		configureChildBridge( _thumbButtonBridge,
							  sb.getThumb(),
							  XalTokens.SCROLL_THUMBBUTTON,
							  ".sliderButtonHorizontal");	
	}
	
	protected void 
	createUiComponent()
	{
		ScrollBar rc = ScrollBar.create( getApplicationContext());
		rc.setOrientation( 1); // 1: horizontal orientation
		setUiComponent( rc);
	}
		 
	
}
