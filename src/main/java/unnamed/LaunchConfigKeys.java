/*
 * Defines the string keys of the launch configuration: slash-separated paths built by joining a
 * section path with a leaf name, plus flat option names. A static table maps a subset of these
 * keys to the property names used elsewhere, and toPropertyName looks them up; a key without an
 * entry yields null.
 */
package unnamed;

import java.util.Hashtable;

public class LaunchConfigKeys
{




	/**
	 * Progress-handler keys share the prefix launch-configuration/launch-ui/progress-handler, so
	 * this one reads launch-configuration/launch-ui/progress-handler/background-color. Each of
	 * these is mapped in the static block to a launch-ui- property name.
	 */
	public static final String progressBgColor			="launch-configuration/launch-ui/progress-handler" + "/background-color".intern();
	public static final String progressBarColor			="launch-configuration/launch-ui/progress-handler" + "/bar-color".intern();
	public static final String progressImagePath 		="launch-configuration/launch-ui/progress-handler" + "/image-path".intern();
	public static final String progressBarImagePath 	="launch-configuration/launch-ui/progress-handler" + "/bar-image-path".intern();
	public static final String progressTitle			="launch-configuration/launch-ui/progress-handler" + "/title".intern();
	public static final String progressVersion 			="launch-configuration/launch-ui/progress-handler" + "/version".intern();
	public static final String progressDisplay 			="launch-configuration/launch-ui/progress-handler" + "/display".intern();
	public static final String progressAlign 			="launch-configuration/launch-ui/progress-handler" + "/align".intern();
	public static final String progressFontFace			="launch-configuration/launch-ui/progress-handler" + "/fontface".intern();
	public static final String progressShowUnknownVmStatus ="launch-configuration/launch-ui/progress-handler" + "/show-unknown-vm-status".intern();

	   /**
	    * Parent path of every launch requirement. The keys below append their leaf to it, so
	    * jvmVersionInclude reads launch-configuration/launch-requirements/jvm-version/include.
	    */
	   public static final String launchRequirements 			= "launch-configuration" + "/launch-requirements".intern();

	/**
	 * The jvm-version, jvm-vendor and user-agent groups each have an include and an exclude key.
	 * Only those leaves are mapped, not the group paths themselves.
	 */
	public static final String jvmVersion 						= launchRequirements +"/jvm-version".intern();
	public static final String jvmVersionInclude 		= jvmVersion + "/include".intern();
	public static final String jvmVersionExclude 		= jvmVersion + "/exclude".intern();

	public static final String jvmVendor 						= launchRequirements + "/jvm-vendor".intern();
	public static final String jvmVendorInclude 		= jvmVendor + "/include".intern();
	public static final String jvmVendorExclude 		= jvmVendor + "/exclude".intern();

	public static final String userAgent		 			= launchRequirements + "/user-agent".intern();
	public static final String userAgentInclude			= userAgent + "/include".intern();
	public static final String userAgentExclude			= userAgent + "/exclude".intern();

	/**
	 * Only the width and height leaves under this path are mapped, to
	 * launch-requirements-minimum-width and launch-requirements-minimum-height.
	 */
	public static final String minimumScreenResolution 	= launchRequirements + "/minimum-screen-resolution".intern();

	public static final String minimumWidth 			= minimumScreenResolution + "/width".intern();
	public static final String minimumHeight 			= minimumScreenResolution + "/height".intern();

	public static final String errorPage 				= launchRequirements + "/error-page".intern();

	/**
	 * Error-page keys sit under launch-configuration/launch-error-pages. For example,
	 * launch-configuration/launch-error-pages/buggy-vm maps to errorBuggyVM.
	 */
	public static final String launchErrorPages 		= "launch-configuration" + "/launch-error-pages".intern();


	public static final String buggyVmError 			= launchErrorPages + "/buggy-vm".intern();
	public static final String badVmError 				= launchErrorPages + "/bad-vm".intern();
	public static final String loadingTimedOut 			= launchErrorPages + "/loading-timed-out".intern();
	public static final String loadingFailed 			= launchErrorPages + "/loading-failed".intern();
	public static final String startingFailed 			= launchErrorPages + "/starting-failed".intern();
	public static final String deleteNoCabCookie 		= launchErrorPages + "/delete-no-cab-cookie".intern();


	/**
	 * Keys from here on are flat, with no path prefix. In this group only the anti-alias,
	 * HTTP-compatibility, debug-keys and wait-cursor keys have a mapping, so toPropertyName
	 * returns null for the others.
	 */
	public static final String keepLastClientEvent				=	"keep-last-client-event".intern();
	public static final String javascriptBrowserOpenEnabled		=	"javascript-browser-open-enabled".intern();
	public static final String windowsStyleRestore				=	"windows-style-restore".intern();
	public static final String ignoreScrollWheelEventOnDisabled = "ignore-scrollWheelEvent-on-disabled".intern();
	public static final String synchronizeObnonorServerRequests = "synchronize-obnonor-server-requests".intern();
	public static final String openPushWithoutProtocol 			= "open-push-without-protocol".intern();
	public static final String antiAliasMinimumFontSize			= "anti-alias-minimum-font-size".intern();
	public static final String isHttpRequest40Compatible		= "is-http-request-4_0-compatible".intern();
	public static final String debugKeysEnabled					= "debug-keys-enabled".intern();
	public static final String displayWaitCursorForMcoCalls		= "display-wait-cursor-for-mco-calls".intern();



	/**
	 * All four of these are mapped to camel-case property names; for example,
	 * ensure-pre-4-dot-2-macro-compatibility maps to ensurePreFourDotTwoMacroCompatibility.
	 */
	public static final String ensurePre42McoStringArgumentCompatibility = "ensure-pre-4-dot-2-mco-string-argument-compatibility".intern();
	public static final String ensurePre42MacroCompatibility			 = "ensure-pre-4-dot-2-macro-compatibility".intern();
	public static final String ensurePre42ResolutionSyntaxCompatibility	 = "ensure-pre-4-dot-2-resolution-syntax-compatibility".intern();
	public static final String mouseDownStateChangeCompatibility		 = "ensure-pre-bugfix-table-statechange-behavior-onmousedown".intern();
	/**
	 * None of the keys from here to the end of the constants has a mapping, so toPropertyName
	 * returns null for each of them.
	 */
	public static final String userAgentProperty 						 = "useragent".intern();
	public static final String cabBase                                   = "cabbase".intern();

	public static final String server 									 = "server".intern();


	public static final String appContext 			                     = "appcontext".intern();
	public static final String allowSessionTimeoutDialog			    = "allowSessionTimeoutDialog".intern();
	public static final String offlineMode			    				= "offlineMode".intern();
    public static final String logFile                                 = "logFile".intern();
    public static final String headless                                 = "headless".intern();

	public static final String applicationType							= "application-type".intern();

	public static final String testIdsGenerateUnique					= "test-ids-generate-unique".intern();
	public static final String testIdsShowAncestors						= "test-ids-show-ancestors".intern();

	public static final String tabToRadioGroups							= "tab-to-radio-groups".intern();

	public static final String dialogBufferEnable						= "dialog-buffer-enable".intern();
	public static final String tooltipLinebreakEnable					= "tooltip-linebreak-enable".intern();
	public static final String adjustRowHeightEnable					= "adjust-row-height-enable".intern();
	public static final String TREE_MODE_PARAM						= "tree-mode".intern();


	// maps configuration keys to property names
	private static Hashtable propertyMappings = new Hashtable();
	/**
	 * The table is filled once, when the class initializes. Every key put here is distinct, so no
	 * entry overwrites another.
	 */
	static
	{
		// These literal keys have no constant of their own, so a caller must pass exactly the same
		// text to find them.
		propertyMappings.put("launch-configuration/initial-page", "initialPage");
		propertyMappings.put("launch-configuration/display-unknown-vm-in-status", "displayUnknownVmInStatus");
		propertyMappings.put("launch-configuration/applet-load-timeout", "timeout");
		// The progress-handler section path has its own mapping, separate from its leaf keys.
		propertyMappings.put("launch-configuration/launch-ui/progress-handler", "launch-ui-progress-handler");
		propertyMappings.put(	progressBgColor	, "launch-ui-bgcolor");
		propertyMappings.put(	progressBarColor	, "launch-ui-barcolor");
		propertyMappings.put(	progressImagePath , "launch-ui-image-path");
		propertyMappings.put(	progressBarImagePath , "launch-ui-bar-image-path");
		propertyMappings.put(	progressTitle	, "launch-ui-title");
		propertyMappings.put(	progressVersion	  , "launch-ui-version");
		propertyMappings.put(	progressDisplay , 	"launch-ui-display");
		propertyMappings.put(	progressAlign	, "launch-ui-align");
		propertyMappings.put(	progressFontFace	, "launch-ui-fontface");
		propertyMappings.put(	progressShowUnknownVmStatus	, "launch-ui-show-unknown-vm-status");
		// Values ending in a hyphen are stored and returned exactly as written, hyphen included.
		propertyMappings.put(	jvmVersionInclude	, "launch-requirements-jvm-version-include-");
		propertyMappings.put(	jvmVersionExclude	, "launch-requirements-jvm-version-exclude-");
		propertyMappings.put(	jvmVendorInclude	, "launch-requirements-jvm-vendor-include-");
		propertyMappings.put(	jvmVendorExclude	, "launch-requirements-jvm-vendor-exclude-");
		propertyMappings.put(	userAgentInclude	, "launch-requirements-user-agent-include-");
		propertyMappings.put(	userAgentExclude	, "launch-requirements-user-agent-exclude-");
		propertyMappings.put(	minimumWidth	, "launch-requirements-minimum-width");
		propertyMappings.put(	minimumHeight	, "launch-requirements-minimum-height");
		propertyMappings.put(	errorPage	, "launch-requirements-error-page");

		// Keys from sections outside launch-configuration, such as image-draw-policy,
		// client-tag-mappings, style-sheets and exception-handlers, appear only here as literals.
		propertyMappings.put("image-draw-policy/upscale-quality", "upscale-quality");
		propertyMappings.put("image-draw-policy/downscale-quality", "downscale-quality");

		propertyMappings.put(	 buggyVmError , "errorBuggyVM");
		propertyMappings.put(	 badVmError   , "errorBadVM");
		propertyMappings.put(	 loadingTimedOut , "errorLoadingTimedout");
		propertyMappings.put(	 loadingFailed, "errorLoadingFailed");
		propertyMappings.put(	 startingFailed , "errorStartingFailed");
		propertyMappings.put(	 deleteNoCabCookie , "deleteNocabCookie");

		propertyMappings.put(	"client-tag-mappings/tag-map-file" , "tag-map-file-");
		propertyMappings.put(	"style-sheets/default-style-sheet" , "default-style-sheet" );
		propertyMappings.put(	"style-sheets/style-sheet" , "style-sheet-");
		propertyMappings.put(	"exception-handlers/exception-handler" , "exception-handler-");

		// Three of these map to a property name identical to the key; isHttpRequest40Compatible
		// maps instead to enableHttpRequestMethodCompatible.
		propertyMappings.put(	antiAliasMinimumFontSize,		 "anti-alias-minimum-font-size");
		propertyMappings.put(	isHttpRequest40Compatible,		 "enableHttpRequestMethodCompatible");
		propertyMappings.put(	debugKeysEnabled, 				 "debug-keys-enabled");
		propertyMappings.put(	displayWaitCursorForMcoCalls,	 "display-wait-cursor-for-mco-calls");
		propertyMappings.put(   ensurePre42McoStringArgumentCompatibility, "ensurePreFourDotTwoMcoStringArgumentCompatibility");
		propertyMappings.put(	ensurePre42MacroCompatibility, 			   "ensurePreFourDotTwoMacroCompatibility");
		propertyMappings.put(	ensurePre42ResolutionSyntaxCompatibility,  "ensurePreFourDotTwoResolutionSyntaxCompatibility");
		propertyMappings.put(   mouseDownStateChangeCompatibility		,  "ensurePreBugFixTableStateChangeBehaviorOnMouseDown");
	}

	/**
	 * The lookup goes by Hashtable equality, so any string equal to a key works whether or not it
	 * is interned. An unknown key returns null, and a null argument throws NullPointerException.
	 * Example: toPropertyName(minimumWidth) returns launch-requirements-minimum-width.
	 */
	public static String toPropertyName(String launchKey)
	{
		return (String)propertyMappings.get(launchKey);
	}
}
