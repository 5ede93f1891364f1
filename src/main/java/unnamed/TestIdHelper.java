package unnamed;

import java.awt.Component;
import java.awt.Container;

/**
 * Builds the test id of a component in debug mode: its class name followed by its index
 * in each parent up to the top, e.g. "RichLabel-0.2.1".
 */
public class TestIdHelper {

    public static String createTestId(ClientComponent component) {
        String name = component.getClass().getName();
        StringBuffer id = new StringBuffer(name.substring(name.lastIndexOf('.') + 1));
        StringBuffer path = new StringBuffer();
        Component c = component;
        Container parent = c.getParent();
        while (parent != null) {
            int index = 0;
            while (index < parent.getComponentCount() && parent.getComponent(index) != c) {
                index++;
            }
            path.insert(0, path.length() > 0 ? index + "." : String.valueOf(index));
            c = parent;
            parent = c.getParent();
        }
        if (path.length() > 0) {
            id.append('-').append(path);
        }
        return id.toString();
    }
}
