package unnamed;

import com.obnonor.util.PlatformInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Special ObjectInputStream that uses the appropriate classloader
 * when resolving serialized objects.
 */
public class ClassLoaderObjectInputStream extends ObjectInputStream {

  /**
   * What a stream from the server may hold where jdk.serialFilter names nothing:
   * the JDK's own types and the product's.
   */
  private static final ObjectInputFilter JDK_AND_PRODUCT_TYPES = info -> {
    Class type = info.serialClass();
    while (type != null && type.isArray()) {
      type = type.getComponentType();
    }
    return type == null || type.getClassLoader() == null || type.getClassLoader() == ClassLoader.getPlatformClassLoader()
        || type.getName().startsWith("com.obnonor.") ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
  };

  /**
   * Lets the stream read only JDK_AND_PRODUCT_TYPES, unless jdk.serialFilter already gave it a filter.
   *
   * @param in A stream of objects from the server, not yet read from
   */
  public static void filterTypes(ObjectInputStream in) {
    if (in.getObjectInputFilter() == null) {
      in.setObjectInputFilter(JDK_AND_PRODUCT_TYPES);
    }
  }

  // The classloader to use when resolving classes
  private ClassLoader loader;

  /**
   * Create the Object Input Stream.
   *
   * @param in     The underlying input stream
   * @param loader The classloader to use to resolve class objects
   * @throws IOException
   */
  public ClassLoaderObjectInputStream(InputStream in, ClassLoader loader)
    throws IOException {
    super(in);
    this.loader = loader;
  }

  /**
   * Resolve the class using the specified classloader.
   *
   * @param osc The serialized class object
   * @return The resolved class
   * @throws IOException            If the input stream encounters an error
   * @throws ClassNotFoundException If the specified class cannot be found.
   */
  protected Class resolveClass(ObjectStreamClass osc)
    throws IOException, ClassNotFoundException {
    Class result = null;
    String className = osc.getName();
    if (PlatformInfo.isJvm11MS()) {
      return super.resolveClass(osc);
    }
    else {
      try {
        result = Class.forName(className, false, loader);
        return result;
      }
      catch (ClassNotFoundException cnfe) {
        result = super.resolveClass(osc);
        return result;
      }
    }
  }
}
