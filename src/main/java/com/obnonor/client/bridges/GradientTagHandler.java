package com.obnonor.client.bridges;

import unnamed.ColorRamp;

/**
 * Is implemented by bridges that return a Gradient.
 * 
 */
public interface GradientTagHandler
{
	/**
	 * GradientBridge returns null here until its init has run.
	 */
	public ColorRamp getGradient();
}
