package com.obnonor.client.tags;

import com.obnonor.client.ClientSession;

/**
 * Class named by a plug-in file (/plugin/@class); told when the plug-in is loaded.
 */
public interface PluginLifecycle {

    public void pluginLoaded(ClientSession session);
}
