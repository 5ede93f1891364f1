package com.obnonor.protocol.util;

/**
 * A message kept in a {@link ReliableMessageBucket}, with the time it was put there.
 */
abstract class ReliableMessage
{
    private long _timestamp;

    ReliableMessage(long timestamp)
    {
        _timestamp = timestamp;
    }

    public long getTimestamp()
    {
        return _timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        _timestamp = timestamp;
    }
}
