/*
 * Builds a ColorRamp from an element in init. The X1, X2, Y1 and Y2 attributes set its start and
 * end points as percentages, and each STOP child adds a colour stop at its offset. A conversion
 * failure is reported for that attribute and does not stop the rest from being read. getGradient
 * returns null until init has run.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.bridges.GradientTagHandler;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.util.Vector;

import unnamed.ColorRamp;

public class GradientBridge extends AbstractTagImpl implements XalTokens, GradientTagHandler {

	private ColorRamp gradient;

	public void init() {
		Element de = getElement();
		gradient = new ColorRamp();
		// X1
		String aval = de.getAttribute(XalTokens.X1);
		// An absent attribute leaves the ColorRamp's own value for that coordinate untouched.
		try {
			if (aval != null) {
				gradient.setStartX(AttributeConverter.toPercentage(aval));
			}
		} catch (AttributeConversionException exc) {
			reportInvalidXmlException(XalTokens.X1, aval, de, exc);
		}
		// X2
		aval = de.getAttribute(XalTokens.X2);
		try {
			if (aval != null) {
				gradient.setEndX(AttributeConverter.toPercentage(aval));
			}
		} catch (AttributeConversionException exc) {
			reportInvalidXmlException(XalTokens.X2, aval, de, exc);
		}
		// Y1
		aval = de.getAttribute(XalTokens.Y1);
		try {
			if (aval != null) {
				gradient.setStartY(AttributeConverter.toPercentage(aval));
			}
		} catch (AttributeConversionException exc) {
			reportInvalidXmlException(XalTokens.Y1, aval, de, exc);
		}
		// Y2
		aval = de.getAttribute(XalTokens.Y2);
		try {
			if (aval != null) {
				gradient.setEndY(AttributeConverter.toPercentage(aval));
			}
		} catch (AttributeConversionException exc) {
			reportInvalidXmlException(XalTokens.Y2, aval, de, exc);
		}
		// stops
		Vector children = de.getChildren();
		// Only children whose local name equals the STOP token are used, and their stops are added
		// in document order.
		for (int i = 0; i < children.size(); i++) {
			Element ch = (Element) children.elementAt(i);
			String lname = ch.getLocalName();
			if (lname.equals(XalTokens.STOP)) {
				aval = ch.getAttribute(XalTokens.STOP_OFFSET);
				double offset;
				Color color = null;
				try {
					// If either the offset or the colour fails to convert, the failure is reported
					// and the stop is skipped by continue, so no stop is added with a partial
					// value.
					offset = AttributeConverter.toPercentage(aval);
					aval = ch.getAttribute(XalTokens.STOP_COLOR);
					color = AttributeConverter.toColor(aval);
				} catch (AttributeConversionException exc) {
					reportInvalidXmlException(XalTokens.STOP_OFFSET, aval, ch, exc);
					continue;
				}
				gradient.addStop(offset, color);
			}
		}
	}

	public ColorRamp getGradient() {
		return gradient;
	}

	public String[] getUrlAttributeNames() {
		return XalTokens.IMG_TAG_NAMES;
	}

}
