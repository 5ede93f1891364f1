/*
 * Reference-counted registry that hands out one shared lock object per URI key, formed by
 * stripping the query through HttpConnections.stripQuery and lower-casing. Each acquire adds one
 * to the key's count and each release removes one, dropping the entry when the count reaches zero.
 */
package unnamed;

import java.util.Hashtable;

public class ReadLockRegistry
{
  private static String LOCK_STATE_NAME  = "readLockState";
  private static String LOCK_REMOVE_NAME = "readLockRemove";

  private Hashtable locks = new Hashtable();
  // key is the lower-cased URI without query, value is number of references
  private Hashtable lockCounts = new Hashtable();

  public synchronized Object acquireReadLock(String uri)
  {
    Object retval = null;
    String key = HttpConnections.stripQuery(uri).toLowerCase();

    // URIs that differ only in letter case after stripping get the same lock object.
    if (locks.get(key) != null)
    {
      retval = locks.get(key);
      Integer count = (Integer) lockCounts.get(key);
      Integer newCount = new Integer(count.intValue() + 1);
      lockCounts.put(key, newCount);
    }
    else
    {
      retval = new Object();
      locks.put(key, retval);
      Integer count = new Integer(1);
      lockCounts.put(key, count);
    }

    return retval;
  }

  public synchronized void releaseReadLock(String uri)
  {
    String key = HttpConnections.stripQuery(uri).toLowerCase();

    // Release must follow an acquire for the same key; otherwise the count is null and intValue
    // throws NullPointerException.
    if (((Integer) lockCounts.get(key)).intValue() == 1)
    {
      locks.remove(key);
      lockCounts.remove(key);
    }
    else
    {
      Integer count = (Integer) lockCounts.get(key);
      Integer newCount = new Integer(count.intValue() - 1);
      lockCounts.put(key, newCount);
    }
  }
}
