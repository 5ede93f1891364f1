/*
 * A Registry that ignores registration and settings and answers every lookup with one shared
 * EmptyContainer.
 */
package unnamed;

public class NullSink implements Registry {
	public static final EmptyContainer EMPTY = new EmptyContainer();

  public ComponentBase lookup(String path) {
    return EMPTY;
  }

  public void register(ComponentBase c) {}

	public void setPriority(int time) {}
	
	public void setTimeout(long timeout) {}
}
