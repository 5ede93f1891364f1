package unnamed;

import java.awt.ItemSelectable;

/**
 * Selectable component that exposes its items.
 *   
 */
public interface SelectableItems extends ItemSelectable {

  /** 
   * Selects an item from the list
   * @param item to select
   */
  public void select( String item );
  
  /**
   * @return all items with items state
   */
  public Object [] getItems();

  /**
   * Clears the selectable item list
   */
  public void clear();

  /**
   * @return whether the list of selectable items is empty
   */  
  public boolean isEmpty();

  /**
   * @return whether the list of selectable items has a selection
   */  
  public boolean hasSelection();
}
