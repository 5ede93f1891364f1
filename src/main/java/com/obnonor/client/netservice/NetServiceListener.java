package com.obnonor.client.netservice;

/**
 * Receives the outcome of an asynchronous request.
 */
public interface NetServiceListener
{
    void requestCompleted(String requestId, HttpResponse response);

    void requestFailed(String requestId, NetServiceException exception);
}
