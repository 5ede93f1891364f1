/*
 * Starts an AppServerStandIn on the services resources and hosts ClientPanel inside a real Applet
 * in a visible Frame, with Host as the applet stub, so the devices.xal page reaches the printer,
 * audio, browser and design-tool classes from stubs.devices. Starting the client raises a modal
 * licence alert, so a helper thread waits for it and clicks OK on the event thread. Tests click
 * the page's buttons through their component peers on the event queue and then read what the
 * device classes recorded. After each test the panel is destroyed and the server gets a short time
 * to drop the session before it stops.
 */
package com.obnonor.client.printservice;

import static org.junit.Assert.*;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.AppletHostExample;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.tags.UiContentHandler;
import com.obnonor.xml.Element;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.devices.StandInAudioDevice;
import stubs.devices.StandInBrowser;
import stubs.devices.StandInDesignTool;
import stubs.devices.StandInPrinter;
import stubs.server.AppServerStandIn;
import unnamed.ActionComponent;

/** The device and host stand-ins reached from a page of an applet-hosted client (services/devices.xal). */
public class DeviceStandInsTest
{
    /** The applet host of the example, with the browser stand-in behind its showDocument. */
    static class Host extends AppletHostExample
    {
        /**
         * The applet's parameter table; getParameter returns null for any name not put here.
         */
        final Hashtable params = new Hashtable();

        public String getParameter(String name)
        {
            return (String) params.get(name);
        }

        public void showDocument(URL url, String target)
        {
            // Sends the applet context's page requests to StandInBrowser, where
            // browserCallIsRecorded reads them.
            StandInBrowser.showDocument(url, target);
        }
    }

    private AppServerStandIn server;
    private Applet applet;
    private ClientPanel panel;
    private Frame frame;
    private ClientSessionImpl session;

    @Before
    public void start() throws Exception
    {
        server = new AppServerStandIn(new File("src/test/resources/services"), "/App", false);
        server.start(0);
        Host host = new Host();
        host.params.put("server", "http://127.0.0.1:" + server.getPort());
        host.params.put("appcontext", "/App");
        host.params.put("initialPage", "devices.xal");
        host.params.put("javascript-browser-open-enabled", "true");
        // the session is created behind the applet start's licence check, as the server job tests do
        applet = new Applet();
        applet.setStub(host);
        applet.setLayout(new BorderLayout());
        // The panel gets an empty table; the client's parameters are on the host, reachable
        // through the applet's stub.
        panel = ClientPanel.instance(applet, new Hashtable());
        applet.add(panel);
        frame = new Frame();
        frame.add(applet);
        frame.setBounds(0, 0, 420, 340);
        panel.init();
        frame.setVisible(true);
        // The answering thread starts before panel.start, because the modal alert start raises
        // would keep start from returning; join then waits at most 5 seconds for that thread.
        Thread user = answerLicenceAlert();
        panel.start();
        user.join(5000);
        session = (ClientSessionImpl) panel.getClientSession();
    }

    @After
    public void stop() throws Exception
    {
        panel.destroy();
        frame.dispose();
        // Waits up to 50 rounds of 100 ms for the server to drop the session, but unlike
        // ServerJobsTest it does not fail when the session stays; the server stops either way.
        for (int i = 0; i < 50 && !server.getSessionIds().isEmpty(); i++)
            Thread.sleep(100);
        server.stop();
    }

    /** The stand-in grants no licence: its modal alert is answered with OK, as a user does. */
    private static Thread answerLicenceAlert()
    {
        // Matches the dialog by its "License Error" title; if findOk finds no OK button, the reply
        // throws on the event thread.
        return answer(w -> w instanceof java.awt.Dialog && "License Error".equals(((java.awt.Dialog) w).getTitle()),
            w -> findOk((Container) w).emulateClick());
    }

    /** A user who waits for the dialog that the test brings up and answers it, on the UI thread. */
    private static Thread answer(Predicate<Window> dialog, Consumer<Window> reply)
    {
        // Checks the showing windows every 25 ms for up to 200 rounds (about 5 seconds); the first
        // match gets its reply through invokeLater, so the reply runs on the event thread, and the
        // thread ends. If nothing matches, or it is interrupted, it ends without replying.
        Thread user = new Thread(() -> {
            for (int i = 0; i < 200; i++)
            {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && dialog.test(w))
                    {
                        EventQueue.invokeLater(() -> reply.accept(w));
                        return;
                    }
                try
                {
                    Thread.sleep(25);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        });
        user.start();
        return user;
    }

    /**
     * Depth-first search for the first ActionComponent whose text is "OK"; returns null when none
     * is found.
     */
    private static unnamed.ActionComponent findOk(Container c)
    {
        for (Component k : c.getComponents())
        {
            if (k instanceof unnamed.ActionComponent && "OK".equals(((unnamed.ActionComponent) k).getText()))
                return (unnamed.ActionComponent) k;
            if (k instanceof Container && findOk((Container) k) != null)
                return findOk((Container) k);
        }
        return null;
    }

    private Element element(String id)
    {
        return session.getDocumentRegistry().getUiDocument().getElementById(id);
    }

    private Component peer(String id)
    {
        // Goes from the element with this id to its tag handler and then to the handler's peer,
        // which must be an AWT Component.
        return (Component) ((UiContentHandler) session.getUiContentHandler()).getHandlerForElement(element(id)).getPeer();
    }

    private void click(String id) throws Exception
    {
        final ActionComponent button = (ActionComponent) peer(id);
        // invokeAndWait runs the click on the event thread and returns only after its handlers
        // have run.
        EventQueue.invokeAndWait(() -> button.emulateClick());
    }

    /**
     * Local printing (PermissionedPrintService: ClientPrinter.create gives PrintJobFactory) asks the toolkit
     * for a print job with default JobAttributes, whose dialog type is NATIVE: the JDK always shows its print
     * dialog and the client has no path without it. The test answers the dialog as a user does (Print).
     */
    @Test
    public void printingAnElementWritesThroughThePrinterStandIn() throws Exception
    {
        StandInPrinter printer = StandInPrinter.install();
        // Files printed before this test are counted first, so exactly one new file is expected.
        int before = printer.getPrintedFiles().length;
        Thread user = answer(w -> w.getClass().getName().equals("sun.print.ServiceDialog"),
            w -> ((JDialog) w).getRootPane().getDefaultButton().doClick());
        click("print");
        // Join without a timeout: returns once the dialog is answered or the thread's roughly
        // 5-second search ends.
        user.join();
        File[] printed = printer.getPrintedFiles();
        assertEquals(before + 1, printed.length);
        // Read as ISO-8859-1 so each byte maps to one character, letting the text checks run on
        // the PostScript output.
        String ps = new String(Files.readAllBytes(printed[before].toPath()), "ISO-8859-1");
        assertTrue(ps.startsWith("%!PS"));
        assertTrue("the captured element is printed as an image", ps.contains("image"));
    }

    /**
     * Counts "write 400 bytes" events from index from onward, polling every 10 ms for up to 200
     * rounds (about 2 seconds) until at least writes appear; the list is fetched again each round.
     * It returns the count reached, which can be lower after a timeout.
     */
    private static int writesAfter(int from, int writes) throws Exception
    {
        List<String> events = StandInAudioDevice.getEvents();
        for (int i = 0; i < 200 && Collections.frequency(events.subList(from, events.size()), "write 400 bytes") < writes; i++)
        {
            Thread.sleep(10);
            events = StandInAudioDevice.getEvents();
        }
        return Collections.frequency(events.subList(from, events.size()), "write 400 bytes");
    }

    /** The page's play writes the sound to the audio stand-in, loop repeats it, stop ends it. */
    @Test
    public void soundPlaysLoopsAndStopsOnTheAudioStandIn() throws Exception
    {
        int before = StandInAudioDevice.getEvents().size();
        click("sound");
        writesAfter(before, 1);
        // The pause lets the single play finish, so the slice from before to looped must be
        // exactly open, start and one write.
        Thread.sleep(100);
        int looped = StandInAudioDevice.getEvents().size();
        assertEquals("played once", Arrays.asList("open PCM_UNSIGNED 8000.0 Hz, 8 bit, mono, 1 bytes/frame", "start", "write 400 bytes"),
            StandInAudioDevice.getEvents().subList(before, looped));
        click("loop");
        // At least three writes after looped show the sound is being repeated, not played once.
        assertTrue("loop repeats the sound", writesAfter(looped, 3) >= 3);
        click("stop");
        int stopped = StandInAudioDevice.getEvents().size();
        // The last event right after the click is "stop", and 200 ms later nothing new may appear.
        assertEquals("stop", StandInAudioDevice.getEvents().get(stopped - 1));
        Thread.sleep(200);
        assertEquals("stop ends it", stopped, StandInAudioDevice.getEvents().size());
    }

    /** Without an applet (a standalone client), stop ends the sound that loop started. */
    @Test
    public void soundLoopedWithoutAnAppletStops() throws Exception
    {
        // Built with a null applet, as a standalone client would build it, plus the session, and
        // given the sound's file name directly.
        unnamed.AppletSoundService sounds = new unnamed.AppletSoundService(null, session);
        int before = StandInAudioDevice.getEvents().size();
        sounds.loop("beep.wav");
        assertTrue("loop repeats the sound", writesAfter(before, 3) >= 3);
        sounds.stop("beep.wav");
        int stopped = StandInAudioDevice.getEvents().size();
        Thread.sleep(200);
        assertEquals("stop ends it", stopped, StandInAudioDevice.getEvents().size());
    }

    @Test
    public void browserCallIsRecorded() throws Exception
    {
        int before = StandInBrowser.getRequests().size();
        click("browse");
        // the JavaScript openWindow call fails (no browser page: JDK 17's JSObject has no getWindow), then the applet context
        assertEquals(Arrays.asList("open http://127.0.0.1:" + server.getPort() + "/App/help.html helpWindow"),
            StandInBrowser.getRequests().subList(before, StandInBrowser.getRequests().size()));
    }

    @Test
    public void designToolSelectsAndMovesAComponent() throws Exception
    {
        StandInDesignTool tool = StandInDesignTool.install(session.getDisplayService());
        // An empty invokeAndWait returns only after the events already queued have run, so what
        // install queued is in place before the search below.
        EventQueue.invokeAndWait(() -> { });
        final Component label = peer("lab");
        // Searches the applet's tree for the first EditorMouseHandler; the mouse events go to that
        // layer, not to the label.
        final Component layer = find(applet, unnamed.EditorMouseHandler.class);
        // A point 5,5 inside the label is converted to the layer's coordinates, so the press lands
        // on the label.
        final Point at = SwingUtilities.convertPoint(label, 5, 5, layer);
        final Point was = label.getLocation();
        // Press, drag by (20, 10) and release are dispatched in one runnable with one timestamp; a
        // label at (5, 5) must end at (25, 15).
        EventQueue.invokeAndWait(() -> {
            long t = System.currentTimeMillis();
            layer.dispatchEvent(new MouseEvent(layer, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, at.x, at.y, 1, false, MouseEvent.BUTTON1));
            layer.dispatchEvent(new MouseEvent(layer, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK, at.x + 20, at.y + 10, 0, false, MouseEvent.BUTTON1));
            layer.dispatchEvent(new MouseEvent(layer, MouseEvent.MOUSE_RELEASED, t, 0, at.x + 20, at.y + 10, 1, false, MouseEvent.BUTTON1));
        });
        assertSame("the press on the editor layer selected the label", label, tool.getSelection());
        assertEquals(new Point(was.x + 20, was.y + 10), label.getLocation());
    }

    /**
     * Returns c itself when it matches, otherwise the first match in a depth-first walk of its
     * children, or null.
     */
    static Component find(Component c, Class type)
    {
        if (type.isInstance(c))
            return c;
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents())
            {
                Component f = find(k, type);
                if (f != null)
                    return f;
            }
        return null;
    }
}
