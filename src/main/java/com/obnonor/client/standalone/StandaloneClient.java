/*
 * Launches the client as a desktop program. Command-line pairs such as -server value are parsed
 * into one static parameter table and checked for either a server launch or an offline launch with
 * an initial page, then handed to a ClientPanel. Unless headless, the panel sits in an AWT Frame
 * that gets an optional splash screen, a size and position from parameters, and a close listener.
 * Callers construct first, which initializes the panel, then call start, which starts it, shows
 * the frame and returns a startup code, destroying the panel when the license is invalid.
 */
package com.obnonor.client.standalone;

import com.obnonor.client.ClientSession;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.util.PlatformInfo;
import com.obnonor.util.ResourceDictionary;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import unnamed.AttributeNames;
import unnamed.ClientDisplayService;
import unnamed.LaunchConfigKeys;

public class StandaloneClient {

    ClientPanel _clientPanel;

    /**
     * Static, so every instance shares one table; initParameters fills it only while it is empty,
     * so a second client in the same JVM reuses the first arguments.
     */
    private static Hashtable _params = new Hashtable();

    /**
     * These constants are keys looked up through ResourceDictionary for localized console
     * messages, not the message text itself.
     */
    private static final String RES_APPLICATION_IS_OFFLINE = "applicationIsOffline";
    
    private static final String ERR_CANT_LAUNCH_APP = "cantLaunchApp";

    private static final String ERR_CANT_MISSING_PARAM = "cantLaunchDueToMissingParam";
    
    private static final String MSG_CANT_MISSING_PARAM = "msgCantLaunchDueToMissingParam";

    private static final String MSG_OBNONOR_USAGE = "msgObnonorSampleUsage";
    
    private static final String MSG_PARAMS_START_WITH_DASH = "paramsStartWithDash";

    public static void main(String[] args) {
        new StandaloneClient(args).start();
    }

    public StandaloneClient(String[] args) {
        // Must run first, because validation and the headless test read only the table, not args.
        initParameters(args);

        if (!validateParameters(args)) {
            throw new IllegalArgumentException("Invalid parameters");
        }
        
        // Any value other than the exact string "true", including no value, builds a window;
        // headless runs leave _frame null, which every later frame step tests.
        if (!"true".equals(_params.get(LaunchConfigKeys.headless))) {
        	_frame  = new Frame();
        	showSplashScreen(_frame, _params);
        	_frame.setLayout(new BorderLayout());
        }
        
        // The panel joins the frame before init() and layout is redone after it, so the frame lays
        // out the panel in its initialized state.
        _clientPanel = ClientPanel.instance(null, _params);

        if (_frame != null) {
	        _frame.add(_clientPanel, BorderLayout.CENTER);
        }
       
        _clientPanel.init();

        if (_frame != null) {
	        _clientPanel.invalidate();
	        _frame.validate();
        }
    }

    /**
     * Codes returned by start().
     */
    public static final int STARTUP_OK = 0;
    
    public static final int STARTUP_ALREADY_STARTED = 1;
    
    public static final int STARTUP_INVALID_LICENSE = 2;
    
    private boolean _isStarted = false;
    
    /**
     * Field initializers run before the constructor body even though this is declared later, so
     * the constructor's assignment is not overwritten.
     */
    private Frame _frame = null;
    
    public int start() {
    	// A second call returns STARTUP_ALREADY_STARTED without touching the panel; the flag also
    	// stays set after a license failure, so a retry does not restart the destroyed panel.
    	if (_isStarted) {
    		return STARTUP_ALREADY_STARTED;
    	} else {
    		_clientPanel.start();
    		_isStarted = true;
    	}
    	
        if (_frame != null) {
        	int width = 600;
        	int height = 400;
        	int x = 50;
        	int y = 50;
        	
			// A missing or non-numeric value makes parseInt throw and keeps the default; for
			// example width 800 with no height gives an 800 by 400 frame at 50,50.
			try { width = Integer.parseInt(_clientPanel.getParameter("width")); } catch (Exception e) { }
        	try { height = Integer.parseInt(_clientPanel.getParameter("height")); } catch (Exception e) { }
        	
       		try { x = Integer.parseInt(_clientPanel.getParameter("x")); } catch (Exception e) { }
       		try { y = Integer.parseInt(_clientPanel.getParameter("y")); } catch (Exception e) { }

    		_frame.setSize(width, height);
    		_frame.setLocation(x, y);
    		
    		// Maximizing runs after the explicit size and location, so if it fails the parameter
    		// geometry stays in effect.
    		if ("true".equals(_clientPanel.getParameter(AttributeNames.MAXIMIZED))) {
    			maximizeFrame(_frame);
    		}
    		
	        _frame.show();
	        _frame.addWindowListener(new StandaloneClientClosure(this));
        }
        
        // Check for valid license before returning
        if (((ClientDisplayService) getClientSession().getDisplayService()).isLicenseInvalid()) {
        	// Only the panel is destroyed; the frame stays as shown.
        	destroy();
        	return STARTUP_INVALID_LICENSE;
        } else {
        	return STARTUP_OK;
        }
    }
    
    public ClientSession getClientSession() {
    	return _clientPanel.getClientSession();
    }
    
    public void destroy() {
        _clientPanel.destroy();
    }
    
    ClientPanel getClientPanel() {
        return _clientPanel;
    }
    
    private static void maximizeFrame(Frame frame) {
    	// setExtendedState and MAXIMIZED_BOTH are reached by reflection, so older class libraries
    	// need not have them; any failure is printed and the frame keeps its size.
    	if (PlatformInfo.isJvm14() || (PlatformInfo.isJvm15Plus())) {
    		try {
    			// If running on JVM 1.4 or higher.
	    		Method m = frame.getClass().getMethod("setExtendedState", new Class[] { Integer.TYPE });
	    		Field f = frame.getClass().getField("MAXIMIZED_BOTH");
	    			
	    		m.invoke(frame, new Object[] { f.get(frame) });
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	} else {
    		// Older runtimes get the effect by hand: the frame covers the whole screen from the
    		// top-left corner.
    		final Toolkit toolkit = Toolkit.getDefaultToolkit();
    		Dimension frameSize = toolkit.getScreenSize();
    			
    		frame.setLocation(0, 0);
    		frame.setSize(frameSize);
    	}
    }
    
    // Shows the splash screen, if one is configured
    private static void showSplashScreen(Frame frame, Hashtable params) {
    	String splashUrl = (String) params.get("splash");
    	// Kept when splashTime is absent, parses to null or a non-positive value, or throws
    	// NumberFormatException.
    	long splashTime = 500;
    	
    	try {
	    	String splashTimeStr = (String) params.get("splashTime");
	        	
	       	if (splashTimeStr != null) {
	       		Long splashTimeLong = Configuration.parseInterval(splashTimeStr);
	        		
	       		if (splashTimeLong != null && splashTimeLong.longValue() > 0) {
	       			splashTime = splashTimeLong.longValue();
	       		}
	       	}
       	} catch (NumberFormatException ex) {
       		ex.printStackTrace();
       	}
       	
       	if (splashUrl != null) {
       		if (splashUrl.startsWith("classpath://")) { 
		       		splashUrl = splashUrl.substring("classpath://".length() - 1);
		    }
       		
	       	new Splash(frame, splashUrl, splashTime); 
	    }
    }
    
    private static boolean validateParameters(String[] args) {
        if (_params.get("server") == null || _params.get("appcontext") == null) {
        	// meaning we're launching in a offline mode
        	// we need to check to see if the client-only mode has been set
        	String offlineMode = (String) _params.get("offlineMode");
        	
        	if (offlineMode != null && "clientOnly".equalsIgnoreCase(offlineMode)) {
        		System.out.println(ResourceDictionary.getMessage(RES_APPLICATION_IS_OFFLINE, StandaloneClient.class));
        	} else {
        		String initialPage = (String) _params.get("initialPage");
            	// We're not logging into a online server, but we still have some kind of 
            	// initial page to show.
            	if (initialPage == null || initialPage.toLowerCase().startsWith("classpath://")) {
            	} else {
            		System.out.println(ResourceDictionary.getMessage(ERR_CANT_LAUNCH_APP, StandaloneClient.class));
            		printUsage();
            		throw new RuntimeException("Parameter values are incorrect.");
            	}
        	}
        	
            if (_params.get("initialPage") == null) {
                System.out.println(ResourceDictionary.getMessage(ERR_CANT_MISSING_PARAM, StandaloneClient.class));
                printUsage();
                throw new RuntimeException(ResourceDictionary.getMessage(MSG_CANT_MISSING_PARAM, StandaloneClient.class));
            }
        }
        return true;
    }

	private static void initParameters(String[] args) {
		if (_params.isEmpty()) {
			for (int i = 0; i < args.length; i += 2) {
			    String param = args[i];
			    if (!param.startsWith("-")) {
			        System.out.println("\r\nCan't launch the program due to invalid parameter strings: " + param + "\r\n");
			        printUsage();
			        throw new RuntimeException(ResourceDictionary.getMessage(MSG_PARAMS_START_WITH_DASH, StandaloneClient.class));
			    }
			    param = param.substring(1);
			    String value = args[i+1];
			    
			    _params.put(param, value);
			}
		}
	}
    
    /**
     * Prints the localized heading, then one server and one offline sample command line.
     */
    private static void printUsage() {
        System.out.println(ResourceDictionary.getMessage(MSG_OBNONOR_USAGE, StandaloneClient.class));
        System.out.println("\tjava -classpath ObnonorInstallClient.jar com.obnonor.client.standalone.StandaloneClient -server http://server:port -initialPage java-index.xal -appcontext /MyApp\r\n");
        System.out.println("\r\n\tor\r\n\r\n\tjava -classpath YourApp.jar;ObnonorImages.jar;ObnonorInstallClient.jar com.obnonor.client.standalone.StandaloneClient -initialPage classpath://java-index.xal -offlineMode clientOnly\r\n\r\n");
    }
}
