/*
 * Supplies a protocol request of kind 15, built by the synchronization service from the parameter
 * array given at construction; it reports no user request part and accepts every redirect by
 * returning true.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.protocol.ProtocolRequestCreator;

class ParameterizedRequestCreator implements ProtocolRequestCreator {

    private final SynchronizationServiceImpl service;
    private final Object[] params;

    ParameterizedRequestCreator(SynchronizationServiceImpl service, Object[] params) {
        this.service = service;
        this.params = params;
    }

    public HttpRequest createProtocolRequest() {
        return service.constructProtocolRequest(15, params);
    }

    public boolean hasUserRequestPart() {
        return false;
    }

    public boolean handleRedirect(String location) {
        return true;
    }

}
