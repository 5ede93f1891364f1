/*
 * Handles the declarations, execute and mco tags of its XML namespace for a client session.
 * receiveDispatch runs each element with a thread synchronization state that is pushed first and
 * always popped. It routes declarations children and single mco elements to loadMcos, and sends
 * the text of execute elements to the event handler as an mco call. loadMcos makes three passes
 * over one batch: it creates and registers each valid MCO, reads every registered MCO's
 * properties, then fires onLoad handlers, so properties and handlers run only after the whole
 * batch exists. Problems are reported to the session with code 11, and the faulty child is
 * skipped.
 */
package com.obnonor.client.mco;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.containers.ContextContainerManager;
import com.obnonor.client.xml.DocumentHandler;
import com.obnonor.client.xml.InvalidXmlException;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceHandler;
import com.obnonor.xml.StringHelper;

import java.util.Vector;

import unnamed.BeanReader;

public class McoNamespaceHandler extends NamespaceHandler {
    private static final String declarationsTag = "declarations";

    private static final String executeTag = "execute";

    private static final String idAttribute = "id";

    private static final String srcAttribute = "src";
    private static final String classAttribute = "class";
    private static final String onLoadAttribute = "onLoad";

    private static final String mcoTag = "mco";
    private static final String scopeAttribute = "scope";

    public boolean isTagHandled(String localName) {
        return declarationsTag.equals(localName) || executeTag.equals(localName) | mcoTag.equals(localName);
    }

    /**
     * Reports a tag from this namespace that isTagHandled refused, as unhandledTagInNamespace with
     * code 11.
     */
    public void handleUnknownTagInNamespace(String localName, String elementName, DocumentRegistry documentRegistry) {
        ((ClientSessionImpl)((DocumentHandler)documentRegistry).getClientSession()).handleException(11, new InvalidXmlException("unhandledTagInNamespace", new String[]{localName, elementName}));
    }

    public void receiveDispatch(Element ctrl, DocumentRegistry documentRegistry) {
        // The state pushed here is popped in the finally block, so the push and pop stay balanced
        // even when a handler throws.
        ThreadBasedSynchronizer.pushSynchronizationState(true);
        try {
            ClientSessionImpl clientSession = (ClientSessionImpl)((DocumentHandler)documentRegistry).getClientSession();

            String ctrlName = ctrl.getLocalName();
            if (ctrlName.equals(declarationsTag)){
                handleDeclarations(ctrl, clientSession);
            }else if (ctrlName.equals(executeTag)){
                handleExecute(ctrl, clientSession);
            }else if (ctrlName.equals(mcoTag)){
                Vector mcoElement = new Vector(1);
                mcoElement.addElement(ctrl);
                loadMcos(null, mcoElement, clientSession);
            }else{
                clientSession.handleException(11, new InvalidXmlException("badTag", new String[]{declarationsTag, ctrlName, String.valueOf(ctrl.getLocalName()), String.valueOf(ctrl.getParent())}));
            }
        } finally {
            ThreadBasedSynchronizer.popSynchronizationState(true);
        }
    }

    private void handleExecute(Element executeCtrl, ClientSessionImpl clientSession) {
        // The trimmed text of the first text child is the call string, and "mco:" is added when
        // missing, so "pad.clear()" is fired as "mco:pad.clear()".
        String mco = executeCtrl.getFirstTextChild().trim();
        if (!mco.startsWith("mco:") && !mco.startsWith("mco://"))
            mco = "mco:" + mco;
        clientSession.getEventHandler().fireEvent("execute", mco, executeCtrl, null);
    }

    private void loadMcos(Element root, Vector mcoVector, ClientSessionImpl clientSession){
        // These two vectors stay index-aligned: entry i of loadedContainers is the container that
        // received the MCO declared by entry i of loadedMcos.
        Vector loadedMcos = new Vector();
        Vector loadedContainers = new Vector();
        for (int i = 0; i < mcoVector.size(); i++){
            Object arbitraryChild = mcoVector.elementAt(i);
            // Fetched for each child because a global scope below switches to another container
            // for that child only.
            McoContainer mcoContainer = clientSession.getMcoContainer();
            if (!(arbitraryChild instanceof Element)){
                clientSession.handleException(11, new InvalidXmlException("expectedElementChild", new String[]{String.valueOf(arbitraryChild), InvalidXmlException.toString(root)}));
                continue;
            }
            Element child = (Element)arbitraryChild;
            if (!mcoTag.equals(child.getLocalName())){
                clientSession.handleException(11, new InvalidXmlException("badTag", new String[]{mcoTag, child.getLocalName(), InvalidXmlException.toString(child), InvalidXmlException.toString(child.getParent()) }));
                continue;
            }
            String id = child.getAttribute(idAttribute);
            if (id == null || StringHelper.isEmpty(id)){
                clientSession.handleException(11, new InvalidXmlException("invalidXmlMissingAttribute", new String[]{idAttribute, String.valueOf(child), InvalidXmlException.toString(child.getParent()) }));
                continue;
            }
            // class takes precedence over src; when both are missing, the error names src.
            String mcoSrc = child.getAttribute(classAttribute);
	            if (mcoSrc==null)
		            mcoSrc = child.getAttribute(srcAttribute);
	            if (mcoSrc==null){
	                clientSession.handleException(11, new InvalidXmlException("invalidXmlMissingAttribute", new String[]{srcAttribute, String.valueOf(child), InvalidXmlException.toString(child.getParent()) }));
	                continue;
              }
            boolean attemptToAddMCO = true;
            //Ensure the MCO is only in the global container if so specified.
            ContextContainerManager contextManager = clientSession.getContextContainerManager();
            String mcoScope = child.getAttribute(scopeAttribute);
            if (mcoScope != null){
                // A scope containing "global" uses the mco container of the "globals" context when
                // that context exists, else the null context; unless the scope is exactly
                // "globalReplace", an MCO already registered under the id is kept and no new one
                // is created.
                if ((mcoScope.indexOf("global") != -1)){
                    String context = null;
                    if (contextManager != null && contextManager.contextExists("globals")){
                        context = "globals";
                    }
                    mcoContainer = (McoContainer)clientSession.getContainerFromContext(context, "mco");
                    if (!mcoScope.equals("globalReplace")){
                        if (mcoContainer.getMco(id) != null){
                            //if it's a global, and it's already in the container, make sure we don't wipe out the old instance
                            attemptToAddMCO = false;
                        }
                    }
                } else if (contextManager != null){
                    // sharedInstance keeps an MCO already registered under the id in the session's
                    // container, but only when a context manager exists; any other scope value, or
                    // none, creates the MCO.
                    if (mcoScope.equals("sharedInstance")){
                        if (mcoContainer.getMco(id) != null){
                            attemptToAddMCO = false;
                        }
                    }
                }
            }

            // A child that is not created, because it was kept or failed to instantiate, is not
            // recorded, so it gets neither property reading nor an onLoad event.
            if (attemptToAddMCO){
                Object mco = null;

                try{
                    mco = clientSession.getMcoFactory().instantiate(mcoSrc);
                } catch (Exception e){
                    clientSession.handleException(11, e);
                    continue;
                }
                mcoContainer.addMco(id, mco);
                loadedMcos.addElement(arbitraryChild);
                loadedContainers.addElement(mcoContainer);
            }
        }

        //Read Properties
        for (int i=0; i<loadedMcos.size(); i++){
            // A property error is reported and the loop goes on to the next MCO.
            Element child = (Element)loadedMcos.elementAt(i);
            McoContainer childContainer = (McoContainer)loadedContainers.elementAt(i);
            BeanReader reader = new BeanReader(childContainer);
            Object mco = childContainer.getMco(child.getAttribute(idAttribute));
            try{
                reader.readProperties(mco, child);
            }catch (InvalidXmlException e){
                clientSession.handleException(11, e);
            }
        }

        //Fire On Loaded Events
        for (int i=0; i<loadedMcos.size(); i++){
            Element child = (Element)loadedMcos.elementAt(i);
            // onLoad fires after the whole property pass, with a ClientEvent wrapping the MCO and
            // no calling element.
            String eventFunction = child.getAttribute(onLoadAttribute);
            if (eventFunction != null){
                Object mco = ((McoContainer)loadedContainers.elementAt(i)).getMco(child.getAttribute(idAttribute));
                clientSession.getEventHandler().fireEvent("onLoad", eventFunction, null, new ClientEvent(mco));
            }
        }
    }

    private void handleDeclarations(Element declarationsCtrl, ClientSessionImpl clientSession) {
        // All children are passed, including non-elements, which loadMcos reports as
        // expectedElementChild.
        loadMcos(declarationsCtrl, declarationsCtrl.getChildren(), clientSession);
    }

}
