package com.obnonor.util;

import com.obnonor.xml.ParserException;

/**
 * An object with an XML form, sent in messages. Implementations need a
 * public no-arg constructor.
 */
public interface XmlSerializable
{
    public void fromXml(String xml) throws ParserException;

    public String toXml();
}
