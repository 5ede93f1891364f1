/*
 * Request executor that also exposes the cookie jar it works with.
 */
package unnamed;

public interface ContextProvider extends HttpExecutor {
  CookieJar getContext();
}
