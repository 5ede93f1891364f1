package unnamed;

/**
 * Runnable that makes a component notify its state listeners.
 */

class AsyncInvoker
    implements Runnable
{
    private final ClientComponent target;

    AsyncInvoker(ClientComponent component) {
        target = component;
    }
    
    /**
     * May run any number of times; each run notifies the listeners again.
     */
    public void run() {
        target.notifyStateListeners();
    }
}
