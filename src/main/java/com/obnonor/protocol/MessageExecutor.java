/*
 * Delivers an incoming messaging command to every listener registered for its topic.
 * executeCommand reads the topic and encoding attributes and looks up the listeners from the
 * messaging service. For each listener it maps the encoding name to a numeric code with
 * encodingType, rebuilds the payload with decodeMessage, and calls the onMessage overload that
 * matches that code. decodeMessage reads the payload from the command's first child: a text string
 * for most encodings, or a nested element with a class attribute for XML-serializable objects. The
 * whole delivery loop runs between a push and a pop of the ThreadBasedSynchronizer state.
 */
package com.obnonor.protocol;

import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.messaging.MessageListener;
import com.obnonor.util.Base64;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import unnamed.ClassLoaderObjectInputStream;

/**
 * MessageExecutor is responsible for the execution of a message
 * and its delivery to the registered message listeners.
 * <p>
 * <nf/>
 * <nb/>For Internal Use Only.
 * <nb/><ec/>Do not use
 *
 */
public class MessageExecutor extends ClientProtocolExecutor {

    /**
     * These codes mirror what encodingType returns: 1 base64 bytes, 2 Document, 3 Element, 4
     * Java-serialized object, 5 plain string, 6 XmlSerializable.
     */
    private static final int BASE64_TYPE = 1;
    private static final int XML_DOCUMENT_TYPE = 2;
    private static final int XML_ELEMENT_TYPE = 3;
    private static final int SERIALIZABLE_TYPE = 4;
    private static final int UTF8_TYPE = 5;
    private static final int XML_SERIALIZABLE_TYPE = 6;

    /**
     * Execute protocol command.
     * @param protocolCommand protocol command
     * @param registry dataset registry
     * @param impl net services implementation
     * @exception ClientProtocolException 
     * @throws ClientProtocolException
     */
    public void executeCommand(Element protocolCommand, DocumentRegistry registry, NetServiceImpl impl) throws ClientProtocolException {
    	String topic = getRequiredAttribute(protocolCommand,"topic",getClass().getName());
        String encoding = getRequiredAttribute(protocolCommand, "encoding", getClass().getName());
        // A null or empty listener Vector means the message is dropped without decoding it at all.
        Vector listeners = impl.getMessagingServiceImpl().getListeners(topic);
        if (listeners != null && listeners.size() != 0) {
			int size = 0;
            Object obj = null;
            int encodingType;
            MessageListener target = null;
            size = listeners.size();
            int i = 0;
            // The state is pushed before the first listener call and popped in the finally block,
            // so the thread's synchronization state is restored even if decoding or a listener
            // throws.
            ThreadBasedSynchronizer.pushSynchronizationState(true);
            try {
                // The do-while form relies on size being at least 1 here. It visits indexes 0
                // through size-1: with size 3 it runs for 0, 1 and 2 and stops when ++i reaches 3.
                do {
                    encodingType = encodingType(encoding);
                    // Decoding happens inside the loop, so each listener receives its own freshly
                    // decoded object rather than one shared instance. An unknown encoding fails on
                    // the first pass, before any listener is called.
                    obj = decodeMessage(impl, protocolCommand, encodingType);
                    target = (MessageListener)listeners.elementAt(i);
                    if (target == null) {
                    	throw new IllegalArgumentException(listeners.elementAt(i).getClass().getName() + " is not the MessageListener type.");
                    }
                    // Each case casts obj to the type decodeMessage produces for that code, which
                    // selects the matching onMessage overload. obj may be null for codes 1, 4 and
                    // 6 when the payload is empty.
                    switch (encodingType) {
                        case 1:
                            target.onMessage(topic, (byte[])obj);
                            break;
                        case 2:
                            target.onMessage(topic, (Document)obj);
                            break;
                        case 3:
                            target.onMessage(topic, (Element)obj);
                            break;
                        case 4:
                            target.onMessage(topic, (Serializable)obj);
                            break;
                        case 5:
                            target.onMessage(topic, (String)obj);
                            break;
                        case 6:
                            target.onMessage(topic, (XmlSerializable)obj);
                    }
                } while (size > ++i);
            } finally {
            	ThreadBasedSynchronizer.popSynchronizationState(true);
            }
        } else {
        	//if there are no target receivers, ignore it ...
        }
    }   

    /**
     * Maps an encoding name to its encoding type.
     * @param meg encoding name
     * @exception ClientProtocolException
     * @throws ClientProtocolException
     */
    protected int encodingType(String meg) throws ClientProtocolException {
        // Comparisons ignore case, so "utf8" and "Base64" are both accepted. Any other name,
        // including the empty string, throws ClientProtocolException.
        if (meg.equalsIgnoreCase("UTF8")) {
            return 5;
        } else if (meg.equalsIgnoreCase("BASE64")) {
            return 1;
        } else if (meg.equalsIgnoreCase("SERIALIZABLE")) {
            return 4;
        } else if (meg.equalsIgnoreCase("XMLSERIALIZABLE")) {
            return 6;
        } else if (meg.equalsIgnoreCase("XMLDOCUMENT")) {
            return 2;
        } else if (meg.equalsIgnoreCase("XMLELEMENT")) {
            return 3;
        }
        throw new ClientProtocolException("Failed to interpret csp command: " + meg);
    }

    /**
     * Decode message
     * @param impl net services implementation
     * @param meg element
     * @param encodingType encoding type
     * @exception ClientProtocolException
     * @throws ClientProtocolException
     */
    protected Object decodeMessage(NetServiceImpl impl, Element meg, int encodingType) throws ClientProtocolException { 
        switch (encodingType) {
            case 5: 
                // A UTF8 payload is returned as the first child's text with no further decoding.
                return (String) meg.getChildAt(0);
                
            case 1:
                String encoded64 = (String) meg.getChildAt(0);
                if (encoded64 != null && encoded64.length() > 0) {
                    // The base64 text is turned into bytes with the platform default charset
                    // before decoding.
                    return Base64.decode(encoded64.getBytes());
                } else {
                    return null;
                }

            case 4:
                String ser64 = (String) meg.getChildAt(0);
                if (ser64 != null && ser64.length() > 0) {
                    byte[] decoded64 = Base64.decode(ser64.getBytes());
                    ByteArrayInputStream bis = new ByteArrayInputStream(decoded64);
                    ClassLoaderObjectInputStream ois;
                    Object target = null;
                    try {
                    	// The object is read through the net service's class loader, so classes
                    	// known to that loader can be resolved. filterTypes is applied to the
                    	// stream before readObject runs.
                    	ois = new ClassLoaderObjectInputStream(bis, impl.getRequestServiceImpl().getNetServiceInfo().getClassLoader());
                        ClassLoaderObjectInputStream.filterTypes(ois);
                        target = (Serializable)ois.readObject();
                    } catch (ClassNotFoundException e) {
                        // Both ClassNotFoundException and IOException are wrapped in
                        // ClientProtocolException, so callers only need to handle that one type.
                        throw new ClientProtocolException("Can't cast the object to a Serializable object.", e);
                    } catch (IOException e) {
                        throw new ClientProtocolException("Can't create a Serializable object.", e);
                    }
                    return target;
                } else {
                    return null;
                }
                
            case 2:
                String xml = (String) meg.getChildAt(0);
                // Unlike the base64 and serialized cases, an empty XML payload is an error here
                // rather than a null message.
                if (xml != null && xml.length() > 0) {
                    try {
                        return ParserFactory.getParser().parseXml(xml);
                    } catch (ParserException e) {
                        throw new ClientProtocolException("Failed to parse xml as a Document", e);
                    }
                } else {
                    throw new ClientProtocolException("The input is not a valid document message." + meg.toString());
                }

            case 3:
                xml = (String) meg.getChildAt(0);
                if (xml != null && xml.length() > 0) {
                    try {
                        Document d = ParserFactory.getParser().parseXml(xml);
                        // The Element encoding parses a whole document and hands over only its
                        // root element.
                        return d.getRootElement();
                    } catch (ParserException e) {
                      throw new ClientProtocolException("Failed to parse xml as an Element.", e);
                    }
                } else {
                    throw new ClientProtocolException("The input is not a valid element message." + meg.toString());
                }

            case 6:
                // For this encoding the first child is an element whose class attribute names the
                // target type and whose own first child holds the XML text. A missing class name
                // or empty text yields null.
                Element element = (Element) meg.getChildAt(0);
                String className = element.getAttribute("class");
                String xmlSer = (String) element.getChildAt(0);
                if (xmlSer != null && xmlSer.length() > 0 && null != className && className.length() > 0) {
                    Class clazz = null;
                    XmlSerializable serializable = null;

                    //create the object
					try {
						// Class.forName resolves the name with this class's own loader, not the
						// net service loader used in the serialized case.
						clazz = Class.forName(className);
					} catch (ClassNotFoundException e) {
						throw new ClientProtocolException(className + " failed to be loaded.", e);
					} 
					try {
						// The named class needs an accessible no-argument constructor. The new
						// instance is then filled in by fromXml.
						serializable = (XmlSerializable) clazz.newInstance();
					} catch (InstantiationException e) {
						throw new ClientProtocolException("Failed to call newInstance.", e);
					} catch (IllegalAccessException e) {
						throw new ClientProtocolException("Failed to call newInstance.", e);
					}
					
					//call the fromXML on the object
					try {
						serializable.fromXml(xmlSer);
					} catch (ParserException e) {
						throw new ClientProtocolException("Failed to call fromXml for an XmlSerializable object.", e);
					}
					
					return serializable;
                } else {
                    return null;
                }
            // executeCommand never reaches this branch, because encodingType returns only 1 to 6.
            // It handles direct callers that pass any other code.
            default:
                throw new ClientProtocolException("Failed to extract a valid message from:" + meg.toString());
        }
    }

}
