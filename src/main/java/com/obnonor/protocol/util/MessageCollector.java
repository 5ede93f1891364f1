/*
 * Buffers outgoing protocol commands in four queues until constructProtocol writes them into one
 * request body and empties them. Callers either add ready-made command strings or use the helpers
 * that build document, reliable-messaging, push, ping and publish commands. Publish commands are
 * numbered and handed to the subclass through the two abstract methods, which supply the sequence
 * numbers and keep each text for resending. Every queue access holds the collector's lock, so each
 * command lands whole in exactly one request.
 */
package com.obnonor.protocol.util;

import com.obnonor.client.ClientSession;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.XmlSerializable;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Vector;

/**
 * Collects the protocol commands of the next request and writes them as the
 * protocol XML:
 * <pre>
 * &lt;protocol sessionId="..."&gt;&lt;csp:command-list xmlns:csp="http://obnonor.com/protocol" sessionId="..."&gt;
 *   commands before the DOM changes, DOM changes, commands, commands after the DOM changes
 * &lt;/csp:command-list&gt;&lt;/protocol&gt;
 * </pre>
 * Without a session id both start tags have no sessionId attribute.
 */
public abstract class MessageCollector
{
    /**
     * The session id is XML-encoded before it fills the single {0} placeholder, so quotes or angle
     * brackets in the id cannot break out of the attribute.
     */
    protected static final MessageFormat PROTOCOL_START_TAG_FORMAT =
        new MessageFormat("<protocol sessionId=\"{0}\">");
    protected static final MessageFormat COMMAND_LIST_START_TAG_FORMAT =
        new MessageFormat("<csp:command-list xmlns:csp=\"http://obnonor.com/protocol\" sessionId=\"{0}\">");

    /**
     * Each reliable-messaging element carries this declaration itself, because every command is
     * appended on its own and the command-list start tag declares only the csp prefix.
     */
    private static final String RM_NS = "xmlns:rmsg=\"http://obnonor.com/reliableMessaging\"";

    protected ClientSession _session;
    private Log _log;
    /**
     * constructProtocol drains these four queues in a fixed order (pre-DOM-change, DOM change,
     * ordinary, post-DOM-change), however the adds were interleaved; within one queue, commands
     * keep the order in which they were added.
     */
    private Vector _preDomChangeMessages = new Vector();
    private Vector _domChangeMessages = new Vector();
    private Vector _messages = new Vector();
    private Vector _postDomChangeMessages = new Vector();

    protected MessageCollector(ClientSession session, Log log)
    {
        _session = session;
        // The fallback log means constructProtocol never calls isDebug on null when no log is
        // passed.
        _log = (log != null) ? log : LogFactory.getLog("MessageCollector");
    }

    public synchronized void addMessage(String message)
    {
        _messages.addElement(message);
    }

    public synchronized void addPreDomChangeMessage(String message)
    {
        _preDomChangeMessages.addElement(message);
    }

    public synchronized void addPostDomChangeMessage(String message)
    {
        _postDomChangeMessages.addElement(message);
    }

    /**
     * Writes the collected commands as protocol XML and forgets them.
     */
    public synchronized String constructProtocol()
    {
        // A null session and a session without an id both produce the bare start tags.
        String sessionId = _session == null ? null : _session.getSessionId();
        StringBuffer sb = new StringBuffer();
        if (sessionId == null)
        {
            sb.append("<protocol>");
            sb.append("<csp:command-list xmlns:csp=\"http://obnonor.com/protocol\">");
        }
        else
        {
            // Encoded once and reused in both start tags.
            String encoded = XmlUtils.encode(sessionId);
            sb.append(PROTOCOL_START_TAG_FORMAT.format(new String[] {encoded}));
            sb.append(COMMAND_LIST_START_TAG_FORMAT.format(new String[] {encoded}));
        }
        // Queued strings are appended as they are, with no escaping here, so each must already be
        // well-formed command markup.
        drain(_preDomChangeMessages, sb);
        drain(_domChangeMessages, sb);
        drain(_messages, sb);
        drain(_postDomChangeMessages, sb);
        sb.append("</csp:command-list></protocol>");
        if (_log.isDebug())
            _log.debug(sb.toString());
        return sb.toString();
    }

    /**
     * Runs only under constructProtocol's lock, so no command can slip in between the loop and the
     * clear and then be dropped unsent.
     */
    private static void drain(Vector messages, StringBuffer sb)
    {
        for (int i = 0; i < messages.size(); i++)
            sb.append((String) messages.elementAt(i));
        messages.removeAllElements();
    }

    /** Sends the modifications of the UI document (server UI DOM). */
    public synchronized void updateUiDom(String updates)
    {
        updateDocumentDom("ui", updates);
    }

    /**
     * Sends the modifications of a registered document: the synchronizer's xu: instructions
     * in a modifications element, as the client's UpdatesExecutor receives them.
     */
    public synchronized void updateDocumentDom(String name, String updates)
    {
        // The updates are inserted as raw markup because they are already xu: instructions; only
        // the document name is encoded. They go to the DOM-change queue, ahead of ordinary
        // commands.
        _domChangeMessages.addElement("<csp:updates><xu:modifications xmlns:xu=\"http://obnonor.com/xupdate\" document=\""
                                      + XmlUtils.encode(name) + "\">" + updates + "</xu:modifications></csp:updates>");
    }

    /**
     * Registers a document with the server; location is "server" or "both".
     * The document goes as escaped XML text.
     */
    public synchronized void registerDocument(String name, String location, Document document)
    {
        // Unlike DOM updates, the document travels as encoded text inside the element rather than
        // as child markup, and a null document registers an empty body. The location is inserted
        // unencoded and relies on being "server" or "both".
        String xml = document == null ? "" : XmlUtils.encode(document.toXml(false));
        addMessage("<csp:register-document name=\"" + XmlUtils.encode(name) + "\" location=\""
                   + location + "\">" + xml + "</csp:register-document>");
    }

    public synchronized void registerDocumentForClientAndServer(String name, Document document)
    {
        registerDocument(name, "both", document);
    }

    public synchronized void unregisterDocument(String name)
    {
        addMessage("<csp:unregister-document name=\"" + XmlUtils.encode(name) + "\" />");
    }

    public synchronized void ackMessage(int seqno)
    {
        addMessage("<rmsg:message-ack " + RM_NS + " seqno=\"" + seqno + "\" />");
    }

    public synchronized void nakMessage(Integer seqno)
    {
        addMessage("<rmsg:message-nak " + RM_NS + " seqno=\"" + seqno + "\" />");
    }

    public synchronized void nakMessages(Integer start, Integer end)
    {
        addMessage("<rmsg:message-nak " + RM_NS + "><rmsg:nak-range start=\"" + start + "\" end=\""
                   + end + "\" /></rmsg:message-nak>");
    }

    public synchronized void nakFailure(int seqno)
    {
        addMessage("<rmsg:nak-failure " + RM_NS + " seqno=\"" + seqno + "\" />");
    }

    /** Sends a kept reliable message again, as it was. */
    public synchronized void resendReliableMessage(String message)
    {
        // Queued unchanged and with no new number, so the server sees the original seqno again.
        addMessage(message);
    }

    public synchronized void openPushConnection()
    {
        addMessage("<csp:open-push-connection/>");
    }

    public synchronized void closePushConnection()
    {
        addMessage("<csp:close-push-connection/>");
    }

    public synchronized void ping(String id)
    {
        addMessage("<csp:ping id=\"" + XmlUtils.encode(id) + "\" />");
    }

    public synchronized void pingReply(String id)
    {
        addMessage("<csp:ping-reply id=\"" + XmlUtils.encode(id) + "\" />");
    }

    public void publishMessage(String topic, String text)
    {
        // The text is encoded so that markup characters stay content inside the publish element;
        // the encoding attribute tells the receiver how to read it.
        publish(topic, "UTF8", XmlUtils.encode(text));
    }

    public void publishMessage(String topic, byte[] data)
    {
        // Binary data is sent as Base64; for example, the bytes {1, 2, 3} become "AQID".
        publish(topic, "BASE64", Base64.getEncoder().encodeToString(data));
    }

    public void publishMessage(String topic, Document document)
    {
        publish(topic, "XMLDOCUMENT", XmlUtils.encode(document.toXml(false)));
    }

    public void publishMessage(String topic, Element element)
    {
        publish(topic, "XMLELEMENT", XmlUtils.encode(element.toXml(false)));
    }

    public void publishMessage(String topic, Serializable object)
    {
        // Java serialization writes into memory. The stream is closed before the bytes are taken,
        // so its buffered data is flushed. Any IOException, such as a field that cannot be
        // serialized, becomes an unchecked IllegalArgumentException, and then nothing is
        // published.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Cannot serialize " + object + ": " + e);
        }
        publish(topic, "SERIALIZABLE", Base64.getEncoder().encodeToString(bytes.toByteArray()));
    }

    public void publishMessage(String topic, XmlSerializable object)
    {
        // Carries the runtime class name next to the encoded XML of the object.
        publish(topic, "XMLSERIALIZABLE", "<object class=\"" + object.getClass().getName() + "\">"
                + XmlUtils.encode(object.toXml()) + "</object>");
    }

    /**
     * Adds a publish command wrapped as a reliable message with the next sequence
     * number; the wrapped text is kept until the server acknowledges it.
     */
    private synchronized void publish(String topic, String encoding, String content)
    {
        // The sequence number is taken, stored and queued under one lock, so numbers follow queue
        // order. The text kept in the bucket is the exact wrapper that is sent; for example, seqno
        // 7 yields seqno="7" on the wrapper.
        int seqno = getNextSequenceNumber();
        // The topic is encoded because it goes into an attribute; the encoding names are fixed
        // constants from the publishMessage methods.
        String message = "<rmsg:reliable-message-wrapper " + RM_NS + " seqno=\"" + seqno + "\">"
                         + "<csp:publish topic=\"" + XmlUtils.encode(topic) + "\" encoding=\"" + encoding + "\">"
                         + content + "</csp:publish></rmsg:reliable-message-wrapper>";
        addReliableMessageToBucket(seqno, message);
        addMessage(message);
    }

    /**
     * publish calls this once per message while holding the collector's lock.
     */
    protected abstract int getNextSequenceNumber();

    /**
     * Receives the exact wrapped text under its number; resendReliableMessage queues such text
     * again unchanged.
     */
    protected abstract void addReliableMessageToBucket(int sequenceNumber, String message);
}
