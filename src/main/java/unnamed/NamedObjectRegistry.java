package unnamed;

import java.util.Hashtable;

/**
 * Key-to-value registry. Obtain Object-resources by key.
 * Entries are created on demand and resolved through an AbstractNetService.
 */
public class NamedObjectRegistry implements ValueListener, ValueChangeListener {

	/**
	 * Map containing registry entries
	 */
	Hashtable entries = new Hashtable();

	/**
	 * Resolver mapping a resource-name to a resource-value
	 */
	AbstractNetService resolver = null;

	/**
	 * @param aResolver the resolver used for the entries
	 */
	public NamedObjectRegistry(AbstractNetService aResolver) {
		resolver = aResolver;
		// The resolver must be non-null. The registry passes itself to cacheResource before the
		// constructor returns.
		resolver.cacheResource(this);
	}

	/**
	 * Return the registry entry associated with a key (string),
	 * creating it if it does not exist yet.
	 *
	 * @param key
	 * @return
	 */
	public ImageResource getEntry(String key) {
		// see if entry already there
		ImageResource entry = (ImageResource) entries.get(key);
		// Entries are created on first request and kept until onValueChanged(Object) drops them.
		// Removal does not touch instances already handed out.
		if (entry == null) {
			// not there yet; create entry
			entry = new ImageResource(key, this);
			entries.put(key, entry);
		}
		return entry;
	}

	/**
	 * Removes the registry entry of a key.
	 *
	 * @param key
	 *            Associated key
	 */
	public void onValueChanged(Object key) {
		entries.remove(key); // it will be re-created on the next request
	}

	/**
	 * Called by registry entry when someone asks for the value associated with
	 * it
	 *
	 * @param key
	 *            Registry entry key
	 * @param entry
	 *            Thru which we should return value
	 */
	public void onValueChanged(String key, ImageResource entry) {
		// Asks the resolver for the image on every call and stores it on the given entry.
		entry.setImage(resolver.getImage2(key));
	}

}
