package com.obnonor.client;

/**
 * Settings of a session taken from its launch parameters.
 */
public class SessionSettings
{
    private final boolean defaultGlassPaneEnabled;

    public SessionSettings(boolean defaultGlassPaneEnabled)
    {
        this.defaultGlassPaneEnabled = defaultGlassPaneEnabled;
    }

    /**
     * Tells whether MCO calls show the wait cursor (launch parameter
     * display-wait-cursor-for-mco-calls).
     */
    public boolean isDefaultGlassPaneEnabled()
    {
        return defaultGlassPaneEnabled;
    }
}
