/*
 * Routes reliable-messaging elements from the server to the client's reliable-messaging
 * components. receiveDispatch gets the net service from the registry and drops the element if the
 * server session is inactive. It then picks a handler by local name. Wrapped messages go to the
 * receiver for in-order execution, and acks purge the outgoing bucket. Naks re-send cached
 * outgoing messages or report them lost, and nak failures inject an empty wrapper so the receiver
 * can move past a message the server no longer has.
 */
package com.obnonor.protocol;

import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.protocol.util.OutgoingReliableMessageBucket;
import com.obnonor.protocol.util.ReliableMessageReceiver;
import com.obnonor.protocol.util.ServerCommunicator;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceHandler;
import com.obnonor.xml.ParserFactory;

import unnamed.NetServiceProvider;

public  class ReliableMessagingNamespaceHandler extends NamespaceHandler {
    private static final String reliableWrapperTag = "reliable-message-wrapper";
    private static final String messageAckTag = "message-ack";
    private static final String messageNakTag = "message-nak";
    private static final String nakFailureTag = "nak-failure";

	/**
	 * Only the local name is compared; the element's namespace is not checked here.
	 */
	public boolean isTagHandled(String stag) {
		return (reliableWrapperTag.equals(stag) ||
                messageAckTag.equals(stag) ||
                messageNakTag.equals(stag) ||
                nakFailureTag.equals(stag));
    }

    public  void receiveDispatch(Element element, DocumentRegistry resolver) {
        // The registry must also be a NetServiceProvider whose net service is a NetServiceImpl, or
        // these casts throw ClassCastException.
        NetServiceImpl netservice = (NetServiceImpl)((NetServiceProvider)resolver).getNetService();

        // With an inactive session the element is printed about and discarded, not queued for
        // later.
        if (!netservice.getServerCommunicator().isSessionActive()) {
            System.out.println("Can't process reliable message: client session timed out");
            return;
        }

        if (reliableWrapperTag.equals(element.getLocalName())) {
            handleReliableWrapper(element, netservice);
        }
        else if (messageAckTag.equals(element.getLocalName())) {
            handleMessageAck(element, netservice);
        }
        else if (messageNakTag.equals(element.getLocalName())) {
            handleMessageNak(element, netservice);
        }
        else if (nakFailureTag.equals(element.getLocalName())) {
            handleNakFailure(element, netservice);
        }
        else {
            System.err.println("Unknown reliable message type:" + element.getLocalName());
        }
    }

    private void handleReliableWrapper(Element element, NetServiceImpl netservice) {
        ServerCommunicator serverCommunicator = netservice.getServerCommunicator();
        ReliableMessageReceiver reliableMessageReceiver = serverCommunicator.getReceiver();
        reliableMessageReceiver.onReliableMessageReceived(element);
    }

    private void handleMessageAck(Element element, NetServiceImpl netservice) {
        // The seqno attribute must hold a decimal integer; a missing or non-numeric value makes
        // the Integer constructor throw NumberFormatException.
        Integer idx = new Integer(element.getAttribute("seqno"));
        ServerCommunicator serverCommunicator = netservice.getServerCommunicator();
        OutgoingReliableMessageBucket reliableMessageCache =
                            (OutgoingReliableMessageBucket)serverCommunicator.getBucket();
        // delete all messages with id less than or equal to the acked one
        reliableMessageCache.onMessageAck(idx);
    }

    private void handleMessageNak(Element element, NetServiceImpl netservice) {
        int startId = -1;
        int endId   = -1;
        // check if there is only one message to re-send
        String seqno = element.getAttribute("seqno");
        // Without seqno, the first child must be a range element with numeric start and end; for
        // example start 4 and end 6 re-sends ids 4, 5 and 6, while end below start makes the loop
        // run zero times.
        if (seqno == null) // in case we have a range of messages
        {
            // get first node - nak-range
            Element range = (Element)element.getChildAt(0);
            startId = Integer.parseInt(range.getAttribute("start"));
            endId   = Integer.parseInt(range.getAttribute("end"));
        }
        else
        {
            startId = Integer.parseInt(element.getAttribute("seqno"));
            endId = startId;
        }

        ServerCommunicator serverCommunicator = netservice.getServerCommunicator();
        OutgoingReliableMessageBucket reliableMessageCache = (OutgoingReliableMessageBucket)serverCommunicator.getBucket();

        // Ids no longer in the bucket, whether purged by cleanup or already removed by an ack, are
        // reported to the server through nakFailure.
        for ( int id = startId; id <= endId; id++ ) {
            Integer idx = new Integer(id);
            String message = reliableMessageCache.getMessage(idx);
            // check if message was removed by the purge task
            if (message == null) {
                // tell the server that we do not have this message
                serverCommunicator.nakFailure(id);
            }
            else {
                // re-send the message
                serverCommunicator.resendReliableMessage(message);
                // reset timestamp so we will give more time for response
                reliableMessageCache.resetMessageTimestamp(idx);
            }
        }

    }

    private void handleNakFailure(Element element, NetServiceImpl netservice) {
        // an empty wrapper carrying the failed seqno lets the receiver skip the lost message
        Element tmp = ParserFactory.getParser().createEmptyDocument()
                .createElement("reliable-message-wrapper", "rmsg", "http://obnonor.com/reliableMessaging");
        // When this seqno equals the receiver's expected id, the childless wrapper resolves
        // nothing but still advances the counter and drains any cached successors; a larger seqno
        // is only cached.
        tmp.setAttribute("seqno", element.getAttribute("seqno"));
        ServerCommunicator serverCommunicator = netservice.getServerCommunicator();
        ReliableMessageReceiver reliableMessageReceiver = serverCommunicator.getReceiver();
        reliableMessageReceiver.onReliableMessageReceived(tmp);
    }
    
}
