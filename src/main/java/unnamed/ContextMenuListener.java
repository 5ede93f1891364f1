/*
 * Callback that receives a source object, a root BaseMenu and an array of cookie objects.
 */
package unnamed;

public interface ContextMenuListener {
	public void onContextMenu(Object source, BaseMenu root, Object[] cookies);
}
