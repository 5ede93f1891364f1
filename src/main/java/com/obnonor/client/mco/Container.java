package com.obnonor.client.mco;

import com.obnonor.client.ClientSession;

import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.ContainerLifecycle;

/**
 * Contains associations between Objects and String names.  There are actually
 * two sets of mappings available:
 * <UL>
 *   <LI>unique name to object maps
 *   <LI>object to name maps
 * </UL>
 * Every contained object is in the object to name map.  Objects which do not
 * have a unique name are placed into the object to name map with a special
 * value.  Objects with unique names can be retrieved with get(), and all
 * objects can be listed with getObjects().
 */
public class Container implements ContainerLifecycleObject {

    public static final String MCO_CONTAINER = "mco";
    public static final String MACRO_CONTAINER = "macro";
    public static final String NAMING_CONTAINER = "obj";
    public static final String DOCUMENT_CONTAINER = "document";

    // unique mapping of names to objects
    private Hashtable _namesToObjects;
    // mapping of objects to names
    private Hashtable _objectsToNames;
    // back pointer to our session
    private ClientSession _clientSession;

    // special name to indicate empty name
    // ! do not use null (see Hashtable) !
    private static final String UNNAMED = "";

    /**
     * Creates a container for the given session.
     */
    public Container(ClientSession session) {
        _namesToObjects = new Hashtable();
        _objectsToNames = new Hashtable();

        _clientSession = session;
    }

    /**
     * Retrieves the object with the given name.
     */
    public synchronized Object get(String name) {
        // Unnamed objects are never found here, only through getObjects.
        return _namesToObjects.get(name);
    }

    /**
     * Puts an object into the container, under the given name if it is
     * non-null.  Non-null names are mapped to at most 1 object, while an
     * object without a name is stored with the empty name.
     * Returns the object previously associated with the name, or null.
     */
    public synchronized Object put(String name, Object obj) {
        Object oldValue = null;

        // Removing the old holder first drops its reverse entry and notifies it before the new
        // object is told it was added. Putting the same object again under its own name removes it
        // and then adds it back.
        if (name != null) {
            // if there was an old mapping,
            // we'll grab it from the remove()
            // call.
            oldValue = remove(name);

            // obj must not be null, because Hashtable rejects null keys and values.
            _namesToObjects.put(name, obj);
            _objectsToNames.put(obj, name);
        }
        else {
            // Unnamed objects get the UNNAMED placeholder because Hashtable cannot store null.
            _objectsToNames.put(obj, UNNAMED);
        }

        // the contained object may be interested
        // in knowing that it was just put into
        // us.
        if (obj instanceof ContainerLifecycleObject) {
            ((ContainerLifecycleObject)obj).addedToContainer(this, name);
        }
        // Both lifecycle interfaces are notified, so an object implementing both hears about the
        // addition twice.
        if (obj instanceof ContainerLifecycle) {
            ((ContainerLifecycle)obj).addedToContainer();
        }

        return oldValue;
    }

    /**
     * Retrieves the name for the given object (may be null).
     * Returns null if the object is not contained or has no name.
     */
    public synchronized String getName(Object obj) {
        String ret = (String)_objectsToNames.get(obj);
        // The placeholder is compared by identity and mapped back to null.
        if (ret == Container.UNNAMED)
            return null;
        return ret;
    }

    /**
     *
     * Returns an array of the names associated with this container.
     */
    public synchronized String[] getNames() {
        String[] ret = new String[_namesToObjects.size()];
        Enumeration enum_ = _namesToObjects.keys();
        // Sizing and filling happen under the same lock, so the number of keys matches the array
        // length.
        for (int i = 0; i < _namesToObjects.size(); i++) {
            ret[i] = (String)enum_.nextElement();
        }
        return ret;
    }

    /**
     * Returns true if the specific name is associated with an object.
     */
    public synchronized boolean containsName(String name) {
        return _namesToObjects.containsKey(name);
    }

    /**
     * Returns true if the specific object is in this container.
     */
    public synchronized boolean containsValue(Object obj) {
        return _objectsToNames.containsKey(obj);
    }

    /**
     * Removes the specified object from the container, whether or not it
     * has a unique name.  Returns false if the object is not found.
     */
    public synchronized boolean removeValue(Object obj) {
        // null if the object is not in this container
        String name = (String)_objectsToNames.remove(obj);

        // A null here means the object was not contained, since stored names are never null.
        if (name != null) {
            // if the object had a unique name, remove from that hashtable.
            if (name != Container.UNNAMED) {
                _namesToObjects.remove(name);
            }

            // the contained object may be interested
            // in knowing that it was just removed from
            // us.
            if (obj instanceof ContainerLifecycleObject) {
                ((ContainerLifecycleObject)obj)
                    .removedFromContainer(
                        this,
                        name == Container.UNNAMED ? null : name);
            }
            if (obj instanceof ContainerLifecycle) {
                ((ContainerLifecycle)obj).removedFromContainer();
            }
            return true;
        }

        return false;
    }

    /**
     * Removes the object associated with the name from the container.
     * Removes all associations.
     */
    public synchronized Object remove(String name) {
        Object obj = null;

        // A null or unknown name returns null and notifies nobody. Only named objects can be
        // removed this way.
        if (name != null) {
            obj = _namesToObjects.get(name);
            if (obj != null) {
                _namesToObjects.remove(name);
                _objectsToNames.remove(obj);

                // the contained object may be interested
                // in knowing that it was just removed from
                // us.
                if (obj instanceof ContainerLifecycleObject) {
                    ((ContainerLifecycleObject)obj).removedFromContainer(this, name);
                }
                if (obj instanceof ContainerLifecycle) {
                    ((ContainerLifecycle)obj).removedFromContainer();
                }
            }
        }

        return obj;
    }

    /**
     * Returns an array of Objects currently in the Container.
     */
    public synchronized Object[] getObjects() {
        // Named and unnamed objects are listed alike, because every object has a reverse entry.
        Object[] objs = new Object[_objectsToNames.size()];
        Enumeration enum_ = _objectsToNames.keys();
        int i = 0;
        while (enum_.hasMoreElements()) {
            objs[i] = enum_.nextElement();
            i++;
        }

        return objs;
    }

    /**
    *
    * The total number of mapping in the object to name references.
    */
    public int size() {
        // Counts every object, named or not, so it can exceed getNames().length. For example, two
        // unnamed objects and one named object give a size of 3 but only one name.
        return _objectsToNames.size();
    }

    /**
     * Returns the current session associated with this container
     */
    public ClientSession getSession() {
        return _clientSession;
    }

    /**
    * Removes all contained objects and sets our references to null,
    * making this object entirely unusable.
    */
    public synchronized void destroy() {
        // remove every contained object so each
        // is notified of its removal.
        Object[] objArray = getObjects();
        // Iterates over a snapshot, because removeValue changes the tables. Each object gets its
        // removal notification before the tables are cleared.
        for (int i = 0; i < objArray.length; i++) {
            removeValue(objArray[i]);
        }
        _clientSession = null;

        if (_namesToObjects != null) {
            _namesToObjects.clear();
            _namesToObjects = null;
        }

        if (_objectsToNames != null) {
            _objectsToNames.clear();
            _objectsToNames = null;
        }
    }

    /**
     * Nothing to do when this container is added to another container.
     */
    public void addedToContainer(Container c, String s) {
    }

    /**
     * Destroys this container when it is removed from another container.
     */
    public void removedFromContainer(Container c, String s) {
        // A nested container is destroyed when its parent removes it, so its own objects are
        // removed and notified in turn.
        destroy();
    }
}
