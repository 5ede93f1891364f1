/*
 * Holds one property change with the owner, name and old and new values fixed at construction, and
 * fires it through the owner's change support whenever run.
 */
package unnamed;

/**
 * Fires a property change through the owner's change support when run.
 */
class PropertyChangeNotifier implements Runnable {
    private final String propertyName;
    private final Object oldValue;
    private final Object newValue;
    private final BaseElement owner;

    PropertyChangeNotifier(BaseElement owner, String propertyName, Object oldValue, Object newValue) {
        this.owner = owner;
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public void run() {
        // Fires the values captured at construction, not the owner's values at the time it runs.
        BaseElement.getChangeSupport(owner).firePropertyChange(propertyName, oldValue, newValue);
    }
}
