package com.obnonor.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Hands out the named {@link Log}s of one client (a session), which share a
 * threshold and a list of {@link LogConsumer}s.
 */
public class LogProvider
{
    private Hashtable logs = new Hashtable();
    private Vector consumers = new Vector();
    private short threshold;

    public LogProvider(short threshold)
    {
        this.threshold = threshold;
    }

    public synchronized Log getLog(String name)
    {
        Log log = (Log) logs.get(name);
        if (log == null)
        {
            log = new Log(name, threshold, consumers);
            logs.put(name, log);
        }
        return log;
    }

    public void addLogConsumer(LogConsumer consumer)
    {
        if (!consumers.contains(consumer))
            consumers.addElement(consumer);
    }

    public void removeLogConsumer(LogConsumer consumer)
    {
        consumers.removeElement(consumer);
    }
}
