/*
 * start serves src/test/resources/servercontent through an AppServerStandIn and opens the given
 * page in a headless ClientPanel. It clears the Recorder list first and installs Recorder as
 * exception handler 1. event fires an onCommand for a page URL from the greeting element, and ui
 * looks up ids in the UI document. The server's work runs apart from the test thread, so checks go
 * through await, which polls up to 100 times at 50 ms and then asserts the condition.
 */
package com.obnonor.client.netservice;

import static org.junit.Assert.*;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.netservice.ServerErrorPathsTest.Recorder;
import com.obnonor.client.xml.InvalidXmlException;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import stubs.server.AppServerStandIn;

/** Server content against the stand-in: includes inside modifications, shared documents, an include without href. */
public class ServerContentTest
{
    private AppServerStandIn server;
    private ClientPanel panel;
    private ClientSessionImpl session;

    /** A client started on the page, as ClientPanel starts it (behind the licence alert). */
    private void start(String page) throws Exception
    {
        // Recorder.seen is static and shared with ServerErrorPathsTest, so it is emptied before
        // every start.
        Recorder.seen.clear();
        server = new AppServerStandIn(new File("src/test/resources/servercontent"), "/App", false);
        server.start(0);
        Hashtable params = new Hashtable();
        params.put("server", "http://127.0.0.1:" + server.getPort());
        params.put("appcontext", "/App");
        params.put("initialPage", page);
        params.put("headless", "true");
        params.put("exception-handler-1", Recorder.class.getName());
        panel = ClientPanel.instance(null, params);
        panel.init();
        panel.start();
        session = (ClientSessionImpl) panel.getClientSession();
    }

    @After
    public void stop() throws Exception
    {
        panel.destroy();
        // Allows up to 100 polls of 50 ms, about 5 seconds, for destroy to end the session on the
        // server.
        await("exit-session ended the session", () -> server.getSessionIds().isEmpty());
        server.stop();
    }

    private Element ui(String id)
    {
        return session.getDocumentRegistry().getUiDocument().getElementById(id);
    }

    private void event(String url)
    {
        Element source = ui("greeting");
        session.getEventHandler().fireEvent("onCommand", url, source, new ClientEvent(source));
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 100 && !condition.call(); i++)
            Thread.sleep(50);
        // The condition is evaluated once more after the loop, so the assertion reports its final
        // value.
        assertTrue(what, condition.call());
    }

    @Test
    public void includeInsideModificationsIsFetchedAndPutInPlace() throws Exception
    {
        start("index.xal");
        event("addpart.xal");
        // The element must exist and sit directly under pane, which shows the include was replaced
        // where it stood.
        await("the included label replaced the include", () -> ui("included") != null && ui("included").getParent() == ui("pane"));
        assertEquals(2, ui("pane").getChildCount());
    }

    @Test
    public void serverChangesToSharedDocumentAreNotSentBack() throws Exception
    {
        start("index.xal");
        Document notes = ParserFactory.getParser().parseXml("<notes><note id=\"n1\"/></notes>");
        session.getDocumentRegistry().registerDatasetForClientAndServer("notes", notes);
        // Registering for client and server sends the document to the server; the wait ends once
        // the server holds it for this session.
        await("the server holds the document", () -> server.getDocument(session.getSessionId(), "notes") != null);
        event("notes.xal");
        await("the server's change was applied", () -> notes.getElementById("n2") != null);
        // This local change follows the server's change; waiting for it to reach the server shows
        // the client has synchronised since then.
        notes.getElementById("n1").setAttribute("text", "mine");
        await("the user's change reached the server", () -> server.getDocument(session.getSessionId(), "notes").toString().contains("mine"));
        // The check runs only after the user's change arrived, so any echo of the server's change
        // would already have been sent.
        assertFalse("the server's change came back", server.getDocument(session.getSessionId(), "notes").toString().contains("state"));
    }

    @Test
    public void includeWithoutHrefIsReportedAndThePageShows() throws Exception
    {
        start("nohref.xal");
        assertNotNull("the rest of the page is there", ui("after"));
        // The element after the include was still loaded, and the first report must be an
        // InvalidXmlException.
        assertTrue(Recorder.seen.get(0) instanceof InvalidXmlException);
    }
}
