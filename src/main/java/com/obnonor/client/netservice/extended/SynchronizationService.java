/*
 * Contract for keeping the client in step with the server. Callers register server-session and
 * connection listeners, then either poll, hold a push connection open, or call synchronize
 * directly. stopPolling and openPushConnection may fail with ProtocolException, and
 * openPushConnection and synchronize with NetServiceException.
 */
package com.obnonor.client.netservice.extended;

import com.obnonor.client.netservice.ConnectionListener;
import com.obnonor.client.netservice.NetServiceException;

import java.net.ProtocolException;

public abstract interface SynchronizationService
{
    public abstract void addServerSessionListener(ServerSessionListener listener);
    public abstract void removeServerSessionListener(ServerSessionListener listener);

    public abstract void addConnectionListener(ConnectionListener l);
    public abstract void removeConnectionListener(ConnectionListener l);
        
    public abstract void startPolling();

    public abstract void stopPolling()
    throws ProtocolException;

    public abstract void openPushConnection()
    throws NetServiceException, ProtocolException;

    public abstract void closePushConnection();

    public abstract boolean isPushConnectionOpen();    
        
    public abstract void synchronize()
    throws NetServiceException;    
}
