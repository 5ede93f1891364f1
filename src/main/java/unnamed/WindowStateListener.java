/*
 * Eight window callbacks, for closing, minimizing, maximizing and restoring, each in an -ing and
 * an -ed form, all taking a ConsumableEvent.
 */
package unnamed;

public interface WindowStateListener
{
  public void windowClosing(final ConsumableEvent event);
  public void windowClosed(final ConsumableEvent event);
  public void windowMinimizing(final ConsumableEvent event);
  public void windowMinimized(final ConsumableEvent event);
  public void windowMaximizing(final ConsumableEvent event);
  public void windowMaximized(final ConsumableEvent event);
  public void windowRestoring(final ConsumableEvent event);
  public void windowRestored(final ConsumableEvent event);
}
