package com.obnonor.client.resource;

/**
 * A localized string of a resource bundle, formatted with its arguments.
 */
public interface StringResource {

    public String format(Object[] args);
}
