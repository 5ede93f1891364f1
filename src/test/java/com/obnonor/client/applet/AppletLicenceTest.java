/*
 * Starts an AppServerStandIn, then gives a ClientApplet the server URL, appcontext, initial page
 * and headless flag through an anonymous AppletStub. It runs init and start, then waits for the
 * server's session list to empty.
 */
package com.obnonor.client.applet;

import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import org.junit.Test;

import stubs.server.AppServerStandIn;

/**
 * The applet start keeps the licence check of the standalone start: the stand-in
 * grants no licence, so the session that the applet created is ended again.
 */
public class AppletLicenceTest
{
    @Test
    public void appletStartEndsTheSessionWithoutALicence() throws Exception
    {
        AppServerStandIn server = new AppServerStandIn(new File("example"), "/App", false);
        server.start(0);
        final Hashtable params = new Hashtable();
        params.put("server", "http://127.0.0.1:" + server.getPort());
        params.put("appcontext", "/App");
        params.put("initialPage", "index.xal");
        params.put("headless", "true");
        ClientApplet applet = new ClientApplet();
        // Only getParameter carries data, reading the table above; every other stub method returns
        // a fixed value.
        applet.setStub(new AppletStub()
        {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return (String) params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        applet.init();
        applet.start();
        // Polls up to 50 times at 100 ms. The server is stopped before the assertion, so a failing
        // check still leaves no server running.
        for (int i = 0; i < 50 && !server.getSessionIds().isEmpty(); i++)
            Thread.sleep(100);
        server.stop();
        assertTrue("no licence: the applet start ended the session", server.getSessionIds().isEmpty());
    }
}
