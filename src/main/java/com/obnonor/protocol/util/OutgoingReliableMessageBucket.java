package com.obnonor.protocol.util;

import java.util.Date;
import java.util.Enumeration;

/**
 * This class implements cache of outgoing reliable messages.
 */
public class OutgoingReliableMessageBucket extends ReliableMessageBucket {
    /**
     * Creates a new outgoing reliable message bucket.
     *
     * @param messageTimeToLive - timeout for messages
     * @param cacheCleanupTaskPeriod - period when to run cleanup task 
     */
    public OutgoingReliableMessageBucket(final long messageTimeToLive, final long cacheCleanupTaskPeriod) {
        super(messageTimeToLive, cacheCleanupTaskPeriod);
    }

    /**
     * Adds the message to cache.
     *
     * @param message the String containing reliable message
     * @param idx the Integer index (message seq number in reliable bucket)
     */
    public void addMessage(final String message, final Integer idx) {
        // Messages still unacked after the time to live are purged. A later nak for one of them is
        // answered with a nak failure.
        long timestamp = System.currentTimeMillis();
        OutgoingReliableMessage rm = new OutgoingReliableMessage(timestamp, message);

        synchronized (_seqnoToMessageMap) {
            _seqnoToMessageMap.put(idx, rm);
        }
    }


    /**
     * Gets cached message by message sequence number.
     *
     * @param seqno the sequnce number
     * @return message with requested sequence number
     */
    public String getMessage(final Integer seqno) {
        OutgoingReliableMessage result = null;
        synchronized (_seqnoToMessageMap) {
            result = (OutgoingReliableMessage) _seqnoToMessageMap.get(seqno);
        }
        if (result == null) return null;

        return result.getMessage();
    }

    /**
     * Resets timestamp of message.
     *
     * @param seqno - sequence number of the message to reset timestamp
     */
    public void resetMessageTimestamp(final Integer seqno) {
        ReliableMessage result = null;
        synchronized (_seqnoToMessageMap) {
            result = (OutgoingReliableMessage) _seqnoToMessageMap.get(seqno);
        }
        // An unknown or already purged seqno is ignored.
        if (result != null) {
            result.setTimestamp(new Date().getTime());
        }
    }

    /**
     * Cumulative ack: acking 5 with 3, 5 and 8 cached leaves only 8.
     */
    public void onMessageAck(Integer idx) {
        int id = idx.intValue();
        // delete all messages whose sequence number is not greater than the acked one
        synchronized (_seqnoToMessageMap) {
            // The lock is held for the whole scan, so no add, resend or purge interleaves with it.
            for (Enumeration enumer = _seqnoToMessageMap.keys(); enumer.hasMoreElements();) {
                Integer key = (Integer) enumer.nextElement();
                int curId = key.intValue();
                if (curId <= id) {
                    _seqnoToMessageMap.remove(key);
                }
            }
        }
    }
}
