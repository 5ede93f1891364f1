package com.obnonor.client.netservice.extended;

/**
 * Told when the server ends, rejects or moves the session.
 */
public interface ServerSessionListener
{
    void onSessionInvalidation();

    void onSessionRejected();

    void onSessionFailover();
}
