package com.obnonor.client;

import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.client.mco.Container;
import com.obnonor.client.mco.McoContainer;
import com.obnonor.client.netservice.RequestService;
import com.obnonor.client.stylesheet.StylesheetManager;
import com.obnonor.client.tags.PluginRegistryImpl;
import com.obnonor.client.tags.UiContentHandler;
import com.obnonor.client.xml.DocumentHandler;
import com.obnonor.session.ClientInfo;
import com.obnonor.util.LogProvider;

/**
 * A client's session with its application server: its documents, its services
 * and its containers of client objects.
 */
public interface ClientSession
{
    /** Returns the launch parameter, or null. */
    String getParameter(String name);

    /** Returns the session id the server gave, or null before that. */
    String getSessionId();

    String getApplicationContextPath();

    ClientInfo getClientInfo();

    RequestService getRequestService();

    DisplayService getDisplayService();

    DocumentHandler getDocumentRegistry();

    UiContentHandler getUiContentHandler();

    StylesheetManager getStylesheetManager();

    UiUpdateQueue getUiUpdateQueue();

    EventHandler getEventHandler();

    LogProvider getLogProvider();

    McoContainer getMcoContainer();

    Container getSystemContainer();

    PluginRegistryImpl getPluginRegistry();

    /** Adds a named container of the session (such as a resource container). */
    void addContainer(String name, Container container);

    /** Returns the container of the given kind ("mco", "macro", "obj", ...) of a context, or of the session when the context is null. */
    Container getContainerFromContext(String context, String name);

    /** Finds an object by its "scope:name" reference. */
    Object findObject(String reference);

    /** Reports an exception of one of the session's services (by its service code). */
    void handleException(int serviceCode, Exception exception);

    boolean isAccessibilitySupported();
}
