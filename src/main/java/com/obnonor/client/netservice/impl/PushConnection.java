/*
 * Runs one push connection at a time on a background handler thread, with a separate monitor
 * thread started alongside it, and coordinates opening, closing, loss and reopening of that
 * connection. The fields connectionTask, closing and reopenRequested hold the shared state between
 * callers and the handler's callbacks. open() starts the threads, close() asks the server to close
 * and enters the closing state, and the handler reports its end through onConnectionTerminated.
 * That callback then clears the state, rebuilds the connection through reestablish(), or performs
 * a reopen that was queued while closing.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

import unnamed.HostContext;

/**
 * Controls the push connection.  All access for opening, closing, and notification
 * of loss of connection or unload of push connection flows through here.
 */
public class PushConnection {
	private SynchronizationServiceImpl service = null;
	private PushConnectionHandler connectionTask = null;
	/**
	 * Worked example: an interval of "30000" with a tolerance of "5000" gives 35000 ms. An
	 * unparseable interval keeps 45000, and the tolerance is still added, giving 50000.
	 */
	private long pingIntervalMillis = 45000;
	private Log log = null;
	/**
	 * Set only after a close request was sent without an exception. It is cleared when the current
	 * handler terminates.
	 */
	private boolean closing = false;
	/**
	 * Records an open() call that arrived while a close was still in progress.
	 */
	private boolean reopenRequested = false;
	private HostContext config;

	public PushConnection(SynchronizationServiceImpl service, HostContext config) {
		this.service = service;
		this.config = config;
        log = LogFactory.getLog("PushConnection");
		String interval = config.getParameter("persistent-connection-ping-interval");
		String delay = config.getParameter("persistent-connection-ping-latency-tolerance");
		if (interval != null && interval.length() > 0) {
			try {
				pingIntervalMillis = Long.parseLong(interval);
			} catch (NumberFormatException exc) {
				log.info(exc.getMessage() + " when detecting " + "persistent-connection-ping-interval");
			}
		}
		if (delay != null && delay.length() > 0) {
			try {
				pingIntervalMillis += Long.parseLong(delay);
			} catch (NumberFormatException exc) {
				log.info(exc.getMessage() + " when detecting " + "persistent-connection-ping-latency-tolerance");
			}
		}
	}

	public synchronized void open() throws NetServiceException {
		// A second open while a handler exists starts nothing new. During a close it only queues a
		// reopen for onConnectionTerminated.
		if (connectionTask != null) {
			if (closing) {
				if (!reopenRequested) {
					// queue up re-open after this close finishes
					reopenRequested = true;
				}
			}
			return;
		}
		try {
			connectionTask = new PushConnectionHandler(this.service, this);
			Thread pushThread = new Thread(connectionTask, "Push Connection Thread");
			// The handler receives its thread reference before that thread starts.
			connectionTask.setThread(pushThread);
			LogFactory.addLogProvider(pushThread, config.getLogProvider());
			pushThread.start();
			// The monitor gets the interval with the tolerance already added, along with the
			// handler and its thread.
			Thread monitor = new Thread(new PushConnectionMonitor(pingIntervalMillis, connectionTask, pushThread), "Push Connection Monitor Thread: (" + pingIntervalMillis + " ms)");
			LogFactory.addLogProvider( monitor, config.getLogProvider() );
			monitor.start();
		} catch (Exception e) {
			// NetServiceException passes through unchanged, and any other exception is wrapped
			// under the failure key.
			if (e instanceof NetServiceException)
				throw (NetServiceException) e;
			throw new NetServiceException("netServicePushConnectionFailure", e);
		}
	}

	public synchronized void close() {
		log.debug("Close called");
		if (closing) {
			log.debug("Push connection already closing.");
			// An open queued during this close is cancelled, so an open followed by a close nets
			// out to just the close.
			if (reopenRequested) {
				// We're collapsing open/close so no need to reopen now
				reopenRequested = false;
			}
			return;
		}
		if (connectionTask != null) {
			try {
				log.debug("Sending close push connection request to server.");
				service.sendClosePushConnection();
				// If sending fails, closing stays false and the handler is aborted instead. Its
				// termination then takes the non-closing branches.
				closing = true;
			} catch (NetServiceException e) {
				log.exception("Net service exception closing push connection, aborting push connection thread.", e);
				e.printStackTrace();
				connectionTask.abort();
			}
		}
	}

	public synchronized void onConnectionTerminated(PushConnectionHandler caller, boolean receivedClose) {
        if (connectionTask != null)
            log.debug("pushConnection isAlive: " + connectionTask.isActive());
		// Callbacks from a handler that was replaced or cleared are ignored.
		if (caller == connectionTask) { // only execute on the current push connection (unless it has been erased)
			// Loss is reported on every termination of the current handler, so the reopen path
			// below reports a gain before reopening.
			service.connectionLost();
			if (closing) {
				synchronized (this) {
					if (!receivedClose)
						log.debug("Warning: state issue: Push connection closed, in closing state, but no protocol request received.");
					closing = false;
					connectionTask = null;
				}
			} else if (!receivedClose) {
				log.debug("Push connection terminated, no close called or protocol close received, re-running.");
				try {
					reestablish();
				} catch (NetServiceException e) {
					log.exception("Exception re-establishing push connection.", e);
				}
			} else {
				// The server closed the connection without a local close, so it is dropped and not
				// rebuilt.
				connectionTask = null;
			}
			// The queued reopen runs only when no handler remains. After reestablish() has opened
			// a new one, it stays queued.
			if (connectionTask == null && reopenRequested) {
				reopenRequested = false;
				try {
					log.debug("Re-open push connection, open called while connection was closing.");
					// need to notify of connection gained it was notified lost above.
					service.connectionGained();
					open();
				} catch (NetServiceException e) {
					log.log((short) 4, "Unable to re-open push connection.", e);
				} catch (Exception e) {
					log.log((short) 4, "Unexpected error during re-open of push connection.", e);
				}
			}
		}
	}

	private synchronized void reestablish() throws NetServiceException {
		if (connectionTask == null) {
			log.debug("Re-establish: no connection to re-establish.");
			return;
		}
		// Close requests are retried until the server accepts one. wait() releases the monitor for
		// 15 s between attempts, and the loop also ends if another call clears connectionTask in
		// the meantime.
		int counter = 1;
		while (connectionTask != null) {
			log.debug("Re-establish send close push request to server attempt# " + (counter++));
			if (sendCloseRequest()) {
				log.debug("Close attempt succeeded, re-establishing new push connection.");
				connectionTask = null;
				break;
			} else
				try {
					wait(15000);
				} catch (InterruptedException e) {
					log.log((short) 1, "Interrupt waiting during reestablish - unloaded, stopping", e);
					// An interrupt returns without opening a new connection.
					return;
				}
			if (connectionTask != null && !connectionTask.isActive()) {
				log.debug("Connection abandoned in re-establish, ignoring.");
			}
		}
		// The new connection opens only after the old one was closed or cleared.
		open();
	}

	public synchronized boolean isOpen() {
		return connectionTask != null;
	}

	public synchronized void abort() {
		if (connectionTask == null)
			return;
		connectionTask.abort();
	}

	public void unload() {
		log.debug("Unload - cleaning up.");
		if (connectionTask != null) {
			log.debug("sending close push connection and abandoning push connection");
			// The push is interrupted before the close request is sent.
			connectionTask.interruptPush();
			close();
		}
	}

	public void onPushCloseReceived() {
		log.debug("Push close protocol command received");
		// The mark lets the termination callback tell a protocol close apart from an unexpected
		// drop.
		if (connectionTask != null)
			/*
			 * The push connection has been closed from this end, therefore this push connection expects
			 * to receive a push close command from the server. This method shall be called when such a
			 * command is received. If this method is not called before the connection terminates, then
			 * reestablish is called.
			 */
			connectionTask.markCloseReceived();
	}
	
	/**
	 * Returns true only for response code 200 or -1. A null response or any exception returns
	 * false, and exceptions are logged only when debug logging is on.
	 */
	private boolean sendCloseRequest() {
        try {
        	HttpResponse response = service.sendClosePushConnection();
        	if (response != null) {
	        	if (response.getResponseCode() == -1 || 
                    response.getResponseCode() == 200){
	            	log.debug("Push connection close request successfully sent.");
	            	return true;
	        	} else {
                    if (log.isDebug()) 
                        log.debug("Send close push connection failed. code = " + response.getResponseCode());
	        	}
        	} else {
        		log.debug("Send close push connection - no response received.");
        	}
        } catch (NetServiceException e) {
            if (log.isDebug()) 
                log.exception("Exception processing send close push connection request.", e);
        } catch (Exception e) {
        	if (log.isDebug())
        		log.exception("Unexpected Non-Network exception during send close push connection request.", e);
        }
        return false;
	}
}
