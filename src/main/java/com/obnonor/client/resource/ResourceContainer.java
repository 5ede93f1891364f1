package com.obnonor.client.resource;

import java.util.Locale;

/**
 * A container of the string resources of one resource bundle.
 */
public interface ResourceContainer {

    public StringResource getResource(String id);

    public void setLocale(Locale locale);
}
