package com.obnonor.xml.events;

/**
 * Listens to children being added and removed.
 */
public interface StructureChangeListener
{
    public void beforeChildAdded(StructureChangeEvent event);

    public void onChildAdded(StructureChangeEvent event);

    public void beforeChildRemoved(StructureChangeEvent event);

    public void onChildRemoved(StructureChangeEvent event);
}
