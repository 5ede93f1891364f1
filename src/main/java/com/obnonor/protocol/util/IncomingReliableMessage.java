package com.obnonor.protocol.util;

import com.obnonor.xml.Element;

/**
 * This class represents incoming reliable message.
 */
final class IncomingReliableMessage extends ReliableMessage {
    private final IncomingReliableMessageBucket bucket;
    private Element _message = null;

    /**
     * Creates new IncomingReliableMessage.
     *
     * @param bucket - parent bucket for this message
     * @param timestamp - the time the message was added to the bucket
     * @param message - the actual message
     */
    public IncomingReliableMessage(final IncomingReliableMessageBucket bucket, final long timestamp, final Element message) {
        // This timestamp is what the cleanup task compares against the bucket's time to live.
        super(timestamp);
        this.bucket = bucket;
        _message = message;
    }

    /**
     * Gets message element.
     *
     * @return message deserialized into Element
     */
    public Element getMessage() {
        // Returns the Element that was passed to the constructor, not a copy.
        return _message;
    }
}
