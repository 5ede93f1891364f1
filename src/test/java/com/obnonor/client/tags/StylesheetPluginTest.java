/*
 * Three tests, each building a client session of its own, check how styles and document structure
 * reach that session. A plug-in directory put on a class path styles its own tag. A gradient
 * declared in a stylesheet's defs becomes a panel's background paint. The application-type
 * parameter names the UI document's root xal, so an XUpdate path starting at /xal matches.
 * Stylesheet loading and content processing run on the AWT event thread through invokeAndWait, and
 * pages and panels are closed in finally blocks.
 */
package com.obnonor.client.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.bridges.GradientTagHandler;
import com.obnonor.client.tags.NxmlPageTest.Errors;
import com.obnonor.client.tags.NxmlPageTest.Page;
import com.obnonor.xml.AppType;
import com.obnonor.xml.Document;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

import unnamed.ClientComponent;

/**
 * A plug-in's stylesheet loads with the session and styles its tag; a stylesheet's defs
 * reach the page; the application-type parameter makes the UI document's root the XAL root.
 */
public class StylesheetPluginTest
{
    /** Runs where stylesheets/plugin/ is on the class path, as a plug-in jar is: the session finds its META-INF/obnonor-plugin.xml. */
    public static class PluginOnClassPath implements Callable
    {
        /**
         * Runs inside whichever class loader loaded this class, so the page and session it builds
         * see that loader's resources; it returns the inherited background of the styled tag's
         * component and closes the page even when parsing or the cast fails.
         */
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
        // Every class path entry is copied so the new loader loads the library and test classes
        // itself instead of delegating to the application loader, which does not have the plug-in
        // directory.
        Vector urls = new Vector();
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        for (int i = 0; i < path.length; i++)
            urls.addElement(new File(path[i]).toURI().toURL());
        // A URL ending in a slash is treated by URLClassLoader as a directory root, the way a
        // plug-in jar's contents would be.
        urls.addElement(getClass().getResource("/stylesheets/plugin/"));
        // With the platform loader as parent, java.awt.Color and Callable are shared with this
        // test, so the returned value can be compared with Color.green and the instance cast to
        // Callable.
        URLClassLoader loader = new URLClassLoader((URL[]) urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        // Loading by name through the new loader yields a class distinct from the
        // PluginOnClassPath this test sees, so it can only be used through Callable.
        Callable run = (Callable) loader.loadClass(PluginOnClassPath.class.getName()).getConstructor().newInstance();
        assertEquals(Color.green, run.call());
        loader.close();
    }

    @Test
    public void gradientOfStylesheetDefsIsABackgroundPattern() throws Exception
    {
        final Page page = new Page();
        try
        {
            // The stylesheet must be loaded before parsing so its defs, including sgrad, exist
            // when the panel refers to them; checked exceptions are wrapped because Runnable.run
            // cannot throw them.
            EventQueue.invokeAndWait(new Runnable() {
                public void run()
                {
                    try
                    {
                        page.session.getDisplayService().loadStyleSheet("classpath://stylesheets/defs.xml");
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            });
            page.parse("<nxml><panel id='p' backgroundPattern='#sgrad'><freeLayout/></panel></nxml>");
            assertEquals("[]", Errors.seen.toString());
            // Finding sgrad by id shows the defs reached the page, and assertSame requires the
            // panel's paint to be that very gradient object.
            Object gradient = ((GradientTagHandler) page.bridge("sgrad")).getGradient();
            assertSame(gradient, ((ClientComponent) page.peer("p")).getBackgroundPaint());
        }
        finally
        {
            page.close();
        }
    }

    @Test
    public void applicationTypeXalMakesTheUiRootXalForXPath() throws Exception
    {
        // These are the parameters the panel reads at instance creation; application-type XAL is
        // the one under test.
        Hashtable params = new Hashtable();
        params.put("initialPage", "classpath://stylesheets/xal.xal");
        params.put("offlineMode", "clientOnly");
        params.put("headless", "true");
        params.put("application-type", "XAL");
        final ClientPanel panel = ClientPanel.instance(null, params);
        try
        {
            panel.init();
            panel.start();
            final ClientSessionImpl session = (ClientSessionImpl) panel.getClientSession();
            EventQueue.invokeAndWait(new Runnable() {
                public void run()
                {
                    try
                    {
                        // The select path starts at /xal, so it matches only if the UI document's
                        // root element is named xal.
                        session.processContent(new StringReader("<xu:modifications xmlns:xu='http://obnonor.com/xupdate' document='ui'>"
                            + "<xu:set-attribute select='/xal/rootPane/window/freePane/label'><xu:attribute name='text' value='after'/></xu:set-attribute>"
                            + "</xu:modifications>"), true, "mods");
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            });
            Document ui = session.getDocumentRegistry().getUiDocument();
            assertEquals("after", ui.getElementById("lab").getAttribute("text"));
            assertEquals("xal", ui.getRootElement().getLocalName());
        }
        finally
        {
            panel.destroy();
            // The application type is kept in AppType's static state, so it is reset to keep XAL
            // from carrying into later tests in the same JVM.
            AppType.setApplicationType(null);
        }
    }
}
