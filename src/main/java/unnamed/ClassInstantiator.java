/*
 * An interface for creating an object from a class name and for supplying a class loader.
 */
package unnamed;

public interface ClassInstantiator
{
    Object instantiate(final String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException;
    
    ClassLoader getClassLoader2();
}
