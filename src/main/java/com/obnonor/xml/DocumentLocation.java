package com.obnonor.xml;

/**
 * Where a registered document lives. Compared with <code>==</code>;
 * {@link #LOCAL} stands for {@link #CLIENT} and {@link #REMOTE} for {@link #SERVER}.
 */
public final class DocumentLocation
{
    public static final DocumentLocation CLIENT = new DocumentLocation("client");
    public static final DocumentLocation SERVER = new DocumentLocation("server");
    public static final DocumentLocation CLIENT_AND_SERVER_SHARED = new DocumentLocation("clientAndServerShared");
    public static final DocumentLocation LOCAL = new DocumentLocation("local");
    public static final DocumentLocation REMOTE = new DocumentLocation("remote");

    private final String name;

    private DocumentLocation(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
