/*
 * Runs one streaming multipart push connection and receives its callbacks: run opens the
 * connection through the synchronization service and passes itself as the options, so the response
 * start, each part, the last part and any exception are delivered to the methods here. Each part
 * is wrapped in a ResponseWaiter and handed to the host callback's onProgress. The abandoned flag
 * gates every callback and is set by abort, interruptPush or the end of run. lastActivity is
 * refreshed at start and on each part and read through a synchronized getter by the monitor
 * thread. Terminations are reported to the PushConnection manager together with the closeReceived
 * flag.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import unnamed.MultipartOptions;
import unnamed.NetServiceCallback;
import unnamed.ResponseWaiter;

public class PushConnectionHandler implements Runnable, MultipartOptions {

    /**
     * Waiter for the most recent part; onLastPart blocks on it so termination is not reported
     * before that part has been processed.
     */
    private ResponseWaiter lastPart;
    private NetServiceCallback responseHandler = null;
    private SynchronizationServiceImpl synchService;
    private long lastActivity;

    private boolean closeReceived = false;
    private boolean abandoned = false;
    /**
     * Set only by onException; makes onLastPart report the termination as not a protocol close.
     */
    private boolean failed = false;
    private PushConnection pushManager = null;
    private InputStream responseStream = null;
    private Log log = null;
    private Thread thread = null;

    public PushConnectionHandler(SynchronizationServiceImpl synchService, PushConnection pushManager) {
        this.synchService = synchService;
        this.pushManager = pushManager;
        responseHandler = synchService._netServiceInfo.getCallback();
        log = LogFactory.getLog("PushConnection");
    }
    
    /**
     * Must be called before interruptPush, which dereferences this field.
     */
    public void setThread(Thread thread) {
        this.thread = thread;
    }
    
    public void run() {

        try {
            // Cleared and the activity time refreshed first, so callbacks that arrive during the
            // open are handled and the monitor's timeout counts from now.
            abandoned = false;
            this.updateLastActivity();
            synchService.sendOpenPushConnection(this);
        } catch (Exception e) {
            if (!closeReceived && log.isDebug()) {
                log.exception("No protocol close received and push connection exception occurred.", e);
            }
        } finally {
            // Whatever the outcome, the thread's log provider is released, later callbacks are
            // ignored, and the manager learns of the termination.
            LogFactory.removeLogProvider(Thread.currentThread());
            abandoned = true;
            pushManager.onConnectionTerminated(this, closeReceived);
        }
    }

    public boolean isActive() {
        return !abandoned;
    }

    /**
     * A second call returns at once; the first reports a non-close termination and then closes the
     * stream captured in onResponseStart, if one exists.
     */
    public void abort() {
        if (abandoned) {
            log.debug("Already abandoned and abort called, exiting.");
            return;
        }
        abandoned = true;
        log.debug("Push connection aborted, asking server to re-establish new push connection.");
        pushManager.onConnectionTerminated(this, false);
        if (responseStream != null) {
            log.debug("Closing response input stream.");
            try {
                responseStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            log.debug("Response input stream closed.");
        } else {
            log.debug("No push stream available to clean up.");
        }
    }

    /**
     * Unlike abort, this does not notify the manager or close the stream.
     */
    public void interruptPush() {
        abandoned = true;
        thread.interrupt();
    }

    /**
     * Returns true only for a non-null response with code 200 or -1, e.g. 404 gives false; also
     * keeps the stream so abort can close it.
     */
    public boolean onResponseStart(HttpResponse response, URLConnection conn) 
    {
        if (abandoned) {
            if (log.isDebug()) {
                log.debug("Push connection aborted and response start received - exiting");
            }
            return false;
        }
        boolean handlePart = false;

        if(log.isDebug()) {
            log.debug("onResponseStart:" + Thread.currentThread().getName());
        }

        if(response != null) {
            handlePart = (response.getResponseCode() == 200) || (response.getResponseCode() == -1);
            handleEmptyResponse(response);
            
            try {
                responseStream = conn.getInputStream();
                // Listeners are notified only if the service was marked disconnected.
                synchService.connectionGained();
                if (log.isDebug()) {
                    log.debug("Set push stream member:" + responseStream);
                }
            } catch (IOException e) {
                log.exception("Unable to get push stream.", e);
            }
        }

        updateLastActivity();

        return handlePart;
    }
    
    /**
     * Always returns true; parts arriving after abandonment are skipped without processing.
     */
    public boolean onNextPart(HttpResponse response) {

        if (abandoned) {
            if (log.isDebug()) {
                log.debug("Push connection aborted and part received - exiting without processing");
            }
            return true;
        }
        if(log.isDebug()) {
            log.debug("onNextPart:" + Thread.currentThread().getName());
        }
        if(response != null) {
            lastPart = new ResponseWaiter(response);
            responseHandler.onProgress(response, lastPart);
        }
        if(log.isDebug()) {
            log.debug("------------------Part boundary ------------:" + Thread.currentThread().getName());
        }
        updateLastActivity();
        return true;
    }

    public void onLastPart() {

        if (abandoned) {
            return;
        }

        if(log.isDebug()) {
            log.debug("onLastPart:" + Thread.currentThread().getName());
        }

        // After an exception the close flag is ignored and false is passed, without waiting on the
        // last part.
        if (failed) {
            log.debug("Asking push manager to re-establish push connection");
            pushManager.onConnectionTerminated(this, false);
        } else {
            if (lastPart != null) {
                log.debug("Wait for last part to process.");
                lastPart.awaitResponse();
                log.debug("Last part processed.");
            }
            pushManager.onConnectionTerminated(this, closeReceived);
        }
    }

    public void onException(Exception e) {
        if (abandoned) {
            return;
        }
        if(log.isDebug()) {
            log.exception("Exception occurred processing push stream:" + Thread.currentThread().getName(), e);
        }
        failed = true;

    }

    /**
     * Hook for handling empty responses from push requests; does nothing.
     * @param response The HTTP push response.
     */
    private static void handleEmptyResponse(HttpResponse response) {
    }

    private synchronized void updateLastActivity() {
        lastActivity = System.currentTimeMillis();
    }

    /**
     * Read from the monitor's thread; synchronization keeps the 64-bit value consistent with
     * updateLastActivity.
     */
    synchronized long getLastActivity() {
        return lastActivity;
    }

    public void markCloseReceived() {
        closeReceived = true;
    }
}
