package com.obnonor.webservices;

import com.obnonor.exceptions.ObnonorException;

/**
 * Thrown when a web service or its port cannot be provided. The server may
 * also send it serialized in place of a port list.
 */
public class WebServiceException extends ObnonorException {

    public WebServiceException(String key, String serviceName) {
        super(key, new String[] { serviceName }, null);
    }
}
