package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.xml.Element;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Debug mode of a client context: a click with Ctrl+Alt on a component prints
 * the markup of the element that the component was created for.
 */
public class DebugModeHandler implements AWTEventListener
{
    private static DebugModeHandler s_instance;

    public static synchronized void enable(ClientContext context)
    {
        if (s_instance != null)
            return;
        s_instance = new DebugModeHandler();
        Toolkit.getDefaultToolkit().addAWTEventListener(s_instance, AWTEvent.MOUSE_EVENT_MASK);
    }

    public void eventDispatched(AWTEvent event)
    {
        if (event.getID() != MouseEvent.MOUSE_CLICKED)
            return;
        MouseEvent me = (MouseEvent) event;
        int mask = InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK;
        if ((me.getModifiersEx() & mask) != mask)
            return;
        Element element = ComponentDebugHelper.getElement((Component) me.getSource());
        if (element != null)
            System.out.println(element.toXmlWithoutAutoAssignedIds(true));
    }
}
