package com.obnonor.client.visualeditor;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * A design-time editor laid over the client's UI, handed in by a design tool
 * through the display service. It receives the input of the editor layer and
 * may paint component backgrounds itself.
 */
public interface VisualEditor {

    void processMouseEvent(MouseEvent e);

    void processKeyEvent(KeyEvent e);

    void refreshSelection();

    void paintBackground(Graphics g, Component component);

    boolean componentPaintsBackground(Component component);
}
