package com.obnonor.client;

/**
 * An exception with the name of the service it came from.
 */
public class ExceptionContext
{
    private final Throwable exception;
    private final String serviceName;

    public ExceptionContext(Throwable exception, String serviceName)
    {
        this.exception = exception;
        this.serviceName = serviceName;
    }

    public Throwable getException()
    {
        return exception;
    }

    public String getServiceName()
    {
        return serviceName;
    }
}
