/*
 * Each test serves src/test/resources/services through an AppServerStandIn and opens mco.xal in a
 * headless ClientPanel, whose session the helpers share. element looks up ids in the UI document,
 * and click gets the peer of an element's handler and emulates a click on the AWT event queue.
 * call evaluates an MCO function list with go as its element and returns the last result; errorOf
 * expects call to throw and returns only the McoException key. After each test the panel is
 * destroyed, and the server is stopped once its sessions are gone.
 */
package com.obnonor.client.mco;

import static org.junit.Assert.*;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.tags.UiContentHandler;
import com.obnonor.util.Log;
import com.obnonor.util.LogConsumer;
import com.obnonor.util.LogEvent;
import com.obnonor.xml.Element;

import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.AppServerStandIn;
import unnamed.ActionComponent;

/** MCO declarations and calls from a page, macro replay, and the MCO call grammar with its errors. */
public class McoAndMacroTest
{
    /** The MCO the page declares (services/mco.xal): records its calls. */
    public static class Probe extends AbstractMco
    {
        /**
         * Static, because the instance that records the calls is made by the session's MCO
         * container, not by the test; the test that reads it clears it before clicking.
         */
        static final List<Object[]> calls = new ArrayList<Object[]>();

        /**
         * With "a 'b'" and 42 the label's text becomes "a 'b'42", which the test then reads back
         * from the UI document.
         */
        public String call(String text, int number, ClientEvent event, Element label)
        {
            calls.add(new Object[] {text, number, event, label});
            label.setAttribute("text", text + number);
            return "done";
        }

        /**
         * Returns its argument unchanged, so callGrammar sees exactly the value each argument
         * expression produced.
         */
        public Object echo(Object o)
        {
            return o;
        }
    }

    private AppServerStandIn server;
    private ClientPanel panel;
    private ClientSessionImpl session;

    @Before
    public void start() throws Exception
    {
        server = new AppServerStandIn(new File("src/test/resources/services"), "/App", false);
        server.start(0);
        Hashtable params = new Hashtable();
        params.put("server", "http://127.0.0.1:" + server.getPort());
        params.put("appcontext", "/App");
        params.put("initialPage", "mco.xal");
        params.put("headless", "true");
        panel = ClientPanel.instance(null, params);
        panel.init();
        panel.start();
        session = (ClientSessionImpl) panel.getClientSession();
    }

    @After
    public void stop() throws Exception
    {
        panel.destroy();
        // Waits up to 50 polls of 100 ms for the server to drop the session before stopping it.
        for (int i = 0; i < 50 && !server.getSessionIds().isEmpty(); i++)
            Thread.sleep(100);
        server.stop();
    }

    private Element element(String id)
    {
        return session.getDocumentRegistry().getUiDocument().getElementById(id);
    }

    private void click(String id) throws Exception
    {
        // The lookup goes from the element to its handler in the UI content handler, then to the
        // handler's peer, which must be an ActionComponent or the cast fails.
        final ActionComponent button = (ActionComponent) ((UiContentHandler) session.getUiContentHandler()).getHandlerForElement(element(id)).getPeer();
        // invokeAndWait returns only after the click has run on the AWT queue, so the assertions
        // see its effects.
        EventQueue.invokeAndWait(() -> button.emulateClick());
    }

    private Object call(String mco) throws McoException
    {
        // The value is an array with one result per call in the list, so results.length - 1 picks
        // the last one; "echo('1'); echo('2')" gives "2".
        Object[] results = (Object[]) session.getAnalyzer().evaluateFunctionList(mco, 0, element("go")).getValue();
        return results[results.length - 1];
    }

    private String errorOf(String mco)
    {
        try
        {
            call(mco);
            // fail throws an AssertionError, which the McoException catch does not take, so a call
            // that succeeds ends the test; the return is never reached.
            fail(mco + " is refused");
            return null;
        }
        catch (McoException e)
        {
            // Every refusal must carry a message as well as the key that is returned.
            assertNotNull(e.getMessage());
            return e.getKey();
        }
    }

    @Test
    public void buttonCallsDeclaredMcoWithStringNumberEventAndUiId() throws Exception
    {
        assertTrue(session.getMcoContainer().getMco("probe") instanceof Probe);
        Probe.calls.clear();
        click("go");
        assertEquals(1, Probe.calls.size());
        Object[] args = Probe.calls.get(0);
        assertEquals("a 'b'", args[0]);
        // The int parameter was boxed into the Object array, so it compares equal to the Integer
        // 42.
        assertEquals(42, args[1]);
        assertEquals("the event of the click", element("go"), ((ClientEvent) args[2]).getSource());
        assertSame(element("lab"), args[3]);
        assertEquals("the MCO changed the label", "a 'b'42", element("lab").getAttribute("text"));
    }

    @Test
    public void macroDefinedOnceIsReplayedWithParameters() throws Exception
    {
        // Each click appends " x2.5" to the label's text, starting from "start", so the second
        // click gives "start x2.5 x2.5".
        click("again");
        assertEquals("start x2.5", element("lab").getAttribute("text"));
        click("again");
        assertEquals("start x2.5 x2.5", element("lab").getAttribute("text"));
    }

    @Test
    public void macroCallKeepsTheOrderOfAnEmptyParameter() throws Exception
    {
        EventQueue.invokeAndWait(() -> {
            try
            {
                // Runs on the AWT queue; checked exceptions are wrapped because the lambda cannot
                // throw them. The expected " x2.5" shows the empty second parameter kept its slot,
                // so 2.5 stayed third.
                session.processContent(new java.io.StringReader("<xal xmlns=\"http://openxal.org/ui\"><macroCall xmlns=\"http://openxal.org/core/macro\" name=\"relabel\">"
                    + "<parameter>'lab'</parameter><parameter/><parameter>2.5</parameter></macroCall></xal>"), false, null);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        assertEquals(" x2.5", element("lab").getAttribute("text"));
    }

    @Test
    public void callGrammar() throws Exception
    {
        Object probe = session.getMcoContainer().getMco("probe");
        // lab.text reads the text attribute of the element with id lab, which is "start" before
        // any click.
        assertEquals("start", call("mco:probe.echo(lab.text)"));
        // A backslash escapes a double quote inside a double-quoted string, so the argument is
        // a"b.
        assertEquals("a\"b", call("mco:probe.echo(\"a\\\"b\")"));
        // Spaces around the call and its argument are ignored, and a bare mco:probe evaluates to
        // the MCO instance itself.
        assertSame(probe, call(" mco:probe.echo( mco:probe ) "));
        assertSame(element("go"), call("mco:probe.echo(this)"));
        assertEquals("nested call as argument, system-container object",
            "x", call("mco:probe.echo(TypeConversionService.convertToString(mco://probe.echo('x')))"));
        assertEquals("the last of a function list", "2", call("mco:probe.echo('1'); mco:probe.echo('2')"));
        // Through the event handler, event resolves to the ClientEvent passed in and lab to the
        // element; fireEvent returns the MCO's result.
        assertEquals("done", session.getEventHandler().fireEvent("onCommand", "mco:probe.call('s', 1, event, lab)", element("go"), new ClientEvent(element("go"))));
    }

    @Test
    public void malformedCallsAreRefusedAndReported() throws Exception
    {
        // Each call pairs a fault with its key: a missing close parenthesis, an open quote, an
        // empty argument after a comma, text after the call, no method part, an unknown MCO, an
        // unknown method, and an id that names no element.
        assertEquals("mcoMissingCloseParen", errorOf("mco:probe.echo('x'"));
        assertEquals("mcoUnterminatedString", errorOf("mco:probe.echo('x)"));
        assertEquals("mcoMissingArgument", errorOf("mco:probe.echo('x',)"));
        assertEquals("mcoNotAFunctionList", errorOf("mco:probe.echo('x') junk"));
        assertEquals("malformedBeanMethodSpecifier", errorOf("mco:probe('x')"));
        assertEquals("beanNotFound", errorOf("mco:nobody.echo('x')"));
        assertEquals("invocationError", errorOf("mco:probe.nothing('x')"));
        assertEquals("badParameter", errorOf("mco:probe.echo(noSuchId)"));
        // Outside an event handler there is no event, so the null argument fails only when the
        // method is invoked.
        assertEquals("a null argument (no current event)", "invocationError", errorOf("mco:probe.echo(event)"));

        // from a page: the session reports the failed call (service code 7) instead of throwing
        final List<LogEvent> logged = new ArrayList<LogEvent>();
        LogConsumer consumer = new LogConsumer()
        {
            public void log(LogEvent event)
            {
                // Only messages starting with McoService are kept, so other log output during the
                // click does not change the count.
                if (event.getMessage().startsWith("McoService"))
                    logged.add(event);
            }
        };
        session.getLogProvider().addLogConsumer(consumer);
        click("bad");
        session.getLogProvider().removeLogConsumer(consumer);
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).toString(), logged.get(0).getMessage().startsWith("McoService (7)"));
        assertEquals(Log.ERROR, logged.get(0).getType());
        // The logged throwable is the McoException itself, with the same key errorOf returns for a
        // missing close parenthesis.
        assertEquals("mcoMissingCloseParen", ((McoException) logged.get(0).getThrowable()).getKey());
    }
}
