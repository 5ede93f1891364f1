/*
 * Fetches an XInclude resource on a worker thread: the request service returns the response for
 * the request and url, and a ResponseEvent carrying either that response or the
 * NetServiceException is passed to the dispatcher's invokeLater. The thread's log provider is
 * removed whatever the outcome.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.util.LogFactory;

import unnamed.Dispatcher;
import unnamed.HttpRequestTask;
import unnamed.ResponseEvent;

public class XIncludeTask extends HttpRequestTask {
    private String url;
    
    public XIncludeTask(HttpRequest request, 
            NetServiceListener listener,
            Dispatcher sink,
            RequestServiceImpl service,
            String url) {
        super(request, listener, sink, service, "XInclude");
        this.url = url;
    }

    public void run() {
        try {
            HttpResponse response = service.getXInclude(request, url);
            sink.invokeLater(new ResponseEvent(listener, label, response));
        }
        catch (NetServiceException e) {
            sink.invokeLater(new ResponseEvent(listener, label, e));
        }
        finally {
            LogFactory.removeLogProvider(Thread.currentThread());            
        }
    }
}
