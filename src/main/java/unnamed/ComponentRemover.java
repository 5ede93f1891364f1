/*
 * Runnable that detaches a combo box's popup from its current parent container while holding the
 * AWT tree lock, but only while the box is not marked as added.
 */
package unnamed;

import java.awt.Container;

class ComponentRemover implements Runnable {

  private final ComboBox owner;

  private ComponentRemover(ComboBox owner) {
    this.owner = owner;
  }

  public void run() {
    synchronized (owner.getTreeLock()) {
      if (!owner.added) {
        if (owner.popup != null) {
          Container parent = owner.popup.getParent();
          if (parent != null) {
            parent.remove(owner.popup);
          }
        }
      }
    }
  }

  /**
   * The marker argument only selects this constructor; its value is ignored.
   */
  ComponentRemover(ComboBox owner, ComponentOwner marker) {
    this(owner);
  }
}
