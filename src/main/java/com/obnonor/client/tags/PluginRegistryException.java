package com.obnonor.client.tags;

import com.obnonor.exceptions.ObnonorException;

/**
 * A plug-in file that cannot be read or that maps a tag badly. The message
 * is looked up by its key.
 */
public class PluginRegistryException extends ObnonorException {

    public PluginRegistryException(String key, Throwable cause) {
        super(key, null, cause);
    }

    public PluginRegistryException(String key, String param, Throwable cause) {
        super(key, new String[] { param }, cause);
    }

    public PluginRegistryException(String key, String param) {
        super(key, new String[] { param }, null);
    }

    public PluginRegistryException(String key, String[] params) {
        super(key, params, null);
    }
}
