package com.obnonor.exceptions;

/**
 * The unchecked wrapper of the Obnonor exceptions.
 */
public class ObnonorRuntimeException extends RuntimeException
{
    public ObnonorRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Returns the throwable that caused this exception, or null.
     */
    public Throwable getCausalThrowable()
    {
        return getCause();
    }
}
