package com.obnonor.client.netservice;

/**
 * The session's connection to its server.
 */
public interface NetService
{
    /**
     * Exchanges pending changes with the server.
     */
    void synchronize() throws NetServiceException;
}
