/*
 * Runnable that asks a TabbedPane's resize listener to recompute its overflow.
 */
package unnamed;

class RefreshTask implements Runnable
{
   private final TabbedPane owner;

   RefreshTask(TabbedPane owner)
   {
      this.owner = owner;
   }

   public void run()
   {
      TabbedPane.resizeListenerOf(this.owner).updateOverflow();
   }
}
