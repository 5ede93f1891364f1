/*
 * Maps the elements of a named document to tag bridge objects, creating a bridge as each child
 * element is added and tearing bridges down on request. addDocument subscribes to
 * pre-structure-change events; beforeChildAdded records the pending event, and isParsing reports
 * true until onChildAdded handles that same event. parseChild asks the plugin registry for a
 * bridge class name by local name, namespace and document name, then instantiates the bridge,
 * wires it as a listener, runs its init (inside a pushed naming sub-context when it is a
 * sub-container) and stores it in the element table. A second table maps peer objects to bridges
 * and is filled through setHandlerForPeer.
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.CellBridge;
import com.obnonor.client.containers.ContextContainerManager;
import com.obnonor.client.resolver.ResolutionHandler;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.XmlDocument;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.util.Hashtable;

import unnamed.NamedElementContext;

public class PluginDocumentHandler implements StructureChangeListener {

    /* PUBLIC */

    public PluginDocumentHandler(ClientSession clientSession) {
        // The cast requires the session to be a ClientSessionImpl; any other ClientSession
        // implementation fails here with a ClassCastException.
        _clientSession = (ClientSessionImpl) clientSession;
        _resolverRegistry = new ResolutionHandler(clientSession);
    }

    public void addDocument(Document document, String documentName) {
        ((XmlDocument) document).addPreStructureChangeListener(this);
        // Only one document name is kept, so the most recent addDocument decides the name that
        // parseChild uses for registry lookups, whichever document the event came from.
        _documentName = documentName;
        _clientSession.registerDocumentHandler(document, this);
    }

    public void removeDocument(Document document) {
        ((XmlDocument) document).removePreStructureChangeListener(this);
        _clientSession.unregisterDocumentHandler(document);
    }

    public ResolutionHandler getResolverRegistry() {
        return _resolverRegistry;
    }

    public void onChildAdded(StructureChangeEvent e) {
    	// events of type 1 are not parsed, they only end the pending event
    	if (e.getType() == 1) {
	        // The marker is cleared only when this is the exact event instance recorded by
	        // beforeChildAdded; a different event leaves isParsing true.
	        if( _currentStructureChangeEvent == e ) {
	    		_currentStructureChangeEvent = null;
	    	}
    		return;
    	}

        Element child = (Element) e.getChange();
        // The returned bridge is not needed here, because parseChild has already stored it in the
        // element table for getHandlerForElement.
        parseChild(child);
    	if( _currentStructureChangeEvent == e ) {
    		_currentStructureChangeEvent = null;
    	}
    }

    public void onChildRemoved(StructureChangeEvent e) {
    }

    /**
     * deregisters all listeners and NamedElementContexts under the given
     * element
     */
    public void deregister(Element element) {

        NamedElementContext nec = _clientSession.getNamingContainer();
        if (nec != null) {
            nec.removeNamedElement(element);
        }

        // Elements without a bridge are not skipped: their subtrees are still walked below. The
        // table entry is dropped before unload, and the listeners are detached after it.
        AbstractTagImpl bridge = getHandlerForElement(element);
        if (bridge != null) {
            _elementsToBridges.remove(element);
            bridge.unload();

            element.removeAttributeChangeListener(bridge);
            element.removeStructureChangeListener(bridge);
        }

        // Depth-first, parent before children; non-element children such as text nodes are
        // ignored.
        for (int i = 0; i < element.getChildCount(); i++) {
            Object next = element.getChildAt(i);

            if (next instanceof Element) {
                deregister((Element) next);
            }
        }
    }

    /**
     * Parses a particular child element based on its type/namespace to fetch a
     * mapped bridge as well as optionally a configured key.
     */
    public AbstractTagImpl parseChild(Element child) {

        // Stays null on every early return; if an exception is thrown after instantiation, the
        // partly initialised bridge is still returned after the exception has been reported.
        AbstractTagImpl impl = null;

        PluginRegistryImpl pluginRegistry = (PluginRegistryImpl) _clientSession.getPluginRegistry();

        try {
            String localName = child.getLocalName();
            String ns = child.getNamespaceUri();

            Object bridgeClazz = pluginRegistry.getTagMapping(localName, ns, _documentName);

            if (bridgeClazz == null) {

                System.out.println("No mapping for tag name [" + localName + "] with namespace [" + ns + "] on document [" + _documentName + "]");
                return null;
            }

            // A mapping that is present but not a String yields null silently, unlike a missing
            // mapping, which is logged above.
            if (!(bridgeClazz instanceof String))
                return null;

            String bridgeClassName = (String) bridgeClazz;

            // get tag instance
            impl = (AbstractTagImpl) _clientSession.getObjectFactory().instantiate(bridgeClassName);

            String pluginKey = pluginRegistry.getKeyMapping(localName, ns, _documentName);

            if (pluginKey != null) {
                impl.setPluginKey(pluginKey);
            }

            boolean handled = impl.isSubContainer();

            // Stored before init, so getHandlerForElement already returns this bridge while its
            // init runs.
            setHandlerForElement(child, impl);

            // Popped in the finally block, so the push and the pop stay paired even when init
            // throws.
            ThreadBasedSynchronizer.pushSynchronizationState(true);
            try {
                impl.setSession(_clientSession);

                // CellBridge instances get attribute events but no structure-change events; every
                // other bridge gets both.
                if (!(impl instanceof CellBridge))
                    child.addStructureChangeListener(impl);

                child.addAttributeChangeListener(impl);

                ContextContainerManager contextManager = _clientSession.getContextContainerManager();

                String previousContext = null;

                if (contextManager != null) {
                    previousContext = contextManager.getCurrentContext();
                    // without a current context there is no container to make the sub-context in
                    if (contextManager.getCurrentContextContainer() == null)
                        handled = false;
                    // handled controls both the push and the later pop, so each path that cannot
                    // push clears it to keep the two paired.
                    if (handled == true) {
                        String currentContext = contextManager.getCurrentContextContainer().createSubContextForElement(child);
                        if (currentContext != null) {
                            if (previousContext != null) {
                                // Example: a previous context "form" and a new sub-context "row1"
                                // push "form/row1"; with no previous context, "row1" alone is
                                // pushed.
                                currentContext = previousContext + "/" + currentContext;
                            }

                            contextManager.pushContext(currentContext);
                        } else {
                            handled = false;
                        }
                    }
                }

                impl.setElement(child);

                // init runs with the sub-context still pushed, so anything it registers lands in
                // that context; the pop follows right after.
                impl.init();

                if (contextManager != null) {
                    if (handled == true) {
                        contextManager.popContext();
                    }
                }

                NamedElementContext nec = _clientSession.getNamingContainer();
                if (nec != null) {
                    nec.addNamedElement(child);
                }

                // onCreate fires last, after init, the context pop and naming, so handlers see a
                // fully registered element.
                impl.fireEvent("onCreate", null);
            } finally {
                ThreadBasedSynchronizer.popSynchronizationState(true);
            }
        } catch (Exception e) {
            // Lookup, instantiation and init failures are passed to the session and do not
            // propagate to the event source.
            _clientSession.handleException(13, e);
        }

        return impl;
    }

    public boolean isParsing() {
        return (_currentStructureChangeEvent != null);
    }

    public void beforeChildAdded(StructureChangeEvent e) {
    	_currentStructureChangeEvent = e;
    }

    public void beforeChildRemoved(StructureChangeEvent e) {
    }

    public AbstractTagImpl getHandlerForElement(Element element) {
        return (AbstractTagImpl) _elementsToBridges.get(element);
    }

    public void setHandlerForElement(Element elem, AbstractTagImpl bridge) {
        _elementsToBridges.put(elem, bridge);
    }

    public void setHandlerForPeer(Object peer, AbstractTagImpl bridge) {
        _peersToBridges.put(peer, bridge);
    }

    public void removeHandlerForPeer(Object peer) {
        _peersToBridges.remove(peer);
    }

    public AbstractTagImpl getHandlerForPeer(Object peer) {
        return (AbstractTagImpl) _peersToBridges.get(peer);
    }

    /**
     * Converts a given element in the DOM to a peer.
     */
    public Object convertElementToPeer(Element element, Class clazz) {

        // A null class accepts any peer, because every object is assignable to Object.
        if( clazz == null ) {
            clazz = Object.class;
        }

        Object returnObj = null;

        if( element == null ) {
            return returnObj;
        }

        AbstractTagImpl bridge = getHandlerForElement(element);

        if( bridge == null ) {
            return returnObj;
        }

        returnObj = bridge.getPeer();

        if( returnObj == null ) {
            return returnObj;
        }

        // Example: with Component requested, a JButton peer is returned, but a String peer gives
        // null.
        if( !clazz.isAssignableFrom(returnObj.getClass()) ) {
            returnObj = null;
        }

        return returnObj;
    }


    /* PRIVATE */

    private ResolutionHandler _resolverRegistry;
    private Hashtable _elementsToBridges = new Hashtable();
    private Hashtable _peersToBridges = new Hashtable();
    private ClientSessionImpl _clientSession;
    private String _documentName;
    /**
     * Set by beforeChildAdded and cleared by onChildAdded for the same event; a nested add
     * overwrites it.
     */
    private StructureChangeEvent _currentStructureChangeEvent;
}
