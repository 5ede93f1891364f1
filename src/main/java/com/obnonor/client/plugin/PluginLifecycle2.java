package com.obnonor.client.plugin;

import com.obnonor.client.ClientSession;
import com.obnonor.client.containers.ContextContainer;
import com.obnonor.client.tags.PluginLifecycle;

/**
 * Plug-in life cycle that also receives its plug-in file and fills the context containers.
 */
public interface PluginLifecycle2 extends PluginLifecycle {

    public void pluginLoaded(ClientSession session, PluginFile pluginFile);

    public void initializeContainers(ClientSession session, ContextContainer container);
}
