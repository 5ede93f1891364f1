/*
 * Moves focus on key and mouse presses: each handler ignores consumed events, asks the owner for a
 * target, replaces a ClientComponent with its focus delegate, and calls changeFocus only when a
 * target remains.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class InputForwarder extends MouseAdapter implements KeyListener {

    private FocusManager2 owner;

    InputForwarder(FocusManager2 owner) {
        this.owner = owner;
    }

    public void keyPressed(KeyEvent evt) {
        if (evt.isConsumed()) return;

        Component source = owner.findKeyTarget(evt);

        // The delegate may be null, and then focus is left unchanged.
        if (source instanceof ClientComponent) {
            source = ((ClientComponent) source).getFocusDelegate();
        }

        if (source != null) {
            owner.changeFocus(source, false, evt);
        }
    }

    public void keyTyped(KeyEvent evt) {}

    public void keyReleased(KeyEvent evt) {}

    public void mousePressed(MouseEvent evt) {
        if (evt.isConsumed()) return;

        // Mouse targets come from the event source, so a listener attached to a non-Component
        // would fail this cast.
        Component source = owner.findFocusable((Component) evt.getSource());

        if (source instanceof ClientComponent) {
            source = ((ClientComponent) source).getFocusDelegate();
        }

        if (source != null) {
            owner.changeFocus(source, false, evt);
        }
    }

}
