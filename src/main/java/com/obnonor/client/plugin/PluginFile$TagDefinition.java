package com.obnonor.client.plugin;

import com.obnonor.xml.Element;

/**
 * One tag of a plug-in file: the mapping element, the mapped bridge class name
 * (or the marker object of an unmapped tag) and the base path of the plug-in.
 */
public class PluginFile$TagDefinition
{
    private Element _definition;
    private Object _mappedClass;
    private String _localPluginBasePath;

    public PluginFile$TagDefinition(Element definition, Object mappedClass, String localPluginBasePath)
    {
        _definition = definition;
        _mappedClass = mappedClass;
        _localPluginBasePath = localPluginBasePath;
    }

    public Element getDefinition()
    {
        return _definition;
    }

    /**
     * The class name of the bridge, or a non-String marker for an unmapped tag.
     */
    public Object getMappedClass()
    {
        return _mappedClass;
    }

    public String getLocalPluginBasePath()
    {
        return _localPluginBasePath;
    }
}
