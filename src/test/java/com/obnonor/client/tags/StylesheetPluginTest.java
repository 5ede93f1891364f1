package com.obnonor.client.tags;

import static org.junit.Assert.assertEquals;

import com.obnonor.client.tags.NxmlPageTest.Page;

import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

import unnamed.ClientComponent;

/**
 * A plug-in's stylesheet loads with the session and styles its tag.
 */
public class StylesheetPluginTest
{
    /** Runs where stylesheets/plugin/ is on the class path, as a plug-in jar is: the session finds its META-INF/obnonor-plugin.xml. */
    public static class PluginOnClassPath implements Callable
    {
        public Object call() throws Exception
        {
            Page page = new Page();
            try
            {
                page.parse("<nxml xmlns:w='urn:obnonor-test:styled'><w:styled id='s'><freeLayout/></w:styled></nxml>");
                return ((ClientComponent) page.peer("s")).getInheritedBackground();
            }
            finally
            {
                page.close();
            }
        }
    }

    @Test
    public void pluginStylesheetLoadsWithTheSessionAndStylesItsTag() throws Exception
    {
        Vector urls = new Vector();
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        for (int i = 0; i < path.length; i++)
            urls.addElement(new File(path[i]).toURI().toURL());
        urls.addElement(getClass().getResource("/stylesheets/plugin/"));
        URLClassLoader loader = new URLClassLoader((URL[]) urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        Callable run = (Callable) loader.loadClass(PluginOnClassPath.class.getName()).getConstructor().newInstance();
        assertEquals(Color.green, run.call());
        loader.close();
    }
}
