package com.obnonor.protocol.util;

/**
 * This class represents outgoing reliable message.
 */
class OutgoingReliableMessage extends ReliableMessage {
    private String _message = null;

    /**
     * Creates new OutgoingReliableMessage.
     *
     * @param timestamp - the time the message was added to the bucket
     * @param message - the actual message
     */
    public OutgoingReliableMessage(final long timestamp, final String message) {
        super(timestamp);
        // Holds the text exactly as it will be resent on a nak. Only its inherited timestamp
        // changes.
        _message = message;
    }

    /**
     * Gets message or <code>null</code>.
     *
     * @return the message text
     */
    public String getMessage() {
        return _message;
    }
}
