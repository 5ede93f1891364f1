package com.obnonor.client;

import java.applet.Applet;
import java.lang.reflect.Method;

/**
 * Calls JavaScript functions of the page that holds the applet, through the
 * browser's netscape.javascript.JSObject (looked up by name; without a browser
 * there is none and a call fails).
 */
public class JavascriptService
{
    private final Applet applet;

    public JavascriptService(Applet applet)
    {
        this.applet = applet;
    }

    public Object call(String function, Object[] args) throws Exception
    {
        Class jsObject = Class.forName("netscape.javascript.JSObject");
        Method getWindow = jsObject.getMethod("getWindow", new Class[] {Applet.class});
        Object window = getWindow.invoke(null, new Object[] {applet});
        Method call = jsObject.getMethod("call", new Class[] {String.class, Object[].class});
        return call.invoke(window, new Object[] {function, args});
    }
}
