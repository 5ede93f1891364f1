/*
 * Creates an object from a class name through the loader that loaded this factory, using the
 * class's no-argument constructor.
 */
package unnamed;

public class InstanceFactory implements ClassInstantiator {
  public Object instantiate(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
    return this.getClassLoader2().loadClass(className).newInstance();
  }

  public ClassLoader getClassLoader2() {
    return this.getClass().getClassLoader();
  }
}
