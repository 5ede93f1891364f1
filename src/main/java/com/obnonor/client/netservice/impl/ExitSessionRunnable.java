/*
 * When run, ends the synchronization service's session with the net service's start page, which is
 * read at run time rather than at construction.
 */
package com.obnonor.client.netservice.impl;

class ExitSessionRunnable implements Runnable {

    private final SynchronizationServiceImpl service;

    ExitSessionRunnable(SynchronizationServiceImpl service) {
        this.service = service;
    }

    public void run() {
        service.exitSession(service._netService._startPage);
    }
}
