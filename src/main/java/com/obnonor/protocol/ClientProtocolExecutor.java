/*
 * Executes client-side protocol commands that control push connections, handle session events and
 * register or unregister documents, choosing the action from the command element's local name.
 * executeCommand first casts the registry to NetServiceProvider and casts its net service to
 * NetServiceImpl. Each handler then reaches the server communicator, messaging, synchronization or
 * request service through that object. The document commands cast the same registry to
 * DatasetSynchronizer, so the registry passed in must implement both interfaces. Any other name
 * goes to the three-argument executeCommand, which does nothing in this class and is the hook that
 * subclasses override.
 */
package com.obnonor.protocol;

import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.session.SessionConfig;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import unnamed.NetServiceProvider;
import unnamed.DatasetSynchronizer;

/**
 * ClientProtocolExecutor executes client protocol commands.
 * <nf/>
 * <nb/>For Internal Use Only.
 * <nb/><ec/>Do not use
 * <p>
 *
 */
public class ClientProtocolExecutor extends ProtocolExecutor {

    /**
     * Public no-arg constructor; ProtocolExecutorManager falls back to it through reflection when
     * a class has no usable static getInstance.
     */
    public ClientProtocolExecutor() {
        // do nothing
    }

    /**
     * Execute protocol command.
     * @param protocolCommand protocol command
     * @param registry dataset registry
     * @exception ClientProtocolException 
     * @throws ClientProtocolException
     */
    public void executeCommand(Element protocolCommand, DocumentRegistry registry) throws ClientProtocolException {
    	// The net service is fetched before the name is checked, so every command fails with
    	// failedToGetValidSession when no net service is available, including the document
    	// commands that never use it.
    	NetServiceImpl nsi = (NetServiceImpl)((NetServiceProvider)registry).getNetService(); 
    	if (nsi != null) {
    		if (protocolCommand.getLocalName().equals("close-push-connection")) {
    			closePush(nsi);
    		} else if (protocolCommand.getLocalName().equals("open-push-connection")) {
    			openPush(nsi);
    		} else if (protocolCommand.getLocalName().equals("register-document")) {
    			registerDocument(protocolCommand,registry);
    		} else if (protocolCommand.getLocalName().equals("session-configuration")) {
    			sessionConfiguration(protocolCommand,nsi);
    		} else if (protocolCommand.getLocalName().equals("session-failedover")) {
    			sessionFailedover(nsi);
    		} else if (protocolCommand.getLocalName().equals("session-rejected")) {
    			sessionRejected(nsi);
    		} else if (protocolCommand.getLocalName().equals("session-timeout")) {
    			sessionTimeout(nsi);
    		} else if (protocolCommand.getLocalName().equals("unregister-document")) {
    			unregisterDocument(protocolCommand,registry);
    		} else {
    			// Any other local name reaches the overload along with the NetServiceImpl already
    			// fetched; a subclass such as MessageExecutor handles its own command there.
    			executeCommand(protocolCommand, registry, nsi);
    		}
    	} else {
    		throw new ClientProtocolException("failedToGetValidSession");
    	}
    }

    /**
     * Execute protocol command.
     * @param protocolCommand protocol command
     * @param registry dataset registry
     * @param impl net services implementation
     * @exception ClientProtocolException 
     * @throws ClientProtocolException
     */
    public void executeCommand(Element protocolCommand, DocumentRegistry registry, NetServiceImpl impl) throws ClientProtocolException {
    	//do nothing
    }

    /**
     * @throws ClientProtocolException
     */
    private void unregisterDocument(Element ele, DocumentRegistry registry) throws ClientProtocolException {
        // A missing name attribute throws before the registry is touched.
        String dsName = getRequiredAttribute(ele, "name", getClass().getName());
        ((DatasetSynchronizer)registry).commandUnregisterDatasetForClient(dsName);
    }    
    
    private void sessionTimeout(NetServiceImpl nsi) {
    	nsi.getServerCommunicator().handleSessionTimeout();
    }

    private void sessionRejected(NetServiceImpl nsi) {
    	nsi.getServerCommunicator().handleSessionRejected();
    }
    
    /**
     * The messaging service reconnects before the synchronization service is told of the failover.
     */
    private void sessionFailedover(NetServiceImpl nsi) {
    	nsi.getMessagingServiceImpl().reconnect();
    	nsi.getSynchronizationServiceImpl().handleSessionFailedover();
    }
    
    private void sessionConfiguration(Element ele,NetServiceImpl nsi) throws ClientProtocolException {
    	// Only the exact lowercase value true shows the nag; any other value, or no attribute,
    	// skips it.
    	String nag = ele.getAttribute("nag");
    	if ((nag != null) && (nag.equals("true"))) {
    		nsi.getRequestServiceImpl().getNetServiceInfo().getNagManager().showNag();
    	}
        Element e =  (Element)ele.getChildAt(0);
        // The first child must be the configuration element; when it is null the command throws,
        // after any nag has already been shown.
        if (e != null) {
        	SessionConfig sessionConfig = new SessionConfig(e);
        	nsi.getRequestServiceImpl().getNetServiceInfo().getSessionManager().setSessionConfig(sessionConfig);
        } else {
        	throw new ClientProtocolException("Invalid SessionConfiguration data: " + ele.getChildAt(0));
        }
    }
    
    /**
     * @throws ClientProtocolException
     */
    private void registerDocument(Element ele, DocumentRegistry registry) throws ClientProtocolException {
        // Both attributes are required and are checked before the payload is parsed, so a missing
        // one throws without any parsing.
        String dsName = getRequiredAttribute(ele, "name", getClass().getName());
        String dsLocation = getRequiredAttribute(ele, "location", getClass().getName());
        Document d = null;

        // The first child is read as the dataset's XML text; when it is absent or empty, d stays
        // null and the dataset is registered with a null document.
        String xml = (String)ele.getChildAt(0);
        if (xml != null && xml.length() > 0) {
            try {
                d = ParserFactory.getParser().parseXml(xml);
            } catch (ParserException e) {
                throw new ClientProtocolException("Failed to parse xml as a Document type dataset", e);
            }
        }

        // The location is compared ignoring case: both registers on client and server, client
        // registers locally only, and any other value throws.
        if ("both".equalsIgnoreCase(dsLocation)) {
            ((DatasetSynchronizer)registry).commandRegisterDatasetForClientAndServer(dsName, d);
        } else if ("client".equalsIgnoreCase(dsLocation)) {
            ((DatasetSynchronizer)registry).registerDatasetForClient(dsName, d);
        } else {
            throw new ClientProtocolException("Invalid location value: " + dsLocation);
        }
    }
    
    private void openPush(NetServiceImpl nsi) throws ClientProtocolException {
        try {
        	// A java.net.ProtocolException is reported as unsupportedJvmForPush and a
        	// NetServiceException as failedToExecuteCommand, each naming the openPushConnection
        	// operation and keeping the cause.
        	nsi.getSynchronizationService().openPushConnection();
        } catch (java.net.ProtocolException e) {
            throw new ClientProtocolException("unsupportedJvmForPush", "openPushConnection", e);
        } catch (NetServiceException e) {
            throw new ClientProtocolException("failedToExecuteCommand", "openPushConnection", e);
        }
    }
    
    /**
     * @param ele an Element
     * @param attrName the name of the attribute to obtain
     * @param className the name of the class of this object to be used if an exception is thrown
     * @return the value of the attribute with the given attrName if it exists
     * @throws ClientProtocolException
     */
    protected String getRequiredAttribute(Element ele, String attrName, String className) throws ClientProtocolException {
        // Only a null value counts as missing; an empty string is returned unchanged. The
        // attribute name and class name become the exception's arguments.
        String value = ele.getAttribute(attrName);
        if (value == null) {
            throw new ClientProtocolException("protocolMissingAttribute", new String[] {attrName, className});
        }
        return value;
    }
    

    private void closePush(NetServiceImpl nsi) {
    	// Closing goes through the synchronization service implementation, while opening goes
    	// through getSynchronizationService.
    	nsi.getSynchronizationServiceImpl().executeClosePushCommand();
    }
    
}
