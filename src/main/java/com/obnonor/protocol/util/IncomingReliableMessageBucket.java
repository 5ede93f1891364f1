package com.obnonor.protocol.util;

import com.obnonor.xml.Element;

/**
 * This class represents cache of incoming reliable messages.
 * Elements of this cache deserialized Element containing the message.
 */
public class IncomingReliableMessageBucket extends ReliableMessageBucket {
    /**
     * Creates a new incoming reliable message bucket.
     *
     * @param messageTimeToLive - timeout for messages
     * @param cacheCleanupTaskPeriod - period when to run cleanup task 
     */
    public IncomingReliableMessageBucket(final long messageTimeToLive, final long cacheCleanupTaskPeriod) {
        super(messageTimeToLive, cacheCleanupTaskPeriod);
    }

    /**
     * Adds the message to cache.
     *
     * @param message the Element containing reliable message
     * @param idx the Integer index (message seq number in reliable bucket)
     */
    public void addMessage(final Element message, final Integer idx) {
        // The time to live is counted from insertion. An entry can expire while the receiver is
        // still waiting for earlier ids, which leaves a gap.
        long timestamp = System.currentTimeMillis();
        IncomingReliableMessage rm = new IncomingReliableMessage(this, timestamp, message);

        // Every map access locks _seqnoToMessageMap, the same lock the cleanup task holds during a
        // sweep.
        synchronized (_seqnoToMessageMap) {
            // A duplicate seqno replaces the earlier entry and gets a fresh timestamp.
            _seqnoToMessageMap.put(idx, rm);
        }
    }


    /**
     * Gets cached message by message sequence number.
     *
     * @param seqno the sequnce number
     * @return message with requested sequence number
     */
    public Element getMessage(final Integer seqno) {
        IncomingReliableMessage result = null;
        synchronized (_seqnoToMessageMap) {
            result = (IncomingReliableMessage) _seqnoToMessageMap.get(seqno);
        }
        // Null when the seqno was never stored, was already removed, or has expired.
        if (result == null) return null;

        return result.getMessage();
    }

    /**
     * Removes message from incoming reliable messaging bucket. Makes it eligible 
     * for garbage colleciton.
     *
     * @param seqno the sequnce number
     * @return message with requested sequence number
     */
    public Element removeMessage(final Integer seqno) {
        IncomingReliableMessage result = null;

        synchronized (_seqnoToMessageMap) {
            // Removing a seqno that is absent returns null without error.
            result = (IncomingReliableMessage) _seqnoToMessageMap.remove(seqno);
        }
        if (result == null) return null;

        return result.getMessage();
    }
}
