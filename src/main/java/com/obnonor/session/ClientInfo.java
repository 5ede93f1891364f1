/*
 * Builds the client-info element from the given user agent and from the JVM version, OS name and
 * default locale, which are read each time toXml is called. An attribute whose value is null is
 * left out.
 */
package com.obnonor.session;

import com.obnonor.util.XmlUtils;

/**
 * Describes the client to the server when a session is created.
 */
public class ClientInfo
{
    private String userAgent;

    public ClientInfo(String userAgent)
    {
        this.userAgent = userAgent;
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    /**
     * Returns the <code>client-info</code> element sent inside create-session.
     */
    public String toXml()
    {
        StringBuffer sb = new StringBuffer("<client-info");
        attribute(sb, "user-agent", userAgent);
        attribute(sb, "java-version", System.getProperty("java.version"));
        attribute(sb, "os", System.getProperty("os.name"));
        attribute(sb, "locale", java.util.Locale.getDefault().toString());
        return sb.append("/>").toString();
    }

    private static void attribute(StringBuffer sb, String name, String value)
    {
        // A null value drops the whole attribute, for example when a system property is unset; any
        // other value is escaped and quoted as name="value".
        if (value != null)
            sb.append(' ').append(name).append("=\"").append(XmlUtils.encode(value)).append('"');
    }
}
