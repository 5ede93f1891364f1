/*
 * Maps protocol command names to the executor objects that run them, and dispatches command
 * elements to those executors. A single lazily created instance reads a properties resource
 * through its own class loader when it is constructed. It splits the command list into pairs of
 * command name and class name, and creates one executor per class, which is reused when several
 * commands name the same class. executeCommand looks up the executor by the element's local name
 * and throws IllegalArgumentException for names that have none. Executors are created by
 * reflection, first through a public static getInstance method and otherwise through the no-arg
 * constructor.
 */
package com.obnonor.protocol;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The <code>ProtocolExecutorManager</code> is responsible for the management
 * of protocol executors.
 * <p>
 * <code>ProtocolExecutorManager</code> maintains a mapping between
 * each command and its appropriate <code>ProtocolExecutor</code>.
 * <p>
 * <nf/>
 * <nb/>For Internal Use Only.
 * <nb/><ec/>Do not use
 * <p>
 *
 */
public class ProtocolExecutorManager {

    /**
     * Looked up through a class loader, so the path is relative to the classpath root.
     */
    private static final String PROPERTIES_PATH = "com/obnonor/protocol/ProtocolExecutorManager.properties";
    private static ProtocolExecutorManager instance = null;
    /**
     * Command local name to executor; filled only by the constructor.
     */
    private Hashtable executors = new Hashtable();
    /**
     * Class name to executor, so commands that name the same class share one instance.
     */
    private Hashtable loadedExecutors = new Hashtable();

    
    /**
     * getInstance
     * <p>
     * Only one ProtocolExecutorManager instance is allowed for the client
     * @return ProtocolExecutorManager manager
     */
    public static synchronized ProtocolExecutorManager getInstance() {
        // The check runs under the class lock, so concurrent first calls create only one manager.
        if (instance == null) {
        	instance = new ProtocolExecutorManager();
        }
        return instance;
    }
    
    /**
     * Construct a <code>ProtocolExecutorManager</code> object
    */
    private ProtocolExecutorManager() {
	    ClassLoader cl = null;
	    // The class object is cached in a static field and found through Class.forName.
	    if (ownClass == null) { ownClass = loadClass("com.obnonor.protocol.ProtocolExecutorManager"); }
	    cl = ownClass.getClassLoader();
	    InputStream propsTemp = cl.getResourceAsStream(PROPERTIES_PATH);
	    Properties props = new Properties();
	    try {
	    	// When the resource is missing, the executor map stays empty, so every command then
	    	// counts as unregistered.
	    	if (propsTemp != null) {
		    	props.load(propsTemp);
		    	loadCommands(props);
	    	}
        } catch(IOException exc) {
        	// A read failure is logged and not rethrown, and the manager is still created, with no
        	// commands.
        	getLogger().exception("An IOException occured when reading the ProtocolExecutorManager.properties file.", exc);
        }
    }


    /**
     * Executes a <code>ProtocolCommand</code>, by dispatching the command
     * to the <code>ProtocolExecutor</code> registered for the local name
     * of the command.
     * @param command  command request
     * @param db datasets
     * @exception ClientProtocolException
     * @exception ParserException 
     * <p>
     */
    public void executeCommand(Element command, DocumentRegistry db) throws ClientProtocolException, ParserException {
        // Unregistered or null commands throw IllegalArgumentException rather than
        // ClientProtocolException.
        if (!isCommandRegistered(command)) {
            throw new IllegalArgumentException("The command supplied is not valid");
        }
       
        ProtocolExecutor executor = (ProtocolExecutor) executors.get(command.getLocalName());
        // Checked exceptions from the executor reach the caller unchanged.
        executor.executeCommand(command, db);
    }

    /**
     * Determines if the local name of the given command has an
     * executor registered for it.
     * @param cmd command request
     */
    public boolean isCommandRegistered(Element cmd) {
        if (cmd == null) { return false; }
        return executors.get(cmd.getLocalName()) != null; 
    }


    /**
     * @return Log
     */
    private Log getLogger() {
        return LogFactory.getLog("ProtocolExecutorManager");
    }

    /**
     * @param props properties
     */
    private void loadCommands(Properties props) {
        // The value is a comma-separated list of entries, each a command name and a class name
        // separated by spaces, such as register-document
        // com.obnonor.protocol.ClientProtocolExecutor.
        String cmdTemp = props.getProperty("ProtocolExecutorManager.commands");
        StringTokenizer cmds = new StringTokenizer(cmdTemp, ",");
        
        while (cmds.hasMoreTokens()) {
        	StringTokenizer cmdParts = new StringTokenizer(cmds.nextToken().trim(), " ");
        	String cmd = null;
        	String className = null;
            // The first non-empty token becomes the command and the second the class name; any
            // further tokens are ignored, and an entry with only a name leaves className null.
            while (cmdParts.hasMoreTokens()) {
                String part = cmdParts.nextToken().trim();
                if ("".equals(part)) { continue; }
                if (cmd != null) {
                    className = part;
                    break;
                }
                cmd = part;
            }

            // On a duplicate name the earlier entry stays and an error is logged.
            if (executors.get(cmd) != null) {
                getLogger().error("The handler for namespace " + cmd + " is defined twice, the first one will take precedance.");
            } else {
                ProtocolExecutor pe = createExecutor(className);
                executors.put(cmd, pe);
            }
        }
    }

    /**
     * @param className class name
     */
    private ProtocolExecutor createExecutor(String className) {

        // Returns the instance already made for this class, whichever command first caused it to
        // be created.
        if (loadedExecutors.containsKey(className)) {
            return (ProtocolExecutor)loadedExecutors.get(className);
        }

    	Class refClass = null;
    	// Executor classes are loaded through the class loader of NamespaceHandlerManager; when
    	// that loader is null, as it is for bootstrap classes, Class.forName is used instead.
    	if (namespaceHandlerClass == null) { namespaceHandlerClass = loadClass("com.obnonor.xml.NamespaceHandlerManager"); }
        ClassLoader loader = namespaceHandlerClass.getClassLoader();

        try {
        	if (loader == null) { refClass = Class.forName(className); }
        	else { refClass = loader.loadClass(className); }
        }
        catch(ClassNotFoundException exc) {
            // A class that cannot be loaded is logged and yields null.
            getLogger().exception("Could not load class: " + className, exc);
            return null;
        }


        ProtocolExecutor pe;

        try {
	        // getMethod finds only a public getInstance with no parameters, and invoking it with a
	        // null target works only when that method is static.
	        Method instanceMethod = refClass.getMethod("getInstance", null);
	        Object result = instanceMethod.invoke(null,null);
	        
	        // A result of any other type is logged as an error and rejected.
	        if (result != null && !(result instanceof ProtocolExecutor)) {
	            getLogger().error("The class " + className + " must be an " + "instance of ProtocolExecutor");
	            return null;
	        } else {
	            pe = (ProtocolExecutor)result;
		        loadedExecutors.put(className, pe);
	            return pe;
	        }
        }
        catch(NoSuchMethodException e) {
        	//do nothing, getInstance() isn't on the class
        }
        catch(SecurityException exc) {
        	// Each reflection failure is only logged, and control falls through to the constructor
        	// attempt below.
        	getLogger().exception("An error occured while accessing the getInstance( ) method of " + className, exc);
        }
        catch(IllegalArgumentException exc) {
        	getLogger().exception("An error occured while invoking getInstance( ) on the protocol executor " + className, exc);
        }
        catch(InvocationTargetException exc) {
        	getLogger().exception("An error occured while invoking getInstance( ) on the protocol executor " + className, exc);
        }
        catch(IllegalAccessException exc) {
        	getLogger().exception("An error occured while invoking getInstance( ) on the protocol executor" + className, exc);
        }
        
        //if it got to here, then getInstance could not be used, call the no-arg constructor instead
        try {
	        // Fallback to a public no-arg constructor, as ClientProtocolExecutor has; the result
	        // is type-checked and cached the same way.
	        Object result = refClass.newInstance();
	        
	        if (result != null && !(result instanceof ProtocolExecutor)) {
	            getLogger().error("The class " + className + " must be an " + "instance of ProtocolExecutor");
	            return null;
	        }  else {
	            pe = (ProtocolExecutor)result;
		        loadedExecutors.put(className, pe);
	            return pe;
	        }
        }
        catch(InstantiationException exc) {
        	getLogger().exception("An error occured while trying to instantiate the protocol executor using the no-arg constructor of the class " + 
        			className, exc);
        }
        catch(IllegalAccessException exc) {
        	getLogger().exception("An error occured while trying to instantiate the protocol executor using the no-arg constructor of the class " + 
        			className, exc);
        }
        
        // Reached when both creation routes failed; the caller then receives null.
        return null;
    }

    /**
     * Lazily filled class references shared by all instances, set on first use by the constructor
     * and by createExecutor.
     */
    static Class ownClass;
	static Class namespaceHandlerClass;

    /**
     * @param name class name
     */
    static Class loadClass(String name) {
        try {
        	// A missing class becomes NoClassDefFoundError, an Error that callers in this class do
        	// not catch.
        	return Class.forName(name);
        }
        catch(ClassNotFoundException e) {
        	throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
