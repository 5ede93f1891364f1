package com.obnonor.protocol;

import com.obnonor.client.netservice.HttpRequest;

/**
 * Builds the protocol part of a two-part request.
 */
public interface ProtocolRequestCreator
{
    /**
     * Returns the protocol request (its body is the protocol XML).
     */
    HttpRequest createProtocolRequest();

    /**
     * Tells whether the user request is sent as the second part.
     */
    boolean hasUserRequestPart();

    /**
     * Called when the user request is redirected; returns whether to follow.
     */
    boolean handleRedirect(String location);
}
