package com.obnonor.util;

/**
 * Thrown for an escape sequence that cannot be resolved.
 */
public class EscapeSyntaxException extends Exception
{
    public EscapeSyntaxException(String message)
    {
        super(message);
    }
}
