package com.obnonor.xml.xupdate;

import com.obnonor.exceptions.ObnonorException;

/**
 * Thrown when modifications cannot be applied. The first argument is a message key.
 */
public class UpdateException extends ObnonorException
{
    public UpdateException(String key)
    {
        super(key, null, null);
    }

    public UpdateException(String key, String param)
    {
        super(key, new String[] {param}, null);
    }

    public UpdateException(String key, String[] params)
    {
        super(key, params, null);
    }

    public UpdateException(String key, String[] params, Throwable cause)
    {
        super(key, params, cause);
    }
}
