package unnamed;

import static org.junit.Assert.*;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.tags.UiContentHandler;
import com.obnonor.xml.Element;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.AppServerStandIn;

public class ComponentPaintTest
{
    private AppServerStandIn server;
    private ClientPanel panel;
    private ClientSessionImpl session;
    private Frame frame;

    @Before
    public void start() throws Exception
    {
        server = new AppServerStandIn(new File("src/test/resources/components"), "/App", false);
        server.start(0);
        Hashtable params = new Hashtable();
        params.put("server", "http://127.0.0.1:" + server.getPort());
        params.put("appcontext", "/App");
        params.put("initialPage", "widgets.xal");
        params.put("headless", "true");
        panel = ClientPanel.instance(null, params);
        panel.init();
        panel.start();
        session = (ClientSessionImpl) panel.getClientSession();
        onUi(() -> {
            frame = new Frame();
            frame.add(panel);
            frame.setVisible(true);
            Insets in = frame.getInsets();
            frame.setSize(640 + in.left + in.right, 420 + in.top + in.bottom);
            frame.validate();
        });
    }

    @After
    public void stop() throws Exception
    {
        panel.destroy();
        onUi(() -> frame.dispose());
        for (int i = 0; i < 50 && !server.getSessionIds().isEmpty(); i++)
            Thread.sleep(100);
        server.stop();
    }

    private static void onUi(Runnable r) throws Exception
    {
        java.awt.EventQueue.invokeAndWait(r);
    }

    private Element element(String id)
    {
        Element e = session.getDocumentRegistry().getUiDocument().getElementById(id);
        assertNotNull(id, e);
        return e;
    }

    private Object peer(String id)
    {
        return ((UiContentHandler) session.getUiContentHandler()).getHandlerForElement(element(id)).getPeer();
    }

    private void click(final Component c, final int x, final int y) throws Exception
    {
        onUi(() -> {
            long t = System.currentTimeMillis();
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, x, y, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, t, 0, x, y, 1, false, MouseEvent.BUTTON1));
        });
        onUi(() -> {});
    }

    /** Lays the UI out and paints its root pane into an image (also saved under /tmp). */
    private BufferedImage shot(String name) throws Exception
    {
        final BufferedImage img = new BufferedImage(640, 420, BufferedImage.TYPE_INT_RGB);
        onUi(() -> {
            panel.validate();
            Graphics g = img.getGraphics();
            panel.getRootPane().paint(g);
            g.dispose();
        });
        ImageIO.write(img, "png", new File(System.getProperty("java.io.tmpdir"), "components-" + name + ".png"));
        return img;
    }

    @Test
    public void menu() throws Exception
    {
        PopupButton menu = (PopupButton) peer("fileMenu");
        MenuPanel popup = (MenuPanel) peer("filePopup");
        shot("menu0");
        click(menu, 5, 5);
        System.out.println("popup " + popup.isShowing() + " " + popup.getBounds() + " parent " + popup.getParent());
        shot("menu1");
        Component save = (Component) peer("saveItem");
        click(save, 5, 5);
        for (int i = 0; i < 30 && !"Saved".equals(element("status").getAttribute("text")); i++)
            Thread.sleep(100);
        System.out.println("label text " + ((RichLabel) peer("status")).getText());
        shot("menu2");
    }

    @Test
    public void table() throws Exception
    {
        TreeTable2 table = (TreeTable2) peer("grid");
        shot("table0");
        Component body = null;
        for (Component c : ((Container) table.getComponent(0)).getComponents()) body = c;
        System.out.println("body " + body + " rows " + table.getRootNode().getChildCount());
        click(body, 20, 24);
        Thread.sleep(300);
        System.out.println("cell " + element("c21").getAttribute("selected") + " / editing " + element("c21").getAttribute("editing"));
        System.out.println("selected attr " + element("r2").getAttribute("selected") + " node " + table.getSelectedNode() + " r2peer " + peer("r2"));
        shot("table1");
    }

    @Test
    public void tabsAndCalendar() throws Exception
    {
        TabbedPane tabs = (TabbedPane) peer("tabs");
        Component tabA = (Component) peer("tabA");
        click(tabA, 5, 5);
        System.out.println("tabA selected attr " + element("tabA").getAttribute("selected") + " tabB " + element("tabB").getAttribute("selected"));
        shot("tabs1");
        com.obnonor.client.component.calendar.DateField date = (com.obnonor.client.component.calendar.DateField) peer("date");
        System.out.println("date text " + date.getTypedText() + " tf " + date.getTextField().getText() + " bounds " + date.getTextField().getBounds());
        click(date.getButton(), 2, 2);
        com.obnonor.client.component.calendar.DatePopup popup = (com.obnonor.client.component.calendar.DatePopup) date.getPopup();
        System.out.println("popup " + popup.isShowing() + " " + popup.getBounds() + " month " + ((RichLabel) popup.getComponentsByKey(".popupCurrentMonth")[0]).getText());
        shot("cal1");
        click(popup.getComponentsByKey(".popupNextMonth")[0], 2, 2);
        System.out.println("month " + ((RichLabel) popup.getComponentsByKey(".popupCurrentMonth")[0]).getText());
        shot("cal2");
        Component[] days = popup.getComponentsByKey(".popupDaysOfMonth");
        for (Component d : days) if (d.isEnabled() && "10".equals(((RichLabel) d).getText())) { click(d, 2, 2); break; }
        System.out.println("after pick popup " + popup.isShowing() + " text " + date.getTypedText() + " attr " + element("date").getAttribute("text"));
        shot("cal3");
    }
}
