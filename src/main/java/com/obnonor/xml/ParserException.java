package com.obnonor.xml;

import com.obnonor.exceptions.ObnonorException;

/**
 * Thrown when XML cannot be parsed or processed. The first argument is a
 * message key of the {@link com.obnonor.util.ResourceDictionary}.
 */
public class ParserException extends ObnonorException
{
    public ParserException(String key)
    {
        super(key, null, null);
    }

    public ParserException(String key, Throwable cause)
    {
        super(key, null, cause);
    }

    public ParserException(String key, Object[] params)
    {
        super(key, toStrings(params), null);
    }

    public ParserException(String key, Object[] params, Throwable cause)
    {
        super(key, toStrings(params), cause);
    }

    private static String[] toStrings(Object[] params)
    {
        if (params == null || params instanceof String[])
            return (String[]) params;
        String[] strings = new String[params.length];
        for (int i = 0; i < params.length; i++)
            strings[i] = String.valueOf(params[i]);
        return strings;
    }
}
