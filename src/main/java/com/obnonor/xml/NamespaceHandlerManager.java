package com.obnonor.xml;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The <code>NamespaceHandlerManager</code> is a singleton that is used to
 * hold the correspondence between namespaces and their <code>NamespaceHandler</code>s.
 *
 * @see com.obnonor.xml.NamespaceHandler
 */
public class NamespaceHandlerManager {

   /**
    * The location of the properties file.
    */
   private final static String PROPERTIES_FILE = "com/obnonor/xml/NamespaceHandlerManager.properties";

   /**
    * Created lazily by the synchronized getInstance(), which also loads the configuration exactly
    * once.
    */
   private static NamespaceHandlerManager s_instance = null;
   /**
    * Maps each namespace URI to one shared handler instance. Hashtable rejects null keys, so a
    * lookup with a null namespace throws NullPointerException.
    */
   private Hashtable _namespaceToHandlersMap = new Hashtable();

   private Log _logger = LogFactory.getLog("NamespaceHandlerManager");

   /**
    * Returns the singleton instance of <code>NamespaceHandlerManager</code>.
    *
    * @return the singleton instance of <code>NamespaceHandlerManager</code>.
    */
   public static synchronized NamespaceHandlerManager getInstance() {
      // The first call reads the properties file through the constructor; every later call returns
      // the same instance.
      if (s_instance == null) {
         s_instance = new NamespaceHandlerManager();
      }

      return s_instance;
   }

   /**
    * The private constructor.
    */
   private NamespaceHandlerManager() {
      // The properties file is read only here. Later additions go through setHandlerForNamespace.
      loadConfig();
   }

   /**
    * Requests that the parser be handled by the
    * <code>NamespaceHandler</code> registered for the parser's namespace.
    *
    * @param parser the parser that is currently parsing the input stream.
    * @param parentElement the <code>Element</code> that was being built by
    *               the parser before this method was invoked, or null if there
    *               wasn't any.
    * @param document the <code>XmlDocument</code> that contains the
    *               <code>Element</code> being processed.
    * @param registry the <code>DocumentRegistry</code> that that contains all the
    *               <code>XmlDocument</code>s that is built by the parser so far.
    * @param whiteSpace a <code>Vector</code> containing the whitespace that
    *               has been found so far by the parser.
    * @throws IllegalArgumentException if the namespace of the parser supplied is
    *               invalid.
    * @see com.obnonor.xml.NamespaceHandler#receiveDispatch(ParserImpl, Element, XmlDocument, DocumentRegistry, Vector)
    */
   public void dispatch(ParserImpl parser,
                        Element parentElement,
                        XmlDocument document,
                        DocumentRegistry registry,
                        Vector whiteSpace)
      throws ParserException {

      // An unregistered namespace is reported with an unchecked IllegalArgumentException, not a
      // ParserException.
      if (!isNamespaceRegistered(parser.getNamespaceUri())) {
         throw new IllegalArgumentException("The namespace supplied is not valid.");
      }
      
      NamespaceHandler namespaceHandler = 
         (NamespaceHandler)_namespaceToHandlersMap.get(parser.getNamespaceUri()); 
      
      // The same handler instance serves every element of this namespace.
      namespaceHandler.receiveDispatch(parser, parentElement, document, registry, whiteSpace);
   }

 /**
    * Requests that the <code>Element</code> be handled by the
    * <code>NamespaceHandler</code> registered for its namespace.
    *
    * @param element the <code>Element</code> that is being dispatched.
    * @param registry the <code>DocumentRegistry</code> that that contains all the
    *               <code>XmlDocument</code>s that is built by the parser so far.
    * @throws IllegalArgumentException if the namespace of the namespace handler 
    *                requested hasn't been registered.
    * @see com.obnonor.xml.NamespaceHandler#receiveDispatch(Element, DocumentRegistry)
    */
   public void dispatch(Element element, DocumentRegistry registry)
      throws ParserException {

      // As in the parser overload, an unknown namespace raises IllegalArgumentException.
      if (!isNamespaceRegistered(element.getNamespaceUri())) {
         throw new IllegalArgumentException("The namespace supplied [" 
                               + element.getNamespaceUri() + "] is not valid.");
      }
      
      NamespaceHandler namespaceHandler = 
         (NamespaceHandler)_namespaceToHandlersMap.get(element.getNamespaceUri()); 
      
      try {
         namespaceHandler.receiveDispatch(element, registry);
      }
      catch (ObnonorException e) {
         // There is no parser position here, so "-1" fills the line and column slots of the
         // message.
         throw new ParserException("namespaceHandlerFailure", 
                                   new String[] {
                                      namespaceHandler.getClass().getName(),
                                      "-1",
                                      "-1",
                                   },
								   e);
      }      
   }

   /**
    * Returns true if a handler is registered for the namespace specified,
    * false otherwise.
    *
    * @param namespaceUri the namespace being checked.
    * @return true if the namespace specified is registered, false otherwise.
    */
   public boolean isNamespaceRegistered(String namespaceUri) {
      // A non-null namespaceUri is required, because Hashtable.get(null) throws
      // NullPointerException.
      return _namespaceToHandlersMap.get(namespaceUri) != null;
   }

   /**
    * Returns true if the <code>NamespaceHandler</code> registered under the
    * <code>namespaceUri</code> can handle a tag of the <code>tagName</code>
    * specified.
    *
    * @param namespaceUri a <code>String</code> containing a namespace URI.
    * @param tagName a <code>String</code> containing the tag name whose
    *                handling is being requested.
    * @return true if a <code>NamespaceHandler</code> can handle the tag,
    * false if no <code>NamespaceHandler</code> handles the tag or if the
    * <code>NamespaceHandler</code> cannot handle the an <code>Element</code>
    * with the tag name supplied.
    * @see com.obnonor.xml.NamespaceHandler#isTagHandled(String)
    */
   public boolean isTagHandled(String namespaceUri, String tagName) {
      NamespaceHandler namespaceHandler =
         (NamespaceHandler)_namespaceToHandlersMap.get(namespaceUri);
         
      // If there is no such namespace handler return false
      if (namespaceHandler == null) {
    	     // An unknown namespace is answered with false rather than an exception.
    	     return false;
      }
      
      return namespaceHandler.isTagHandled(tagName);
   }

   /**
    * @see com.obnonor.xml.NamespaceHandler#handleUnknownTagInNamespace(Element, DocumentRegistry)
    */
   public void handleUnknownTagInNamespace(Element element,
                                           DocumentRegistry registry)
      throws ParserException {

      NamespaceHandler namespaceHandler =
         (NamespaceHandler)_namespaceToHandlersMap.get(element.getNamespaceUri());
         
      // If there is no such namespace handler throw an exception
      if (namespaceHandler == null) {
         // The element's XML goes into the first message argument, where the dispatch methods put
         // the handler class name.
         throw new ParserException("namespaceHandlerFailure",
                                   new String[] {
                                      element.toXml(true),
                                      "-1",
                                      "-1",
                                   });
      }
      
      try {
         namespaceHandler.handleUnknownTagInNamespace(element, registry);
      }
      catch (ParserException e) {
         // A ParserException passes through unchanged; any other ObnonorException becomes
         // failedToExecuteInstruction.
         throw e;
      }
      catch (ObnonorException e) {
         throw new ParserException("failedToExecuteInstruction", e);
      }
   }

   /**
    * Loads the namespace/handler pairs defined in the
    * <em>NamespaceHandlerManager.properties</em> file and registers an
    * instance of each handler class for its namespace.
    */
   private void loadConfig() {
      // A class loaded by the bootstrap loader has a null class loader, hence the fallback to the
      // system loader.
      ClassLoader loader = getClass().getClassLoader();
      InputStream inStream = null;

      // Prepare the input stream to load the properties file
      if (loader == null) {
         inStream = ClassLoader.getSystemResourceAsStream(PROPERTIES_FILE);
      }
      else {
         inStream = loader.getResourceAsStream(PROPERTIES_FILE);
      }

      Properties props = new Properties();
      try {
		// The properties file must be on the class path. An IOException is only printed, which
		// leaves props empty.
		props.load(inStream);
	  } 
      catch (IOException e) {
		e.printStackTrace();
	  }
      
      // Expected format: comma-separated entries, each a namespace URI and a handler class name
      // separated by spaces, e.g. "urn:a com.x.AHandler, urn:b com.x.BHandler". The key must be
      // present for the tokenizer to have input.
      String namespacesAndHandlers =
         props.getProperty("NamespaceHandlerManager.namespaces");
      
      StringTokenizer tokenizer =
         new StringTokenizer(namespacesAndHandlers, ",");
         
      while (tokenizer.hasMoreTokens()) {
         String namespace = null;
         String className = null;
         
         String namespaceAndHandler = tokenizer.nextToken().trim();

         StringTokenizer singleTokenizer =
            new StringTokenizer(namespaceAndHandler, " ");
         
         // The first non-empty token is the namespace and the second is the class name. Anything
         // after the second token is ignored.
         while (singleTokenizer.hasMoreTokens()) {
            String token = singleTokenizer.nextToken().trim();

            if ("".equals(token)) {
               continue;
            }
            else if (namespace != null) {
               className = token;
               break;
            }
            else {
               namespace = token;
            }
         }

         // For a namespace listed twice, the first entry wins and the later one is only logged.
         if (_namespaceToHandlersMap.get(namespace) != null) {
            _logger.error("The handler for namespace "
                                 + namespace + " is defined twice, the first "
                                 + "one will take precedence.");
         }
         else {
            // Instantiate and set the namespace handler to use
            NamespaceHandler namespaceHandler =
               getHandlerFromClassname(className);

            // A handler that cannot be loaded or created is skipped, leaving its namespace
            // unregistered.
            if (namespaceHandler != null) _namespaceToHandlersMap.put(namespace, namespaceHandler);
         }
      }
   }
   
   /**
    * Sets the NamespaceHandler to use for a namespace.
    *
    * @param namespace the pattern matching for this namespace type.
    * @param nsHandler the instance of the namespace handler.
    */
   public void setHandlerForNamespace(String namespace, NamespaceHandler nsHandler) {
      // An existing handler is never replaced, so this cannot override one loaded from the
      // properties file. Both arguments must be non-null for Hashtable.put.
      if (_namespaceToHandlersMap.get(namespace) != null) {
         _logger.error("The handler for namespace "
                               + namespace + " is defined twice, the first "
                               + "one will take precedence.");
      }
      else {
         _namespaceToHandlersMap.put(namespace, nsHandler);
      }
   }

   /**
    * This method returns an instance of the class <code>className</code>.
    * The class supplied must extend <code>NamespaceHandler</code> in order
    * to be valid. First, this method attempts to invoke the
    * static <code>getInstance()</code> method of that class and return its
    * result. If that fails, the no-arg constructor of the class is used to
    * instantiate a new object.
    *
    * @param className the name of the class to load and initialize.
    * @return a new instance of the class specified by <code>className</code>
    * or null if the class could not be loaded or instantiated.
    */
   private NamespaceHandler getHandlerFromClassname(String className) {
      Class startupClass = null;
      ClassLoader loader = null;

      // This class's loader is used. A null loader means the bootstrap loader, handled with
      // Class.forName.
      loader= NamespaceHandlerManager.class.getClassLoader();

            // If there is no classloader just try and load the class normally
            try {
               if (loader == null) {
                  startupClass = Class.forName(className);
               }
               else {
                  startupClass = loader.loadClass(className);
               }
            }
            catch (ClassNotFoundException e) {
               _logger.exception("Could not load class: " + className, e);
               
               return null;
            }

            Object namespaceHandler = null;
            Method method = null;

            // Try and invoke the static getInstance() method
            try {
               // getMethod finds only public methods, so getInstance() must be public and take no
               // arguments. It is invoked with a null target, so it is expected to be static.
               method = startupClass.getMethod("getInstance",
                                               new Class[] {
                                               });

               namespaceHandler = method.invoke(null, new Object[] { });
               
               // If getInstance() returns null, null is returned without trying the constructor,
               // and the namespace is not registered.
               if (namespaceHandler != null &&
                   !(namespaceHandler instanceof NamespaceHandler)) {

                  // A result of the wrong type also ends here, with no constructor fallback.
                  _logger.error("The class " + className + " must be an "
                                        + "instance of NamespaceHandler");
                                        
                  return null;
               }
               else {
                  return (NamespaceHandler)namespaceHandler;
               }
            }
            catch (NoSuchMethodException e) {
               // That's OK.
            }
            catch (SecurityException e) {
               // Reflection failures other than a missing method are logged and still fall through
               // to the no-arg constructor.
               _logger.exception("An error occured while accessing "
                                          + "the getInstance( ) method of "
                                          + className, e);
            }
            catch (IllegalArgumentException e) {
               _logger.exception("An error occured while invoking getInstance( ) "
                                            + "on the namespace handler " + className, e);
            }
            catch (InvocationTargetException e) {
               _logger.exception("An error occured while invoking getInstance( ) "
                                            + "on the namespace handler " + className, e);
            }
            catch (IllegalAccessException e) {
               _logger.exception("An error occured while invoking getInstance( ) "
                                            + "on the namespace handler " + className, e);
            }

            // getInstance() could not be used, so fall back to the no-arg
            // constructor.
            try {
               // Needs an accessible no-arg constructor; InstantiationException and
               // IllegalAccessException are logged and yield null.
               namespaceHandler = startupClass.newInstance();
               
               if (namespaceHandler != null &&
                   !(namespaceHandler instanceof NamespaceHandler)) {

                  _logger.error("The class " + className + " must be an "
                                        + "instance of NamespaceHandler");

                  return null;
               }
               else {
                  return (NamespaceHandler)namespaceHandler;
               }
            }
            catch (InstantiationException e) {
               _logger.exception("An error occured while trying to instantiate the "
                                 + "namespace handler using the no-arg constructor of "
                                 + "the class " + className, e);
            }
            catch (IllegalAccessException e) {
               _logger.exception("An error occured while trying to instantiate the "
                                 + "namespace handler using the no-arg constructor of "
                                 + "the class " + className, e);
            }

            // Reached only when neither getInstance() nor the constructor produced a handler.
            return null;
         }
}
