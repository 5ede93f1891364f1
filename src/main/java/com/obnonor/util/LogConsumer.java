package com.obnonor.util;

/**
 * A sink for log events.
 */
public interface LogConsumer
{
    public void log(LogEvent event);
}
