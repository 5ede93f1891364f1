/*
 * Reads one plugin descriptor XML and builds a lookup of tag definitions keyed by namespace, then
 * document name, then tag name. The constructor parses the XML, registers mapped tags and then
 * unmapped tags through parseTagMappingElements and addTagMapping, loads an optional stylesheet,
 * and instantiates an optional lifecycle object. Each problem found is reported to the client
 * session, mostly with code 18, and work continues, so a faulty descriptor yields a partly filled
 * registry rather than an exception. The lookup and the namespace and document name lists are read
 * afterwards through the getters.
 */
package com.obnonor.client.plugin;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.containers.ContextContainer;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.tags.PluginLifecycle;
import com.obnonor.client.tags.PluginRegistryException;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class PluginFile
{

    /**
     * Matches tag-mappings either as the root element or under a plugin root.
     */
    private static final XPath TAG_MAPPINGS_PATH =
        XPathFactory.createXPath("/tag-mappings|/plugin/tag-mappings");
    private static final XPath UNMAPPED_TAGS_PATH =
        XPathFactory.createXPath("/unmapped-tags|/plugin/unmapped-tags");
    private static final XPath STYLESHEET_PATH =
        XPathFactory.createXPath("/plugin/info/stylesheet-location/text()");
    private static final XPath PLUGIN_LIFECYCLE_CLASS_PATH = 
    	XPathFactory.createXPath("/plugin/@class");
    /**
     * Used as the class of an unmapped tag, so such tags pass the missing-class check, which
     * rejects only null or blank strings, and are never loaded at startup.
     */
    private static final Object NO_MAPPED_CLASS = new Object();
    /**
     * A single null entry makes the registration loop run once, and addTagMapping turns that null
     * into the default namespace.
     */
    private static final String[] NO_NAMESPACE = { null };

    /**
     * Maps each namespace to a table of document names, each of which maps tag names to their
     * PluginFile$TagDefinition; written only by addTagMapping.
     */
    private Hashtable _namespacesToDocumentNames = new Hashtable();
    /**
     * This list and the next hold, without duplicates and in first-seen order, each namespace and
     * document name that received a mapping.
     */
    private Vector _pluginNamespaces = new Vector();
    private Vector _pluginDocumentNames = new Vector();
    private ClientSessionImpl _clientSession;
    private String _stylesheetLocation = null;
    private PluginLifecycle _pluginLifecycle = null; // may be null

    public PluginFile(ClientSessionImpl clientSession, String pluginFileXml,
                      String localPluginBasePath)
    {
        _clientSession = clientSession;

        Document xmlDoc = null;
        try {
            xmlDoc = ParserFactory.getParser().parseXml(pluginFileXml);
        } catch (ParserException e) {
            // A parse failure is reported and the object keeps empty tables, no stylesheet and no
            // lifecycle.
            _clientSession.handleException(18,
                                           new PluginRegistryException("pluginParseError", e));
            return;
        }
        Vector tagMappingElements = TAG_MAPPINGS_PATH.evaluate(xmlDoc);
        parseTagMappingElements(tagMappingElements, localPluginBasePath,
                                true);

        // Unmapped tags are registered after mapped ones, so a name in both sets is reported as
        // already defined and the unmapped definition wins.
        tagMappingElements = UNMAPPED_TAGS_PATH.evaluate(xmlDoc);
        parseTagMappingElements(tagMappingElements, localPluginBasePath,
                                false);

        _stylesheetLocation = STYLESHEET_PATH.evaluateAsString(xmlDoc);
        if (_stylesheetLocation != null
            && _stylesheetLocation.trim().length() > 0) {
            try {
                // the stylesheet is resolved on the classpath relative to the plugin base path
                clientSession.getDisplayService().loadStyleSheet("classpath://"
                                                      + localPluginBasePath
                                                      + "/"
                                                      + _stylesheetLocation
                                                          .trim());
            } catch (NetServiceException e) {
                _clientSession.handleException(18,
                                               new PluginRegistryException("pluginLoadingStylesheet", _stylesheetLocation,
                                               e));
            } catch (ParserException e) {
                _clientSession.handleException(18,
                                               new PluginRegistryException("pluginLoadingStylesheet", _stylesheetLocation,
                                               e));
            }
        }
        
        String lifecycleClassName = PLUGIN_LIFECYCLE_CLASS_PATH.evaluateAsString(xmlDoc);
        if ( lifecycleClassName != null && lifecycleClassName.trim().length() > 0 )
        {
        	try
			{
        		// The cast happens before the assignment, so a class that is not a PluginLifecycle
        		// is reported and leaves the field null.
        		_pluginLifecycle = (PluginLifecycle)_clientSession.getClassService().instantiate(lifecycleClassName);
        		_pluginLifecycle.pluginLoaded( _clientSession );
        		// A PluginLifecycle2 receives both pluginLoaded calls, the second one also given
        		// this PluginFile.
        		if ( _pluginLifecycle instanceof PluginLifecycle2 )
        		{
        			((PluginLifecycle2) _pluginLifecycle).pluginLoaded( _clientSession, this );
        		}
			}
			catch (ClassNotFoundException e)
			{
                _clientSession.handleException(18,
                    new PluginRegistryException("pluginLoadingLifecycleClass", lifecycleClassName, e));
			}
			catch (InstantiationException e)
			{
                _clientSession.handleException(18,
                    new PluginRegistryException("pluginLoadingLifecycleClass", lifecycleClassName, e));
			}
			catch (IllegalAccessException e)
			{
                _clientSession.handleException(18,
                    new PluginRegistryException("pluginLoadingLifecycleClass", lifecycleClassName, e));
			}
			catch ( ClassCastException e )
			{
                _clientSession.handleException(18,
                    new PluginRegistryException("pluginLoadingLifecycleClass", lifecycleClassName, e));
			}
        }
    }

    public final PluginLifecycle getPluginLifecycle()
	{
		return _pluginLifecycle;
	}

    public final String[] getPluginNamespaces()
    {
        // Returns a new array in first-registration order, empty when nothing was registered.
        String namespaces[] = new String[_pluginNamespaces.size()];
        for (int i = 0; i < _pluginNamespaces.size(); i++)
        {
            namespaces[i] = (String) _pluginNamespaces.elementAt(i);
        }

        return namespaces;
    }

    public final String[] getPluginDocumentNames()
    {
        String names[] = new String[_pluginDocumentNames.size()];
        for (int i = 0; i < _pluginDocumentNames.size(); i++)
        {
            names[i] = (String) _pluginDocumentNames.elementAt(i);
        }

        return names;
    }

    public final String getStylesheetLocation()
    {
        return _stylesheetLocation;
    }

    public final PluginFile$TagDefinition getTagDefinition(String tagName, String namespace, String documentName)
    {
        // A null namespace means the default, matching how addTagMapping stores entries without
        // one; documentName and tagName must be non-null because Hashtable.get rejects null keys.
        if (namespace == null) {
        	namespace = "http://obnonor.com/nxml";
        }

        Hashtable documentNamesToTagDefs = (Hashtable) _namespacesToDocumentNames
            .get(namespace);
        if (documentNamesToTagDefs == null)
        {
            return null;
        }
        Hashtable tagsToDefinitions = (Hashtable) documentNamesToTagDefs
            .get(documentName);
        if (tagsToDefinitions == null)
        {
            return null;
        }
        // Null when the namespace, the document name or the tag has no entry.
        return (PluginFile$TagDefinition) tagsToDefinitions.get(tagName);
    }

    /**
     * Registers each child of each tag-mappings element; when mapClasses is true the class comes
     * from the class attribute or the element text, otherwise every tag gets NO_MAPPED_CLASS.
     */
    private void parseTagMappingElements(Vector tagMappingElements, String localPluginBasePath, boolean mapClasses)
    {
        String[] namespaces = NO_NAMESPACE;

        for (int i = 0; i < tagMappingElements.size(); i++)
        {
            Element tagMappingElement = (Element) tagMappingElements
                .elementAt(i);
            // Reset per element so one element's namespace list does not carry over to the next; a
            // missing document attribute means ui.
            namespaces = NO_NAMESPACE;
            String documentName = tagMappingElement.getAttribute("document");
            if (documentName == null)
                documentName = "ui";
            String namespace = tagMappingElement.getAttribute("namespace");
            if (namespace != null)
            {
                // The attribute is a whitespace-separated list and each tag is registered once per
                // entry; for example, 'urn:a urn:b' registers under both, while a blank attribute
                // yields one empty string that becomes the default namespace.
                StringTokenizer st = new StringTokenizer(namespace);
                int count = st.countTokens();
                if (count > 0)
                {
                    namespaces = new String[count];
                    for (int j = 0; j < count; j++)
                    {
                        namespaces[j] = st.nextToken();
                    }
                }
                else
                {
                    namespaces = new String[] { "" };
                }
            }

            Vector children = tagMappingElement.getChildren();

            for (int x = 0; x < children.size(); x++)
            {
                Element child = (Element) children.elementAt(x);

                String tagName = null;
                Object mappedClass = null;
                // A mapping child names its tag in the name attribute; any other child uses its
                // own local name as the tag.
                if (child.getLocalName().equals("mapping"))
                {
                    tagName = child.getAttribute("name");
                    if ( mapClasses )
                    	mappedClass = child.getAttribute("class");
                    else
                    	mappedClass = NO_MAPPED_CLASS;
                }
                else
                {
                    tagName = child.getLocalName();
                    if (  mapClasses )
                    	mappedClass = child.getFirstTextChild();
                    else
                    	mappedClass = NO_MAPPED_CLASS;
                }

                // A child with a blank tag name or a missing class is reported and skipped, and
                // the remaining children are still processed.
                if (tagName == null || tagName.trim().length() == 0)
                {
                    _clientSession.handleException(18,
                                                   new PluginRegistryException("pluginMissingTagName",
                                                   child.toXmlWithoutAutoAssignedIds(true)));
                }
                else if (mappedClass == null
                         || (mappedClass instanceof String &&  ((String)mappedClass).trim()
                             .length() == 0))
                {
                    _clientSession.handleException(18,
                                                   new PluginRegistryException("pluginMissingClassName",
                                                   child.toXmlWithoutAutoAssignedIds(true)));
                }
                else
                {
                    // Classes flagged onStartup are loaded at once after a detector message; a
                    // missing class is reported with code 13 and the tag is still registered.
                    if (  mappedClass != NO_MAPPED_CLASS && "onStartup".equals(child.getAttribute("loadPolicy")) )
                    {
                    	_clientSession.getDetector().setDetectorMessage( "Loading plug-in class:" + mappedClass );
                    	try
						{
                    		// classes marked for startup loading are loaded right away
							_clientSession.getClassService().getClassLoader2()
							    .loadClass((String) mappedClass);
						}
						catch (ClassNotFoundException e)
						{
							_clientSession.handleException( 13, e );
						}
                    }

                    for (int j = 0; j < namespaces.length; j++)
                    {
                        addTagMapping(tagName, mappedClass, namespaces[j],
                                      localPluginBasePath, documentName,
                                      child);
                    }
                }
            }
        }
    }

    /**
     * Stores one definition in the nested tables, creating missing levels and recording a
     * namespace or document name the first time it appears; a null or empty namespace becomes the
     * default.
     */
    private void addTagMapping(String tagName,
                               Object mappedClass, 
                               String namespace,
                               String localPluginBasePath,
                               String documentName, 
                               Element def)
    {
        if (namespace == null || namespace.length() == 0)
        {
            namespace = "http://obnonor.com/nxml";
        }

        if (!_pluginDocumentNames.contains(documentName))
        {
            _pluginDocumentNames.addElement(documentName);
        }
        if (!_pluginNamespaces.contains(namespace))
        {
            _pluginNamespaces.addElement(namespace);
        }

        PluginFile$TagDefinition tagDefinition = new PluginFile$TagDefinition(def, mappedClass,
            localPluginBasePath);
        Hashtable documentNamesToTagDefs = (Hashtable) _namespacesToDocumentNames
            .get(namespace);
        if (documentNamesToTagDefs == null)
        {
            documentNamesToTagDefs = new Hashtable();
            _namespacesToDocumentNames.put(namespace, documentNamesToTagDefs);
        }
        Hashtable tagsToDefinitions = (Hashtable) documentNamesToTagDefs
            .get(documentName);
        if (tagsToDefinitions == null)
        {
            tagsToDefinitions = new Hashtable();
            documentNamesToTagDefs.put(documentName, tagsToDefinitions);
        }

        // A duplicate tag in the same namespace and document is reported but still overwritten, so
        // the last definition registered is kept.
        PluginFile$TagDefinition previous = (PluginFile$TagDefinition) tagsToDefinitions.get(tagName);
        if (previous != null)
        {
            _clientSession.handleException(18,
                                           new PluginRegistryException("pluginAlreadyDefined",
                                                                       new String[] { tagName, namespace }));
        }

        tagsToDefinitions.put(tagName, tagDefinition);
    }

    /**
     * Only a PluginLifecycle2 gets container initialization; with no lifecycle or a plain
     * PluginLifecycle this does nothing.
     */
    public void initializeContainers(ClientSession session, ContextContainer container)
    {
    	if ( _pluginLifecycle != null && _pluginLifecycle instanceof PluginLifecycle2 )
    	{
        	((PluginLifecycle2)_pluginLifecycle).initializeContainers( session, container );
    	}
    }

}
