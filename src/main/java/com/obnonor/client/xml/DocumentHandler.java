package com.obnonor.client.xml;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.netservice.NetService;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.extended.SynchronizationService;
import com.obnonor.client.tags.UiContentHandler;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.UidProvider;
import com.obnonor.xml.AppType;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.DocumentProvider;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceConstants;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.XmlDocument;
import com.obnonor.xml.events.DatasetEvent;
import com.obnonor.xml.events.DatasetListener;
import com.obnonor.xml.events.DocumentEvent;
import com.obnonor.xml.events.DocumentListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.DatasetSynchronizer;
import unnamed.DocumentRegistry2;
import unnamed.NetServiceProvider;
import unnamed.SharedDocumentRegistryProvider;
import unnamed.UidProvidable;

/**
 * The document handler is responsible for maintaining the xml
 * datasets and making them available to other objects in the
 * application.
 */
public class DocumentHandler implements
	DocumentProvider, NamespaceConstants, DocumentRegistry,
	UidProvidable, NetServiceProvider, DatasetSynchronizer {
	/**
	 * Names reserved for built-in documents. addObnonorDocuments creates one client-side document
	 * per name, and getUserDocumentNames filters them out.
	 */
	private final static String[] OBNONOR_DOCUMENT_NAMES = {"ui"};
	private final static String MSG_INVALID_DOCUMENT_NAME = "invalidDocumentName";
	private final static String MSG_NULL_DOCUMENT = "nullDocument";

	private UiContentHandler _nxmlContentHandler;

	/**
	 * The client session
	 */
	private ClientSessionImpl _clientSession;

	/**
	 * A list of the dataset listeners that have registered for callbacks.
	 */
	private Vector _datasetListeners = new Vector();

	/**
	 * A list of the document listeners that have registered for
	 * callbacks.
	 */
	private Vector _documentListeners = new Vector();

	/**
	 * List of synchronizers, one per client-and-server-managed
	 * dataset.
	 */
	private Vector _synchronizers = new Vector();

	/**
	 * Hashtable containing mapping from names to documents for local
	 * documents.
	 */
	private Hashtable _nameToClientSideDocument = new Hashtable();

	/**
	 * Hashtable containing mapping from names to documents for
	 * synchronized client-and-server-managed documents.
	 */
	private Hashtable _nameToSynchronizedClientServerDocument = new Hashtable();

	/**
	 * ID generator for document nodes.
	 */
	private UidProvider _uidProvider = new UidProvider();

	/**
	 * Standard constructor.
	 */
	public DocumentHandler(ClientSessionImpl clientSession) {
		// The built-in documents are created before the content handler is built, so the "ui"
		// document already exists when the handler receives this object.
		_clientSession = clientSession;

		// Add the obnonor documents
		addObnonorDocuments();

		// Register the nxml content handler
		_nxmlContentHandler = new UiContentHandler(this, clientSession.getMcoContainer(), clientSession);
	}

	/**
	 * Answer the UID provider for document nodes.
	 * @return UidProvider  the UID provider.
	 */
	public UidProvider getUidProvider() {
		return _uidProvider;
	}

	// ---------------------------------------------------------------------------------------
	// Dataset methods
	// ---------------------------------------------------------------------------------------
	/**
	 * Return the dataset with the given name.
	 */
	public Document findDataset(String name) {
		return findDocument(name);
	}

	/**
	 * Register a dataset on the client side. It will be managed locally
	 * by the client and won't be sychronized with the server at all.
	 */
	public void registerDatasetForClient(String name, Document dom) {
		registerDocument(DocumentLocation.CLIENT, name, dom);
	}

	/**
	 * Unregister the dataset with the given name.
	 */
	public Document unregisterDataset(String name) {
		return unregisterDocument(name);
	}

	/**
	 * Register the specified dataset as managed by the client and server.
	 */
	public void registerDatasetForClientAndServer(String name, Document dom) {
		registerDocument(DocumentLocation.CLIENT_AND_SERVER_SHARED, name, dom);
	}

	/**
	 * Register the specified dataset as server-managed.
	 */
	public void registerDatasetForServer(String name, Document dom) {
		registerDocument(DocumentLocation.SERVER, name, dom);
	}

	/**
	 * Register a dataset event listener.
	 * @param listener a callback listener.
	 */
	public void addDatasetListener(DatasetListener listener) {
		// Duplicate adds are ignored (contains uses equals), so each listener is called once per
		// event.
		if (_datasetListeners.contains(listener)) return;
		_datasetListeners.addElement(listener);
	}

	/**
	 * Remove a dataset listener so that the
	 *  callbacks no longer happen.
	 * @param listener a callback listener.
	 * @return true if the listener was found and removed
	 */
	public boolean removeDatasetListener(DatasetListener listener) {
		return _datasetListeners.removeElement(listener);
	}

	/**
	 * Answer an array of strings containing the names of the local datasets.
	 * @return an array of String instances containing the names of the local datasets.
	 */
	public String[] getLocalDatasetNames() {
		return getUserDocumentNames(DocumentLocation.CLIENT);
	}

	/**
	 * Answer an array of strings containing the names of the synchronized
	 * datasets, which are managed by the client and server.
	 * @return an array of String instances containing the names of the synchronized datasets.
	 */
	public String[] getSynchronizedClientAndServerDatasetNames() {
		return getUserDocumentNames(DocumentLocation.CLIENT_AND_SERVER_SHARED);
	}

	// ---------------------------------------------------------------------------------------
	// Methods implemented for other client-side code.
	// ---------------------------------------------------------------------------------------
	/**
	 * Answer the DOM for the UI part of the document.
	 * @return a DOMDocument containing the UI part of the document.
	 */
	public Document getUiDocument() {
		return findDocument("ui");
	}

	/**
	 * Answer the name of the specified document. If the document isn't
	 * registered, null will be answered.
	 * @param document the document to be found.
	 * @return the name String that the dataset is registered under, or null.
	 */
	public String findDocumentName(Document document) {
		// Search the client managed documents
		for (Enumeration keysEnum = _nameToClientSideDocument.keys(); keysEnum.hasMoreElements(); ) {
			String key = (String) keysEnum.nextElement();
			// Matches by identity (==), not equals. Client-side documents are searched first, so a
			// document present in both maps reports its client-side name.
			if (document == _nameToClientSideDocument.get(key)) return key;
		}

		// Search the client-and-server managed documents
		for (Enumeration keysEnum = _nameToSynchronizedClientServerDocument.keys(); keysEnum.hasMoreElements(); ) {
			String key = (String) keysEnum.nextElement();
			if (document == _nameToSynchronizedClientServerDocument.get(key)) return key;
		}

		return null;
	}

	/**
	 * Answer the location of the specified document. null will be answered if the document specified
	 * isn't currently managed.
	 * @param document the document to be found.
	 * @return a DocumentLocation constant if a document has been specified and it is registered, or null.
	 */
	public DocumentLocation findDocumentLocation(Document document) {
		DocumentLocation location = null;
		// Hashtable.contains tests values with equals(), unlike the identity test in
		// findDocumentName. Documents registered only with the server are in neither map and give
		// null.
		if (_nameToClientSideDocument.contains(document)) {
			location = DocumentLocation.CLIENT;
		}
		else if (_nameToSynchronizedClientServerDocument.contains(document)) {
			location = DocumentLocation.CLIENT_AND_SERVER_SHARED;
		}

		return location;
	}

	/**
	 * Answer the document with the given name, if any. If there is no document
	 * with that name registered, the return value will be null.
	 * @param name String containing the name for the document being sought.
	 * @return a Document fiting the name, or null.
	 */
	public Document findDocument(String name) {
		// Under the nxml app type, "nxml" is an alias for "ui". A null name throws
		// NullPointerException, since Hashtable rejects null keys.
		if (AppType.isNxmlType() && name.equals("nxml")) {
			name = "ui";
		}

		// Look for the name in the client managed documents
		Document document = (Document) _nameToClientSideDocument.get(name);
		// A client-side entry wins over a shared one with the same name.
		if (document != null) return document;

		// If we haven't found the document name yet, search the client and server
		// managed documents.
		return (Document) _nameToSynchronizedClientServerDocument.get(name);
	}

	/**
	 * Register the document with specified location. The document can be registered as
	 * local to the client (managed by the client alone), remote to the server
	 * (managed by the server alone) or local to both sides but synchronized across
	 * network.
	 * @param location the location the document is to be registered as.
	 * @param name the name of the document.
	 * @param document the document to be registered.
	 * @throws IllegalArgumentException if the name is null, empty or a
	 * 		system reserved name, or the document is null.
	 */
	public void registerDocument(final DocumentLocation location, final String name, final Document document) {
		// Whitespace-only names count as empty. "ui" can never be registered from outside; it is
		// only placed by addObnonorDocuments and setServerDomEnabled.
		if (name == null || name.trim().equals("") || "ui".equals(name)) {
			throw new IllegalArgumentException(ResourceDictionary.getMessage(MSG_INVALID_DOCUMENT_NAME,
				class$("com.obnonor.client.xml.DocumentHandler"),
				new String[]{"registerDocument", name}));
		}
		if (document == null) {
			throw new IllegalArgumentException(ResourceDictionary.getMessage(MSG_NULL_DOCUMENT,
				class$("com.obnonor.client.xml.DocumentHandler"),
				new String[]{"registerDocument", name}));
		}

		// Register the document under the given name
		if (location == DocumentLocation.CLIENT || location == DocumentLocation.LOCAL) {
			// CLIENT and LOCAL are treated alike. An existing entry with the same name is
			// replaced, and listeners are told of the new document.
			_nameToClientSideDocument.put(name, document);

			// Notify listeners of the registration
			notifyListenersOfRegistrationChange(name, document, DocumentLocation.CLIENT, true);
		}
		else if (location == DocumentLocation.SERVER || location == DocumentLocation.REMOTE) {
			// Server-only documents are not kept in either local map, and no listeners are
			// notified. If there is no synchronization service or shared registry, the call does
			// nothing.
			SynchronizationService synchService =
					_clientSession.getSynchronizationService();

			if (synchService != null) {
				// The synchronization service is cast to SharedDocumentRegistryProvider, so a
				// service not implementing it throws ClassCastException here.
				DocumentRegistry2 docReg = ((SharedDocumentRegistryProvider) synchService).getSharedDocumentRegistry();
				if (docReg != null) {
					docReg.registerDocumentForServer(name, document);
					synchronizeClientWithServer();
				}
			}
		}
		else if (location == DocumentLocation.CLIENT_AND_SERVER_SHARED) {
			// Each such registration adds a new ThreadBasedSynchronizer, even for a name already
			// registered. Any other location value, including null, is ignored without error.
			registerDocumentForClientAndServer(name, document, true);
			synchronizeClientWithServer();
		}
	}

	/**
	 * Force synchronization to take place.
	 */
	private void synchronizeClientWithServer() {
		// A failed synchronize is only printed. The registration is not rolled back, and callers
		// see no exception.
		try {
			_clientSession.getNetService().synchronize();
		}
		catch (NetServiceException nse) {
			nse.printStackTrace();
		}
	}

	/**
	 * Unregister the document with the given name.
	 * @param name the name of the document to be unregistered.
	 * @return The document being unregistered, or null
	 * 		if unable to locate a document with the given name.
	 */
	public Document unregisterDocument(String name) {
		return unregisterDocument(name, true);
	}

	/**
	 * Register a document event listener.
	 * @param listener a callback listener.
	 */
	public void addDocumentListener(DocumentListener listener) {
		if (_documentListeners.contains(listener)) return;
		_documentListeners.addElement(listener);
	}

	/**
	 * Remove a document listener so that the
	 *  callbacks no longer happen.
	 * @param listener a callback listener.
	 * @return true if the listener was found and removed
	 */
	public boolean removeDocumentListener(DocumentListener listener) {
		return _documentListeners.removeElement(listener);
	}

	/**
	 * Answer an array of strings containing the names of the
	 * registered documents at the given location, excluding the
	 * Obnonor documents.
	 * @return an array of String instances containing names of registered documents.
	 */
	public String[] getUserDocumentNames(DocumentLocation location) {
		// Reserved names such as "ui" are excluded. So after setServerDomEnabled moves "ui" to the
		// shared map, it still does not appear among the synchronized dataset names.
		String[] allNames = getDocumentNames(location);
		Vector userNames = new Vector();
		for (int i=0; i<allNames.length; i++) {
			String docName = allNames[i];
			if (!isObnonorDocumentName(docName)) userNames.addElement(docName);
		}
		String[] retVal = new String[userNames.size()];
		for (int i=0; i<retVal.length; i++) {
			retVal[i] = (String) userNames.elementAt(i);
		}
		return retVal;
	}

	/**
	 * Answer an array of strings containing the names of all
	 * documents registered at the given location.
	 * @return an array of String instances containing names of registered documents.
	 */
	public String[] getDocumentNames(DocumentLocation location) {
		String[] names = null;
		Enumeration keys = null;

		if (location == DocumentLocation.CLIENT || location == DocumentLocation.LOCAL) {
			keys = _nameToClientSideDocument.keys();
			// The array is sized from the map before enumerating. Hashtable key order is
			// unspecified.
			names = new String[_nameToClientSideDocument.size()];
		}
		else if (location == DocumentLocation.CLIENT_AND_SERVER_SHARED) {
			keys = _nameToSynchronizedClientServerDocument.keys();
			names = new String[_nameToSynchronizedClientServerDocument.size()];
		}
		else {
			// SERVER and REMOTE documents are not held locally. Any other value, including null,
			// also lands here.
			throw new IllegalArgumentException("Can't get server document names on the client side.");
		}

		int i=0;
		while (keys.hasMoreElements()) {
			names[i] = (String) keys.nextElement();
			i ++;
		}

		return names;
	}

	// ---------------------------------------------------------------------------------------
	// The following methods respond to commands sent from the server that tell the
	// client to alter it's dataset registrations.
	// ---------------------------------------------------------------------------------------

	/**
	 * Unregister the dataset with the given name without
	 * notifying the server. This method is used for responding
	 * to a command sent by the server to unregister a dataset.
	 * @param name String name of the dataset to be unregistered.
	 */
	public void commandUnregisterDatasetForClient(String name) {
		// The server asked for this, so it is not told again.
		unregisterDocument(name, false);
	}

	/**
	 * Register the specified dataset as managed by the client and server.
	 * This method is used for responding to a command sent by the
	 * server to register a synchronized client-and-server-managed dataset.
	 */
	public void commandRegisterDatasetForClientAndServer(String name, Document dom) {
		// Listeners are still notified; only the server registration is skipped.
		registerDocumentForClientAndServer(name, dom, false);
	}

	// ---------------------------------------------------------------------------------------
	// Communications methods.
	// ---------------------------------------------------------------------------------------
	/**
	 * Return the net service.
	 * @return NetService the net service.
	 */
	public NetService getNetService() {
		return _clientSession.getNetService();
	}

	// ---------------------------------------------------------------------------------------
	// Interface for other classes managed by the container
	// ---------------------------------------------------------------------------------------
	/**
	 * Answer the a vector of the synchronizers
	 * @return a vector of the synchronizers
	 */
	public Vector getSynchronizers() {
		return _synchronizers;
	}

	/**
	 * Return the UI content handler.
	 * @return UiContentHandler the UI content handler.
	 */
	public UiContentHandler getUiContentHandler() {
		return _nxmlContentHandler;
	}

	/**
	 * Return the client session.
	 */
	public ClientSession getClientSession() {
		return _clientSession;
	}

	/**
	 * When enabled, make the UI document synchronized between
	 * client and server.
	 * @param isServerDomEnabled whether the server side UI DOM is enabled
	 */
	public void setServerDomEnabled(boolean isServerDomEnabled) {
		// Only enabling is supported; false leaves the ui document client-side. Each call with
		// true adds another synchronizer.
		if (!isServerDomEnabled) return;

		// Instantiate a synchronizer for the UI document
		UpdateCollectingSynchronizer dsync = new UpdateCollectingSynchronizer(
				"ui");

		// Remove the content handler, register the synchronizer, then add
		// the content handler back after it.
		XmlDocument udoc = (XmlDocument) getUiDocument();
		// Listener order matters here. Removing and re-adding the content handler puts the
		// synchronizer ahead of it on the ui document's pre-structure-change list.
		udoc.removePreStructureChangeListener(_nxmlContentHandler);
		udoc.addPreStructureChangeListener(dsync);
		udoc.addPreAttributeChangeListener(dsync);
		udoc.addPreStructureChangeListener(_nxmlContentHandler);

		// Now move it from the client only doc map to the server/client
		// doc map.
		_nameToClientSideDocument.remove("ui");
		// After the move, findDocumentLocation reports "ui" as CLIENT_AND_SERVER_SHARED.
		_nameToSynchronizedClientServerDocument.put(
				"ui", udoc);

		// Add the synchronizer to the synchronizer vector too.
		_synchronizers.addElement(dsync);
	}

	// ---------------------------------------------------------------------------------------
	// Private methods to this class
	// ---------------------------------------------------------------------------------------
	/**
	 * Register the document with the specified name and document.
	 *
	 * The document is managed by both the client and the server, and
	 * synchronization is done with the server.
	 */
	private void registerDocumentForClientAndServer(String name, Document document,
			boolean shouldRegisterWithServer) {
		// Register the local document under the given name
		_nameToSynchronizedClientServerDocument.put(name, document);

		// Get a synchronizer and listen for changes to the document
		ThreadBasedSynchronizer synchronizer = new ThreadBasedSynchronizer(name);
		((XmlDocument) document).addPreStructureChangeListener(synchronizer);
		((XmlDocument) document).addPreAttributeChangeListener(synchronizer);

		// Add the synchronizer to our list
		_synchronizers.addElement(synchronizer);

		// Only go through the motions of registering with the server
		// if we're allowed to.
		if (shouldRegisterWithServer) {
			// Get one of the registries
			SynchronizationService synchService =
					_clientSession.getSynchronizationService();

			// Server registration happens only after the local map entry and the synchronizer are
			// in place, so both exist before the forced synchronize.
			if (synchService != null) {
				DocumentRegistry2 docReg = ((SharedDocumentRegistryProvider) synchService).getSharedDocumentRegistry();
				if (docReg != null) {
					docReg.registerDocumentForClientAndServer(name, document);
					synchronizeClientWithServer();
				}
			}
		}

		// Notify listeners of the registration
		notifyListenersOfRegistrationChange(name, document, DocumentLocation.CLIENT_AND_SERVER_SHARED, true);
	}

	/**
	 * Unregister the document with the given name.
	 * @return The document being unregistered, or null
	 * 		if unable to locate a document with the given name.
	 */
	private Document unregisterDocument(String name, boolean shouldUnregisterFromServer) {
		// Check that the name isn't a system reserved name.
		// The UI dataset cannot be removed
		if (name == null || name.trim().equals("") ||
				"ui".equals(name)) {
			throw new IllegalArgumentException(ResourceDictionary.getMessage(MSG_INVALID_DOCUMENT_NAME,
				class$("com.obnonor.client.xml.DocumentHandler"),
				new String[]{"unregisterDocument", name}));
		}

		// Unregister the document
		Document document = (Document) _nameToClientSideDocument.remove(name);
		// A name found client-side is removed from that map only. The shared map is consulted only
		// when the client map has no entry.
		DocumentLocation location = DocumentLocation.CLIENT;
		if (document == null) {
			document = (Document) _nameToSynchronizedClientServerDocument.remove(name);
			location = DocumentLocation.CLIENT_AND_SERVER_SHARED;

			// If we have found a document and we were supposed to unregister
			// it from the server, get a synchronization service and unregister
			// the document.
			if (document != null) {
				// Stop the synchronizer listening to the document.
				// Note that there may not be a synchronizer if this is a
				// server managed document
				ThreadBasedSynchronizer synchronizer = getSynchronizerFor(name);
				// The synchronizer is detached before it is dropped from the list, so it stops
				// recording changes to this document.
				if (synchronizer != null) {
					((XmlDocument) document).removePreAttributeChangeListener(synchronizer);
					((XmlDocument) document).removePreStructureChangeListener(synchronizer);
					_synchronizers.removeElement(synchronizer);
				}

				if (shouldUnregisterFromServer) {
					// Get one of the registries
					SynchronizationService synchService =
							_clientSession.getSynchronizationService();

					if (synchService != null) {
						DocumentRegistry2 docReg = ((SharedDocumentRegistryProvider) synchService).getSharedDocumentRegistry();
						if (docReg != null) {
							docReg.unregisterDocument(name);
							synchronizeClientWithServer();
						}
					}
				}
			}
		}

		// Notify listeners of the unregistration
		if (document != null) {
			// Listeners hear of an unregistration only when a document was actually removed. For
			// an unknown name the result is null and nothing fires.
			notifyListenersOfRegistrationChange(name, document, location, false);
		}

		return document;
	}

	/**
	 * Answer the synchronizer associated with the specified dataset.
	 */
	private ThreadBasedSynchronizer getSynchronizerFor(String name) {
		for (int i=0; i<_synchronizers.size(); i++) {
			ThreadBasedSynchronizer synch = (ThreadBasedSynchronizer) _synchronizers.elementAt(i);
			String synchName = synch.getDocumentName();
			// Two null names count as a match. The first matching synchronizer in list order is
			// returned.
			if (name == null && synchName == null) {
				return synch;
			}
			else if (name != null && synchName != null && name.equals(synchName)) {
				return synch;
			}
		}

		return null;
	}

	/**
	 * Adds the obnonor documents to the list of registered documents.
	 */
	private void addObnonorDocuments() {
		for (int i=0; i<OBNONOR_DOCUMENT_NAMES.length; i++) {
			Document newDom = ParserFactory.getParser().createEmptyDocument();
			// Every reserved document gets the app type's UI root tag; only "ui" gets a fixed id.
			Element rootElement = newDom.createElement(AppType.getUiTagName());
			// At the very least, the root element should have an ID
			if ("ui".equals(OBNONOR_DOCUMENT_NAMES[i]))
				rootElement.setAttribute("id", "nx:ui-root");

			newDom.setRootElement(rootElement);
			_nameToClientSideDocument.put(OBNONOR_DOCUMENT_NAMES[i], newDom);
		}
	}

	/**
	 * Answer whether or not hte specified name is for a Obnonor document.
	 * @param name the name to be queried.
	 */
	private boolean isObnonorDocumentName(String name) {
		for (int i=0; i<OBNONOR_DOCUMENT_NAMES.length; i++) {
			if (OBNONOR_DOCUMENT_NAMES[i].equals(name)) return true;
		}
		return false;
	}

	/**
	 * Notifies dataset and document listeners when an xml document is
	 * registered or unregistered.
	 *
	 * @param registered True if a document was registered
	 * False if a document was unregistered.
	 */
	private void notifyListenersOfRegistrationChange(String name, Document document, DocumentLocation location, boolean registered) {
		// Listener callbacks run with synchronization forced on for this thread, whatever state an
		// outer caller pushed. The finally block restores the outer state even if something
		// escapes.
		ThreadBasedSynchronizer.pushSynchronizationState(true);
		try {
			notifyDatasetListeners(new DatasetEvent(name, document), registered);
			notifyDocumentListeners(new DocumentEvent(name, document, location), registered);
		}
		finally {
			ThreadBasedSynchronizer.popSynchronizationState(true);
		}
	}

	/**
	 * Notifies all the document listeners.
	 *
	 * @param registered True if a document was registered
	 * False if a document was unregistered
	 */
	private void notifyDocumentListeners(DocumentEvent event, boolean registered) {
		// The Vector stays locked for the whole loop, so listeners added or removed by other
		// threads wait until every callback has run. Swallowing each callback's throwables keeps
		// one listener from stopping the rest.
		synchronized (_documentListeners) {
			for (int i = 0; i < _documentListeners.size(); i++) {
				DocumentListener cb = (DocumentListener) _documentListeners.elementAt(i);

				// Catch and swallow exceptions generated by
				// callbacks.
				try {
					if (registered)	{
						cb.onDocumentRegistered(event);
					}
					else {
						cb.onDocumentUnregistered(event);
					}
				}
				catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Notifies all the dataset listeners.
	 *
	 * @param registered True if a document was registered
	 * False if a document was unregistered
	 */
	private void notifyDatasetListeners(DatasetEvent event, boolean registered) {
		// The same locking and swallowing rules as for document listeners apply here.
		synchronized (_datasetListeners) {
			for (int i = 0; i < _datasetListeners.size(); i++) {
				DatasetListener cb = (DatasetListener) _datasetListeners.elementAt(i);

				// Catch and swallow exceptions generated by
				// callbacks.
				try {
					if (registered) {
						cb.onDatasetRegistered(event);
					}
					else {
						cb.onDatasetUnregistered(event);
					}
				}
				catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, which is an Error rather than an
	 * exception.
	 */
	static Class class$(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
