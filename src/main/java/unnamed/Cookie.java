package unnamed;

/**
 * One cookie set by the server. Its domain is the URL prefix (server and path)
 * for which it is sent back, as {@link CookieParser} works it out.
 */
class Cookie {
    private String name;
    private String value;
    private String domain;
    private String path = "";
    private long maxAge = -1;
    private long expires = 0;
    private final long created = System.currentTimeMillis();

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** Returns the path attribute, or "" when the server gave none. */
    public String getPath() {
        return path;
    }

    /** Sets the lifetime in seconds from now. */
    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    /** Sets the expiry time in milliseconds. */
    public void setExpires(long expires) {
        this.expires = expires;
    }

    public boolean isExpired() {
        long now = System.currentTimeMillis();
        if (maxAge >= 0 && now >= created + maxAge * 1000) {
            return true;
        }
        return expires > 0 && now >= expires;
    }

    /** Tells whether the cookie is sent with a request to the URL. */
    public boolean matches(String url) {
        return domain == null || (url != null && url.toLowerCase().startsWith(domain.toLowerCase()));
    }

    /** Appends "name=value; " as in a Cookie header. */
    public void appendTo(StringBuffer sb) {
        sb.append(name).append('=').append(value == null ? "" : value).append("; ");
    }

    /** Cookies are the same when name and domain are (a new value replaces the old one). */
    public boolean equals(Object o) {
        if (!(o instanceof Cookie)) {
            return false;
        }
        Cookie other = (Cookie) o;
        return same(name, other.name) && same(domain, other.domain);
    }

    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
