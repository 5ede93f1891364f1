/*
 * Reads every setting once, in the constructor, from the attributes of the given element into
 * primitive fields, and then only exposes them through getters. Later changes to the element are
 * therefore not seen.
 */
package com.obnonor.session;

import com.obnonor.xml.Element;

/**
 * The settings the server sends for a session in its
 * <code>session-configuration</code> command, read from the attributes of the
 * command's child element, for example
 * <pre>
 * &lt;session-config polling-enabled="true" polling-interval="2000"
 *     push-enabled="false" reliable-messaging-enabled="false"
 *     message-time-to-live="60000" cache-cleanup-period="10000"
 *     server-ui-document-enabled="false"/&gt;
 * </pre>
 * Missing attributes give false, or the default times below.
 */
public class SessionConfig
{
    private boolean pollingEnabledAtStartup;
    private long pollingInterval;
    private boolean pushConnectionEnabledAtStartup;
    private boolean reliableMessagingEnabled;
    private long messageTimeToLive;
    private long cacheCleanupTaskPeriod;
    private boolean serverUiDocumentEnabled;

    public SessionConfig(Element config)
    {
        // A flag is true only for the text "true" in any case, so "yes", "1" or a missing
        // attribute all give false.
        pollingEnabledAtStartup = flag(config, "polling-enabled");
        // When the attribute is absent, the numeric settings default to 5000 for the polling
        // interval, 60000 for the message time to live and 10000 for the cleanup period.
        pollingInterval = number(config, "polling-interval", 5000);
        pushConnectionEnabledAtStartup = flag(config, "push-enabled");
        reliableMessagingEnabled = flag(config, "reliable-messaging-enabled");
        messageTimeToLive = number(config, "message-time-to-live", 60000);
        cacheCleanupTaskPeriod = number(config, "cache-cleanup-period", 10000);
        serverUiDocumentEnabled = flag(config, "server-ui-document-enabled");
    }

    private static boolean flag(Element config, String name)
    {
        // The constant is the receiver, so a null attribute gives false rather than a
        // NullPointerException.
        return "true".equalsIgnoreCase(config.getAttribute(name));
    }

    private static long number(Element config, String name, long defaultValue)
    {
        String value = config.getAttribute(name);
        // Only a missing attribute takes the default. " 2000 " is trimmed to 2000, but an empty or
        // non-numeric value such as "2s" makes Long.parseLong throw NumberFormatException out of
        // the constructor.
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    public boolean isPollingEnabledAtStartup()
    {
        return pollingEnabledAtStartup;
    }

    public long getPollingInterval()
    {
        return pollingInterval;
    }

    public boolean isPushConnectionEnabledAtStartup()
    {
        return pushConnectionEnabledAtStartup;
    }

    public boolean isReliableMessagingEnabled()
    {
        return reliableMessagingEnabled;
    }

    public long getMessageTimeToLive()
    {
        return messageTimeToLive;
    }

    public long getCacheCleanupTaskPeriod()
    {
        return cacheCleanupTaskPeriod;
    }

    public boolean isServerUiDocumentEnabled()
    {
        return serverUiDocumentEnabled;
    }
}
