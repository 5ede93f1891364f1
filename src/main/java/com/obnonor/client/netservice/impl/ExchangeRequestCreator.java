/*
 * Supplies the synchronization service with a protocol request built from request kind 17 and no
 * parameters, reports no user request part, and accepts every redirect by returning true.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.protocol.ProtocolRequestCreator;

class ExchangeRequestCreator implements ProtocolRequestCreator {
    private final SynchronizationServiceImpl service;

    ExchangeRequestCreator(SynchronizationServiceImpl service) {
        this.service = service;
    }

    public HttpRequest createProtocolRequest() {
        return service.constructProtocolRequest(17, null);
    }

    public boolean hasUserRequestPart() {
        return false;
    }
    
    public boolean handleRedirect(String location) {
        return true;
    }
}
