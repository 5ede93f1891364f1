package com.obnonor.util;

/**
 * Generates ids. {@link #nextId()} hands out the ids of elements that have
 * none; they are numbered across all providers, so that elements moved from
 * one document into another keep unique ids. {@link #createId()} returns a
 * string unique within the running client.
 */
public class UidProvider
{
    /** The prefix of every id handed out by an instance. */
    public static final String AUTO_ID_PREFIX = "nx_";

    private static long elementCounter = 0;
    private static long globalCounter = 0;

    public UidProvider()
    {
    }

    /**
     * Returns the next id of this provider.
     */
    public String nextId()
    {
        synchronized (UidProvider.class)
        {
            return AUTO_ID_PREFIX + (++elementCounter);
        }
    }

    /**
     * Returns a string that is unique within the running client.
     */
    public static synchronized String createId()
    {
        return Long.toString(System.currentTimeMillis(), 36) + "_" + (++globalCounter);
    }
}
