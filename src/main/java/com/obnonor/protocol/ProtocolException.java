package com.obnonor.protocol;

import com.obnonor.xml.ParserException;

/**
 * A protocol response that breaks the protocol's rules (a wrong root, text
 * among the commands, an unknown command).
 */
public class ProtocolException extends ParserException
{
    public ProtocolException(String key)
    {
        super(key);
    }

    public ProtocolException(String key, String param)
    {
        super(key, new String[] {param});
    }

    public ProtocolException(String key, Throwable cause)
    {
        super(key, cause);
    }

    public ProtocolException(String key, String param, Throwable cause)
    {
        super(key, new String[] {param}, cause);
    }

    public ProtocolException(String key, String[] params)
    {
        super(key, params);
    }
}
