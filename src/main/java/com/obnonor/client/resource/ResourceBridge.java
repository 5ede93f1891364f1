/*
 * Handles a resource element by registering a LocaleResourceContainer in the session under the
 * element's id, for the bundle named by its src attribute, with an optional locale.
 */
package com.obnonor.client.resource;

import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.xml.InvalidXmlException;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.ElementImpl;

public class ResourceBridge extends AbstractTagImpl {
	public void init() {
		// Errors from a missing attribute or a bad locale are logged at level 3 rather than passed
		// to the caller.
		try {
			parseAttributes();
		}
		catch (AttributeConversionException e) {
			LogFactory.getLog("ResourceBundle").log((short) 3, e);
		} catch (InvalidXmlException e) {
			LogFactory.getLog("ResourceBundle").log((short) 3, e);
		}
	}
	
	/**
	 * Reads the id, src and locale attributes of the element and registers
	 * a resource container for the named resource bundle under the id.
	 */
	protected void parseAttributes()
		throws AttributeConversionException, InvalidXmlException
	{
		String id = getElement().getAttribute("id");

		// An id that the parser assigned on its own is refused just like a missing one, so only an
		// id written in the markup is accepted.
		if (AttributeConverter.isEmptyOrNull(id) || ElementImpl.isAutoAssignedId(id)) {
			throw new InvalidXmlException("invalidXmlMissingAttribute",
				new String[] {"id", InvalidXmlException.toString(getElement()),
					InvalidXmlException.toString(getElement().getParent())});
		}

		// get the resource file name
		String src = getElement().getAttribute("src");

		if (AttributeConverter.isEmptyOrNull(src)) {
			throw new InvalidXmlException("invalidXmlMissingAttribute",
				new String[] {"src", InvalidXmlException.toString(getElement()),
					InvalidXmlException.toString(getElement().getParent())});
		}
		
		LocaleResourceContainer container = new LocaleResourceContainer(getSession(), src);
		getSession().addContainer(id, container);
		
		// The container is already registered at this point, so if the locale text cannot be
		// converted, the container stays in the session with the default locale.
		String loc = getElement().getAttribute("locale"); 
		if (loc != null) {
			container.setLocale(loc);
		}
	}
}
