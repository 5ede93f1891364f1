package com.obnonor.client.tags;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import unnamed.FocusManager2;

/**
 * Hands a mouse press of a Swing component to the client's focus manager
 * later, so that the presses passed on to the parent components are seen first
 * and the innermost pressed component gets the focus.
 */
public class SwingBridgeFocusTask implements Runnable {

    private MouseEvent _mouseEvent;
    private FocusManager2 _focusManager;
    private SwingBridgeFocusListener _listener;

    public SwingBridgeFocusTask(MouseEvent mouseEvent, FocusManager2 focusManager, SwingBridgeFocusListener listener) {
        _mouseEvent = mouseEvent;
        _focusManager = focusManager;
        _listener = listener;
    }

    /**
     * True if the component lies inside the component of the current mouse event.
     */
    public boolean isChildOfCurrentMouseEvent(Component component) {
        Component current = _mouseEvent.getComponent();
        return component != null && current != null && SwingUtilities.isDescendingFrom(component, current);
    }

    public void setMouseEvent(MouseEvent mouseEvent) {
        _mouseEvent = mouseEvent;
    }

    public void run() {
        try {
            _focusManager.handleMousePressed(_mouseEvent);
        } finally {
            _listener.onBridgeFocusChange();
        }
    }
}
