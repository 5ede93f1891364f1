package com.obnonor.client.tags;

import com.obnonor.exceptions.ObnonorRuntimeException;

/**
 * An attribute value that cannot be converted into the expected kind of value.
 */
public class AttributeConversionException extends ObnonorRuntimeException {

    private String _value;
    private String _expected;

    public AttributeConversionException(String value, String expected, Throwable cause) {
        super("Cannot convert [" + value + "] to " + expected, cause);
        _value = value;
        _expected = expected;
    }

    public String getValue() {
        return _value;
    }

    public String getExpected() {
        return _expected;
    }
}
