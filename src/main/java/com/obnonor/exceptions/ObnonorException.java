package com.obnonor.exceptions;

import com.obnonor.util.ResourceDictionary;

/**
 * The checked root of the Obnonor exceptions. It carries a message key and its
 * parameters; the message is looked up in the {@link ResourceDictionary}.
 */
public class ObnonorException extends Exception
{
    private String key;
    private String[] params;

    public ObnonorException(String key, String[] params, Throwable cause)
    {
        super(key, cause);
        this.key = key;
        this.params = params;
    }

    public String getKey()
    {
        return key;
    }

    public String[] getParams()
    {
        return params;
    }

    public String getMessage()
    {
        return ResourceDictionary.getMessage(key, getClass(), params);
    }
}
