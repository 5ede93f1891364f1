/*
 * Supplies a protocol request of kind 6 with no parameters from the synchronization service,
 * reports no user request part, and accepts every redirect by returning true, like the other
 * request creators here.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.protocol.ProtocolRequestCreator;

class SynchronizationRequestCreator implements ProtocolRequestCreator {

    private final SynchronizationServiceImpl service;

    SynchronizationRequestCreator(SynchronizationServiceImpl service) {
        this.service = service;
    }

    public HttpRequest createProtocolRequest() {
        return service.constructProtocolRequest(6,null);
    }

    public boolean hasUserRequestPart() {
        return false;
    }
    
    public boolean handleRedirect(String location) {
        return true;
    }
}
