package unnamed;

/**
 * The common root of the net service interfaces of this package.
 */
public interface NetServiceBase {
}
