package com.obnonor.util;

/**
 * Miscellaneous helpers.
 */
public class Utils
{
    /**
     * True: this code base is the client.
     */
    public static boolean isRunningOnClient()
    {
        return true;
    }

    /**
     * Returns a value of the server's client configuration. The client has no
     * such configuration, so this returns null.
     */
    public static String getClientConfigString(String xpath)
    {
        return null;
    }

    /**
     * Returns the class name of an object without its package.
     */
    public static String getClassName(Object o)
    {
        if (o == null)
            return "null";
        String name = o.getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * Loads a class by name, or returns null if it cannot be loaded.
     */
    public static Class getClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            LogFactory.getLog("Utils").exception("Could not load class: " + className, e);
        }
        catch (LinkageError e)
        {
            LogFactory.getLog("Utils").exception("Could not load class: " + className, e);
        }
        return null;
    }
}
