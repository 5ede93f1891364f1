/*
 * Runnable that, when run, passes its stored table to TreeTable2.notifyAfterSort.
 */
package unnamed;

class DeferredCallback implements Runnable
{
  private final TreeTable2 owner;

  DeferredCallback(TreeTable2 owner)
  {
    this.owner = owner;
  }

  public void run()
  {
    TreeTable2.notifyAfterSort(owner);
  }
}
