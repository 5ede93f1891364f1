package com.obnonor.util;

import java.util.Vector;

/**
 * A named logger. The levels are the shorts {@link #DEBUG} to {@link #FATAL};
 * {@link #ERROR} and {@link #FATAL} are the severe ones. Every record at or
 * above the threshold is printed and handed to the registered {@link LogConsumer}s.
 */
public class Log
{
    public static final short DEBUG = 0;
    public static final short INFO = 1;
    public static final short WARNING = 2;
    public static final short ERROR = 3;
    public static final short FATAL = 4;

    private String name;
    private short threshold;
    private Vector consumers;

    Log(String name, short threshold, Vector consumers)
    {
        this.name = name;
        this.threshold = threshold;
        this.consumers = consumers;
    }

    public String getName()
    {
        return name;
    }

    public boolean shouldLog(short type)
    {
        return type >= threshold;
    }

    public boolean isDebug()
    {
        return shouldLog(DEBUG);
    }

    public void log(short type, String message)
    {
        log(type, message, null);
    }

    public void log(short type, Throwable t)
    {
        log(type, String.valueOf(t), t);
    }

    public void log(short type, String message, Throwable t)
    {
        if (!shouldLog(type))
            return;
        LogEvent event = new LogEvent(name, type, message, t);
        System.err.println(event);
        if (t != null && type >= ERROR)
            t.printStackTrace();
        synchronized (consumers)
        {
            for (int i = 0; i < consumers.size(); i++)
                ((LogConsumer) consumers.elementAt(i)).log(event);
        }
    }

    public void debug(String message)
    {
        log(DEBUG, message);
    }

    public void info(String message)
    {
        log(INFO, message);
    }

    public void error(String message)
    {
        log(ERROR, message);
    }

    public void exception(Throwable t)
    {
        log(ERROR, t);
    }

    public void exception(String message, Throwable t)
    {
        log(ERROR, message, t);
    }
}
