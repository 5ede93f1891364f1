/*
 * STAND-IN HOST: the design tool that hands a VisualEditor to the client.
 * The real design tool is a separate program. This one installs a plain VisualEditor on a session's
 * display service (ClientDisplayService.setVisualEditor): a mouse press on the editor layer selects
 * the component under the pointer, a drag moves it, a release ends the move; the selection is
 * outlined. Components are only moved on screen, nothing is written back to markup.
 * Use: StandInDesignTool.install(session.getDisplayService()); then getSelection().
 */
package stubs.devices;

import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.client.visualeditor.VisualEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import unnamed.ClientDisplayService;

public class StandInDesignTool implements VisualEditor {

    private Component selection;
    private Point lastPoint;

    /** Hands a new stand-in editor to the display service and returns it. */
    public static StandInDesignTool install(DisplayService displayService) {
        final StandInDesignTool editor = new StandInDesignTool();
        ((ClientDisplayService) displayService).setVisualEditor(editor);
        return editor;
    }

    public Component getSelection() {
        return selection;
    }

    public void processMouseEvent(MouseEvent e) {
        final Component layer = e.getComponent();
        final Container root = layer.getParent();
        if (root == null) {
            return;
        }
        final Point p = new Point(e.getX() + layer.getX(), e.getY() + layer.getY());
        switch (e.getID()) {
        case MouseEvent.MOUSE_PRESSED:
            setSelection(findComponentAt(root, p.x, p.y, layer));
            lastPoint = p;
            break;
        case MouseEvent.MOUSE_DRAGGED:
            if (selection != null && lastPoint != null) {
                selection.setLocation(selection.getX() + p.x - lastPoint.x, selection.getY() + p.y - lastPoint.y);
                lastPoint = p;
                root.repaint();
            }
            break;
        case MouseEvent.MOUSE_RELEASED:
            lastPoint = null;
            break;
        default:
            break;
        }
    }

    public void processKeyEvent(KeyEvent e) {
        if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            setSelection(null);
        }
    }

    public void refreshSelection() {
        if (selection != null && !selection.isShowing()) {
            setSelection(null);
        }
    }

    /** Outlines the selected component; the component paints its own background. */
    public void paintBackground(Graphics g, Component component) {
        if (component == selection) {
            g.setColor(Color.blue);
            g.drawRect(0, 0, component.getWidth() - 1, component.getHeight() - 1);
        }
    }

    public boolean componentPaintsBackground(Component component) {
        return false;
    }

    private void setSelection(Component component) {
        final Component old = selection;
        selection = component;
        if (old != null) {
            old.repaint();
        }
        if (component != null) {
            component.repaint();
        }
    }

    /** The deepest visible component at (x, y) of the container, leaving out the editor layer. */
    private static Component findComponentAt(Container container, int x, int y, Component skip) {
        for (int i = 0; i < container.getComponentCount(); i++) {
            final Component child = container.getComponent(i);
            if (child == skip || !child.isVisible() || !child.getBounds().contains(x, y)) {
                continue;
            }
            if (child instanceof Container) {
                final Component inner = findComponentAt((Container) child, x - child.getX(), y - child.getY(), skip);
                if (inner != null) {
                    return inner;
                }
            }
            return child;
        }
        return null;
    }
}
