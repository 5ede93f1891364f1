/*
 * Holds the namespace URI strings that element namespaces are compared with. Include and macro
 * each have two URIs under different roots. The other constants cover the UI and its Java and HTML
 * variants, update instructions, protocol messages, reliable messaging and nxml.
 */
package com.obnonor.xml;

/**
 * The namespace URIs the client knows.
 */
public interface NamespaceConstants
{
    public static final String XAL_UI_NAMESPACE = "http://openxal.org/ui";
    public static final String XAL_JAVA_NAMESPACE = "http://openxal.org/ui/java";
    public static final String XAL_HTML_NAMESPACE = "http://openxal.org/ui/html";
    public static final String XINCLUDE_NAMESPACE = "http://obnonor.com/xinclude";
    public static final String XAL_XINCLUDE_NAMESPACE = "http://openxal.org/core/xinclude";
    public static final String MACRO_NAMESPACE = "http://obnonor.com/macro";
    public static final String XAL_MACRO_NAMESPACE = "http://openxal.org/core/macro";
    public static final String XUPDATE_NAMESPACE = "http://obnonor.com/xupdate";
    public static final String PROTOCOL_NAMESPACE = "http://obnonor.com/protocol";
    public static final String RELIABLE_MESSAGING_NAMESPACE = "http://obnonor.com/reliableMessaging";
    public static final String NXML_NAMESPACE = "http://obnonor.com/nxml";
}
