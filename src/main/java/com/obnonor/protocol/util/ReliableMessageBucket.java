/*
 * Keeps messages keyed by sequence number in a map shared with a cleanup task, which runs on a
 * daemon thread started as soon as the bucket is built. The methods shown here lock the map itself
 * before reading or clearing it. The lifetime and cleanup period given to the constructor are
 * stored for that task to use.
 */
package com.obnonor.protocol.util;

import java.util.Hashtable;

/**
 * Keeps reliable messages by sequence number until they are done with. A cleanup
 * thread drops messages older than the time to live.
 */
public abstract class ReliableMessageBucket
{
    /**
     * The methods here lock this map's own monitor around each access.
     */
    final Hashtable _seqnoToMessageMap = new Hashtable();
    final long _messageTimeToLive;
    final long _cacheCleanupTaskPeriod;
    private ReliableMessageBucket$BucketCleanupTask _cleanupTask;

    protected ReliableMessageBucket(long messageTimeToLive, long cacheCleanupTaskPeriod)
    {
        _messageTimeToLive = messageTimeToLive;
        _cacheCleanupTaskPeriod = cacheCleanupTaskPeriod;
        _cleanupTask = new ReliableMessageBucket$BucketCleanupTask(this);
        Thread thread = new Thread(_cleanupTask, "ReliableMessageBucket cleanup");
        // As a daemon, the cleanup thread alone does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    public boolean contains(Integer seqno)
    {
        synchronized (_seqnoToMessageMap)
        {
            return _seqnoToMessageMap.containsKey(seqno);
        }
    }

    public void clear()
    {
        synchronized (_seqnoToMessageMap)
        {
            _seqnoToMessageMap.clear();
        }
    }

    public void stopCleanupThread()
    {
        // The thread object is not kept, so the task is the only handle for ending it.
        _cleanupTask.destroy();
    }
}
