package com.obnonor.client.resolver;

import com.obnonor.client.ClientSession;

/**
 * The resolver registry of a session's UI content handler. Text that the
 * client writes into the DOM (log and error messages, cell values) goes
 * through {@link #escapeString(String)} so that it is not taken as resolver
 * syntax.
 */
public class ResolutionHandler {

    private ClientSession session;

    public ResolutionHandler(ClientSession session) {
        this.session = session;
    }

    /**
     * Escapes text for the DOM. No resolver syntax is registered with this
     * client, so there is nothing to escape and the text is returned as is.
     */
    public String escapeString(String text) {
        return text;
    }
}
