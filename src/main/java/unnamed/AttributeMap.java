/*
 * Stores string attributes under keys matched ignoring case, keeping the spelling first inserted.
 * The two add methods differ only in separator: with overridePrev true and an existing value they
 * append, otherwise a non-empty value replaces the old one. Every lookup, update and removal goes
 * through findKeyIgnoreCase.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class AttributeMap {
  // a hash of the attributes (attr/value pairs), keys compared ignoring case
  private Hashtable values = new Hashtable();

  public void addSemicolonSeparated(String key, String keyValue,
      boolean overridePrev) {
    putValue(key, keyValue, overridePrev, ";");
  }

  public void addCommaSeparated(String key, String keyValue,
      boolean overridePrev) {
    putValue(key, keyValue, overridePrev, "  ,  ");
  }

  /**
   * Returns null when no key matches, ignoring case.
   */
  public String getValue(String key) {
    String caseFound = findKeyIgnoreCase(key);
    if (caseFound == null) {
      return null;
    }
    return (String) values.get(caseFound);
  }

  /**
   * Returns null rather than an empty array when there are no entries; the order follows the
   * Hashtable enumeration.
   */
  public String[] getKeys() {
    if (values.size() == 0) {
      return null;
    } else {
      String[] keys = new String[values.size()];
      int i = 0;
      for (Enumeration e = values.keys(); e.hasMoreElements();) {
        keys[i] = (String) e.nextElement();
        i++;
      }
      return keys;
    }
  }

  public void removeValue(String key) {
    String caseFound = findKeyIgnoreCase(key);
    if (caseFound != null) {
      values.remove(caseFound);
    }
  }

  /**
   * A null or empty key is ignored. An empty value removes the key unless overridePrev is true and
   * a value exists. Example: stored "a", then addSemicolonSeparated with "b" and true gives "a;b".
   */
  private void putValue(String keyName, String newValue, boolean overridePrev,
      String separator) {
    if ((keyName == null) || (keyName.length() <= 0)) {
      return;
    }
    if (((newValue == null) || (newValue.length() <= 0)) && (!overridePrev)) {
      removeValue(keyName);
      return;
    }
    String prevValue = getValue(keyName);
    // Reuses the stored spelling, so an update under "STYLE" keeps the entry keyed "Style" instead
    // of adding a second one.
    String actualCase = findKeyIgnoreCase(keyName);
    if (actualCase == null) {
      actualCase = keyName;
    }
    if ((prevValue != null) && (overridePrev)) {
      StringBuffer sb = new StringBuffer(prevValue);
      if (newValue != null) {
        sb.append(separator);
        sb.append(newValue);
      }
      values.put(actualCase, sb.toString());
    } else if ((newValue != null) && (newValue.length() > 0)) {
      values.put(actualCase, newValue);
    } else {
      // pre-condition: overridePrev
      removeValue(keyName);
    }
  }

  /**
   * Each call does a linear scan over a fresh array of all keys.
   */
  private String findKeyIgnoreCase(String keyName) {
    String[] keys = getKeys();
    if (keys == null) {
      return null;
    }
    for (int i = 0; i < keys.length; i++) {
      if (keys[i].equalsIgnoreCase(keyName)) {
        return keys[i];
      }
    }
    return null;
  }
}
