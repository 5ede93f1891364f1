/*
 * Registers ComponentBase objects, finds them by name, and takes timeout and priority settings.
 */
package unnamed;

public interface Registry
{
   public ComponentBase lookup(String name);

   public void register(ComponentBase component);

   public void setTimeout(long timeout);

   public void setPriority(int priority);
}
