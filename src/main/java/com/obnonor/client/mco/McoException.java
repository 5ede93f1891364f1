package com.obnonor.client.mco;

import com.obnonor.exceptions.ObnonorException;

/**
 * Thrown when an MCO call or argument cannot be parsed, found or invoked.
 */
public class McoException extends ObnonorException {

    public McoException(String key, String[] params) {
        super(key, params, null);
    }

    public McoException(String key, String[] params, Throwable cause) {
        super(key, params, cause);
    }
}
