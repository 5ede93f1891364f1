package com.obnonor.client.tags;

import com.obnonor.client.ClientSession;

import java.awt.Color;

/**
 * Converts attribute values of one markup generation (NXML or XAL) into AWT values.
 */
public interface AttributeValueConverter {

    public Object getBackgroundColor(String value, ClientSession session);

    public int getMeasure(String value);

    public int[] getBoundingMeasures(String value);

    public Color getColor(String value);

    public Color[] getBoundingColors(String value) throws AttributeConversionException;

    public String[] getBoundingValues(String value, String[] validValues) throws AttributeConversionException;
}
