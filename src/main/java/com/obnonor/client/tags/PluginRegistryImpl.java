package com.obnonor.client.tags;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.plugin.PluginFile;
import com.obnonor.client.plugin.PluginFile$TagDefinition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Maps the tags of the documents to their bridge classes. On first use it
 * reads the built-in tag mappings and then the plug-in file of every plug-in
 * on the classpath (META-INF/obnonor-plugin.xml); a plug-in's own tags are
 * found in its file. Loading waits for the first use because a plug-in file
 * may load a stylesheet through the session's display service.
 */
public class PluginRegistryImpl {

    /** the built-in mappings of the NXML and XAL tags */
    public static final String BUILT_IN_PLUGIN_FILE = "com/obnonor/client/tags/tag-mappings.xml";

    /** the plug-in file that a plug-in jar carries */
    public static final String PLUGIN_FILE = "META-INF/obnonor-plugin.xml";

    private ClientSessionImpl _clientSession;
    private Vector _pluginFiles = null;

    public PluginRegistryImpl(ClientSessionImpl clientSession) {
        _clientSession = clientSession;
    }

    /**
     * Returns the bridge class name mapped to the tag, a non-String marker for
     * a tag that is known but has no bridge, or null for an unknown tag.
     */
    public Object getTagMapping(String localName, String namespace, String documentName) {
        PluginFile$TagDefinition definition = getTagDefinition(localName, namespace, documentName);
        return definition == null ? null : definition.getMappedClass();
    }

    /**
     * Returns the key of the plug-in that maps the tag (its base path on the
     * classpath), or null for an unknown tag.
     */
    public String getKeyMapping(String localName, String namespace, String documentName) {
        PluginFile$TagDefinition definition = getTagDefinition(localName, namespace, documentName);
        return definition == null ? null : definition.getLocalPluginBasePath();
    }

    public synchronized Vector getPluginFiles() {
        if (_pluginFiles == null) {
            _pluginFiles = new Vector();
            loadPluginFiles(BUILT_IN_PLUGIN_FILE);
            loadPluginFiles(PLUGIN_FILE);
        }
        return _pluginFiles;
    }

    private PluginFile$TagDefinition getTagDefinition(String localName, String namespace, String documentName) {
        Vector pluginFiles = getPluginFiles();
        for (int i = 0; i < pluginFiles.size(); i++) {
            PluginFile$TagDefinition definition = ((PluginFile) pluginFiles.elementAt(i))
                .getTagDefinition(localName, namespace, documentName);
            if (definition != null) {
                return definition;
            }
        }
        return null;
    }

    private void loadPluginFiles(String resourceName) {
        int slash = resourceName.lastIndexOf('/');
        String basePath = slash > 0 ? resourceName.substring(0, slash) : "";
        try {
            Enumeration urls = getClass().getClassLoader().getResources(resourceName);
            while (urls.hasMoreElements()) {
                URL url = (URL) urls.nextElement();
                try {
                    _pluginFiles.addElement(new PluginFile(_clientSession, readText(url), basePath));
                } catch (IOException e) {
                    _clientSession.handleException(18, new PluginRegistryException("pluginLoadError", url.toString(), e));
                }
            }
        } catch (IOException e) {
            _clientSession.handleException(18, new PluginRegistryException("pluginLoadError", resourceName, e));
        }
    }

    private static String readText(URL url) throws IOException {
        InputStream in = url.openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
