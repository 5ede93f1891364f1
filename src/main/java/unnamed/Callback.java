/*
 * Declares a single run() hook with no arguments or result.
 */
package unnamed;

public interface Callback {
  public void run();
}
