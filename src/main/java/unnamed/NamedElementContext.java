/*
 * Stores elements in a Container keyed by their name attribute, ignoring elements without one. A
 * second element with a name already present makes addNamedElement throw a checked Exception
 * without declaring it, and nothing is stored.
 */
package unnamed;

import com.obnonor.client.ClientSession;
import com.obnonor.client.mco.Container;
import com.obnonor.xml.Element;

/**
 * Holds elements by their "name" attribute; names must be unique within the context.
 */
public class NamedElementContext extends Container 
{
	public NamedElementContext(ClientSession session)
	{
	    super(session);
	}
	
	public void addNamedElement(Element elt) 
    {
        String name = elt.getAttribute("name");
	    if(name != null) {
		    // The lookup runs before put, so a duplicate leaves the earlier element in place.
		    if(findElement(name) != null)
                throw sneakyThrow(new Exception("Duplicate name within context.  " + name));
			put(name, elt);
		}
	}	

    public Element findElement(String name)
	{
		return (Element)get(name);
	}

    public Element removeNamedElement(Element elt)
    {
        Element elemRemoved = null;
        String name = elt.getAttribute("name");
        if (name != null)
        {
            elemRemoved = (Element)remove(name);
        }
        return elemRemoved;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased, so the checked exception escapes undeclared; the
        // RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }

}
