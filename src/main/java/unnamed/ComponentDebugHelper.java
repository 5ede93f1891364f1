package unnamed;

import com.obnonor.xml.Element;

import java.awt.Component;
import java.util.Hashtable;

/**
 * In debug mode, remembers the element that each bridge component was created
 * for, so that the debug mode handler can tell which tag a component shows.
 */
public class ComponentDebugHelper
{
    private static Hashtable s_componentsToElements = new Hashtable();
    private static Hashtable s_initStarts = new Hashtable();

    public static void beforeInit(Element element, Component component)
    {
        if (component == null)
            return;
        s_componentsToElements.put(component, element);
        s_initStarts.put(component, new Long(System.currentTimeMillis()));
    }

    public static void afterInit(Element element, Component component)
    {
        if (component == null)
            return;
        Long start = (Long) s_initStarts.remove(component);
        long time = start == null ? 0 : System.currentTimeMillis() - start.longValue();
        System.out.println("[debug] <" + element.getLocalName() + " id=\"" + element.getAttribute("id")
                           + "\"> -> " + component.getClass().getName() + " (" + time + " ms)");
    }

    public static void unregister(Element element, Component component)
    {
        if (component == null)
            return;
        s_componentsToElements.remove(component);
        s_initStarts.remove(component);
    }

    /**
     * Returns the element of the component or of its nearest parent that has one.
     */
    public static Element getElement(Component component)
    {
        for (Component c = component; c != null; c = c.getParent())
        {
            Element element = (Element) s_componentsToElements.get(c);
            if (element != null)
                return element;
        }
        return null;
    }
}
