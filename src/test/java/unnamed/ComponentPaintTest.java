/*
 * Each test except colorRampStartsAtItsStartFraction opens a headless ClientPanel session on
 * widgets.xal against an AppServerStandIn serving src/test/resources/components, and shows the
 * panel in a Frame. It finds the Swing peers through the session's UI content handler by element
 * id and drives them with mouse events dispatched on the event thread. It then paints the root
 * pane into a BufferedImage and counts the pixels that match colour predicates inside component
 * rectangles. The element and peer helpers read the session field, so open must run before them in
 * a test. After each test the panel is destroyed, the frame is disposed and the server is stopped
 * once its session list drains.
 */
package unnamed;

import static org.junit.Assert.*;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.component.calendar.DateField;
import com.obnonor.client.component.calendar.DatePopup;
import com.obnonor.client.tags.UiContentHandler;
import com.obnonor.xml.Element;

import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.AppServerStandIn;

/**
 * The widgets of components/widgets.xal as the bridges build them in a session with the stand-in server,
 * laid out at 640x420, painted into an image and driven by mouse events (-Dcomponents.shots=DIR saves the images).
 */
public class ComponentPaintTest
{
    /**
     * Takes red from bits 16 to 23, green from 8 to 15 and blue from 0 to 7, and matches only when
     * all three are below 100: 0x202020 gives 32, 32, 32 and matches, while 0x808080 gives 128 and
     * does not, so light anti-aliased edges of text are not counted.
     */
    private static final IntPredicate DARK = rgb -> ((rgb >> 16) & 255) < 100 && ((rgb >> 8) & 255) < 100 && (rgb & 255) < 100;
    /**
     * Needs red above 180 with both green and blue below 80: 0xc83c3c gives 200, 60, 60 and
     * matches, while 0xc85050 fails because 80 is not below 80.
     */
    private static final IntPredicate RED = rgb -> ((rgb >> 16) & 255) > 180 && ((rgb >> 8) & 255) < 80 && (rgb & 255) < 80;
    /**
     * Masks off the top byte, so the alpha that getRGB reports is ignored, and only this exact
     * colour counts, with no tolerance for blending.
     */
    private static final IntPredicate HIGHLIGHT = rgb -> (rgb & 0xffffff) == 0x3060c0;
    /**
     * The panel is held at this size by fit, and shot builds its images at the same size.
     */
    private static final Dimension SIZE = new Dimension(640, 420);

    /**
     * Set by startServer before every test; the other three fields are set only by open, so they
     * stay null in a test that never calls it, which is why stop checks panel and frame for null.
     */
    private AppServerStandIn server;
    private ClientPanel panel;
    private ClientSessionImpl session;
    private Frame frame;

    @Before
    public void startServer() throws Exception
    {
        server = new AppServerStandIn(new File("src/test/resources/components"), "/App", false);
        server.start(0);
    }

    /**
     * Destroying the panel first ends the session, which is what lets the server's session list
     * empty before the server is stopped.
     */
    @After
    public void stop() throws Exception
    {
        if (panel != null)
            panel.destroy();
        if (frame != null)
            onUi(() -> frame.dispose());
        // Polls at most 50 times, 100 ms apart, about five seconds; if sessions remain after that,
        // the server is stopped anyway.
        for (int i = 0; i < 50 && !server.getSessionIds().isEmpty(); i++)
            Thread.sleep(100);
        Thread.sleep(200); // the answer to exit-session is on its way
        server.stop();
    }

    @Test
    public void tableShowsItsRowsAndReportsTheClickedCell() throws Exception
    {
        open(false);
        TreeTable2 table = (TreeTable2) peer("grid");
        TreeNode pear = (TreeNode) peer("r2");
        // The grid's root has three rows, and each row's first-column cell must hold more than 10
        // dark pixels, which shows its text was painted.
        assertEquals(3, table.getRootNode().getChildCount());
        BufferedImage before = shot("table0");
        for (int row = 0; row < 3; row++)
            assertTrue("row " + row, count(before, cell(table, table.getRootNode().getChild(row)), DARK) > 10);

        // getCellBounds gives coordinates in bodyView, matching the component the click is
        // dispatched to; the click lands 5 px in from the left edge at the vertical middle of the
        // cell.
        Rectangle pearCell = table.getCellBounds(pear, table.getColumn(0));
        click(table.bodyView, pearCell.x + 5, pearCell.y + pearCell.height / 2);
        // The click is written back to element c21 as selected="true", while editing stays absent.
        assertEquals("the clicked cell is reported selected", "true", element("c21").getAttribute("selected"));
        assertNull("and not as being edited", element("c21").getAttribute("editing"));
        assertSame(pear, table.getSelectedNode());
        BufferedImage after = shot("table1");
        // More than half of the cell's area must be highlighted: a 100 by 20 cell needs over 1000
        // matching pixels.
        assertTrue("it is highlighted", count(after, cell(table, pear), HIGHLIGHT) > pearCell.width * pearCell.height / 2);
        // Row r1 has no highlighted pixel at all, so the click highlighted only the clicked row.
        assertEquals(0, count(after, cell(table, (TreeNode) peer("r1")), HIGHLIGHT));

        // a table choosing rows: a click on the empty space below the rows keeps the chosen row
        TreeTable2 list = (TreeTable2) peer("list");
        // Row bounds, like cell bounds, are in bodyView coordinates.
        Rectangle kiwi = list.getRowBounds((TreeNode) peer("l2"));
        click(list.bodyView, 5, kiwi.y + kiwi.height / 2);
        assertEquals("true", element("l2").getAttribute("selected"));
        // The second click lands 5 px below the bottom of row l2, outside every row.
        click(list.bodyView, 5, kiwi.y + kiwi.height + 5);
        assertEquals("true", element("l2").getAttribute("selected"));
        assertSame(peer("l2"), list.getSelectedNode());
    }

    @Test
    public void richLabelPaintsItsStyledRuns() throws Exception
    {
        open(false);
        // shot fits the panel and lays it out before painting, so the box rectangles below match
        // the image.
        BufferedImage img = shot("label");
        Rectangle r = box((Component) peer("rich"));
        // firstX scans columns from the left and returns -1 if no column has a matching pixel;
        // with -1 the next assertion fails.
        int firstDark = firstX(img, r, DARK), firstRed = firstX(img, r, RED);
        // The first dark column must lie within 10 px of the label's left edge.
        assertTrue("painted from the left", firstDark >= r.x && firstDark < r.x + 10);
        assertTrue("the font color run is red", count(img, r, RED) > 10);
        // Red must start more than 40 px to the right of the first dark pixel, so the red run is
        // not at the start of the text.
        assertTrue("after \"Bold and \"", firstRed > firstDark + 40);
        // A plain label must contain no red pixel at all.
        assertEquals("a plain label has no red", 0, count(img, box((Component) peer("status")), RED));
    }

    @Test
    public void tabbedPaneShowsThePageOfTheChosenTab() throws Exception
    {
        open(false);
        TabbedPane tabs = (TabbedPane) peer("tabs");
        Component pageOne = (Component) peer("pageOne"), pageTwo = (Component) peer("pageTwo");
        assertSame("selected=\"true\" chose the second tab", peer("tabB"), tabs.getSelectedTab());
        // Visibility is checked on the parents of the page components, the containers that are
        // switched, and not on the pages themselves.
        assertTrue(pageTwo.getParent().isVisible() && !pageOne.getParent().isVisible());
        // The rectangle of page two is taken before the switch and used for both images, so the
        // same pixels are compared.
        Rectangle page = box(pageTwo);
        BufferedImage before = shot("tabs0");

        click((Component) peer("tabA"), 5, 5);
        assertSame(peer("tabA"), tabs.getSelectedTab());
        assertEquals("true", element("tabA").getAttribute("selected"));
        assertNull(element("tabB").getAttribute("selected"));
        assertTrue(pageOne.getParent().isVisible() && !pageTwo.getParent().isVisible());
        BufferedImage after = shot("tabs1");
        assertTrue("the page shows text", count(after, page, DARK) > 20);
        // differ counts the pixels that changed between the two images inside that rectangle; more
        // than 20 means different content was painted there.
        assertTrue("another page is painted", differ(before, after, page) > 20);
    }

    @Test
    public void menuOpensAndTheChosenItemRunsItsCommand() throws Exception
    {
        open(false);
        PopupButton menu = (PopupButton) peer("fileMenu");
        MenuPanel popup = (MenuPanel) peer("filePopup");
        // The popup starts closed, before any click.
        assertTrue(popup.isDismissed());
        // Fitting before the click means the popup is placed at the final layout, so its location
        // can be compared with the button.
        fit();
        click(menu, 5, 5);
        assertFalse("the menu is open", popup.isDismissed());
        Rectangle button = box(menu), shown = box(popup);
        // The popup's top-left corner in root-pane coordinates equals the bottom-left corner of
        // the button.
        assertEquals("below its menu", new Point(button.x, button.y + button.height), shown.getLocation());
        assertTrue("items are painted", count(shot("menu1"), box((Component) peer("openItem")), DARK) > 10);

        click((Component) peer("saveItem"), 5, 5);
        assertTrue("choosing an item closes the menu", popup.isDismissed());
        // The command is answered by the server asynchronously, so the status attribute is polled
        // up to 50 times, 100 ms apart.
        for (int i = 0; i < 50 && !"Saved".equals(element("status").getAttribute("text")); i++)
            Thread.sleep(100);
        assertEquals("the item's command ran on the server", "Saved", element("status").getAttribute("text"));
        assertEquals("the label shows the answer", "Saved", ((RichLabel) peer("status")).getText());
    }

    @Test
    public void calendarPopupMovesAMonthAndPicksADay() throws Exception
    {
        open(false);
        DateField date = (DateField) peer("date");
        DatePopup popup = (DatePopup) date.getPopup();
        // The page gives the field the date 2024-03-15.
        assertEquals("2024-03-15", date.getTypedText());
        assertTrue("the field shows its date", count(shot("cal0"), box(date.getTextField()), DARK) > 20);

        click(date.getButton(), 2, 2);
        assertFalse("the popup is open", popup.isDismissed());
        // getComponentsByKey returns an array, and the first entry is used as the month label.
        RichLabel month = (RichLabel) popup.getComponentsByKey(".popupCurrentMonth")[0];
        assertEquals("the month of the date", "March 2024", month.getText());
        click(popup.getComponentsByKey(".popupNextMonth")[0], 2, 2);
        assertEquals("April 2024", month.getText());
        assertTrue("the month is painted", count(shot("cal1"), box(month), DARK) > 20);

        Component tenth = null;
        // Takes the first enabled label whose text is 10; if none matches, tenth stays null and
        // the click that follows fails the test.
        for (Component day : popup.getComponentsByKey(".popupDaysOfMonth"))
            if (tenth == null && day.isEnabled() && "10".equals(((RichLabel) day).getText()))
                tenth = day;
        click(tenth, 2, 2);
        assertTrue("picking a day closes the popup", popup.isDismissed());
        // The picked day is checked in three places: the typed text, the text field and the page's
        // element.
        assertEquals("2024-04-10", date.getTypedText());
        assertEquals("2024-04-10", date.getTextField().getText());
        assertEquals("written back to the page", "2024-04-10", element("date").getAttribute("text"));
    }

    /** A ramp from a quarter to three quarters of its width keeps its first color up to the quarter. */
    @Test
    public void colorRampStartsAtItsStartFraction() throws Exception
    {
        // The ramp is painted straight into an image, with no session or frame.
        ColorRamp ramp = new ColorRamp();
        ramp.setStartX(0.25);
        ramp.setEndX(0.75);
        ramp.addStop(0, Color.RED);
        ramp.addStop(1, Color.BLUE);
        BufferedImage img = new BufferedImage(100, 10, BufferedImage.TYPE_INT_RGB);
        ramp.paint(img.getGraphics(), 0, 0, 100, 10, 0, 0, 0, 0);
        // In the 100 px wide image the ramp starts at x = 25 and ends at x = 75, so x = 20 is
        // still pure red and x = 80 is already pure blue.
        assertEquals(Color.RED.getRGB(), img.getRGB(20, 5));
        assertEquals(Color.BLUE.getRGB(), img.getRGB(80, 5));
    }

    @Test
    public void licenceAlertIsShownInTheFrameBeforeTheFirstPage() throws Exception
    {
        // One-element arrays let the lambda hand its results back to the test thread: texts[0]
        // holds the license message and texts[1] any exception the user thread caught.
        final Dialog[] alert = new Dialog[1];
        final String[] texts = new String[2];
        Thread user = new Thread(() -> {
            try
            {
                // Polls up to 100 times, 50 ms apart (about five seconds), for a showing Dialog
                // owned by the frame.
                for (int i = 0; i < 100 && alert[0] == null; i++)
                {
                    Thread.sleep(50);
                    for (Window w : Window.getWindows())
                        if (w instanceof Dialog && w.isShowing() && w.getOwner() == frame)
                            alert[0] = (Dialog) w;
                }
                // The pause gives the dialog time to lay out its labels before they are searched.
                Thread.sleep(200);
                RichLabel ok = null;
                // If no dialog was found, or it has no OK label, the exception ends in texts[1],
                // which the test then reports through assertNull.
                for (RichLabel label : labels(alert[0], new java.util.ArrayList<>()))
                    if ("OK".equals(label.getText()))
                        ok = label;
                    else if (label.getText().contains("license"))
                        texts[0] = label.getText();
                click(ok, 2, 2);
            }
            catch (Exception e)
            {
                texts[1] = e.toString();
            }
        });
        // The thread starts first so that it is already watching when open(true) shows the frame
        // before init; the frame shown first can then own the dialog.
        user.start();
        open(true);
        // Waits at most six seconds for the thread; the assertions that follow fail if it has not
        // finished its work by then.
        user.join(6000);
        assertNull(texts[1]);
        assertEquals("License Error", alert[0].getTitle());
        assertEquals("You are operating with an invalid license", texts[0]);
        assertFalse("OK closed it", alert[0].isShowing());
        assertTrue(((ClientDisplayService) session.getDisplayService()).isLicenseInvalid());
        assertNotNull("then the page came", peer("grid"));
    }

    // ------------------------------------------------------------------------------------------------

    /** Starts a session on the page, its panel in a frame shown before or after the start. */
    private void open(boolean frameFirst) throws Exception
    {
        // The server URL carries the port the server reports, so it works with whatever port
        // start(0) gave.
        Hashtable params = new Hashtable();
        params.put("server", "http://127.0.0.1:" + server.getPort());
        params.put("appcontext", "/App");
        params.put("initialPage", "widgets.xal");
        params.put("headless", "true");
        panel = ClientPanel.instance(null, params);
        // With frameFirst the frame is shown before init and start; otherwise it is shown after
        // the session exists.
        if (frameFirst)
            showFrame();
        panel.init();
        panel.start();
        session = (ClientSessionImpl) panel.getClientSession();
        if (!frameFirst)
            showFrame();
    }

    private void showFrame() throws Exception
    {
        onUi(() -> {
            frame = new Frame();
            // The window does not take focus, so the test does not depend on which window is
            // focused.
            frame.setFocusableWindowState(false);
            frame.add(panel);
            // addNotify creates the native peer before sizing, so getInsets in fit reports the
            // real window decorations.
            frame.addNotify();
            frame.setSize(SIZE);
            frame.setVisible(true);
        });
        fit();
    }

    /** Keeps the panel at 640x420: the window system may report an older size late. */
    private void fit() throws Exception
    {
        // Each round sizes the frame to SIZE plus the insets, so the content area gets exactly
        // SIZE: with insets of 30 at the top and 8 on the other sides the frame becomes 656 by
        // 458. It tries up to 100 times, 20 ms apart.
        for (int i = 0; i < 100 && !panel.getSize().equals(SIZE); i++)
        {
            onUi(() -> {
                Insets in = frame.getInsets();
                frame.setSize(SIZE.width + in.left + in.right, SIZE.height + in.top + in.bottom);
                frame.validate();
            });
            Thread.sleep(20);
        }
        assertEquals(SIZE, panel.getSize());
    }

    /**
     * invokeAndWait blocks until r has run on the event thread and wraps anything r throws in an
     * InvocationTargetException, so failures on the UI thread reach the test.
     */
    private static void onUi(Runnable r) throws Exception
    {
        java.awt.EventQueue.invokeAndWait(r);
    }

    private Element element(String id)
    {
        // Asserting non-null with the id as the message makes a missing id fail with its name
        // instead of failing later on a null.
        Element e = session.getDocumentRegistry().getUiDocument().getElementById(id);
        assertNotNull(id, e);
        return e;
    }

    private Object peer(String id)
    {
        return ((UiContentHandler) session.getUiContentHandler()).getHandlerForElement(element(id)).getPeer();
    }

    /** A left click at (x, y) of the component, on the UI thread. */
    private static void click(final Component c, final int x, final int y) throws Exception
    {
        // The press carries the BUTTON1_DOWN_MASK modifier, while release and click carry none;
        // all three share one timestamp and a click count of 1, and dispatchEvent delivers each
        // one straight to the component.
        onUi(() -> {
            long t = System.currentTimeMillis();
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, x, y, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, t, 0, x, y, 1, false, MouseEvent.BUTTON1));
        });
        // A second empty round trip lets anything the handlers queued run before click returns.
        onUi(() -> {});
    }

    /** Lays the UI out and paints its root pane into an image. */
    private BufferedImage shot(String name) throws Exception
    {
        fit();
        final BufferedImage img = new BufferedImage(SIZE.width, SIZE.height, BufferedImage.TYPE_INT_RGB);
        // Painting the root pane directly into the image makes the result independent of what is
        // on screen.
        onUi(() -> {
            Graphics g = img.getGraphics();
            panel.getRootPane().paint(g);
            g.dispose();
        });
        // Images are saved only when the property is set, as components-<name>.png in that
        // directory.
        if (System.getProperty("components.shots") != null)
            ImageIO.write(img, "png", new File(System.getProperty("components.shots"), "components-" + name + ".png"));
        return img;
    }

    private Rectangle box(Component c)
    {
        // Converts the component's own bounds into root-pane coordinates, the coordinates of the
        // images shot paints.
        return SwingUtilities.convertRectangle(c, new Rectangle(c.getSize()), panel.getRootPane());
    }

    private Rectangle cell(TreeTable2 table, TreeNode row)
    {
        // Cell bounds come in bodyView coordinates and are converted to root-pane coordinates the
        // same way.
        return SwingUtilities.convertRectangle(table.bodyView, table.getCellBounds(row, table.getColumn(0)), panel.getRootPane());
    }

    /**
     * Walks depth-first and still descends into a RichLabel if it is a Container; it fills the
     * given list and returns that same list.
     */
    private static java.util.List<RichLabel> labels(Container c, java.util.List<RichLabel> found)
    {
        for (Component k : c.getComponents())
        {
            if (k instanceof RichLabel)
                found.add((RichLabel) k);
            if (k instanceof Container)
                labels((Container) k, found);
        }
        return found;
    }

    private static int count(BufferedImage img, Rectangle r, IntPredicate p)
    {
        int n = 0;
        // The rectangle is clipped to the image, so a partly outside box counts only the pixels
        // inside: (-5, 0, 10, 2) covers x from 0 to 4, at most 10 pixels; a box fully outside
        // gives 0.
        for (int y = Math.max(0, r.y); y < Math.min(img.getHeight(), r.y + r.height); y++)
            for (int x = Math.max(0, r.x); x < Math.min(img.getWidth(), r.x + r.width); x++)
                n += p.test(img.getRGB(x, y)) ? 1 : 0;
        return n;
    }

    private static int firstX(BufferedImage img, Rectangle r, IntPredicate p)
    {
        // Tests one column at a time as a 1 px wide strip.
        for (int x = r.x; x < r.x + r.width; x++)
            if (count(img, new Rectangle(x, r.y, 1, r.height), p) > 0)
                return x;
        return -1;
    }

    private static int differ(BufferedImage a, BufferedImage b, Rectangle r)
    {
        int n = 0;
        // Unlike count, nothing is clipped here, so r must lie inside both images.
        for (int y = r.y; y < r.y + r.height; y++)
            for (int x = r.x; x < r.x + r.width; x++)
                n += a.getRGB(x, y) != b.getRGB(x, y) ? 1 : 0;
        return n;
    }
}
