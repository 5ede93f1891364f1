package com.obnonor.xml;

/**
 * Parses XML into {@link Document}s. Instances come from {@link ParserFactory}.
 */
public interface Parser
{
    public Document parseXml(String xml) throws ParserException;

    public Document createEmptyDocument();
}
