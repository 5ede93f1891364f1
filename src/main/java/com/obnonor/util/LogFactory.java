package com.obnonor.util;

import java.util.Hashtable;

/**
 * Returns named {@link Log}s. A thread may be bound to the {@link LogProvider}
 * of its session; other threads use the default provider.
 */
public class LogFactory
{
    private static final LogProvider defaultProvider = new LogProvider(Log.WARNING);
    private static final Hashtable providersByThread = new Hashtable();

    public static Log getLog(String name)
    {
        LogProvider provider = (LogProvider) providersByThread.get(Thread.currentThread());
        if (provider == null)
            provider = defaultProvider;
        return provider.getLog(name);
    }

    public static LogProvider getDefaultLogProvider()
    {
        return defaultProvider;
    }

    public static void addLogProvider(Thread thread, LogProvider provider)
    {
        if (provider != null)
            providersByThread.put(thread, provider);
    }

    public static void removeLogProvider(Thread thread)
    {
        providersByThread.remove(thread);
    }

    public static boolean hasLogProvider(Thread thread)
    {
        return providersByThread.containsKey(thread);
    }
}
