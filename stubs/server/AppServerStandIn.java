/*
 * STAND-IN HOST: the application server.
 * The server the client was written for can't be had; this small server speaks the same protocol,
 * as the client's netservice and protocol code shows, so that the client can be run and tested:
 *   POST <appcontext>/Nexel       a two-part multipart request (part 1 protocol XML, part 2 the user
 *                                 request); the answer is multipart with two parts: part 0 the content
 *                                 (a page, a modifications document, an include, or empty), part 1 the
 *                                 protocol answer <protocol><csp:command-list sessionId="..">..</..></protocol>
 *   POST <appcontext>/Nexel/Push  opens a push connection: a multipart answer that stays open, one
 *                                 protocol document per part
 *   GET  <appcontext>/<path>      a plain file of the pages folder
 * Commands: create-session (a new session id and a session-configuration with nag="true": this server
 * has no licence to grant), handle-event and handle-xinclude (answered with the file the url names in
 * the pages folder, its ${name} places filled with the request's parameters), get-resource, exit-session (ends the session), subscribe, unsubscribe and publish
 * (delivered to the subscribed sessions over their push connection, or with their next request, which
 * polling makes), ping, register-document, unregister-document and updates (documents held per session).
 * ObnonorWebServices answers the web service broker (see webService).
 * A new session also gets a cookie (NXSTANDIN=<session id>); the Cookie header of each request is kept.
 * With reliable messaging on (setReliableMessaging, or "reliable" after push|poll) the session configuration
 * enables it, each message to a client goes numbered in a reliable-message-wrapper and is kept until the client
 * acknowledges it (message-ack; message-nak sends it again), and each wrapped message of a client is acknowledged;
 * these reliable-messaging elements go after the command list, in the protocol element.
 * It listens on the loopback address only. Usage:
 *   java stubs.server.AppServerStandIn PORT PAGES_FOLDER [APPCONTEXT (default /App)] [push|poll (default poll)] [reliable]
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppServerStandIn {
    private static final String CSP = "http://obnonor.com/protocol";
    private static final String RMSG = "http://obnonor.com/reliableMessaging";
    private static final String PUSH_BOUNDARY = "nx-push-boundary";
    private static final long KEEP_ALIVE = 20000;

    /** One client session: its subscriptions, the commands waiting for it, its documents. */
    static class Session {
        final String id;
        final Set<String> topics = new HashSet<>();
        final List<String> pending = new ArrayList<>();
        final Map<String, String> documents = new HashMap<>();
        final Map<String, List<String>> documentUpdates = new HashMap<>();
        OutputStream push;
        String cookie;
        int sent;
        final Map<Integer, String> unacknowledged = new java.util.TreeMap<>();

        Session(String id) {
            this.id = id;
        }
    }

    private final File pages;
    private final String appContext;
    private final boolean push;
    private boolean reliable;
    private final Map<String, Session> sessions = new HashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private final List<String> handled = new ArrayList<>();
    private final Map<String, Object[]> webServices = new HashMap<>();
    private HttpServer server;

    public AppServerStandIn(File pages, String appContext, boolean push) {
        this.pages = pages;
        this.appContext = appContext.endsWith("/") ? appContext.substring(0, appContext.length() - 1) : appContext;
        this.push = push;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs.server.AppServerStandIn PORT PAGES_FOLDER [APPCONTEXT] [push|poll] [reliable]");
            System.exit(1);
        }
        AppServerStandIn s = new AppServerStandIn(new File(args[1]), args.length > 2 ? args[2] : "/App",
                args.length > 3 && "push".equals(args[3]));
        s.setReliableMessaging(args.length > 4 && "reliable".equals(args[4]));
        s.start(Integer.parseInt(args[0]));
        System.out.println("Stand-in application server on http://127.0.0.1:" + s.getPort() + s.appContext + "/ serving " + args[1]);
    }

    /** Starts listening on the loopback address (port 0: a free port). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public void setReliableMessaging(boolean reliable) {
        this.reliable = reliable;
    }

    /** Returns the sequence numbers of the messages sent to the session that it has not acknowledged yet. */
    public synchronized Set<Integer> getUnacknowledged(String sessionId) {
        return new HashSet<>(sessions.get(sessionId).unacknowledged.keySet());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Returns the Cookie header of the session's last request. */
    public synchronized String getCookie(String sessionId) {
        Session s = sessions.get(sessionId);
        return s == null ? null : s.cookie;
    }

    /** Returns the "command url" of every page request handled so far. */
    public synchronized List<String> getHandled() {
        return new ArrayList<>(handled);
    }

    /** Returns the text of a document the session registered, and the updates it sent for it since. */
    public synchronized List<String> getDocument(String sessionId, String name) {
        Session s = sessions.get(sessionId);
        if (s == null || !s.documents.containsKey(name)) {
            return null;
        }
        List<String> document = new ArrayList<>();
        document.add(s.documents.get(name));
        document.addAll(s.documentUpdates.get(name));
        return document;
    }

    public synchronized Set<String> getSessionIds() {
        return new HashSet<>(sessions.keySet());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && path.equals(appContext + "/Nexel")) {
                protocol(ex, false);
            } else if ("POST".equals(ex.getRequestMethod()) && path.equals(appContext + "/Nexel/Push")) {
                protocol(ex, true);
            } else if (path.equals(appContext + "/ObnonorWebServices")) {
                webService(ex);
            } else {
                byte[] file = readPage(path.startsWith(appContext + "/") ? path.substring(appContext.length() + 1) : null);
                send(ex, file == null ? 404 : 200, contentType(path), file == null ? new byte[0] : file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- web services

    /** Offers a web service: the broker's port request names the proxy class; calls run on the implementation. */
    public synchronized void addWebService(String name, String proxyClass, Object implementation) {
        webServices.put(name, new Object[] {proxyClass, implementation});
    }

    /**
     * ObnonorWebServices?svcName=N&port=true answers the proxy class name of the service's port;
     * ObnonorWebServices?svcName=N&method=M calls M on the implementation with the request body as its
     * (text) argument and answers the result as text.
     */
    private void webService(HttpExchange ex) throws Exception {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Object[] service;
        synchronized (this) {
            service = webServices.get(query.get("svcName"));
        }
        if (service == null) {
            send(ex, 404, "text/plain", ("Unknown service: " + query.get("svcName")).getBytes(StandardCharsets.UTF_8));
        } else if ("true".equals(query.get("port"))) {
            send(ex, 200, "text/plain", ((String) service[0]).getBytes(StandardCharsets.UTF_8));
        } else {
            String argument = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            Object result = service[1].getClass().getMethod(query.get("method"), String.class).invoke(service[1], argument);
            send(ex, 200, "text/plain", String.valueOf(result).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- the protocol

    private void protocol(HttpExchange ex, boolean pushRequest) throws Exception {
        List<byte[]> parts = parseMultipart(readAll(ex.getRequestBody()), ex.getRequestHeaders().getFirst("Content-Type"));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        Element commandList = (Element) factory.newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(parts.get(0))).getDocumentElement()
                .getElementsByTagNameNS(CSP, "command-list").item(0);
        Session session;
        synchronized (this) {
            session = sessions.get(commandList.getAttribute("sessionId"));
        }
        if (session != null) {
            session.cookie = ex.getRequestHeaders().getFirst("Cookie");
        }
        List<String> answer = new ArrayList<>();
        byte[] content = new byte[0];
        boolean exit = false;
        for (Element command : children(commandList)) {
            if (RMSG.equals(command.getNamespaceURI()) && "reliable-message-wrapper".equals(command.getLocalName())) {
                for (Element wrapped : children(command)) {
                    execute(wrapped, session);
                }
                if (reliable)
                    answer.add("<rmsg:message-ack xmlns:rmsg=\"" + RMSG + "\" seqno=\"" + command.getAttribute("seqno") + "\"/>");
                continue;
            }
            switch (command.getLocalName()) {
                case "create-session":
                    session = createSession();
                    ex.getResponseHeaders().add("Set-Cookie", "NXSTANDIN=" + session.id + "; Path=" + appContext + "/");
                    answer.add(new StringBuilder("<csp:session-configuration nag=\"true\"><session-config ")
                          .append(push ? "push-enabled=\"true\"" : "polling-enabled=\"true\" polling-interval=\"1000\"")
                          .append(reliable ? " reliable-messaging-enabled=\"true\" message-time-to-live=\"3000\" cache-cleanup-period=\"500\"" : "")
                          .append("/></csp:session-configuration>").toString());
                    break;
                case "handle-event":
                case "handle-xinclude":
                case "get-resource":
                    synchronized (this) {
                        handled.add(command.getLocalName() + " " + command.getAttribute("url"));
                    }
                    content = readPage(command.getAttribute("url"));
                    if (content == null) {
                        send(ex, 404, "text/plain", ("Not found: " + command.getAttribute("url")).getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    content = fillIn(content, command.getAttribute("url"), parts.size() > 1 ? parts.get(1) : new byte[0]);
                    break;
                case "exit-session":
                    exit = true;
                    break;
                case "open-push-connection":
                    if (pushRequest && session != null) {
                        openPush(ex, session);
                        return;
                    }
                    break;
                case "close-push-connection":
                    closePush(session);
                    break;
                default:
                    execute(command, session);
            }
        }
        if (session == null) {
            send(ex, 500, "text/plain", "No session".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (this) {
            for (String pending : session.pending) {
                answer.add(pending);
            }
            session.pending.clear();
            if (exit) {
                closePush(session);
                sessions.remove(session.id);
            }
        }
        byte[] protocol = protocolDocument(session.id, answer);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String boundary = "nx-boundary-" + counter.incrementAndGet();
        writePart(body, boundary, content);
        writePart(body, boundary, protocol);
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        send(ex, 200, "multipart/mixed; boundary=" + boundary, body.toByteArray());
    }

    private synchronized Session createSession() {
        Session s = new Session("S" + counter.incrementAndGet() + "-" + Long.toHexString(System.nanoTime()));
        sessions.put(s.id, s);
        return s;
    }

    /** The commands that need no answer of their own. */
    private void execute(Element command, Session session) {
        if (session == null) {
            return;
        }
        String name = command.getAttribute("name");
        synchronized (this) {
            switch (command.getLocalName()) {
                case "subscribe":
                    session.topics.add(command.getAttribute("topic"));
                    break;
                case "unsubscribe":
                    session.topics.remove(command.getAttribute("topic"));
                    break;
                case "publish":
                    String message = "<csp:message topic=\"" + escape(command.getAttribute("topic")) + "\" encoding=\""
                            + escape(command.getAttribute("encoding")) + "\">" + innerXml(command) + "</csp:message>";
                    for (Session s : sessions.values()) {
                        if (s.topics.contains(command.getAttribute("topic"))) {
                            deliver(s, message);
                        }
                    }
                    break;
                case "register-document":
                    session.documents.put(name, command.getTextContent());
                    session.documentUpdates.put(name, new ArrayList<>());
                    break;
                case "unregister-document":
                    session.documents.remove(name);
                    session.documentUpdates.remove(name);
                    break;
                case "updates":
                    for (Element modifications : children(command)) {
                        String document = modifications.hasAttribute("document") ? modifications.getAttribute("document") : "ui";
                        session.documentUpdates.computeIfAbsent(document, d -> new ArrayList<>()).add(innerXml(modifications));
                    }
                    break;
                case "message-ack":
                    session.unacknowledged.keySet().removeIf(n -> n <= Integer.parseInt(command.getAttribute("seqno")));
                    break;
                case "message-nak":
                    Element range = command.hasAttribute("seqno") ? command : children(command).get(0);
                    int from = Integer.parseInt(range.getAttribute(range == command ? "seqno" : "start"));
                    int to = range == command ? from : Integer.parseInt(range.getAttribute("end"));
                    for (int n = from; n <= to; n++) {
                        if (session.unacknowledged.containsKey(n)) {
                            session.pending.add(session.unacknowledged.get(n));
                        }
                    }
                    break;
                default:
                    // ping, ping-reply, nak-failure: the answer carries what is pending
            }
        }
    }

    /** Sends a command to a session: over its push connection, or with its next answer. */
    private synchronized void deliver(Session s, String command) {
        if (reliable) {
            s.sent++;
            command = "<rmsg:reliable-message-wrapper xmlns:rmsg=\"" + RMSG + "\" seqno=\"" + s.sent + "\"><csp:command-list xmlns:csp=\""
                    + CSP + "\" sessionId=\"" + escape(s.id) + "\">" + command + "</csp:command-list></rmsg:reliable-message-wrapper>";
            s.unacknowledged.put(s.sent, command);
        }
        if (s.push != null) {
            try {
                writePushPart(s, List.of(command));
                return;
            } catch (IOException e) {
                s.push = null;
            }
        }
        s.pending.add(command);
    }

    private void openPush(HttpExchange ex, Session session) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary=" + PUSH_BOUNDARY);
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        synchronized (this) {
            closePush(session);
            out.write(("--" + PUSH_BOUNDARY + "\r\n").getBytes(StandardCharsets.US_ASCII));
            session.push = out;
            List<String> waiting = new ArrayList<>(session.pending);
            session.pending.clear();
            writePushPart(session, waiting);
        }
        while (true) {
            try {
                Thread.sleep(KEEP_ALIVE);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (session.push != out) {
                    return;
                }
                try {
                    writePushPart(session, List.of());
                } catch (IOException e) {
                    session.push = null;
                    return;
                }
            }
        }
    }

    private void writePushPart(Session s, List<String> commands) throws IOException {
        s.push.write("Content-Type: text/xml; charset=UTF-8\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        s.push.write(protocolDocument(s.id, commands));
        s.push.write(("\r\n--" + PUSH_BOUNDARY + "\r\n").getBytes(StandardCharsets.US_ASCII));
        s.push.flush();
    }

    /** Ends the push connection with a last part telling the client it is closed. */
    private synchronized void closePush(Session s) {
        if (s == null || s.push == null) {
            return;
        }
        OutputStream out = s.push;
        s.push = null;
        try {
            out.write("Content-Type: text/xml; charset=UTF-8\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.write(protocolDocument(s.id, List.of("<csp:close-push-connection/>")));
            out.write(("\r\n--" + PUSH_BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));
            out.close();
        } catch (IOException e) {
            // the client went away
        }
    }

    /**
     * The protocol answer: the commands in the command list; the reliable-messaging elements beside it, where
     * the client's parser hands them to their namespace handler.
     */
    private static byte[] protocolDocument(String sessionId, List<String> commands) {
        StringBuilder list = new StringBuilder();
        StringBuilder reliable = new StringBuilder();
        for (String command : commands) {
            (command.startsWith("<rmsg:") ? reliable : list).append(command);
        }
        return ("<protocol><csp:command-list xmlns:csp=\"" + CSP + "\" sessionId=\"" + escape(sessionId) + "\">"
                + list + "</csp:command-list>" + reliable + "</protocol>").getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- files and multipart

    /** Reads a page of the folder by its url relative to the application (query dropped), or null. */
    private byte[] readPage(String url) throws IOException {
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        String path = (query >= 0 ? url.substring(0, query) : url).replaceFirst("^/+", "");
        File file = new File(pages, path);
        if (path.contains("..") || !file.isFile()) {
            return null;
        }
        return Files.readAllBytes(file.toPath());
    }

    /** Puts the request's parameters (of the url's query and of a form body) in the page's ${name} places. */
    private static byte[] fillIn(byte[] page, String url, byte[] form) {
        String text = new String(page, StandardCharsets.UTF_8);
        if (!text.contains("${")) {
            return page;
        }
        String query = url.indexOf('?') >= 0 ? url.substring(url.indexOf('?') + 1) : "";
        String body = new String(form, StandardCharsets.UTF_8);
        for (String pair : (query + "&" + (body.contains("=") ? body : "")).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                text = text.replace("${" + java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8) + "}",
                        escape(java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)));
            }
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String contentType(String path) {
        if (path.endsWith(".xal") || path.endsWith(".xml") || path.endsWith(".nxml")) {
            return "text/xml; charset=UTF-8";
        }
        if (path.endsWith(".gif") || path.endsWith(".png") || path.endsWith(".jpg")) {
            return "image/" + path.substring(path.lastIndexOf('.') + 1);
        }
        return "application/octet-stream";
    }

    private static void writePart(ByteArrayOutputStream body, String boundary, byte[] content) throws IOException {
        body.write(("--" + boundary + "\r\nContent-Type: text/xml; charset=UTF-8\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        body.write(content);
        body.write("\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    /** Splits a multipart body into the bodies of its parts. */
    static List<byte[]> parseMultipart(byte[] body, String contentType) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        List<byte[]> parts = new ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break;
            }
            int bodyStart = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), headersStart) + 4;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII), bodyStart);
            if (bodyStart < 4 || next < 0) {
                break;
            }
            byte[] part = new byte[next - bodyStart];
            System.arraycopy(body, bodyStart, part, 0, part.length);
            parts.add(part);
            start = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- helpers

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    /** Writes the children of an element back as XML. */
    private static String innerXml(Node node) {
        StringBuilder sb = new StringBuilder();
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element) {
                sb.append('<').append(n.getNodeName());
                NamedNodeMap attributes = n.getAttributes();
                for (int a = 0; a < attributes.getLength(); a++) {
                    sb.append(' ').append(attributes.item(a).getNodeName()).append("=\"")
                      .append(escape(attributes.item(a).getNodeValue())).append('"');
                }
                sb.append('>').append(innerXml(n)).append("</").append(n.getNodeName()).append('>');
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(escape(n.getNodeValue()));
            }
        }
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }
}
