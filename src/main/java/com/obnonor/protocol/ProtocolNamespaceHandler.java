package com.obnonor.protocol;

import com.obnonor.util.Utils;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceHandler;
import com.obnonor.xml.ParserException;

import java.util.Vector;

/**
 * ProtocolNamespaceHandler.
 * <p>
 * <nf/>
 * <nb/>For Internal Use Only.
 * <nb/><ec/>Do not use
 *
 */
public class ProtocolNamespaceHandler extends NamespaceHandler {

    private static final String COMMAND_LIST_TAG = "command-list";

    /**
     * Returns true if the tag is a recognized protocol command list
     * @param tagName name of protocol command list
     */
    public boolean isTagHandled(String tagName) {
        // Only the "command-list" tag is handled; any other tag goes to
        // handleUnknownTagInNamespace.
        return COMMAND_LIST_TAG.equals(tagName);
    }

    /**
     * @param namespaceURI namespace URI
     * @param tagName tag name
     * @param registry datasets
     * @exception ProtocolException 
     * @throws  ProtocolException
     */
	public void handleUnknownTagInNamespace(String namespaceURI, String tagName, DocumentRegistry registry) throws ProtocolException {
        // PROTOCOL XML - ERROR HANDLING - throw exception if the command is incorrect
        throw new ProtocolException("invalidRootElement");
    }


    /**
     * @param e an Element containing commands
     * @param docReg dataset registry
     * @throws ClientProtocolException
     * @throws ProtocolException
     * @throws ParserException
     */
    public void receiveDispatch(Element e, DocumentRegistry docReg) throws ClientProtocolException, ProtocolException, ParserException {
        // A null list is ignored without error.
        if (e == null) { return; }

        // A missing sessionId is rejected only when not running on the client, and even then a
        // create-session anywhere in the list lets it pass.
        if (e.getAttribute("sessionId")==null 
        		//if the sessionId hasn't been set yet and the call is not running on the client
        		//throw an exception 
        		&& !Utils.isRunningOnClient()
        		//unless the command list contains create-session
        		&& !containsCreateSession(e)) {
        	throw new ProtocolException("createSessionMustExist");
        }
        
        int elemCount = e.getChildCount();
        ProtocolExecutorManager pem = ProtocolExecutorManager.getInstance();
        // Commands run in document order. The first bad child or failing command aborts the rest,
        // and earlier commands stay executed.
        for (int i = 0; i < elemCount; i++) {
            Object o = e.getChildAt(i);
            if (!(o instanceof Element)) {
                throw new ProtocolException("invalidCommandElementsOnly");
            } else {
                Element child = (Element)o;
                if (!pem.isCommandRegistered(child)) {
                    throw new ProtocolException("commandIsntRegistered", child.getLocalName());
                }
                pem.executeCommand(child, docReg);
            }
        }
    }
    
    /**
     * tests to see if the argument list of commands contains create-session.  This is checked when the sessionId attribute is missing.
     * @param e an Element containing commands
     */
    private boolean containsCreateSession(Element e) {
    	boolean result = false;
    	Vector children = e.getChildren();
    	for (int i = 0; i < children.size(); i++) {
    		Element child = (Element) children.elementAt(i);
    		// Null children are skipped; only the local name is compared, not the namespace.
    		if (child == null) { continue; }
    		if ("create-session".equals(child.getLocalName())) { 
    			result = true;
    			break; 
    		}
    	}
    	return result;
    }    

}
