package com.obnonor.client.mco;

import com.obnonor.client.ClientSession;
import com.obnonor.util.LogConsumer;

/**
 * Base class of mobile client objects. An MCO picks up the session of the
 * container it is first put into and is then initialized with it; it is
 * unloaded and destroyed when it is removed from its container.
 */
public abstract class AbstractMco implements ContainerLifecycleObject {

    private ClientSession session;

    /**
     * Called once with the session when the MCO is first put into a container.
     */
    public void init(Object session) {
    }

    /**
     * Releases what the MCO holds when it is removed from its container.
     */
    public void unload() {
    }

    /**
     * Called after {@link #unload()} when the MCO is removed from its container.
     */
    public void destroy() {
    }

    public ClientSession getSession() {
        return session;
    }

    public void setSession(ClientSession session) {
        this.session = session;
    }

    public void addedToContainer(Container container, String name) {
        // the session is set before init, so an init that adds the MCO again does not recurse
        if (session == null && container.getSession() != null) {
            setSession(container.getSession());
            init(session);
            // an MCO that consumes log events (DialogLogConsumer) receives the session's log
            if (this instanceof LogConsumer) {
                session.getLogProvider().addLogConsumer((LogConsumer) this);
            }
        }
    }

    public void removedFromContainer(Container container, String name) {
        if (this instanceof LogConsumer && session != null) {
            session.getLogProvider().removeLogConsumer((LogConsumer) this);
        }
        unload();
        destroy();
    }
}
