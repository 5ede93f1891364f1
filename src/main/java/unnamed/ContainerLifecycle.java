package unnamed;

/**
 * An interface that is used to notify a component that it is added to a 
 * container and when it's removed. 
 */
public interface ContainerLifecycle {

    /**
     * Notifies component when it is added to a container.
     */        
    void addedToContainer();

    /**
     * Notifies component when it is removed from a container.
     */        
    void removedFromContainer();
}
