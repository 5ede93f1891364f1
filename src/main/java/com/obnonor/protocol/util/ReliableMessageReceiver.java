package com.obnonor.protocol.util;

import com.obnonor.session.SessionConfig;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.XmlDocumentParser;

/**
 * This class is used by the server communicator to process reliable messages sent
 * by the server.  Reliable messages have a sequence number associated with them,
 * and are guaranteed to be processed in order by this receiver.  If a message is
 * received out of order, the receiver will queue it in its message cache until the
 * missing messages have arrived.
 */
public class ReliableMessageReceiver {

    // The next id expected from the server
    private int _expectedId = 1;

    // Bucket that holds incoming messages received out of order
    private IncomingReliableMessageBucket _incomingMessageCache = null;
	
    /**
     * The parser from the factory must be an XmlDocumentParser.
     */
    private XmlDocumentParser _parser = (XmlDocumentParser)ParserFactory.getParser();
	
	// Reference to client's namespace handler resolvers
	private DocumentRegistry _documentRegistry = null;

	/**
	 * -1 means nothing acked yet, and reset() restores it.
	 */
	private int _lastAckIdSentToServer = -1;

	/**
	 * -1 means nothing cached. The value only grows until reset() and bounds the gap scan.
	 */
	private int _largestCachedMessageId = -1;

    /**
     * Creates a new reliable message receiver.
     */
    public ReliableMessageReceiver(SessionConfig config, DocumentRegistry documentRegistry) 
	{
		_documentRegistry = documentRegistry;
        long msgTTL = config.getMessageTimeToLive();
        long cacheCleanupPeriod = config.getCacheCleanupTaskPeriod();
        _incomingMessageCache = new IncomingReliableMessageBucket(msgTTL, cacheCleanupPeriod);
    }
                                                  
    /**
     * Callback method for when a reliable message is parsed.  If the message is next
     * in order, it will be processed immediately by this method.  All subsequent messages
     * after the received message will be processed in order until a missing message is found.
     * If the received message is out of order, it is cached until the missing messages
     * arrive.  Messages older than the expected one are ignored.
     *
     */
    public synchronized void onReliableMessageReceived(Element child)
    {
        // seqno must be present and numeric. A seqno below _expectedId matches neither branch and
        // is dropped as already processed.
        int seqno = Integer.parseInt(child.getAttribute("seqno"));
        
        // If we are waiting for this message, process it and see if
        // the queue contains any messages to process
        if (seqno == _expectedId)
        {
            onExpectedMessageReceived(child);
        }
        else if (seqno >= _expectedId)
        {
            // Otherwise, we have received a message that was out of order.  Add it
            // to the queue.
			if (_largestCachedMessageId < seqno)
			{
				_largestCachedMessageId = seqno;
			}

            Integer eId = new Integer(seqno);
            // A repeated out-of-order seqno replaces the cached copy.
            _incomingMessageCache.addMessage(child, eId);
        }
    }

	public synchronized int getLastAckIdSentToServer()
	{
		return _lastAckIdSentToServer;
	}

	public synchronized void setLastAckIdSentToServer(int lastAckId)
	{
		_lastAckIdSentToServer = lastAckId;
	}

	public synchronized int getExpectedMessageId()
	{
		return _expectedId;
	}

    /**
     * Example: expected 3, largest cached 9, cached {5, 6, 9}. The missed ids are 3, 4, 7 and 8,
     * giving ranges {3→4, 7→8}. No gaps gives an empty table.
     */
    public Hashtable getNakRanges()
    {
        Vector missedIds = getMissedMessageIds();
        if (missedIds == null)
        {
            return null;
        }

		Hashtable nakRanges = new Hashtable();

		Integer startMsgId = null;
		Integer nextId = null;
		
		// Map the start of each range of consecutive missed ids to its end
		for (int i = 0; i < missedIds.size(); i++)
		{	
			nextId = (Integer)missedIds.elementAt(i);
			if (startMsgId == null)
			{
				startMsgId = nextId;
				nakRanges.put(nextId, nextId);
			} 
			else 
			{
				Integer nextInRange = (Integer)nakRanges.get(startMsgId);
				// Depends on the missed ids being ascending, which the scan produces.
				if (nextId.intValue() == (nextInRange.intValue() + 1)) // One more nak message in current range
				{
					nakRanges.put(startMsgId, nextId);
				}
				else // Different range
				{
					startMsgId = nextId;
					nakRanges.put(nextId, nextId);
				}
			} 
		} 
		
        return nakRanges;
    }

	public synchronized void reset()
	{
        _incomingMessageCache.clear();
		// After a reset the next message processed must be 1 again.
		_expectedId = 1;
		_lastAckIdSentToServer = -1;
		_largestCachedMessageId = -1;
	}

    public synchronized void deinit() 
	{
        // Stops only the cleanup thread. Cached messages stay until reset().
        _incomingMessageCache.stopCleanupThread();
    }

	private void onExpectedMessageReceived(Element child)
	{
		executeMessage(child);

		// executeMessage already advanced _expectedId, so this looks up the successor. The drain
		// stops at the first id that is not cached.
		Element nextElement = _incomingMessageCache.getMessage(new Integer(_expectedId));
		while (nextElement != null)
		{
			executeMessage(nextElement);
			nextElement = _incomingMessageCache.getMessage(new Integer(_expectedId));
		}
	}
    
	/** 
	 * Gets Vector of Integer objects representing
	 * the missing messages from ReliableMessageReceiver
	 * reliable message cache
	 */
	private synchronized Vector getMissedMessageIds() 
	{
		Vector missedIds = new Vector();
		int tmpMsgId = _expectedId;

		// Every id from _expectedId up to the largest cached id is checked. Once _expectedId
		// passes that id, the loop does not run.
		while (tmpMsgId <= _largestCachedMessageId)
		{
			Integer eId = new Integer(tmpMsgId);
			if (!_incomingMessageCache.contains(eId))
			{
				missedIds.addElement(eId);
				tmpMsgId++;
			}
			else
			{
				tmpMsgId++;
			}
		}

		return missedIds;
	}

	/**
	 * A Throwable from any child, including a non-Element child failing the cast, is printed and
	 * skips the remaining children. The message is never retried.
	 */
	private void executeMessage(Element child)
	{
		try
		{
			// Resolve each child of the reliable-message-wrapper Element
			for (int i = 0; i < child.getChildCount(); i++)
			{
				Element nextChild = (Element)child.getChildAt(i);
				_parser.resolveElement(nextChild, _documentRegistry);
			}
		}
		catch (Throwable exception)
		{
			exception.printStackTrace();
		}
		finally
		{
			int seqno = -1;
			// Increment the next expected message id counter
			synchronized (this) {
				// Advances by one per executed message, whatever its seqno. Callers must execute
				// only the message whose seqno equals _expectedId.
				_expectedId++;
			}
			// then - remove message from incoming RM bucket
			seqno = Integer.parseInt(child.getAttribute("seqno"));
			// Drops the cached copy if one exists. This is a no-op for a message handled straight
			// from the wire.
			_incomingMessageCache.removeMessage(new Integer(seqno));
		}
	}
	
}
