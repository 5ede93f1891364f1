package com.obnonor.xml.events;

/**
 * Listens to datasets being registered and unregistered.
 */
public interface DatasetListener
{
    /**
     * Which method is called tells registration apart from unregistration.
     */
    public void onDatasetRegistered(DatasetEvent event);

    public void onDatasetUnregistered(DatasetEvent event);
}
