package unnamed;

import com.obnonor.util.UidProvider;

/**
 * Implemented by objects that supply a UidProvider.
 */
public interface UidProvidable
{
  public UidProvider getUidProvider();
}
