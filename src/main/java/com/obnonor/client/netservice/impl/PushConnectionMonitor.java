package com.obnonor.client.netservice.impl;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

/**
 * Monitors the given push connection handler, and if no data has arrived on it for timeoutMS,
 * assumes the push stream has hung and abandons it.
 * Abandoning the push connection closes the client side response stream.
 *
 */
class PushConnectionMonitor implements Runnable {
    private Log log = LogFactory.getLog("PushConnection");
    PushConnectionHandler handler;
    long timeoutMillis;
    long checkIntervalMillis; 
    Thread monitoredThread;
    
    /**
     * Checks five times per timeout, but never more often than once a second: a 30000 ms timeout
     * gives 6000 ms checks, and a 2000 ms timeout gives 1000 ms checks.
     */
    public PushConnectionMonitor(long timeoutMS, PushConnectionHandler handler, Thread monitoredThread) {
        this.handler = handler;
        this.timeoutMillis = timeoutMS;
        //to check for every one-fifth of the timeout interval.
        this.checkIntervalMillis = timeoutMS/5;
        this.monitoredThread = monitoredThread;
        if (checkIntervalMillis < 1000) {
            checkIntervalMillis = 1000;
        }
    }
    public void run() {
        try {
            while (true) {
            try {
                Thread.sleep(checkIntervalMillis);
                if (!handler.isActive()) {
                    log.debug("Monitor: Push connection is dead, monitor closing.");
                        return;
                }
                
                // Detection can lag by up to one interval: with 30000 ms and 6000 ms checks, a
                // stall is caught between 30 and 36 seconds after the last activity.
                if ( timeoutMillis <= (System.currentTimeMillis() - handler.getLastActivity()) ) {
                    //server has timed out, because he has not sent any data 
                    //during the last timeoutMillis
                    
                    log.debug("Monitor: Timeout detected.");
                    // Checked again because the handler may have ended between the two checks.
                    if (handler.isActive()) {
                        log.debug("Monitor: Abandoning push connection.");
                        Thread.currentThread().setName(Thread.currentThread().getName() + " (abandoned)");
                        monitoredThread.setName(monitoredThread.getName() + " (abandoned)");
                        handler.abort();
                        return;
                    } else {
                        //handler was dead, we're done.
                        return;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends monitoring and leaves the handler untouched.
                return;
            }
        }
        } finally {
            
            LogFactory.removeLogProvider(Thread.currentThread());
        }
    }

}
