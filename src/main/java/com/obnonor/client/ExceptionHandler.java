package com.obnonor.client;

/**
 * Handles the exceptions of a session's services. The session hands each
 * exception to its handlers until one returns true.
 */
public abstract class ExceptionHandler
{
    private ClientSession session;

    public void setSession(ClientSession session)
    {
        this.session = session;
    }

    public ClientSession getSession()
    {
        return session;
    }

    /**
     * @return true when the exception has been handled
     */
    public abstract boolean handleException(ExceptionContext context);
}
