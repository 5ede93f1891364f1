/*
 * Exception for a protocol command that the client could not carry out. Its five constructors
 * mirror those of ProtocolException and pass the message key, one or several parameters and an
 * optional cause straight to it.
 */
package com.obnonor.protocol;

/**
 * A protocol command that the client could not carry out.
 */
public class ClientProtocolException extends ProtocolException
{
    public ClientProtocolException(String key)
    {
        super(key);
    }

    public ClientProtocolException(String key, String param)
    {
        super(key, param);
    }

    public ClientProtocolException(String key, Throwable cause)
    {
        super(key, cause);
    }

    public ClientProtocolException(String key, String param, Throwable cause)
    {
        super(key, param, cause);
    }

    public ClientProtocolException(String key, String[] params)
    {
        super(key, params);
    }
}
