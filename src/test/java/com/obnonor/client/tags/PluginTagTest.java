package com.obnonor.client.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnonor.client.bridges.xal.generic.GenericContainerBridge;
import com.obnonor.client.plugin.PluginFile;
import com.obnonor.client.tags.NxmlPageTest.Errors;
import com.obnonor.client.tags.NxmlPageTest.Page;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.ClientComponent;
import unnamed.RichLabel;

/**
 * A plug-in file adds its tags: a composite built from its GreeterDefinition file
 * and a generic container whose bean properties are set through OGNL; the plug-in's
 * stylesheet styles its tag.
 */
public class PluginTagTest
{
    /** A composite: its component is built from PluginTagTest$GreeterDefinition.xml beside the plug-in file. */
    public static class Greeter extends CompositeComponentBridge
    {
    }

    /** A generic container around a Swing panel; unknown attributes are bean properties of the panel. */
    public static class SwingPanel extends GenericContainerBridge
    {
        protected void createUiComponent()
        {
            // The Swing panel is the peer that the test casts to JPanel.
            setUiComponent(new JPanel());
        }

        /**
         * Returns false for every event; toolTipText still reaches the panel.
         */
        protected boolean setSpecificAttributes(AttributeChangeEvent event)
        {
            return false;
        }

        /**
         * Returns the JPanel, so attributes such as toolTipText end up on JPanel.setToolTipText,
         * as pluginTagsCompositeAndGenericContainer asserts both at parse time and after a change.
         */
        protected Object getContext()
        {
            return getUiComponent();
        }
    }

    private Page page;

    @Before
    public void open() throws Exception
    {
        page = new Page();
        final String plugin = NxmlPageTest.resource("plugin.xml");
        EventQueue.invokeAndWait(new Runnable() {
            public void run()
            {
                // what the registry does with each META-INF/obnonor-plugin.xml of the classpath
                PluginRegistryImpl registry = (PluginRegistryImpl) page.session.getPluginRegistry();
                // The plug-in file is registered directly, before any parse, so the w: namespace
                // resolves when the page is parsed.
                registry.getPluginFiles().addElement(new PluginFile(page.session, plugin, "tags"));
            }
        });
    }

    @After
    public void close() throws Exception
    {
        page.close();
    }

    @Test
    public void pluginTagsCompositeAndGenericContainer() throws Exception
    {
        page.parse("<nxml xmlns:w='urn:obnonor-test:widgets'><panel><borderLayout/>"
            + "<w:greeter id='g' borderPosition='north'/><w:swingPanel id='ap' toolTipText='from the markup' borderPosition='south'/>"
            + "</panel></nxml>");
        assertEquals("[]", Errors.seen.toString());

        // the composite: its component is the definition's panel, holding the definition's parts
        Greeter greeter = (Greeter) page.bridge("g");
        Element title = greeter.getElementByName("title");
        assertNotNull(title);
        ClientComponent box = (ClientComponent) greeter.getPeer();
        RichLabel label = (RichLabel) page.session.getUiContentHandler().getHandlerForElement(title).getPeer();
        assertSame(box, label.getParent());
        assertEquals("Greeter", label.getText());
        assertTrue(SwingUtilities.isDescendingFrom(box, page.panel));
        // the plug-in's stylesheet styles the tag; the composite passes the attribute to its definition
        assertEquals(Color.green, box.getInheritedBackground());
        page.setAttribute("g", "backgroundColor", "#0000ff");
        assertEquals(Color.blue, box.getInheritedBackground());

        // the generic container: an attribute no bridge knows is a bean property of the component
        JPanel swing = (JPanel) page.peer("ap");
        assertEquals("from the markup", swing.getToolTipText());
        assertTrue(SwingUtilities.isDescendingFrom(swing, page.panel));
        page.setAttribute("ap", "toolTipText", "changed");
        assertEquals("changed", swing.getToolTipText());
    }

    @Test
    public void mappedClassThatIsMissingIsReported() throws Exception
    {
        page.parse("<nxml xmlns:w='urn:obnonor-test:widgets'><w:broken id='x'/></nxml>");
        assertNull(page.bridge("x"));
        assertEquals(Errors.seen.toString(), 1, Errors.seen.size());
        // The report is matched on the text NoSuchBridge; no bridge is registered for the element.
        assertTrue(Errors.seen.toString().contains("NoSuchBridge"));
    }
}
