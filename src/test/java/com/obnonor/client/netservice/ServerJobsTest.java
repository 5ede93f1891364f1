package com.obnonor.client.netservice;

import static org.junit.Assert.*;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.bridges.xal.LabelBridge;
import com.obnonor.client.netservice.ConnectionListener;
import com.obnonor.client.netservice.extended.MessagingService;
import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.messaging.MessageListener;
import com.obnonor.protocol.util.ServerCommunicator;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import stubs.server.AppServerStandIn;

/** The server jobs, each from the client's start against the stand-in server. */
public class ServerJobsTest
{
    private AppServerStandIn server;
    private final List<ClientPanel> panels = new ArrayList<>();
    private ClientSessionImpl session;
    private boolean reliable;

    private void start(String page, boolean push) throws Exception
    {
        server = new AppServerStandIn(new File("src/test/resources/server"), "/App", push);
        server.setReliableMessaging(reliable);
        server.start(0);
        session = open(page);
    }

    /** A client started on the page, as ClientPanel starts it. */
    private ClientSessionImpl open(String page)
    {
        Hashtable params = new Hashtable();
        params.put("server", "http://127.0.0.1:" + server.getPort());
        params.put("appcontext", "/App");
        params.put("initialPage", page);
        params.put("headless", "true");
        ClientPanel panel = ClientPanel.instance(null, params);
        panels.add(panel);
        panel.init();
        panel.start();
        return (ClientSessionImpl) panel.getClientSession();
    }

    @After
    public void stop() throws Exception
    {
        for (ClientPanel panel : panels)
            panel.destroy();
        if (server != null)
        {
            await("exit-session ended the sessions", () -> server.getSessionIds().isEmpty());
            server.stop();
        }
    }

    private Element ui(String id)
    {
        return session.getDocumentRegistry().getUiDocument().getElementById(id);
    }

    private AbstractTagImpl tag(String id)
    {
        return session.getUiContentHandler().getHandlerForElement(ui(id));
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 100 && !condition.call(); i++)
            Thread.sleep(50);
        assertTrue(what, condition.call());
    }

    @Test
    public void eventSendsItsParameters() throws Exception
    {
        start("index.xal", false);
        LabelBridge field = (LabelBridge) tag("name");
        field.onTextEvent(field.getLabelComponent(), 0);
        await("the modifications came back", () -> "Event 1: Ada".equals(ui("greeting").getAttribute("text")));
    }

    @Test
    public void formValuesAreSent() throws Exception
    {
        start("index.xal", false);
        tag("send").fireEvent("onCommand", null);
        await("the form's values reached the server", () -> "Form: Ada".equals(ui("greeting").getAttribute("text")));
    }

    private void event(String url) throws Exception
    {
        Element source = ui("greeting");
        session.getEventHandler().fireEvent("onCommand", url, source, new ClientEvent(source));
    }

    @Test
    public void modificationsChangeUiAndDataDocuments() throws Exception
    {
        start("index.xal", false);
        Document data = ParserFactory.getParser().parseXml("<items><item id=\"i1\" name=\"a\"/></items>");
        session.getDocumentRegistry().registerDatasetForClient("data", data);
        event("mods.xal");
        await("ui modified", () -> "Modified".equals(ui("greeting").getAttribute("text")));
        Element pane = ui("pane");
        assertEquals("first", ((Element) pane.getChildAt(0)).getAttribute("id"));
        assertEquals("last", ((Element) pane.getChildAt(pane.getChildCount() - 1)).getAttribute("id"));
        assertNull(ui("send"));
        assertNull(ui("name").getAttribute("onCommand"));
        event("data.xal?doc=data&name=b");
        await("data modified", () -> data.getRootElement().getChildCount() == 2);
        assertEquals("b", data.getElementById("i2").getAttribute("name"));
        assertEquals("seen", data.getElementById("i1").getAttribute("state"));
    }

    @Test
    public void includesAreFetchedAndCached() throws Exception
    {
        start("incl.xal", false);
        await("both includes in place", () -> ui("pane").getChildCount() == 2
                && "Included".equals(((Element) ui("pane").getChildAt(1)).getAttribute("text")));
        assertNotNull(session.getDocumentCache().getDocument("part.xal"));
        assertEquals("the second include came from the cache", 1, server.getHandled().stream().filter(h -> h.equals("handle-xinclude part.xal")).count());
    }

    /** Keeps the text messages it receives. */
    static class Received implements MessageListener
    {
        final List<String> texts = new CopyOnWriteArrayList<>();

        public void onMessage(String topic, String data) { texts.add(topic + ":" + data); }
        public void onMessage(String topic, byte[] data) { }
        public void onMessage(String topic, Document data) { }
        public void onMessage(String topic, Element data) { }
        public void onMessage(String topic, Serializable data) { texts.add(topic + ":" + data); }
        public void onMessage(String topic, XmlSerializable data) { }
    }

    private void publishSubscribeUnsubscribe(boolean push) throws Exception
    {
        start("index.xal", push);
        MessagingService subscriber = ((NetServiceImpl) session.getNetService()).getMessagingService();
        MessagingService publisher = ((NetServiceImpl) open("index.xal").getNetService()).getMessagingService();
        Received received = new Received();
        subscriber.subscribe("news", received);
        publisher.publish("news", "first");
        await("the message reached the subscriber", () -> received.texts.contains("news:first"));
        subscriber.unsubscribe("news", received);
        publisher.publish("news", "second");
        subscriber.subscribe("other", received);
        publisher.publish("other", "third");
        await("the other topic's message reached the subscriber", () -> received.texts.contains("other:third"));
        assertEquals(Arrays.asList("news:first", "other:third"), received.texts);
    }

    @Test
    public void messagingByPolling() throws Exception
    {
        publishSubscribeUnsubscribe(false);
    }

    @Test
    public void messagingByPush() throws Exception
    {
        publishSubscribeUnsubscribe(true);
    }

    @Test
    public void serializedMessagesAreReadWithJdkAndProductTypesOnly() throws Exception
    {
        start("index.xal", true);
        MessagingService publisher = ((NetServiceImpl) open("index.xal").getNetService()).getMessagingService();
        Received received = new Received();
        ((NetServiceImpl) session.getNetService()).getMessagingService().subscribe("news", received);
        publisher.publish("news", new java.awt.Point(1, 2));
        publisher.publish("news", new ognl.OgnlException("a library's type"));
        publisher.publish("news", "last");
        await("the last message arrived", () -> received.texts.contains("news:last"));
        assertEquals(Arrays.asList("news:java.awt.Point[x=1,y=2]", "news:last"), received.texts);
    }

    @Test(timeout = 30000)
    public void pushConnectionOpenedWhileClosingOpensAgain() throws Exception
    {
        start("index.xal", true);
        NetServiceImpl subscriber = (NetServiceImpl) session.getNetService();
        MessagingService publisher = ((NetServiceImpl) open("index.xal").getNetService()).getMessagingService();
        Received received = new Received();
        subscriber.getMessagingService().subscribe("news", received);
        publisher.publish("news", "first");
        await("the message came over the push connection", () -> received.texts.contains("news:first"));
        List<String> connection = new CopyOnWriteArrayList<>();
        subscriber.addConnectionListener(new ConnectionListener()
        {
            public void onDisconnect() { connection.add("lost"); }
            public void onReconnect() { connection.add("gained"); }
        });
        subscriber.closePushConnection();
        subscriber.openPushConnection();
        publisher.publish("news", "second");
        await("the message came over the push connection opened again", () -> received.texts.contains("news:second"));
        Thread.sleep(200); // the closed connection's thread ends
        assertEquals("the closed connection's end is told once", Arrays.asList("lost", "gained"), connection);
    }

    @Test
    public void closingWhileThePushConnectionIsReestablishedEnds() throws Exception
    {
        start("index.xal", true);
        Received received = new Received();
        ((NetServiceImpl) session.getNetService()).getMessagingService().subscribe("news", received);
        ((NetServiceImpl) open("index.xal").getNetService()).getMessagingService().publish("news", "first");
        await("the push connection is open", () -> received.texts.contains("news:first"));
        panels.remove(1).destroy();
        server.stop();
        server = null;
        Thread.sleep(500); // the push connection ends; the server is not there to re-establish it
        Thread closing = new Thread(() -> panels.remove(0).destroy());
        closing.setDaemon(true);
        closing.start();
        closing.join(5000);
        assertFalse("the client closed", closing.isAlive());
    }

    @Test
    public void cookiesAreSentBack() throws Exception
    {
        start("index.xal", false);
        event("event.xal");
        await("the server's cookie came back", () -> ("NXSTANDIN=" + session.getSessionId()).equals(server.getCookie(session.getSessionId())));
    }

    @Test
    public void cookieWithAFlagBeforeItsPathIsKept()
    {
        unnamed.BasicHttpResponse response = new unnamed.BasicHttpResponse();
        response.setUri("http://127.0.0.1/App/index.xal");
        response.setHeader("Set-Cookie", "ID=7; HttpOnly; Path=/App/");
        unnamed.CookieJar jar = new unnamed.CookieJar();
        assertTrue(unnamed.HttpConnections.storeResponseCookies(response, jar, null));
        assertEquals("ID=7", jar.getCookieHeader("http://127.0.0.1/App/event.xal"));
    }

    @Test
    public void exitEndsTheSessionOnTheServer() throws Exception
    {
        start("index.xal", false);
        String id = session.getSessionId();
        assertTrue(server.getSessionIds().contains(id));
        panels.remove(0).destroy();
        await("exit-session reached the server", () -> !server.getSessionIds().contains(id));
    }

    @Test
    public void synchronizedDocumentsGoBothWays() throws Exception
    {
        start("index.xal", false);
        Document shared = ParserFactory.getParser().parseXml("<items><item id=\"i1\" name=\"a\"/></items>");
        session.getDocumentRegistry().registerDatasetForClientAndServer("shared", shared);
        await("the server holds the document", () -> server.getDocument(session.getSessionId(), "shared") != null);
        shared.getElementById("i1").setAttribute("name", "changed");
        await("the change reached the server", () -> server.getDocument(session.getSessionId(), "shared").size() > 1);
        assertTrue(server.getDocument(session.getSessionId(), "shared").get(1).contains("value=\"changed\""));
        event("data.xal?doc=shared&name=b");
        await("the server's change reached the client", () -> shared.getElementById("i2") != null);
    }

    @Test
    public void reliableMessagesStayInTheirBucketsUntilAcknowledged() throws Exception
    {
        reliable = true;
        start("index.xal", false);
        ClientSessionImpl publisherSession = open("index.xal");
        ServerCommunicator publisher = ((NetServiceImpl) publisherSession.getNetService()).getServerCommunicator();
        Received received = new Received();
        ((NetServiceImpl) session.getNetService()).getMessagingService().subscribe("news", received);
        ((NetServiceImpl) publisherSession.getNetService()).getMessagingService().publish("news", "first");
        assertFalse("the server's ack emptied the client's bucket", publisher.getBucket().contains(1));
        await("the wrapped message reached the subscriber", () -> received.texts.contains("news:first"));
        assertEquals(2, ((NetServiceImpl) session.getNetService()).getServerCommunicator().getReceiver().getExpectedMessageId());
        await("the subscriber's ack emptied the server's bucket", () -> server.getUnacknowledged(session.getSessionId()).isEmpty());
    }

    /** A service port's client proxy, as a web service tool would generate it: its calls go to the server. */
    public static class TextClientProxy
    {
        private final ClientSession session;
        private final String service;

        public TextClientProxy(ClientSession session, String service)
        {
            this.session = session;
            this.service = service;
        }

        public String concat(String text) throws Exception
        {
            HttpRequest call = session.getRequestService().createHttpRequest("ObnonorWebServices?svcName=" + service + "&method=concat");
            call.setRequestMethod("POST");
            call.setContent(text.getBytes("UTF-8"));
            return new String(session.getRequestService().retrieve(call).getContent(), "UTF-8");
        }
    }

    @Test
    public void webServiceBrokerLoadsTheProxyTheServerNames() throws Exception
    {
        start("index.xal", false);
        server.addWebService("hello", TextClientProxy.class.getName(), "Hello, ");
        Element source = ui("greeting");
        Object port = session.getEventHandler().fireEvent("onCommand", "mco:WebServiceBroker.getServicePort('hello')", source, new ClientEvent(source));
        assertEquals("Hello, Ada", ((TextClientProxy) port).concat("Ada"));
    }
}
