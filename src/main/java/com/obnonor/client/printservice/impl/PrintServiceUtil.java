package com.obnonor.client.printservice.impl;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.Sorter;
import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeValueConversionAwareBridge;
import com.obnonor.client.tags.AttributeValueConverter;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.TreeTable2;

public class PrintServiceUtil {

    /**
     * Captured images are used as a stack: the last element is the image currently in use, and
     * cleanup() pops it.
     */
    public static Vector capturedImages = new Vector();

    /** Returns a element which is ready for printing. At the moment we support
      * changing the order of table rows to reflect current sorting.
	  * At the moment this element is used for generating the PDF from
	  * super complicated components like tables and trees.
      * In other words, any preprocessing on the orignal element can be done
      * here.  However, this method should not change the original element
      * as changing the original element would mean modifying the running app, and
      * which may cause problems.
      * @param e  the element to process
      * @return the processed element with all preprocessing done.
    */
    public static synchronized Element getPreprocessedElement(ClientSession cs, Element e)
    {
        // Only the clone is changed. Styles are still read from e, because bounds and tag handlers
        // are looked up for the displayed element.
        Element prepElem = (Element)e.deepClone(true);
        applyPrintStyles(cs, e, prepElem);
		return prepElem;
	}


	public static synchronized void addElement(Image im) {
		capturedImages.addElement(im);
	}

	/**
	 * Returns the most recently added image, or null when none has been captured.
	 */
	public static synchronized Image getCapturedImage() {
		Image i = null;
		if (capturedImages.size() > 0)
			i = (Image)capturedImages.lastElement();
		return i;
	}

	/**
	 * An out-of-range index gives null rather than an exception.
	 */
	public static synchronized Image getCapturedImage(int index) {
		Image i = null;
		if (capturedImages.size() > index && index >= 0)
			i = (Image)capturedImages.elementAt(index);
		return i;
	}

	public static synchronized void cleanup() {
		// Remove the last captured image in the Vector (as
		// that is the image currently in use).
		if (capturedImages.size() > 0)
			capturedImages.removeElementAt(capturedImages.size() - 1);
	}

	//#####################################
	// UTILITY METHODS
	//#####################################

	/** Return the first child of the given parent element that matches the name "name".
	  * Return null if none found.
	  */
    public static Element getElementByName(Element e, String name) {
		// Null children are skipped and the first match wins. name must not be null, since
		// name.equals is called on it.
		for (int i = 0; i < e.getChildren().size(); i++) {
			Element elem = (Element)(e.getChildren().elementAt(i));
			if (elem != null) {
				if (name.equals(elem.getLocalName())) {
					return elem;
				}
			}
		}
		return null;
	}

	/** Apply the display and layout styles to this element and its children.
	 * This method recursively traverses the children of the given source Element,
	 * find the corresponding copyElement and apply styles to it.
      * @param cs   ClientSession
      * @param sourceElement the element to copy display styles from
      * @param copyElement the copy of that element to apply style to
	 */
	private static void applyPrintStyles(ClientSession cs, Element sourceElement,
                                         Element copyElement) 
    {
		// Apply geometry related attributes
 
		copyBoundsAttributes(cs, sourceElement, copyElement);

		// Apply color related attributes

		AttributeValueConverter avc = null;
 
			// If there is no handler, or it offers no converter, avc stays null and the colors are
			// left as they are.
			AbstractTagImpl handler = (AbstractTagImpl)cs.getUiContentHandler().getHandlerForElement(sourceElement);
            
			if (handler instanceof AttributeValueConversionAwareBridge)
				avc = ((AttributeValueConversionAwareBridge)handler).getAttributeValueConverter(); 

		convertColorAttributes(copyElement, avc);

		// Sort the table first, as the child indexes may change in the table element
		String sourceElementName = sourceElement.getLocalName();

		// Rows are reordered before the recursion. After that, the copy's child at index i is no
		// longer the source's child at i, so the mapping is needed.
		Vector vRowTranslation = null;
		if (sourceElementName.equals("table")) {
			vRowTranslation = reorderTableRows(cs, sourceElement, copyElement);
		}
		// Recursively set the same style for all the elements under this one
		Object child = null;
		Object childCopy = null;
		for (int i = 0; i < sourceElement.getChildCount(); i++) {
			child = sourceElement.getChildAt(i);
			childCopy = null;
			if (sourceElementName.equals("table") && vRowTranslation != null) {
				// Maps a source child index to the index its copy now has.
				Integer index = (Integer)(vRowTranslation.elementAt(i));
				childCopy = copyElement.getChildAt(index.intValue());
			} else {
				childCopy = copyElement.getChildAt(i);
			}

			if (child instanceof Element) {
				applyPrintStyles(cs, (Element)child, (Element)childCopy);
			} else if (child instanceof String) {
				// Element text is located within element "row".  We need to move it
				// to element "cell"
				if (sourceElement.getLocalName().equals("row")) {
					// So first remove the child from copyElement's children list
					copyElement.removeChild((String)childCopy);
					// And insert an element "cell" in its place
					Document ownerDocument = 
                        ParserFactory.getParser().createEmptyDocument(); 
					// The new cell takes the text's old index i, so the children after it keep
					// their positions.
					Element _cell = ownerDocument.createElement("cell");
					_cell.appendChild((String)childCopy); // Move the child text into cell
					copyElement.insertChildAt(i, _cell);
				} 
			}
		}
	}

	/** Reorders the rows of the copied table into their current visual order
	  * and returns, for every child index of the source table, the index of
	  * the corresponding child in the copied table.
	  */
	private static Vector reorderTableRows(ClientSession cs, Element sourceTable, Element copyTable) {

		int childCount = copyTable.getChildCount();
		Vector vResult = new Vector();
		Vector vRowPositions = new Vector();

		// the child index of every "row" element; each child keeps its index until the rows are reordered
		for (int i = 0; i < childCount; i++) {
			Object child = sourceTable.getChildAt(i);
			if (child instanceof Element && ((Element)child).getLocalName().equals("row"))
				vRowPositions.addElement(new Integer(i));
			vResult.addElement(new Integer(i));
        }
		int rowCount = vRowPositions.size();
		if (rowCount > 0) {
			// Each entry holds the visual index, the removed copy row and the row's original child
			// index.
			Object[][] rows = new Object[rowCount][3];
			// Pair the visual index with the copied row, which is taken out of the copy for now
			for (int r = rowCount - 1; r >= 0; r--) {
				int pos = ((Integer)vRowPositions.elementAt(r)).intValue();
				rows[r][0] = new Integer(cs.getDisplayService().getVisualRowIndex((Element)sourceTable.getChildAt(pos)));
				rows[r][1] = (Element)copyTable.removeChildAt(pos);
				rows[r][2] = vRowPositions.elementAt(r);
			}
			// Put the copied rows back in visual order
			Sorter.quickSort(rows, true);
			for (int r = 0; r < rowCount; r++) {
				// Rows go back only into the slots rows held before, in ascending order, so
				// non-row children such as columns keep their indexes.
				copyTable.insertChildAt(((Integer)vRowPositions.elementAt(r)).intValue(), (Element)rows[r][1]);
				// Example: rows at children 1, 2, 3 with visual indexes 2, 0, 1 are sorted to the
				// rows from 2, 3, 1. These fill slots 1, 2, 3, giving the result [0, 3, 1, 2].
				vResult.setElementAt(vRowPositions.elementAt(r), ((Integer)rows[r][2]).intValue());
			}
		}
		return vResult;
	}	

	/** Set the x, y, width and height attributes of the copy to the displayed
	  * bounds of the element; for tables the width and height are taken from
	  * the viewport.
	  */
	private static void copyBoundsAttributes(ClientSession cs, Element e, Element copyElement) 
    {
		// Display bounds are in client units. They are written below with a "pt" suffix.
		Rectangle bounds = null; // Client-unit
        // Skip these elements since we don't need to extract style
        if (e.getLocalName().equals("row") || e.getLocalName().equals("cell") ||
            e.getLocalName().equals("listItem")|| e.getLocalName().equals("header")) 
        {
            // Rows, cells, list items and headers get no bounds attributes.
            return;
        }
        DisplayService displayService = cs.getDisplayService();
        if (e.getLocalName().equals("column") || e.getLocalName().equals("lockedColumn")) {
			// A column takes its bounds from its header, and only when the header is its first
			// child. Otherwise no bounds are written.
			if (e.getChildCount() > 0) {
				Element _he = (Element)e.getChildAt(0);
				if (_he.getLocalName().equals("header")) {
					bounds = displayService.getBounds(_he);
				} 
			}
        } else {
            bounds = displayService.getBounds(e);
        }
		if (bounds != null) {
			copyElement.setAttribute("width", String.valueOf(bounds.width) + "pt");
			copyElement.setAttribute("height", String.valueOf(bounds.height) + "pt");
			copyElement.setAttribute("x", String.valueOf(bounds.x) + "pt");
			copyElement.setAttribute("y", String.valueOf(bounds.y) + "pt");
        } 
			
		String localName = e.getLocalName();
		// viewport size is different from width + height of table.
		if (localName.equals("table")) {
            AbstractTagImpl at = 
                (AbstractTagImpl)cs.getUiContentHandler().getHandlerForElement(e);
            // The size of the viewport's view replaces the width and height set above. x and y
            // stay as taken from the bounds.
            if (at != null && at.getPeer() instanceof TreeTable2)
            {
                Dimension d = ((TreeTable2)at.getPeer()).getViewport().getView().getSize();
                copyElement.setAttribute("width",d.width+"pt");
                copyElement.setAttribute("height",d.height+"pt");
			}
		}
	}

	/** Convert color attributes (whose name contains the word "color")
	 * to hex number based on given AttributeValueConverter.
	 */
	private static void convertColorAttributes(Element e, AttributeValueConverter avc) {
		// Without a converter, color values are left unconverted and the case is only logged.
		if (avc == null) {
            if(LogFactory.getLog("PrintServiceUtil").shouldLog((short) 1))
                LogFactory.getLog("PrintServiceUtil").log((short) 1,"No attribute value converter to convert colors for:"+e.toXmlWithoutAutoAssignedIds(true));
            return;
        }
		String key;
		String _key;
		String value;
		Enumeration e0 = e.getAttributeNames();
		while (e0.hasMoreElements()) {
			key = (String)e0.nextElement();
			_key = key.toLowerCase();
			// The match ignores case and may fall anywhere in the name, e.g. "backgroundColor".
			if (_key.indexOf("color") != -1) {
				value = e.getAttribute(key);
				try {
					Color c = avc.getColor(value);
					// getRGB gives ARGB, and substring(2) drops the alpha digits. Example: opaque
					// red gives "ffff0000", which becomes "#ff0000".
					value = "#" + Integer.toHexString(c.getRGB()).substring(2);
				} catch (AttributeConversionException ace) {
                    if(LogFactory.getLog("PrintServiceUtil").shouldLog((short) 1))
                        LogFactory.getLog("PrintServiceUtil").log((short) 1,"Failed to convert color:"+value,ace);
                }
				// If the conversion failed, the original value is written back unchanged.
				e.setAttribute(key, value);
			}
		}
	}
	
	//#########################################
	// These are absolute UTILITY method needed by Print
	//#########################################

	
	public static Image captureImage(ClientSession cs, Element e, boolean done) {

		Image cUIimage = null;
		try {
			DisplayService ds = cs.getDisplayService();
			// With no display service, null is returned without reporting anything.
			if (ds == null) 
				return null;

			// A null element is reported to the session with code 16, and null is returned.
			if (e == null) {
				((ClientSessionImpl)cs).handleException(16, 
					    new Exception("Input element for printing is invalid. Print is cancelled."));
				return null;
			}

			// Any exception from the capture is reported with code 16, and the method returns
			// null.
			cUIimage = ds.captureElement(e, done);
		} catch (Exception ex) {
			((ClientSessionImpl)cs).handleException(16, ex);
		}

		return cUIimage;
	}

	public static Element getElement(ClientSession cs, String id) {
		Document doc = cs.getDocumentRegistry().findDocument("ui");
		Element e = null;
		// A null id selects the "rootPane" child of the "ui" document root.
		if (id != null) 
			e = doc.getElementById(id);
		else
			e = PrintServiceUtil.getElementByName(doc.getRootElement(), "rootPane");

        
        // A missing element is reported, but null is still returned to the caller.
        if ( e == null ) 
        {
            cs.handleException(16,
                               new Exception("The input element with ID "+id+" can't be found."));
        }
		return e;
	}

	public static Element getRootElement(ClientSession cs) {
		Document doc = cs.getDocumentRegistry().findDocument("ui");
		// Returns null, without reporting, when no "rootPane" child exists.
		Element rootPane = PrintServiceUtil.getElementByName(doc.getRootElement(), "rootPane");
		return rootPane;
	}
}
