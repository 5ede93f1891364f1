/*
 * Builds every part of a client session, starts the session on the server and applies the server's
 * responses to the session's documents. The constructor creates the containers, the document
 * handler, the event handler and the display service, and puts the services into the system
 * container where markup and MCOs find them by name. It then installs the root bridge, creates the
 * net service from the host context and, last, installs the exception handlers. start() asks the
 * net service to create the server session with this object as callback; responses come back
 * through onStarted, onProgress and onFinished, and all of them end in processContent.
 * processContent parses under the UI document's lock, with synchronization back to the server
 * switched off and the thread's document URL set. Failures go through handleServiceException to
 * the installed exception handlers, and destroy() takes the parts down once.
 */
package com.obnonor.client;

import com.obnonor.client.applet.AppletStylesheetBridge;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.containers.ContextContainer;
import com.obnonor.client.containers.ContextContainerManager;
import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.client.macro.MacroContainer;
import com.obnonor.client.mco.Container;
import com.obnonor.client.mco.McoArgumentParser;
import com.obnonor.client.mco.McoContainer;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetService;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.RequestService;
import com.obnonor.client.netservice.extended.SynchronizationService;
import com.obnonor.client.stylesheet.StylesheetManager;
import com.obnonor.client.tags.PluginDocumentHandler;
import com.obnonor.client.tags.PluginRegistryImpl;
import com.obnonor.client.tags.UiContentHandler;
import com.obnonor.client.webservices.WebServiceBrokerImpl;
import com.obnonor.client.xml.DocumentHandler;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.exceptions.ObnonorException;
import com.obnonor.session.ClientInfo;
import com.obnonor.util.Log;
import com.obnonor.util.LogProvider;
import com.obnonor.xml.AppType;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.ParserImpl;

import java.applet.Applet;
import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AppletSoundService;
import unnamed.ClassInstantiator;
import unnamed.ClassLoaderProvider;
import unnamed.ClientDisplayService;
import unnamed.ClientPrinter;
import unnamed.ElementPrinter;
import unnamed.FocusManager;
import unnamed.FocusManager2;
import unnamed.HostContext;
import unnamed.InstanceFactory;
import unnamed.LaunchConfigKeys;
import unnamed.LayoutPaneManager;
import unnamed.MessageListener2;
import unnamed.NamedElementContext;
import unnamed.NetServiceCallback;
import unnamed.ResponseData;
import unnamed.ServiceHub;
import unnamed.SessionNetListener;
import unnamed.TypeConverter;
import unnamed.XmlDocumentParser;
import unnamed.XPathServiceImpl;
import unnamed.XmlHeaderReader;
import unnamed.NetServiceFactory;

/**
 * The client's session: it creates and holds the session's parts (client context, documents,
 * event handler, display service, containers, net service), starts the session on the server,
 * and applies every response (pages, modifications, protocol commands) to the session's
 * documents on the UI thread.
 */
public class ClientSessionImpl implements ClientSession, NetServiceCallback, MessageListener2
{
    /**
     * Names used in exception reports, looked up by service code as index (0 to 18). Code 5, which
     * handleResponse uses, and code 12 both report as "NetService"; a code outside the array gets
     * the empty name.
     */
    private static final String[] SERVICE_NAMES = {
        "", "", "", "", "", "NetService", "ClasspathService", "McoService", "", "XIncludeService",
        "", "McoMarkupService", "NetService", "PluginService", "", "SoundService", "PrintService",
        "", "PluginService"
    };

    /**
     * Launch parameters; getParameter falls back to the applet's parameters for a key missing
     * here.
     */
    private final Hashtable params;
    private final ClientPanel panel;
    private final Applet applet;
    /**
     * One provider shared by all parts through getLogProvider, created at warning level.
     */
    private final LogProvider logProvider = new LogProvider(Log.WARNING);
    private final Log log;

    private String sessionId;
    private ClientInfo clientInfo;
    private ClientContext clientContext;
    private Container systemContainer;
    private McoContainer mcoContainer;
    private MacroContainer macroContainer;
    /**
     * Session-wide containers by kind; getContainer falls back to these when the current context
     * has no container of that name, and addContainer adds more.
     */
    private final Hashtable sessionContainers = new Hashtable();
    private ContextContainerManager contextContainerManager;
    private PluginRegistryImpl pluginRegistry;
    private DocumentHandler documentHandler;
    private StylesheetManager stylesheetManager;
    private McoArgumentParser analyzer;
    private EventHandler eventHandler;
    private XIncludeResolver xincludeResolver;
    private ClientDisplayService displayService;
    private NamedElementContext namedElementContext;
    private HostContext hostContext;
    private ServiceHub netService;
    private SessionNetListener netListener;
    /**
     * Copies of include documents by href, handed out through getDocumentCache.
     */
    private DocumentCache documentCache = new DocumentCache();
    private SessionSettings settings;
    private JavascriptService javascriptService;
    private ClientEvent currentEvent;
    /**
     * Set by the first destroy() call so that later calls return at once.
     */
    private boolean destroyed;
    /**
     * Document URL per thread, set only while a response is parsed; each thread sees only its own
     * entry, so parallel parses don't mix their base URLs.
     */
    private final Hashtable threadDocumentUrls = new Hashtable();
    /**
     * Plugin document handlers by document; registering a document again replaces its handler.
     */
    private final Hashtable pluginDocumentHandlers = new Hashtable();
    /**
     * Exception handlers in the order of their parameter numbers, which is also the order
     * handleServiceException asks them in.
     */
    private final Vector exceptionHandlers = new Vector();
    /**
     * One factory serves as class service, object factory and MCO factory.
     */
    private final InstanceFactory instanceFactory = new InstanceFactory();

    /**
     * Creates the session of a client panel and all its parts. The applet is null
     * when the client runs standalone.
     */
    public ClientSessionImpl(ClientPanel panel, Applet applet, Hashtable params)
    {
        this.panel = panel;
        this.applet = applet;
        this.params = params;
        log = logProvider.getLog("ClientSession");

        // This is a global setting, made before any part below is created.
        AppType.setApplicationType(getParameter(LaunchConfigKeys.applicationType));
        clientInfo = new ClientInfo(getParameter(LaunchConfigKeys.userAgentProperty));
        // Boolean launch flags count as set only for the exact value "true"; a missing parameter
        // or any other value means false.
        settings = new SessionSettings("true".equals(getParameter(LaunchConfigKeys.displayWaitCursorForMcoCalls)));
        // The Javascript service needs the applet, so it stays null when the client runs
        // standalone.
        if (applet != null)
            javascriptService = new JavascriptService(applet);

        // The three session containers are registered under their kind keys, so that getContainer
        // and getContainerFromContext(null, ...) find them.
        systemContainer = new Container(this);
        mcoContainer = new McoContainer(this);
        macroContainer = new MacroContainer(this);
        namedElementContext = new NamedElementContext(this);
        sessionContainers.put(Container.MCO_CONTAINER, mcoContainer);
        sessionContainers.put(Container.MACRO_CONTAINER, macroContainer);
        sessionContainers.put(Container.NAMING_CONTAINER, namedElementContext);
        pluginRegistry = new PluginRegistryImpl(this);

        stylesheetManager = new StylesheetManager();
        clientContext = new ClientContext(panel, this);
        documentHandler = new DocumentHandler(this);
        analyzer = new McoArgumentParser(this);
        eventHandler = new EventHandler(this, "true".equals(getParameter(LaunchConfigKeys.keepLastClientEvent)));
        xincludeResolver = new XIncludeResolver(this);
        // The resolver is registered statically with the parser, so it applies to every parse
        // until destroy() removes it.
        ParserImpl.addElementProcessor(xincludeResolver);
        displayService = new ClientDisplayService(this, "true".equals(getParameter(LaunchConfigKeys.javascriptBrowserOpenEnabled)));
        netListener = new SessionNetListener(this);
        // Must follow the creation of the event handler and the display service, since both go
        // into the system container; the root bridge needs the document handler's UI document and
        // the stylesheet manager.
        registerServices();
        installRootBridge();

        // A failure to create the net service is only logged: the session is still built, start()
        // then throws and getRequestService returns null.
        hostContext = new HostContext(this, params);
        try
        {
            netService = NetServiceFactory.createNetService(hostContext);
        }
        catch (Exception e)
        {
            log.exception("The net service could not be created", e);
        }
        // The synchronization service is only published when a net service exists.
        if (netService != null)
            systemContainer.put("SynchronizationService", netService.getSynchronizationService());
        contextContainerManager = new ContextContainerManager(this);
        // Runs last so each handler's setSession gets a fully built session.
        installExceptionHandlers();
    }

    /**
     * The session's services go into the system container, where markup and MCOs
     * call them by name (Name.method(args)); the XPath service puts itself there.
     */
    private void registerServices()
    {
        systemContainer.put(EventHandler.SERVICE_NAME, eventHandler);
        systemContainer.put("DisplayService", displayService);
        // The XPath service puts itself into the system container, so the created object isn't
        // kept here.
        new XPathServiceImpl(this);
        systemContainer.put("FocusService", new FocusManager(this));
        systemContainer.put("LayoutService", new LayoutPaneManager(this));
        systemContainer.put("PrintService", new ElementPrinter(this));
        systemContainer.put("PermissionedPrintService", ClientPrinter.create(this));
        systemContainer.put("SoundService", new AppletSoundService(applet, this));
        systemContainer.put("TypeConversionService", new TypeConverter());
        systemContainer.put("WebServiceBroker", new WebServiceBrokerImpl(this));
    }

    /**
     * The UI document's root element is handled by the bridge that puts the root pane into the panel.
     */
    private void installRootBridge()
    {
        // The bridge handles the root element, listens to its structure changes and to stylesheet
        // changes; init() runs only after it has its session, element and listeners.
        AppletStylesheetBridge bridge = new AppletStylesheetBridge(panel, this);
        Element root = documentHandler.getUiDocument().getRootElement();
        getUiContentHandler().setHandlerForElement(root, bridge);
        bridge.setSession(this);
        root.addStructureChangeListener(bridge);
        bridge.setElement(root);
        stylesheetManager.addListener(bridge);
        bridge.init();
    }

    /**
     * Exception handlers named by the parameters exception-handler-1, exception-handler-2, ...
     */
    private void installExceptionHandlers()
    {
        // The loop stops at the first missing number: with exception-handler-1 and
        // exception-handler-3 set, only the first is installed.
        for (int i = 1; getParameter("exception-handler-" + i) != null; i++)
        {
            String className = getParameter("exception-handler-" + i);
            try
            {
                ExceptionHandler handler = (ExceptionHandler) instanceFactory.instantiate(className);
                exceptionHandlers.addElement(handler);
                handler.setSession(this);
            }
            catch (Exception e)
            {
                // A class that can't be created or isn't an ExceptionHandler (the cast failure is
                // caught here too) is skipped, and the next number is still tried.
                log.exception("Cannot install the exception handler " + className, e);
            }
        }
    }

    /**
     * Creates the session on the server and loads the initial page; for a classpath
     * page (or offline) the page is read from the classpath.
     */
    public void start() throws NetServiceException
    {
        // Without a net service the start fails with the key "netServiceUrlError" and the initial
        // page as argument. Otherwise the session id arrives later through onMessage.
        if (netService == null)
            throw new NetServiceException("netServiceUrlError", new String[] {getParameter("initialPage")});
        ((unnamed.NetService2) netService).createSession(getParameter("initialPage"), netListener, this);
    }

    /**
     * Ends the session: the containers are emptied (which ends the session on the
     * server) and the UI is let go.
     */
    public synchronized void destroy()
    {
        // The synchronized check on the flag makes the teardown run only once, even when called
        // from several threads.
        if (destroyed)
            return;
        destroyed = true;
        // Removed first, so parses that follow no longer use this session's resolver.
        ParserImpl.removeElementProcessor(xincludeResolver);
        contextContainerManager.cleanup();
        systemContainer.destroy();
        mcoContainer.destroy();
        macroContainer.destroy();
        namedElementContext.destroy();
        clientContext.flushPlatformLayer();
        // The UI update queue is reached through the client context and unloaded last, after the
        // containers.
        getUiUpdateQueue().unload();
    }

    // ---------------------------------------------------------------------------------
    // MessageListener2: the session id from the server
    // ---------------------------------------------------------------------------------

    public void onMessage(String id)
    {
        // Until the server sends the id, getSessionId returns null.
        sessionId = id;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    // ---------------------------------------------------------------------------------
    // Processing of responses
    // ---------------------------------------------------------------------------------

    /**
     * Applies a response (a page, modifications or protocol commands) on the UI thread.
     * A failure is thrown as an InvocationTargetException.
     */
    public void processResponse(final HttpResponse response) throws InvocationTargetException
    {
        // A one-element array carries the failure out of the anonymous Runnable, which may only
        // capture final locals. invokeAndWait has returned when it is read below, so the runnable
        // has finished.
        final ParserException[] failure = new ParserException[1];
        getUiUpdateQueue().invokeAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    processContent(response);
                }
                catch (ParserException e)
                {
                    failure[0] = e;
                }
            }
        });
        // The parse failure is wrapped to match this method's declared exception.
        if (failure[0] != null)
            throw new InvocationTargetException(failure[0]);
    }

    /** Applies the protocol part that came with a retrieved resource (an XInclude). */
    public void processRetrievedResponse(HttpResponse response) throws InvocationTargetException
    {
        // A retrieved resource's protocol part takes the same path as any other response.
        processResponse(response);
    }

    /** Applies a response and then tells the waiting party it is done. */
    public void processResponse(HttpResponse response, ResponseData data) throws ParserException
    {
        try
        {
            processContent(response);
        }
        finally
        {
            // Runs in finally, so the waiting party is told even when parsing throws; a null data
            // is skipped.
            if (data != null)
                data.onResponse(response);
        }
    }

    /** Shows a page the net service loaded by itself (session timeout and rejection pages). */
    public void handleResponse(HttpResponse response)
    {
        try
        {
            processResponse(response);
        }
        catch (InvocationTargetException e)
        {
            // The wrapped ParserException is unwrapped and reported under code 5, which
            // SERVICE_NAMES maps to "NetService".
            handleException(5, (Exception) e.getTargetException());
        }
    }

    public void onFinished(HttpResponse response) throws InvocationTargetException
    {
        // Applied synchronously on the UI thread, while onStarted and onProgress only queue a
        // ResponseTask and return at once; onStarted passes no ResponseData.
        processResponse(response);
    }

    public void onStarted(final HttpResponse response)
    {
        getUiUpdateQueue().invokeLater(new ResponseTask(this, response, null));
    }

    public void onProgress(HttpResponse response, ResponseData data)
    {
        getUiUpdateQueue().invokeLater(new ResponseTask(this, response, data));
    }

    private void processContent(HttpResponse response) throws ParserException
    {
        // A missing response or empty content is a no-op, so no state is pushed and no thread URL
        // is set.
        if (response == null || response.getContent() == null || response.getContent().length == 0)
            return;
        String url = response.getUri();
        // The server's own changes are not sent back to it as client updates.
        ThreadBasedSynchronizer.pushSynchronizationState(false);
        try
        {
            // an event's answer has the event's relative url: includes in it resolve against the server
            if (url != null && getRequestService().getServerUrl() != null)
                url = getRequestService().createFullyQualifiedUrl(url).toString();
            // A null URL removes the thread's entry rather than storing null.
            setThreadDocumentUrl(Thread.currentThread(), url);
            processContent(new InputStreamReader(new ByteArrayInputStream(response.getContent()), "UTF8"), true, url);
        }
        catch (IOException e)
        {
            // Decoding errors surface as a ParserException with the same key as other failed
            // instructions.
            throw new ParserException("failedToExecuteInstruction", e);
        }
        finally
        {
            // The finally block clears the thread URL and pops the synchronization state even when
            // parsing throws, keeping the push and pop balanced.
            clearThreadDocumentUrl(Thread.currentThread());
            ThreadBasedSynchronizer.popSynchronizationState(false);
        }
    }

    /**
     * Parses markup into the session's documents: top-level UI elements go into the UI
     * document, includes are resolved, and elements of the protocol, modification, MCO
     * and macro namespaces are carried out.
     */
    public void processContent(Reader reader, boolean checkHeader, String pathId) throws ParserException
    {
        // The header reader is only put in front when asked for; processContent(HttpResponse)
        // always asks for it.
        Reader in = checkHeader ? new XmlHeaderReader(reader) : reader;
        // Parsing holds the UI document's DOM lock, so code that synchronizes on the same object
        // doesn't see half-applied changes.
        synchronized (documentHandler.getUiDocument().getDomSynchronizationObject())
        {
            ((XmlDocumentParser) ParserFactory.getParser()).parseDocument(in, documentHandler, pathId, new Vector());
        }
    }

    /**
     * Parses a response into a document of its own (an XInclude fragment); with
     * dispatch, the elements of registered namespaces are carried out as in
     * processContent.
     */
    public Document parseResponseDocument(HttpResponse response, boolean checkHeader, boolean dispatch)
        throws ParserException
    {
        try
        {
            // Without dispatch the bytes are parsed as a plain string, bypassing the document
            // handler, so nothing is carried out and checkHeader has no effect.
            if (!dispatch)
                return ParserFactory.getParser().parseXml(new String(response.getContent(), "UTF8"));
            Reader reader = new InputStreamReader(new ByteArrayInputStream(response.getContent()), "UTF8");
            // With dispatch the response URI serves as the path id, but unlike processContent no
            // thread URL is set and the synchronization state stays unchanged.
            return ((XmlDocumentParser) ParserFactory.getParser()).parseDocument(
                checkHeader ? new XmlHeaderReader(reader) : reader, documentHandler, response.getUri(), new Vector());
        }
        catch (IOException e)
        {
            throw new ParserException("failedToExecuteInstruction", e);
        }
    }

    /** Reads a resource through the request service (or the classpath). */
    public byte[] loadResourceBytes(String url) throws NetServiceException
    {
        // Retrieves the whole response and keeps only its content bytes.
        return getRequestService().retrieve(url).getContent();
    }

    // ---------------------------------------------------------------------------------
    // Exceptions
    // ---------------------------------------------------------------------------------

    public void handleException(int serviceCode, Exception exception)
    {
        // For example, code 12 gives "NetService", while code 40 or -1 gives the empty name.
        String name = (serviceCode >= 0 && serviceCode < SERVICE_NAMES.length) ? SERVICE_NAMES[serviceCode] : "";
        handleServiceException(serviceCode, name, exception);
    }

    /**
     * Hands the exception to the exception handlers until one handles it; otherwise logs it.
     */
    public void handleServiceException(int serviceCode, String serviceName, Exception exception)
    {
        // One context is shared by all handlers. The first handler returning true ends the search;
        // a handler that throws a RuntimeException is logged and the next one is asked.
        ExceptionContext context = new ExceptionContext(exception, serviceName);
        for (int i = 0; i < exceptionHandlers.size(); i++)
        {
            ExceptionHandler handler = (ExceptionHandler) exceptionHandlers.elementAt(i);
            try
            {
                if (handler.handleException(context))
                    return;
            }
            catch (RuntimeException e)
            {
                log.exception("The exception handler failed", e);
            }
        }
        // Reached only when no handler took the exception; the message reads e.g. "NetService
        // (5)".
        log.exception(serviceName + " (" + serviceCode + ")", exception);
    }

    /** A request of the session's own listener failed. */
    public void reportNetEvent(int serviceCode, String requestId, NetServiceException exception)
    {
        // The request id takes the place of the service name in the report.
        handleServiceException(serviceCode, requestId, exception);
    }

    // ---------------------------------------------------------------------------------
    // The document URL of the current thread (relative URLs are resolved against it)
    // ---------------------------------------------------------------------------------

    public String getThreadDocumentUrl(Thread thread)
    {
        // Null for a thread that isn't parsing a response.
        return (String) threadDocumentUrls.get(thread);
    }

    public void setThreadDocumentUrl(Thread thread, String url)
    {
        // Null clears the entry, since a Hashtable can't hold null values.
        if (url == null)
            threadDocumentUrls.remove(thread);
        else
            threadDocumentUrls.put(thread, url);
    }

    public void clearThreadDocumentUrl(Thread thread)
    {
        threadDocumentUrls.remove(thread);
    }

    /**
     * The methods below are aliases: the setters all store into the same per-thread entry, and the
     * clear and reset methods all remove it.
     */
    public void setUrlContext(Thread thread, String url)
    {
        setThreadDocumentUrl(thread, url);
    }

    public void setUrlContextForThread(Thread thread, String url)
    {
        setThreadDocumentUrl(thread, url);
    }

    public void restoreUrlContext(Thread thread, String url)
    {
        setThreadDocumentUrl(thread, url);
    }

    public void clearUrlContext(Thread thread)
    {
        clearThreadDocumentUrl(thread);
    }

    public void clearUrlContextForThread(Thread thread)
    {
        clearThreadDocumentUrl(thread);
    }

    public void resetUrlContext(Thread thread)
    {
        clearThreadDocumentUrl(thread);
    }

    // ---------------------------------------------------------------------------------
    // Containers and objects
    // ---------------------------------------------------------------------------------

    public McoContainer getMcoContainer()
    {
        return mcoContainer;
    }

    public MacroContainer getMacroContainer()
    {
        return macroContainer;
    }

    public Container getSystemContainer()
    {
        return systemContainer;
    }

    public NamedElementContext getNamingContainer()
    {
        return namedElementContext;
    }

    public ContextContainerManager getContextContainerManager()
    {
        return contextContainerManager;
    }

    public void addContainer(String name, Container container)
    {
        sessionContainers.put(name, container);
    }

    /**
     * Returns the named container of the current context, else of the session.
     */
    public Container getContainer(String name)
    {
        // The current context's container wins; if the context has none of that name, or there is
        // no current context, the session's container is used.
        ContextContainer context = contextContainerManager.getCurrentContextContainer();
        Container c = (context == null) ? null : context.getContainer(name);
        return (c != null) ? c : (Container) sessionContainers.get(name);
    }

    public Container getContainerFromContext(String context, String name)
    {
        // A null context gives the session's container. Unlike getContainer, an unknown context
        // gives null, with no fallback to the session.
        if (context == null)
            return (Container) sessionContainers.get(name);
        ContextContainer contextContainer = contextContainerManager.getContextContainer(context);
        return (contextContainer == null) ? null : contextContainer.getContainer(name);
    }

    public Object findObject(String reference)
    {
        try
        {
            // A failed lookup is logged at debug level and gives null, so callers see null for
            // both a missing object and a failed lookup.
            return contextContainerManager.findObject(reference);
        }
        catch (ObnonorException e)
        {
            log.debug(e.getMessage());
            return null;
        }
    }

    /** Returns the UI element with the given id, else the one with the given name. */
    public Element getElementByName(String name)
    {
        // The id is tried first; only when no element has that id is the name looked up in the
        // naming container.
        Element element = documentHandler.getUiDocument().getElementById(name);
        return (element != null) ? element : namedElementContext.findElement(name);
    }

    public void registerDocumentHandler(Document document, PluginDocumentHandler handler)
    {
        pluginDocumentHandlers.put(document, handler);
    }

    public void unregisterDocumentHandler(Document document)
    {
        pluginDocumentHandlers.remove(document);
    }

    public void setCurrentEvent(ClientEvent event)
    {
        currentEvent = event;
    }

    // ---------------------------------------------------------------------------------
    // The session's parts
    // ---------------------------------------------------------------------------------

    public String getParameter(String name)
    {
        // The session's own parameters come first; standalone, a missing key gives null.
        Object value = params.get(name);
        if (value == null && applet != null)
            return applet.getParameter(name);
        return (String) value;
    }

    public String getApplicationContextPath()
    {
        return getParameter(LaunchConfigKeys.appContext);
    }

    public ClientInfo getClientInfo()
    {
        return clientInfo;
    }

    public Applet getApplet()
    {
        return applet;
    }

    public JavascriptService getJavascriptService()
    {
        return javascriptService;
    }

    public LogProvider getLogProvider()
    {
        return logProvider;
    }

    public HostContext getHostContext()
    {
        return hostContext;
    }

    public NetService getNetService()
    {
        return netService;
    }

    public RequestService getRequestService()
    {
        // Null when the net service couldn't be created.
        return netService == null ? null : netService.getRequestService();
    }

    public SynchronizationService getSynchronizationService()
    {
        return netService == null ? null : netService.getSynchronizationService();
    }

    public SessionNetListener getNetListener()
    {
        return netListener;
    }

    public DisplayService getDisplayService()
    {
        return displayService;
    }

    public DocumentHandler getDocumentRegistry()
    {
        return documentHandler;
    }

    public DocumentHandler getDocumentProvider()
    {
        return documentHandler;
    }

    public UiContentHandler getUiContentHandler()
    {
        return documentHandler.getUiContentHandler();
    }

    public StylesheetManager getStylesheetManager()
    {
        return stylesheetManager;
    }

    public StylesheetManager getStyleSheetManager()
    {
        return stylesheetManager;
    }

    public StylesheetManager getStyleManager()
    {
        return stylesheetManager;
    }

    public PluginRegistryImpl getPluginRegistry()
    {
        return pluginRegistry;
    }

    public EventHandler getEventHandler()
    {
        return eventHandler;
    }

    public McoArgumentParser getAnalyzer()
    {
        return analyzer;
    }

    public SessionSettings getSettings()
    {
        return settings;
    }

    public DocumentCache getDocumentCache()
    {
        return documentCache;
    }

    public UiUpdateQueue getUiUpdateQueue()
    {
        // The queue belongs to the client context, so it is only available once the constructor
        // has created that context.
        return clientContext.getUiUpdateQueue();
    }

    /** The class service: creates objects by class name with the client's class loader. */
    public ClassInstantiator getClassService()
    {
        return instanceFactory;
    }

    public ClassInstantiator getObjectFactory()
    {
        return instanceFactory;
    }

    public ClassInstantiator getMcoFactory()
    {
        return instanceFactory;
    }

    public ClassLoaderProvider getClassLoaderProvider()
    {
        // Each call returns a new provider that asks the factory for its class loader only when
        // used.
        return () -> instanceFactory.getClassLoader2();
    }

    // the client context, under the names its callers use

    public ClientContext getClientContext()
    {
        // All methods below return the same client context under the names their callers use.
        return clientContext;
    }

    public ClientContext getUiContext()
    {
        return clientContext;
    }

    public ClientContext getApplicationContext()
    {
        return clientContext;
    }

    public ClientContext getComponentContext()
    {
        return clientContext;
    }

    public ClientContext getTreeContext()
    {
        return clientContext;
    }

    public ClientContext getRowContext()
    {
        return clientContext;
    }

    public ClientContext getEventServices()
    {
        return clientContext;
    }

    public ClientContext getClientServices()
    {
        return clientContext;
    }

    public ClientContext getUiManager()
    {
        return clientContext;
    }

    public ClientContext getFocusChains()
    {
        return clientContext;
    }

    public ClientContext getDebugConsole()
    {
        return clientContext;
    }

    public FocusManager2 getWindowManager()
    {
        return clientContext.getWindowManager();
    }

    public FocusManager2 getBridgeManager()
    {
        return clientContext.getWindowManager();
    }

    // the panel that hosts the UI, under the names its callers use

    public ClientPanel getDisplayHost()
    {
        // All methods below return the same hosting panel.
        return panel;
    }

    public ClientPanel getHost()
    {
        return panel;
    }

    public ClientPanel DU()
    {
        return panel;
    }

    public ClientPanel getDesktopManager()
    {
        return panel;
    }

    public ClientPanel getDisplayManager()
    {
        return panel;
    }

    public ClientPanel getDetector()
    {
        return panel;
    }

    public ClientPanel getScrollSyncContext()
    {
        return panel;
    }

    public ClientPanel getRootComponent()
    {
        return panel;
    }

    public ClientPanel getRootContainer()
    {
        return panel;
    }

    public ClientPanel getRootWindow()
    {
        return panel;
    }

    /** The component that has the focus when no component has asked for it. */
    public Component getDefaultFocusOwner()
    {
        // The root pane when the panel has one, else the panel itself.
        return panel.getRootPane() != null ? (Component) panel.getRootPane() : panel;
    }

    public boolean isAccessibilitySupported()
    {
        // Always false for this session.
        return false;
    }

    /** F9 shows the UI document (debug keys). */
    public void handleF9Key()
    {
        // Prints the whole UI document as XML to standard output.
        System.out.println(documentHandler.getUiDocument().toXml(true));
    }
}
