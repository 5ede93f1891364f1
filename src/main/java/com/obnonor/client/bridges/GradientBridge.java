/*
 * Builds a colour ramp from a gradient element. init reads four optional coordinate attributes as
 * percentages, then adds one colour stop for each child element whose local name is the stop name.
 * A value that fails to convert is reported and the ramp keeps its default for that setting, so
 * parsing continues. getGradient hands the finished ramp to callers and returns null until init
 * has run.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.util.Vector;

import unnamed.AttributeNames;
import unnamed.ColorRamp;

/**
 * Defines a gradient object. The start and end coordinates are read from the
 * element's attributes, the color stops from its stop children.
 */
public class GradientBridge extends AbstractTagImpl implements AttributeNames,
		GradientTagHandler
{
	private ColorRamp gradient;

	public void init()
	{
		Element el = getElement();
		// Each init call starts a fresh ramp, replacing any built before.
		gradient = new ColorRamp();
		String aval = null;

		// aval is shared by all the steps below, so each catch reports the exact value that failed
		// to convert.
		aval = el.getAttribute(START_X);
		try
		{
			if (aval != null)
			{
				gradient.setStartX(AttributeConverter.toPercentage(aval));
			}
		}
		catch (AttributeConversionException e)
		{
			reportInvalidXmlException(START_X, aval, el, e);
		}

		aval = el.getAttribute(END_X);
		try
		{
			if (aval != null)
			{
				gradient.setEndX(AttributeConverter.toPercentage(aval));
			}
		}
		catch (AttributeConversionException e)
		{
			reportInvalidXmlException(END_X, aval, el, e);
		}

		aval = el.getAttribute(START_Y);
		try
		{
			if (aval != null)
			{
				gradient.setStartY(AttributeConverter.toPercentage(aval));
			}
		}
		catch (AttributeConversionException e)
		{
			reportInvalidXmlException(START_Y, aval, el, e);
		}

		aval = el.getAttribute(END_Y);
		try
		{
			if (aval != null)
			{
				gradient.setEndY(AttributeConverter.toPercentage(aval));
			}
		}
		catch (AttributeConversionException e)
		{
			reportInvalidXmlException(END_Y, aval, el, e);
		}
		Vector v = el.getChildren();
		for (int i = 0; i < v.size(); i++)
		{
			Element subel = (Element) v.elementAt(i);
			// Children with any other local name are skipped.
			if (subel.getLocalName().equals(STOP))
			{
				try
				{
					// The offset and the colour are both converted before addStop, so a stop with
					// either value invalid is left out of the ramp entirely; aval holds whichever
					// of the two was read last when the report is made.
					aval = subel.getAttribute(OFFSET);
					double ofs = AttributeConverter.toPercentage(aval);
					aval = subel.getAttribute(STOP_COLOR);
					Color c = AttributeConverter.toColor(aval);
					gradient.addStop(ofs, c);
				}
				catch (AttributeConversionException e)
				{
					reportInvalidXmlException(OFFSET, aval, subel, e);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obnonor.client.bridges.GradientTagHandler#getGradient()
	 */
	public ColorRamp getGradient()
	{
		// Stays null if init has not been called.
		return gradient;
	}

	public String[] getUrlAttributeNames()
	{
		return URL_ATTRIBUTE_NAMES;
	}

}
