package com.obnonor.client.tags;

/**
 * A bridge that knows the converter for the attribute values of its markup generation.
 */
public interface AttributeValueConversionAwareBridge {

    public AttributeValueConverter getAttributeValueConverter();
}
