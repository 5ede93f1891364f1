package com.obnonor.xml;

import com.obnonor.util.Utils;

/**
 * Holds the type of the application (XAL or NXML) and tells apart
 * ui elements and ui namespaces.
 */
public class AppType
	implements NamespaceConstants
{
	/**
	 * Both constants are interned so they can be compared with ==. Any string checked against them
	 * must be interned first, as the methods below do.
	 */
	public static final String APP_XAL = "XAL".intern();
	public static final String APP_NXML = "NXML".intern();

	public static final String TAG_XAL = "xal".intern();
	public static final String TAG_NXML = "nxml".intern();
	public static final String TAG_UI = "ui".intern();

	private static String applicationType = null;

	/**
	 * Sets the application type.  Any value other than "XAL" selects NXML.
	 */
	public static void setApplicationType(String applicationType)
	{
		if (applicationType != null)
		{
			// Interning the argument lets == match the constant. The match is case sensitive, so
			// "xal" in lower case selects NXML.
			if (APP_XAL == applicationType.intern())
			{
				AppType.applicationType = APP_XAL;
			}
			else
			{
				// If it's not explicitly noted that the app_type is xal, then it must be nxml, right?
				AppType.applicationType = APP_NXML;
			}
		}
		else
		{
			// If it's not explicitly noted that the app_type is xal, then it must be nxml, right?
			AppType.applicationType = APP_NXML;
		}
	}

	/**
	 * Returns the application type.  If none was set, it is read from the
	 * client configuration when not running on the client, and defaults to NXML.
	 * The value is cached once found.
	 */
	public static String getApplicationType()
	{
		// Once found, the value is cached and never re-read. A later configuration change only
		// takes effect through setApplicationType.
		if (applicationType != null)
		{
			// This means we already got it and we can just return it right now.
			return applicationType;
		}
		else
		{
			// The configuration is consulted only off the client. On the client, an unset type
			// falls straight through to NXML.
			if (Utils.isRunningOnClient() == false)
			{
				applicationType = Utils.getClientConfigString("/client-app/launch-configuration/application-type");
			}
			// If we're still null (No-one has yet called setApplicationType, at some point prior,
			// and the configuration did not provide it), then it must be nxml.
			if (applicationType == null)
			{
				applicationType = APP_NXML;
			}
		}
		return applicationType;
	}

	/**
	 * Lets us know whether the application is of the XAL type.
	 */
	public static boolean isXalType()
	{
		return (getApplicationType().intern() == APP_XAL);
	}

	/**
	 * Lets us know whether the application is of the NXML type.
	 */
	public static boolean isNxmlType()
	{
		return (getApplicationType().intern() == APP_NXML);
	}

	/**
	 * True only for an element with no namespace and local name "nxml". An nxml element in any
	 * namespace, even a ui one, does not count.
	 */
	public static boolean isNxmlElement(Element potentialElement)
	{
		boolean result = false;
		if (potentialElement != null)
		{
			String namespace = potentialElement.getNamespaceUri();
			String localName = potentialElement.getLocalName();

			if (namespace == null
				&& localName.intern() == TAG_NXML)
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * An xal element counts with no namespace or with one of the ui namespaces. Any other
	 * namespace rejects it.
	 */
	public static boolean isXalElement(Element potentialElement)
	{
		boolean result = false;
		if (potentialElement != null)
		{
			String namespace = potentialElement.getNamespaceUri();
			String localName = potentialElement.getLocalName();

			if (localName.intern() == TAG_XAL)
			{
				if (namespace != null)
				{
					if (isUiNamespace(namespace) == true)
					{
						result = true;
					}
				}
				else
				{
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 *
	 * @return Tag name, either "xal" or "nxml", depending on app type.
	 */
	public static String getUiTagName()
	{
		String result = TAG_NXML;

		if (isXalType())
		{
			result = TAG_XAL;
		}

		return result;
	}

	/**
     * Determines whether the Element is a ui element, that is whether it has
     * no namespace or one of the ui namespaces:<br>"http://openxal.org/ui"<br>"http://openxal.org/ui/java"<br>"http://openxal.org/ui/html"
     * @param potentialElement The element which needs to be determined as to if it is a ui
     * element or not.
     * @return True if the element is a ui element, and false if it isn't.
     */
    public static boolean isUiElement(Element potentialElement)
    {

        return hasUiNamespace(potentialElement);

    }
    

    /**
     * Determines whether the Element has no namespace or one of the ui namespaces:
     * <br>"http://openxal.org/ui"<br>"http://openxal.org/ui/java"<br>"http://openxal.org/ui/html"
     * @param potentialElement The element which needs to be determined as to if it is a ui
     * element or not.
     * @return True if the element has a valid ui namespace.
     */
    public static boolean hasUiNamespace(Element potentialElement)
    {
        // check for either no namespace, or a known namespace

        boolean result = false;

		// Unlike isXalElement, there is no null check here, so the element must not be null.
		String namespace = potentialElement.getNamespaceUri();

        if (namespace != null)
        {
	        if (isUiNamespace(namespace) == true)
	        {
	            result = true;
	        }
		}
		else
		{
		    result = true;
		}

        return result;
    }

    protected static boolean isUiNamespace(String namespace)
    {
        boolean result = false;

        // Interning lets == match the string literals below, which the language interns.
        String namespaceInterned = namespace.intern();

        if (namespaceInterned == "http://openxal.org/ui"
        	|| namespaceInterned == "http://openxal.org/ui/java"
        	|| namespaceInterned == "http://openxal.org/ui/html")
        {
            result = true;
        }

        return result;
    }

	public static boolean isXalOrNxmlElement(Element potentialElement)
	{
		boolean result = false;

		if (isXalElement(potentialElement) == true
			|| isNxmlElement(potentialElement) == true)
		{
			result = true;
		}

		return result;
	}

	/**
	 *
	 * @return The open tag in the form "&lt;xal&gt;" or "&lt;nxml&gt;", with no namespace or
	 * prefix.
	 */
	public static String getOpenTag()
	{
		// The tag follows the current application type, so its value can change after
		// setApplicationType is called.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<");

		if (isXalType())
		{
			buffer.append(TAG_XAL);
		}
		else
		{
			buffer.append(TAG_NXML);
		}

		buffer.append(">");

		return buffer.toString();
	}

	/**
	 *
	 * @return The close tag in the form "&lt;/xal&gt;" or "&lt;/nxml&gt;", with no namespace or
	 * prefix.
	 */
	public static String getCloseTag()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("</");

		if (isXalType())
		{
			buffer.append(TAG_XAL);
		}
		else
		{
			buffer.append(TAG_NXML);
		}

		buffer.append(">");

		return buffer.toString();
	}
}
