/*
 * Reads the Set-Cookie header of an HttpResponse into Cookie objects and hands each one to the
 * CookieJar when the jar is enabled. parseResponse checks the URI and finds the header, then
 * parseCookies splits it into cookie strings and runs each through readNameValue, parseAttributes,
 * a name check, resolveDomain, ensureTrailingSlash and store, in that order. The helpers share
 * instance fields as a cursor over the current cookie string, so they depend on being called in
 * that order. The domain stored is a URL prefix built from the response URI and the cookie path,
 * not a bare host name.
 */
package unnamed;

import com.obnonor.client.netservice.HttpResponse;

import java.net.MalformedURLException;
import java.text.ParseException;

class CookieParser {
    private HttpResponse response;
    private CookieJar cookieStore;
    private String uri;
    /**
     * pair, equalsIndex and separatorIndex form the cursor: pair holds the unread rest of the
     * cookie string, equalsIndex its first '=' and separatorIndex its first ';', or its length
     * when it has none.
     */
    private String pair;
    private String domain;
    private String name;
    private String value;
    private int equalsIndex;
    private int separatorIndex;

    public CookieParser(HttpResponse response, CookieJar cookieStore) {
        this.response = response;
        this.cookieStore = cookieStore;
    }

    /**
     * Throws IllegalArgumentException for a URI that is not absolute. Returns false when the
     * response has no header names or no Set-Cookie header, and otherwise returns the result of
     * parseCookies. The URI is kept in uri for resolveDomain.
     */
    public boolean parseResponse() {
        final String url = response.getUri();
        uri = url;
        if(!UrlUtil.isAbsoluteUrl(uri)){
            throw new IllegalArgumentException("response.getUri must return a fully qualified URL.");
        }

        if(response.getHeaderNames() == null){
            return false;
        }

        final String setCookie = findSetCookie();
        if(setCookie == null){
            return false;
        }

        return parseCookies(setCookie);
    }

    /**
     * Returns false at the first cookie without a name; cookies before it in the header have
     * already been stored by then.
     */
    private boolean parseCookies(String setCookie) {
        String[] cookieStrings = HttpConnections.split(setCookie, "  ,  ", true);
        for(int ii=0;ii<cookieStrings.length;ii++){
            pair = cookieStrings[ii].trim();
            equalsIndex = pair.indexOf('=');
            separatorIndex = pair.indexOf(';');
            if(separatorIndex < 0){
                separatorIndex = pair.length();
            }
            domain = null;
            name = null;
            value = null;

            Cookie cookie = new Cookie();

            readNameValue(cookie);

            parseAttributes(cookie);

            if(!hasName()){
                return false;
            }

            resolveDomain(cookie);

            ensureTrailingSlash(cookie);

            store(cookie);
        }

        return true;
    }

    /**
     * The name is the text before the first '=' and the value is the text up to the first ';'. For
     * example, "id=42; Path=/app" gives name "id" and value "42", and advance then leaves pair as
     * "Path=/app" with equalsIndex 4 and separatorIndex 9.
     */
    private void readNameValue(Cookie cookie) {
        name = currentName();
        value = currentValue();
        cookie.setName(name);
        cookie.setValue(value);

        advance();
    }

    private void advance() {
        // With no ';' left the whole rest is consumed. pair becomes "" with equalsIndex -1 and
        // separatorIndex 0, which ends the attribute loop.
        if (separatorIndex == pair.length()) {
            pair = "";
        } else {
            pair = pair.substring(separatorIndex + 1);
        }

        pair = pair.trim();

        equalsIndex = pair.indexOf('=');
        separatorIndex = pair.indexOf(';');
        if (separatorIndex < 0) {
            separatorIndex = pair.length();
        }
    }

    private String currentName() {
        return pair.substring(0, equalsIndex);
    }

    private String currentValue() {
        // When '=' sits directly before ';' or the end, as in "a=; Path=/", the value is "". Any
        // other value is passed through HttpConnections.unquote.
        if(equalsIndex  + 1 == separatorIndex){
            //no value
            return "";
        }else {
            String raw = pair.substring(equalsIndex + 1, separatorIndex);
            return HttpConnections.unquote(raw);
        }
    }

    /**
     * Loops while the current segment has a '=' after its first character. A segment without any
     * '=' ends the loop; a segment with a '=' only in a later segment is skipped by the branch
     * below. Attribute names are matched case-insensitively, and only path, max-age and expires
     * are applied.
     */
    private void parseAttributes(Cookie cookie) {
        while (equalsIndex > 0 && separatorIndex > 0) {
            if (equalsIndex > separatorIndex) {
                //valueless attribute
                advance();
                continue;
            }
            final String attribute = currentName();
            final String attributeValue = currentValue();
            if(isPathAttribute(attribute)){
                applyPath(attributeValue, cookie);
            }

            if(isMaxAgeAttribute(attribute)){
                applyMaxAge(attributeValue, cookie);
            }

            if(isExpiresAttribute(attribute)){
                applyExpires(attributeValue, cookie);
            }

            advance();
        }
    }

    private boolean isPathAttribute(String attribute){
        return "path".equalsIgnoreCase(attribute);
    }

    private void applyPath(String value, Cookie cookie){
        cookie.setPath(value);
    }

    private boolean isMaxAgeAttribute(String attribute){
        return "max-age".equalsIgnoreCase(attribute);
    }

    /**
     * Long.parseLong throws NumberFormatException for a non-numeric value, and nothing here
     * catches it, so it leaves parseResponse.
     */
    private void applyMaxAge(String value, Cookie cookie){
        cookie.setMaxAge(Long.parseLong(value));
    }

    private boolean isExpiresAttribute(String attribute){
        return "expires".equalsIgnoreCase(attribute);
    }

    private void applyExpires(String value, Cookie cookie){

        // A blank value is ignored. A date that fails to parse is printed and sets no expiry.
        if(value != null && value.trim().length() > 0){
            try {
                long expires = HttpStreamClient.parseHttpDate(value).getTime();
                cookie.setExpires(expires);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }


    private boolean hasName() {
        return name != null && name.trim().length() > 0;
    }


    private void resolveDomain(Cookie cookie) {
        final String path = cookie.getPath();
        if(path != ""){
            // The search starts three characters past the start of the protocol separator, so it
            // does not match inside the scheme part.
            final int pathIndex = uri.indexOf(path, uri.indexOf(UrlUtil.protocolSeparator)+3);
            if(pathIndex >= 0){
                domain = uri.substring(0, pathIndex + path.length());
            }else {
                if(UrlUtil.isAbsoluteUrl(uri)){
                    try {
                        domain = UrlUtil.getServerRoot(uri) + path;
                    } catch (MalformedURLException e) {
                        domain = path;
                    }
                }else{
                    domain = path;
                }
            }
        }else{
            String resource = null;
            final int queryIndex = uri.indexOf('?');
            if(queryIndex >= 0){
                resource = uri.substring(0, queryIndex);
            }else {
                resource = uri;
            }

            final int lastSlash = resource.lastIndexOf('/');
            if(lastSlash != -1){
                domain = resource.substring(0, lastSlash);
            }else{
                domain = resource;
            }
        }

        cookie.setDomain(domain);
    }

    private void ensureTrailingSlash(Cookie cookie) {
        if(domain != null){
            if(!domain.endsWith("/")){
                domain = domain + "/";
                cookie.setDomain(domain);
            }
        }
    }

    private void store(Cookie cookie) {
        if(cookieStore.isEnabled()){
            cookieStore.updateCookie(cookie);
        }
    }

    /**
     * Returns the value of the first header whose name equals "set-cookie" ignoring case, or null
     * when there is none.
     */
    private String findSetCookie() {
        final String[] headerNames = response.getHeaderNames();
        for (int ii = 0; ii < headerNames.length; ii++) {
            if ("set-cookie".equalsIgnoreCase(headerNames[ii])) {
                return response.getHeader(headerNames[ii]);
            }
        }

        return null;
    }
}
