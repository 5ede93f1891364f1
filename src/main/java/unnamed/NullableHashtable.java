package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A hashtable that permits <code>null</code> to be used as values.
 * Handles <code>put</code>, <code>get</code>, <code>contains</code> and <code>elements</code>.
 */

public class NullableHashtable extends Hashtable
{
    /**
     * An empty constructor.
     */
    public NullableHashtable()
    {
        super();
    }

    public NullableHashtable(int initsize)
    {
        super(initsize);
    }

    /**
     * Sets the value for the given name in this NullableHashtable.
     *
     * @param name - the name.
     * @param value - the value.
     *
     * @return Previously stored entry, or null if none.
     */
    public Object put(Object name,
                      Object value)
    {
        // Hashtable rejects null values, so null is stored as NULL_MARKER. Null keys are still
        // rejected.
        Object oldVal = super.get(name);
        if (value == null)
        {
            super.put(name, NULL_MARKER);
        }
        else
        {
            super.put(name, value);
        }

        return oldVal;
    }

    /**
     * Gets the value for this NullableHashtable.
     *
     * @param name the name.
     * @return Property value or <code>null</code>.
     */
    public Object get(Object name)
    {
        // Return the objects original value, not the null marker.
        Object value = super.get(name);
        // A null result cannot tell a stored null from a missing key; containsKey can.
        if (value == NULL_MARKER)
        {
            return null;
        }
        else
        {
            return value;
        }
    }

    /**
     * Returns an enumeration of the values in this table.
     *
     * @return An enumeration.
     */
    public Enumeration elements()
    {
        return new EnumerationFilter(super.elements());
    }

    /**
     * Tell if the specified object is a value, must iterate to determine this.
     *
     * @param o the value to look for, may be <code>null</code>.
     * @return <code>true</code> if the object is a value in the table.
     */
    public boolean contains(Object o)
    {
        //  if o == null then check for the NULL_MARKER
        if (o == null)
        {
            // Stored nulls exist only as the marker.
            return super.contains(NULL_MARKER);
        }

        return super.contains(o);
    }

    /**
     * Tells if these two NullableHashtables are equal.
     */
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else if (!(obj instanceof NullableHashtable))
        {
            return false;
        }

        NullableHashtable hashtable = (NullableHashtable) obj;

        if (hashtable.size() != this.size())
        {
            return false;
        }

        try
        {
            Enumeration keys = this.keys();
            while (keys.hasMoreElements())
            {
                Object key = keys.nextElement();
                Object valueThis = this.get(key);
                // A stored null must match a key the other table also holds. get alone returns
                // null for a missing key too.
                if (valueThis != null)
                {
                    if (!valueThis.equals(hashtable.get(key)))
                    {
                        return false;
                    }
                }
                else
                {
                    if (hashtable.get(key) != null
                                    || !hashtable.containsKey(key))
                    {
                        return false;
                    }
                }
            }
        }
        catch (ClassCastException e)
        {
            return false;
        }
        catch (NullPointerException e)
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        // NULL_MARKER is one shared static instance, so equal tables also hash alike.
        return super.hashCode();
    }

    /**
     * Returns the internal null marker pointer.
     *
     * @return <code>OBJECT</code> value used to represent null values.
     */
    static Object getNullMarker()
    {
        return NULL_MARKER;
    }

    private static final Object NULL_MARKER = new Object();
} // nullable hashtable
