/*
 * Holds one log record and renders it as a single line: level, log name, message, and the
 * throwable when it adds something.
 */
package com.obnonor.util;

/**
 * One log record: the log's name, the level (see {@link Log}), the message and
 * an optional throwable.
 */
public class LogEvent
{
    private static final String[] LEVELS = {"DEBUG", "INFO", "WARNING", "ERROR", "FATAL"};

    private String logName;
    private short type;
    private String message;
    private Throwable throwable;

    public LogEvent(String logName, short type, String message, Throwable throwable)
    {
        this.logName = logName;
        this.type = type;
        this.message = message;
        this.throwable = throwable;
    }

    public short getType()
    {
        return type;
    }

    public String getMessage()
    {
        return message;
    }

    public Throwable getThrowable()
    {
        return throwable;
    }

    public String toString()
    {
        // Levels 0 to 4 print their names; any other value prints as its number, e.g. 7 gives
        // "[7]".
        String level = type >= 0 && type < LEVELS.length ? LEVELS[type] : String.valueOf(type);
        // The throwable is appended only when its text differs from the message, so Log.log(type,
        // t), which uses String.valueOf(t) as the message, does not print it twice.
        return "[" + level + "] " + logName + ": " + message
            + (throwable != null && !throwable.toString().equals(message) ? " (" + throwable + ")" : "");
    }
}
