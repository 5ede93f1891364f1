/*
 * Keeps a table from topic to listeners and turns subscribe, unsubscribe and publish calls into
 * server requests. sendSubscriptionRequest and sendPublish wrap a type code and payload array in a
 * ServiceRequestCreator, send it with communicator.makeTwoPartRequest, and hand the response to
 * ProtocolResponseProcessor. prepareRequest maps the same codes (3 subscribe, 4 unsubscribe, 8
 * close push, 9 to 14 publish by content type) to communicator calls. reconnect resets
 * communicator state and resubscribes every topic that has listeners. removedFromContainer stops
 * the bucket's cleanup thread and deinitializes the receiver.
 */
package unnamed;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.extended.MessagingService;
import com.obnonor.client.netservice.impl.RequestServiceImpl;
import com.obnonor.messaging.MessageListener;
import com.obnonor.protocol.util.ProtocolResponseProcessor;
import com.obnonor.protocol.util.ServerCommunicator;
import com.obnonor.util.LogFactory;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of MessagingService, subscribe, unsubscribe, publish
 * messages
 *  
 */
public class MessagingServiceImpl implements MessagingService,
                                             ContainerLifecycle {

  /**
   * Maps each topic String to a Vector of MessageListener. subscribeAll and removeListener lock on
   * this table while they change listener vectors.
   */
  private Hashtable subscriptions;
  private ServerCommunicator communicator;
  private RequestServiceImpl requestService;
  private HostContext context;
  
  public MessagingServiceImpl( ServerCommunicator communicator, RequestServiceImpl requestService, HostContext context ) {
    subscriptions = new Hashtable();
    this.communicator = communicator;
    this.requestService = requestService;
    this.context = context;
  }
  
  public void subscribe( String topic, MessageListener listener )
      throws NetServiceException {
    subscribeOne( topic, listener, false );
  }

  public void subscribe( String[] topics, MessageListener listener )
      throws NetServiceException {
    subscribeAll( topics, listener, false );
  }

  public void subscribeOne( String topic, MessageListener listener,
                            boolean serializeRequest ) throws NetServiceException {
    subscribeAll( new String[]{topic}, listener, serializeRequest );
  }

  /**
   * With serializeRequest true, only the request is sent and the table is left alone, which is how
   * resubscribeAll re-sends topics it already holds. Otherwise the listener is added once to each
   * topic's vector, and then one request covers all the topics.
   */
  public void subscribeAll( String[] topics, MessageListener listener,
                            boolean serializeRequest ) throws NetServiceException {
    if( topics == null || topics.length == 0 || listener == null ) {
      throw new IllegalArgumentException(
          "Topic and MessageListener instance can't be null." );
    }

    for( int i = 0; i < topics.length; i++ ) {
      String topic = topics[i];
      
      // Every topic is checked before anything changes, so a single topic containing '*' rejects
      // the whole call.
      if( topic.indexOf("*") != -1) {
        throw new IllegalArgumentException( "Subscription topics cannot contain '*' ("+topic+")"  );
      }
    }

    // request type 3: subscribe
    if( serializeRequest ) {
      sendSubscriptionRequest( topics, 3 );
    } else {
      synchronized( subscriptions ) {
        if( topics != null && topics.length > 0 ) {
          for( int i = 0; i < topics.length; i++ ) {
            String topic = topics[i];
            Vector listeners = (Vector) subscriptions.get( topic );
            if( listeners == null ) {
              listeners = new Vector();
              listeners.addElement( listener );
              subscriptions.put( topic, listeners );
            } else {
              if( !listeners.contains( listener ) ) {
                listeners.addElement( listener );
              }
            }
          }
        }
      }

      sendSubscriptionRequest( topics, 3 );
    }
  }

  /**
   * Drops all listeners of the topic and sends a type 4 request, but only for a topic that is in
   * the table. An unknown topic does nothing.
   */
  public void unsubscribe( String topic ) throws NetServiceException {
    if( null == topic ) {
      throw new IllegalArgumentException( "Topic can't be null." );
    }

    if( subscriptions.get( topic ) != null ) {
      subscriptions.remove( topic );
      // request type 4: unsubscribe
      sendSubscriptionRequest( new String[]{topic}, 4 );
    }
  }

  public void unsubscribe( String topic, MessageListener listener )
      throws NetServiceException {
    removeListener( topic, listener );
  }

  /**
   * Removing the last listener sends the unsubscribe request first and removes the topic
   * afterwards, so if the request throws, the topic stays registered. A listener that is not
   * registered is ignored.
   */
  private void removeListener( String topic, MessageListener listener )
      throws NetServiceException {
    if( null == topic || listener == null ) {
      throw new IllegalArgumentException(
          "Topic or MessageListener instance can't be null." );
    }

    Vector listeners;
    synchronized( subscriptions ) {
      listeners = (Vector) subscriptions.get( topic );
      if( listeners != null && listeners.size() > 0 ) {
        if( listeners.contains( listener ) ) {
          if( listeners.size() == 1 ) {
            // request type 4: unsubscribe
            sendSubscriptionRequest( new String[]{topic}, 4 );
            subscriptions.remove( topic );
          } else {
            listeners.removeElement( listener );
          }
        }
      }
    }
  }

  /**
   * The payload is a one-element array holding the whole topics array, as prepareRequest expects
   * for codes 3 and 4.
   */
  public void sendSubscriptionRequest( String[] topics, int commType ) throws NetServiceException {
    HttpRequest req = requestService.createHttpRequest( "" );
    Object messageRequestCreator = null;
    Object[] payload = new Object[1];
    payload[0] = topics;
    ServiceRequestCreator subscriptionRequest = new ServiceRequestCreator( this, commType,
        payload );
    ViewResponseSource responseSource = (ViewResponseSource) communicator
        .makeTwoPartRequest( req, subscriptionRequest );
    ProtocolResponseProcessor.processProtocolResponse( context.getProtocolContext(),
        responseSource );
  }

  /**
   * Only topics with at least one listener are sent, and empty ones are just logged. The listener
   * passed on only has to be non-null, because the serialized path never touches the table.
   */
  public void resubscribeAll() throws NetServiceException {
    Vector topicsVector = new Vector();
    Enumeration topicsEnum = subscriptions.keys();
    MessageListener listener = null;

    while( topicsEnum.hasMoreElements() ) {
      String topic = (String) topicsEnum.nextElement();
      Vector listeners = (Vector) subscriptions.get( topic );
      if( listeners.size() > 0 ) {
        topicsVector.addElement( topic );
        listener = (MessageListener) listeners.elementAt( 0 );
      } else {
        LogFactory.getLog("MessagingService").info("The topic "+topic+" does not have any associated listeners.");
      }
    }

    // When no topic has listeners, no request is made.
    if( topicsVector.size() > 0 ) {
      String[] topicsToSubscribe = new String[topicsVector.size()];
      topicsVector.copyInto( topicsToSubscribe );
      subscribeAll( topicsToSubscribe, listener, true );
    }
  }

  /**
   * Returns the Vector held in the table itself, or null for an unknown topic.
   */
  public Vector getListeners( String topic ) {
    return (Vector) subscriptions.get( topic );
  }

  public void publish( String topic, String content ) throws NetServiceException {
    sendPublish( topic, content, 9 );
  }

  public void publish( String topic, byte[] content ) throws NetServiceException {
    sendPublish( topic, content, 10 );
  }

  public void publish( String topic, Document content ) throws NetServiceException {
    sendPublish( topic, content, 11 );

  }

  public void publish( String topic, Element content ) throws NetServiceException {
    sendPublish( topic, content, 12 );
  }

  public void publish( String topic, Serializable content ) throws NetServiceException {
    sendPublish( topic, content, 13 );
  }

  public void publish( String topic, XmlSerializable content )
      throws NetServiceException {
    sendPublish( topic, content, 14 );
  }

  /**
   * The payload is [topic, content], and prepareRequest casts content back to the type that
   * matches commType.
   */
  public void sendPublish( String topic, Object content, int commType )
      throws NetServiceException {
    if( topic == null || content == null ) {
      throw new IllegalArgumentException(
          "Topic and content can't be null." );
    }

    HttpRequest req = requestService.createHttpRequest( "" );
    Object messageRequestCreator = null;
    Object[] payload = new Object[2];
    payload[0] = topic;
    payload[1] = content;
    ServiceRequestCreator serviceCreator = new ServiceRequestCreator( this,
        commType, payload );
    ViewResponseSource responseSource = (ViewResponseSource) communicator
        .makeTwoPartRequest( req, serviceCreator );
    ProtocolResponseProcessor.processProtocolResponse( context.getProtocolContext(),
        responseSource );
  }

  /**
   * Builds request message, on the specified commType.
   * 
   * @param commType request type
   * @param payload request details
   * @return HttpRequest instance
   */
  protected HttpRequest buildRequest( int commType, Object[] payload ) {
    // prepareRequest runs first, so the communicator calls for the type code happen before
    // constructProtocolBytes is taken as the request body. The URI joins the base URL, the context
    // path and "/Nexel".
    String sessionUrl = prepareRequest( commType, payload );
    HttpRequest request = HttpFactory.newHttpRequest();
    request.setUri( sessionUrl );
    request.setContent( communicator.constructProtocolBytes() );
    return request;
  }

  private String prepareRequest( int commType, Object[] payload ) {
    String sessionUrl = UrlUtil.joinPaths( context.getBaseUrl().toString(), context.getContextPath(),
        "/Nexel" );

    // An unlisted code makes no communicator call but still yields the URL.
    switch( commType ) {
      case 3: // subscribe
        String[] subscriptionTopics = (String[]) payload[0];
        for( int k = 0; k < subscriptionTopics.length; k++ ) {
          communicator.subscribe( subscriptionTopics[k] );
        }
        break;
      case 4: // unsubscribe
        String[] unsubscriptionTopics = (String[]) payload[0];
        for( int k = 0; k < unsubscriptionTopics.length; k++ ) {
          communicator.unsubscribe( unsubscriptionTopics[k] );
        }
        break;
      case 8: // close push connection
        communicator.closePushConnection();
        break;
      case 9:
        communicator.publishMessage( (String) payload[0], (String) payload[1] );
        break;
      case 10:
        communicator.publishMessage( (String) payload[0], (byte[]) payload[1] );
        break;
      case 11:
        communicator.publishMessage( (String) payload[0],
            (Document) payload[1] );
        break;
      case 12:
        communicator.publishMessage( (String) payload[0], (Element) payload[1] );
        break;
      case 13:
        communicator.publishMessage( (String) payload[0],
            (Serializable) payload[1] );
        break;
      case 14:
        communicator.publishMessage( (String) payload[0],
            (XmlSerializable) payload[1] );
        break;
    }
    return sessionUrl;
  }

  /**
   * Resets the sequence number, clears the bucket and resets the receiver when they exist, and
   * then resubscribes. A NetServiceException from resubscribing is printed, not rethrown.
   */
  public void reconnect() {
    communicator.resetSequenceNumber();
    if( communicator.getBucket() != null ) {
      communicator.getBucket().clear();
    }
    if( communicator.getReceiver() != null ) {
      communicator.getReceiver().reset();
    }

    try {
      resubscribeAll();
    } catch( NetServiceException e ) {
      e.printStackTrace();
    }
  }

  public void addedToContainer() {
  }

  /**
   * The bucket and the receiver are each checked for null, so either one may be absent.
   */
  public void removedFromContainer() {
    if( communicator.getBucket() != null ) {
      communicator.getBucket().stopCleanupThread();
    }
    if( communicator.getReceiver() != null ) {
      communicator.getReceiver().deinit();
    }
  }
}
