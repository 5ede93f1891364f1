/*
 * Worker task that calls the request service's retrieveAndProcess for one request and posts the
 * result, or the network failure, to the event queue as a notification for the listener.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.util.LogFactory;

import unnamed.EventQueue;
import unnamed.HttpRequestTask;
import unnamed.ListenerNotification;

public class RetrieveAndProcessRunnable extends HttpRequestTask {

    public RetrieveAndProcessRunnable(HttpRequest httpReq, NetServiceListener listener, EventQueue sink, RequestServiceImpl service) {
        super(httpReq, listener, sink, service, "retrieveAndProcess");
    }
    
    public void run() {
        HttpResponse httpResp = null;
        try {
            // Both the response and a NetServiceException are delivered under the label
            // retrieveAndProcess.
            httpResp = service.retrieveAndProcess(request);
            sink.invokeLater(new ListenerNotification(listener, label, httpResp));

        } catch (NetServiceException exception) {
            sink.invokeLater(new ListenerNotification(listener, label, exception));

        } finally {
            // Removes this thread's log provider whether the call succeeded or failed.
            LogFactory.removeLogProvider(Thread.currentThread());
        }
    }

}
