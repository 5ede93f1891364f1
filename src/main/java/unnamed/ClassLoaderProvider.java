package unnamed;

/**
 * <p>Provides access to a class loader.</p>
 */
public interface ClassLoaderProvider {

    /**
     * <p>Retrieves the class loader.</p>
     * @return the class loader.
     */
    public ClassLoader getClassLoader();

}
