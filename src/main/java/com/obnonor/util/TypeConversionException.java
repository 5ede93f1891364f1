package com.obnonor.util;

import com.obnonor.exceptions.ObnonorException;

/**
 * Thrown when a value cannot be converted to the requested type.
 */
public class TypeConversionException extends ObnonorException
{
    public TypeConversionException(String key, String[] params)
    {
        super(key, params, null);
    }

    public TypeConversionException(String key, String[] params, Throwable cause)
    {
        super(key, params, cause);
    }
}
