package unnamed;

import java.awt.Component;

/**
 * Validates one component queued as dirty by the RepaintManager.
 */
class ValidateTask implements Runnable {
    private final Component component;

    ValidateTask(Component component) {
        this.component = component;
    }

    public void run() {
        component.validate();
    }
}
