/*
 * Each test starts an AppServerStandIn serving the example directory under /App and stops it
 * afterwards. The first test builds a headless ClientPanel from a parameter table and runs init
 * then start. It checks the resulting session against the server's session list and the UI
 * document, then expects destroy to remove the session from the server. The second test gives the
 * StandaloneClient constructor an incomplete command line, then checks the printed usage text and
 * that the frame count did not change.
 */
package com.obnonor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.standalone.StandaloneClient;
import com.obnonor.xml.Element;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.AppServerStandIn;
import unnamed.ClientDisplayService;

/**
 * The start: a session created through the real net service against the stand-in
 * server, and the command-line error path of the standalone client.
 */
public class SessionStartTest
{
    private AppServerStandIn server;

    @Before
    public void startServer() throws Exception
    {
        server = new AppServerStandIn(new File("example"), "/App", false);
        // The tests never fix a port; they build every server URL from getPort(), so the port
        // passed here is never assumed.
        server.start(0);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    @Test
    public void sessionIsCreatedAndFirstPageArrives() throws Exception
    {
        Hashtable params = new Hashtable();
        params.put("server", "http://127.0.0.1:" + server.getPort());
        params.put("appcontext", "/App");
        params.put("initialPage", "index.xal");
        params.put("headless", "true");
        ClientPanel panel = ClientPanel.instance(null, params);
        panel.init();
        panel.start();
        // The cast is needed because the checks below use ClientSessionImpl accessors: the session
        // id and the document registry.
        ClientSessionImpl session = (ClientSessionImpl) panel.getClientSession();

        assertNotNull("session id", session.getSessionId());
        // The id must also be listed by the server, so the session was really opened there and not
        // only on the client.
        assertTrue(server.getSessionIds().contains(session.getSessionId()));
        Element greeting = session.getDocumentRegistry().getUiDocument().getElementById("greeting");
        assertNotNull("the initial page is in the UI document", greeting);
        assertEquals("Hello from the stand-in server", greeting.getAttribute("text"));
        // the stand-in grants no licence: session-configuration nag="true" reaches the display service
        assertTrue(((ClientDisplayService) session.getDisplayService()).isLicenseInvalid());

        panel.destroy();
        // The server removes the session after destroy, not at once, so this polls up to 50 times
        // at 100 ms (about 5 seconds) before the final check.
        for (int i = 0; i < 50 && server.getSessionIds().contains(session.getSessionId()); i++)
            Thread.sleep(100);
        assertTrue("exit-session ended the session", server.getSessionIds().isEmpty());
    }

    @Test
    public void wrongCommandLinePrintsUsageAndOpensNoWindow() throws Exception
    {
        // _params is a static table of StandaloneClient, read here through reflection. It is
        // emptied before and after the run so values left by another test cannot complete the
        // command line.
        Field params = StandaloneClient.class.getDeclaredField("_params");
        params.setAccessible(true);
        ((Hashtable) params.get(null)).clear();
        // The frames that exist now are the baseline; the last check proves the refused start
        // added none.
        int frames = Frame.getFrames().length;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured into a buffer so the usage text can be checked; the finally block
        // restores System.out whether or not the constructor throws.
        System.setOut(new PrintStream(printed, true));
        try
        {
            new StandaloneClient(new String[] {"-server", "http://127.0.0.1:" + server.getPort(), "-initialPage", "index.xal"});
            // Reaching fail means the constructor accepted the command line; any RuntimeException
            // counts as the expected refusal.
            fail("a command line without -appcontext and without a classpath page is refused");
        }
        catch (RuntimeException expected)
        {
        }
        finally
        {
            System.setOut(out);
            ((Hashtable) params.get(null)).clear();
        }
        // The captured output is used as the failure message, so a failing run shows what was
        // actually printed.
        assertTrue(printed.toString(), printed.toString().contains("Usage"));
        assertTrue(printed.toString().contains("StandaloneClient -server http://server:port"));
        assertEquals("no window", frames, Frame.getFrames().length);
    }
}
