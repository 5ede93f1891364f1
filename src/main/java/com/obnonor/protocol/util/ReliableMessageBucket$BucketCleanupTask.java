package com.obnonor.protocol.util;

import java.util.Enumeration;

/** 
 * This task cleans up reliable message bucket. Messages from
 * bucket which are older than ReliableMessageBucket.messageTimeToLive
 * are deleted from hashtable.
 */
public final class ReliableMessageBucket$BucketCleanupTask implements Runnable {
    private int _numMessagesRemoved;
    private boolean _stopped;
    private final ReliableMessageBucket bucket;

    ReliableMessageBucket$BucketCleanupTask(ReliableMessageBucket bucket) {
        this.bucket = bucket;
        _numMessagesRemoved = 0;
        _stopped = false;
    }

    /**
     * Shuts down cleanup task
     */
    public void destroy() {
        _stopped = true;
    }

    /**
     * Periodically removes messages whose timestamp is older
     * than the bucket's message time to live
     */
    public void run() {
        // The first sweep runs one full period after start. destroy() takes effect only once the
        // current sleep ends, unless the thread is interrupted.
        while (!_stopped) {
            try {
                Thread.sleep(bucket._cacheCleanupTaskPeriod);
            }
            catch (InterruptedException e) {
                // An interrupt without destroy() just sweeps early and keeps looping.
                if (_stopped) return;
            }

            // The map lock is held for the whole sweep, so bucket reads and writes wait for it.
            synchronized (bucket._seqnoToMessageMap) {
                Enumeration enumer = bucket._seqnoToMessageMap.keys();
                long currentTime = System.currentTimeMillis();
                while (enumer.hasMoreElements()) {
                    Integer key = (Integer) enumer.nextElement();
                    ReliableMessage message = ((ReliableMessage) bucket._seqnoToMessageMap.get(key));
                    // With a time to live of 30000 ms, a message stamped at 1000 goes in any sweep
                    // at 31000 or later. A time to live of 0 empties the map on every sweep.
                    if ((currentTime - message.getTimestamp()) >= bucket._messageTimeToLive)
                    {
                        bucket._seqnoToMessageMap.remove(key);
                        _numMessagesRemoved++;
                    }
                }
            }

        }
    }

    /**
     * A running total over all sweeps since construction.
     */
    public int getNumMessagesRemoved() {
        return _numMessagesRemoved;
    }

}
