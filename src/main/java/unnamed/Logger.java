/*
 * Abstract logger whose subclasses implement logMessage. logWithObject appends the object's class
 * name and hash code in brackets. getInstance returns the static instance, or else a shared
 * ResourceProvider created with enabled false.
 */
package unnamed;

import com.obnonor.util.Utils;

public abstract class Logger {

  private final static Logger defaultInstance = new ResourceProvider(false);
  private static Logger instance = null;
  private boolean enabled = false;

  public Logger(boolean enabled) {
    this.enabled = enabled;
  }

  public Registry logWithObject(String msg, Object o) {
    StringBuffer sb = new StringBuffer();
    sb.append(msg);
    sb.append(" [");
    sb.append(Utils.getClassName(o));
    sb.append(o.hashCode());
    sb.append("]");
    return logMessage(sb.toString());
  }

  public abstract Registry logMessage(String msg);

  public static Logger getInstance() {
    return instance == null ? defaultInstance : instance;
  }
}
