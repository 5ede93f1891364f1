package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Collection of Cookie's. It gives back a matching
 * Cookie-Header for a given URL.
 */
public class CookieJar {
	private boolean enabled = true;
	// the cookies are held in a Vector
	private Vector cookies = new Vector();

	public boolean hasCookies() {
		return !cookies.isEmpty();
	}

	/**
	 * @return true if cookies should be saved/send
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	/**
	 * Add or Remove a cookie to the list of Cookies.
	 * If the cookie has expired it will be removed (if exists).
	 *
	 * @param cookie
	 */
	public void updateCookie(Cookie cookie) {
		if (cookie.isExpired()) {
			// remove the expired cookie
			removeCookie(cookie);
		} else {
			// or add the cookie to the list
			storeCookie(cookie);
		}
	}

	/**
	 * checks if the (name,value)-Pair can be found in the list of Cookies
	 *
	 * @param name
	 * @param value
	 * @return true if a Cookie with name and value is found in the cookie cache.
	 */
	public boolean hasCookie(String name, String value) {

		Cookie cookie = new Cookie();
		cookie.setName(name);
		cookie.setValue(value);

		// Matching relies on Cookie.equals, applied to a probe cookie that carries only a name and
		// a value.
		return cookies.contains(cookie);
	}

	public String getCookieHeader(String url) {
		StringBuffer sb = new StringBuffer();
		// Expired cookies are dropped from the jar as a side effect of building the header.
		Enumeration enumerator = getCookiesFor(url).elements();
		while (enumerator.hasMoreElements()) {
			Cookie cookie = (Cookie) enumerator.nextElement();
			cookie.appendTo(sb);
		}
		return trimTrailingSeparator(sb.toString());
	}

	private String trimTrailingSeparator(String aHeaderValue) {
		// Cuts at the last "; ", so "a=1; b=2; " becomes "a=1; b=2". With no matching cookies the
		// result is "".
		int index = aHeaderValue.lastIndexOf("; ");
		if (index >= 0) {
			return aHeaderValue.substring(0, index);
		}
		return aHeaderValue;
	}

	/**
	 * Gets a Vector of Cookies matching the specified URL.
	 * Each cookie found is checked for expiry, and removed if it has expired.
	 *
	 * @param aURL the URL to match
	 * @return Vector with Cookie's
	 * @see Cookie
	 */
	public Vector getCookiesFor(String aURL) {
		Vector retVal = new Vector();
		Vector removals = new Vector();

		// Iterate through all the cookies, finding ones which match the URL
		// Note that we need to perform removals outside the enumeration loop
		Enumeration elements = cookies.elements();
		while (elements.hasMoreElements()) {
			Cookie cookie = (Cookie) elements.nextElement();
			// check for removal first
			if (cookie.isExpired()) {
				removals.addElement(cookie);
			} else {
				// If the URL is in the domain/path, add it to the return list
				if (cookie.matches(aURL)) {
					retVal.addElement(cookie);
				}
			}
		}

		// Remove cookies which have expired
		for (int i = 0; i < removals.size(); i++) {
			Cookie toRemove = (Cookie) removals.elementAt(i);
			removeCookie(toRemove);
		}

		return retVal;
	}

	protected void removeCookie(Cookie cookie) {
		cookies.removeElement(cookie);
	}

	protected void storeCookie(Cookie newCookie) {
		// Storing a cookie equal to one already held replaces it and moves it to the end. Later
		// updates therefore come last in getCookiesFor and in the header.
		if (cookies.contains(newCookie)) {
			cookies.removeElement(newCookie);
		}
		cookies.addElement(newCookie);
	}
}
