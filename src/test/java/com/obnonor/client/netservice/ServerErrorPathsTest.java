/*
 * Recorder, installed through the exception-handler-1 parameter, collects what sessions report.
 * reported waits for the report at an index and searches it and its causes for a
 * NetServiceException with the key. open starts a headless ClientPanel on a port with extra
 * name/value parameters and keeps each panel so stop can destroy it. Tests point it at an
 * AppServerStandIn, a raw HttpServer with fixed answers, or a port nothing listens on. stop
 * destroys the panels, then waits for the server's sessions to end before stopping it.
 */
package com.obnonor.client.netservice;

import static org.junit.Assert.*;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.ExceptionContext;
import com.obnonor.client.ExceptionHandler;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.xml.Element;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.AppServerStandIn;

/** What the client does when the server answers with an error, can't be reached, or answers out of protocol. */
public class ServerErrorPathsTest
{
    /** Installed by the exception-handler-1 parameter: keeps what the session reports. */
    public static class Recorder extends ExceptionHandler
    {
        /**
         * A CopyOnWriteArrayList, since reports are added by client threads while the test thread
         * reads the size and elements.
         */
        static final List<Throwable> seen = new CopyOnWriteArrayList<>();

        public boolean handleException(ExceptionContext context)
        {
            seen.add(context.getException());
            return true;
        }
    }

    private AppServerStandIn server;
    private HttpServer raw;
    private final List<ClientPanel> panels = new ArrayList<>();

    @Before
    public void clear()
    {
        Recorder.seen.clear();
    }

    @After
    public void stop() throws Exception
    {
        for (ClientPanel panel : panels)
            panel.destroy();
        // server is null when a test used no AppServerStandIn or stopped it itself, as the
        // reliable-messaging test does.
        if (server != null)
        {
            await("sessions ended", () -> server.getSessionIds().isEmpty());
            server.stop();
        }
        if (raw != null)
            raw.stop(0);
    }

    private ClientSessionImpl open(int port, String... extra)
    {
        Hashtable params = new Hashtable();
        params.put("server", "http://127.0.0.1:" + port);
        params.put("appcontext", "/App");
        params.put("initialPage", "index.xal");
        params.put("headless", "true");
        params.put("exception-handler-1", Recorder.class.getName());
        // extra holds name, value pairs, e.g. "persistent-connection-ping-interval", "1000"; an
        // odd count would index past the end.
        for (int i = 0; i < extra.length; i += 2)
            params.put(extra[i], extra[i + 1]);
        ClientPanel panel = ClientPanel.instance(null, params);
        panels.add(panel);
        panel.init();
        panel.start();
        return (ClientSessionImpl) panel.getClientSession();
    }

    private ClientSessionImpl openStandIn(boolean push, boolean reliable, String... extra) throws Exception
    {
        // The push flag goes to the server's constructor, and the reliable flag is set before
        // start.
        server = new AppServerStandIn(new File("src/test/resources/server"), "/App", push);
        server.setReliableMessaging(reliable);
        server.start(0);
        return open(server.getPort(), extra);
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 100 && !condition.call(); i++)
            Thread.sleep(50);
        assertTrue(what, condition.call());
    }

    /** The exception of the index-th report, or of its causes, with the key (any if null). */
    private static NetServiceException reported(int index, String key) throws Exception
    {
        // Reports are counted in order, so the loop's case i waits for its own report, the
        // (i+1)-th one.
        await("an exception was reported", () -> Recorder.seen.size() > index);
        for (Throwable t = Recorder.seen.get(index); t != null; t = t.getCause())
        {
            // The chain is searched from the outer exception inward, and a null key accepts the
            // first NetServiceException found.
            if (t instanceof NetServiceException && (key == null || key.equals(((NetServiceException) t).getKey())))
                return (NetServiceException) t;
        }
        // With no match in the chain the test fails, naming the key and the report.
        throw new AssertionError(key + " not in " + Recorder.seen.get(index));
    }

    private static Throwable rootCause(Throwable t)
    {
        return t.getCause() == null ? t : rootCause(t.getCause());
    }

    @Test
    public void serverErrorAnswerIsReportedAndTheSessionGoesOn() throws Exception
    {
        ClientSessionImpl session = openStandIn(false, false);
        Element greeting = session.getDocumentRegistry().getUiDocument().getElementById("greeting");
        // missing.xal gets a 404 answer, which the session reports as a missing multipart
        // response.
        session.getEventHandler().fireEvent("onCommand", "missing.xal", greeting, new ClientEvent(greeting));
        NetServiceException e = reported(0, "netServiceExpectedMultipartResponse");
        assertEquals("the server's answer", 404, e.getErrorResponse().getResponseCode());
        session.getEventHandler().fireEvent("onCommand", "mods.xal", greeting, new ClientEvent(greeting));
        // Sets greeting's text to Modified, which shows the session still handles events after the
        // error.
        await("the next event works", () -> "Modified".equals(greeting.getAttribute("text")));
    }

    @Test
    public void refusedConnectionIsReportedAtStart() throws Exception
    {
        int port;
        // The socket takes a free loopback port and closes at once, leaving nothing listening
        // there, so the client's connection is refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = free.getLocalPort();
        }
        ClientSessionImpl session = open(port);
        assertTrue(rootCause(reported(0, "netServiceUrlError")) instanceof java.net.ConnectException);
        // No session id was set, because the start never reached a server.
        assertNull(session.getSessionId());
    }

    @Test
    public void malformedAnswersAreRejected() throws Exception
    {
        // answer holds the content type and the body; the handler reads it on every request, so
        // each case sets it before opening a client.
        String[] answer = new String[2];
        raw = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        raw.createContext("/", ex -> {
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", answer[0]);
            // Every answer has status 200 and the exact body length, so the errors come from the
            // content alone.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        raw.start();
        // The three cases are plain XML where multipart is expected, a multipart with one part,
        // and a second boundary written --Bxx.
        String[][] cases = {
            {"text/xml", "<protocol/>", "netServiceExpectedMultipartResponse"},
            {"multipart/mixed; boundary=B", "--B\r\n\r\n<xal/>\r\n--B--\r\n", "netServiceExpectedTwoPartResponse"},
            {"multipart/mixed; boundary=B", "--B\r\n\r\n<xal/>\r\n--Bxx\r\n<protocol/>\r\n--B--\r\n", "netServiceUrlError"},
        };
        for (int i = 0; i < cases.length; i++)
        {
            answer[0] = cases[i][0];
            answer[1] = cases[i][1];
            // Each case opens a new client, whose report is number i in Recorder.seen.
            open(raw.getAddress().getPort());
            Throwable root = rootCause(reported(i, cases[i][2]));
            // Only the third case also checks the type of the root cause.
            if (i == 2)
                assertTrue("the multipart reader refused it: " + root, root instanceof unnamed.ConfigException);
        }
    }

    @Test
    public void pushConnectionThatTimesOutIsOpenedAgain() throws Exception
    {
        // Push is on and a ping interval of 1000 is given; the test waits for the connection to
        // drop and be opened again.
        ClientSessionImpl session = openStandIn(true, false, "persistent-connection-ping-interval", "1000");
        List<String> events = new CopyOnWriteArrayList<>();
        session.getSynchronizationService().addConnectionListener(new ConnectionListener()
        {
            public void onDisconnect()
            {
                events.add("disconnect");
            }

            public void onReconnect()
            {
                events.add("reconnect");
            }
        });
        // At least two events must arrive, with disconnect first and reconnect second.
        await("the silent push connection timed out and was opened again", () -> events.size() >= 2);
        assertEquals("disconnect", events.get(0));
        assertEquals("reconnect", events.get(1));
    }

    @Test
    public void unacknowledgedReliableMessageIsCleanedUpAfterItsTimeToLive() throws Exception
    {
        ClientSessionImpl session = openStandIn(false, true);
        // The server is stopped and cleared, so the publish cannot reach it and stop() skips it.
        server.stop();
        server = null;
        try
        {
            ((NetServiceImpl) session.getNetService()).getMessagingService().publish("news", "lost");
            fail("the server is gone");
        }
        catch (NetServiceException expected)
        {
        }
        // The failed message stays in the communicator's bucket under key 1.
        assertTrue("kept for a resend", ((NetServiceImpl) session.getNetService()).getServerCommunicator().getBucket().contains(1));
        // The message is removed with no acknowledgement from the server; await allows about 5
        // seconds for it.
        await("removed after its time to live", () -> !((NetServiceImpl) session.getNetService()).getServerCommunicator().getBucket().contains(1));
    }
}
