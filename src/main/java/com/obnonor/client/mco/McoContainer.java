package com.obnonor.client.mco;

import com.obnonor.client.ClientSession;

/**
 * The container of a context's mobile client objects (the "mco" scope).
 */
public class McoContainer extends Container {

    public McoContainer(ClientSession session) {
        super(session);
    }

    /**
     * Adds an MCO under the given id, or unnamed when the id is null.
     */
    public void addMco(String id, Object mco) {
        put(id, mco);
    }

    public Object getMco(String id) {
        return get(id);
    }

    public void removeMco(Object mco) {
        removeValue(mco);
    }
}
