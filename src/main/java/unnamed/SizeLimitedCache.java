package unnamed;

import com.obnonor.client.Sorter;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A key-value store which expires the least recently accessed elements when
 * the cache size exceeds a user-specified maximum size.
 */
public class SizeLimitedCache {
  private Hashtable entries     = new Hashtable();
  private long         maxSize             = 0;
  private long         currentSize         = 0;
  private long         creationTime        = 0;
  private ValueListener listener = null;

  /**
   * Initializes the size-limited cache with the specified maximum size.
   */
  public SizeLimitedCache(long maxSize) {
    this.maxSize = maxSize;
    creationTime = System.currentTimeMillis();
  }

  /** Removes the value with the specified key from the cache. */
  public synchronized Object remove(Object key) {
    CacheEntry entry = (CacheEntry)entries.remove(key);
    if (entry != null) {
      currentSize -= entry.getSize();
      if (listener != null) {
        listener.onValueChanged(key);
      }
      return entry.getValue();
    }
    return null;
  }

  /**
   * Updates the size of the value associated with the specified key.
   *
   * @param size The updated size of the value associated with key.
   */
  public synchronized void updateSize(String key, long size) {
    CacheEntry entry = (CacheEntry)entries.get(key);
    // Unknown keys are ignored, so no size is added for them.
    if (entry == null) return;

    currentSize -= entry.getSize();
    currentSize += size;
    entry.setSize(size);

    // Perhaps we exceeded maximum cache size, so free up space
    evict();
  }

  /**
   * Adds the specified value to the cache.
   *
   * @param size The size of the element.
   */
  public synchronized void put(Object key, Object value, long size) {
    // Removing first takes the old size out of currentSize and notifies the listener, even when
    // the new value is then rejected.
    remove(key);

    // A value bigger than the whole cache is never stored; the old value for the key is already
    // gone.
    if (size > maxSize) return;

    CacheEntry entry = new CacheEntry(value,size);
    entry.touch();
    entries.put(key, entry);
    currentSize += size;

    // Check to see if there is room.  If not, remove the oldest elements.
    evict();
  }

  /**
   * Returns the specified value from the cache and updates the value's last
   * access time.
   */
  public Object get(Object key) {

    CacheEntry entry = (CacheEntry)entries.get(key);
    if (entry == null) {
      return null;
    } else {
      // A hit refreshes the access time that evict uses to choose what to drop.
      entry.touch();
      return entry.getValue();
    }
  }

  /**
   * If the cache exceeds its maximum size, removes the least recently
   * accessed elements until it is down to 70% of the maximum size.
   */
  private synchronized void evict() {
    if (currentSize <= maxSize) return;

    Object[][] values = new Object[entries.size()][2];

    Enumeration keys = entries.keys();
    int i = 0;
    while (i < values.length) {
      Object key = keys.nextElement();
      CacheEntry entry = (CacheEntry)entries.get(key);
      // Times are kept relative to creation, and removal below starts at index 0 in the order the
      // sort leaves them.
      values[i][0] = new Long(entry.getLastAccess() - creationTime);
      values[i][1] = key;
      i++;
    }

    Sorter.insertionSort(values);

    // Remove oldest elements while the cache is still over 70% of the maximum
    i = 0;
    // Eviction continues below the limit: with maxSize 1000 it stops only once currentSize is 700
    // or less, or no keys remain.
    while (currentSize > maxSize*0.7 && i < values.length) {
      remove(values[i][1]);
      i++;
    }
  }

  /**
   * Installs the listener as the listener for this cache.
   */
  public void setListener(ValueListener listener) {
    this.listener = listener;
  }
}
