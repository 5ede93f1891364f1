/*
 * Reports a failed request by message key and parameters, optionally with a cause and the response
 * that came with the error.
 */
package com.obnonor.client.netservice;

import com.obnonor.exceptions.ObnonorException;

/**
 * A failed request. It may carry the response the server sent with the error.
 */
public class NetServiceException extends ObnonorException
{
    /**
     * Null unless the four-argument constructor is given a response.
     */
    private HttpResponse errorResponse;

    public NetServiceException(String key, String[] params)
    {
        // No cause and no error response.
        this(key, params, null, null);
    }

    public NetServiceException(String key, Throwable cause)
    {
        this(key, null, cause, null);
    }

    public NetServiceException(String key, String[] params, Throwable cause, HttpResponse errorResponse)
    {
        super(key, params, cause);
        this.errorResponse = errorResponse;
    }

    /**
     * Copies the key, parameters and cause, and keeps the same response object.
     */
    public NetServiceException(NetServiceException other)
    {
        this(other.getKey(), other.getParams(), other.getCause(), other.getErrorResponse());
    }

    public HttpResponse getErrorResponse()
    {
        return errorResponse;
    }
}
