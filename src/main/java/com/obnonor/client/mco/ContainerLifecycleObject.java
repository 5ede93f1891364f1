package com.obnonor.client.mco;

/**
 * An object told when it is put into or removed from a {@link Container},
 * with the container and the name it is kept under (null when unnamed).
 */
public interface ContainerLifecycleObject {

    void addedToContainer(Container container, String name);

    void removedFromContainer(Container container, String name);
}
