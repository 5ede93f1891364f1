/*
 * Runnable that moves a scroll bar by a fixed delta and notifies listeners; for example, value 40
 * with delta -10 becomes 30.
 */
package unnamed;

class ReflowTask implements Runnable {
  private final ScrollBar owner;
  private final int delta;
  private final ScrollPane context;

  ReflowTask(ScrollPane context, ScrollBar owner, int delta) {
    this.context = context;
    this.owner = owner;
    this.delta = delta;
  }

  public void run() {
    owner.setValueAndNotify(owner.getValue() +
      delta, true);
  }


}
