package com.obnonor.client.bridges;

import com.obnonor.client.tags.LayoutBridge;

import unnamed.ComponentLayoutManager;

/**
 * Layout bridge that installs a component layout manager.
 */
public class FreeLayoutBridge extends LayoutBridge
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obnonor.client.tags.LayoutBridge#createLayoutManager()
	 */
	protected void createLayoutManager()
	{
		// No layout attributes are read; the manager keeps its own defaults.
		setLayoutManager(new ComponentLayoutManager());
	}
}
