package com.obnonor.client.netservice;

/**
 * Told when the connection to the server is lost and when it is back.
 */
public interface ConnectionListener
{
    void onDisconnect();

    void onReconnect();
}
