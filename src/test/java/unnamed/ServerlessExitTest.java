/*
 * Starts a ClientPanel on a classpath page with no server parameter. It then destroys the panel
 * with System.err captured and waits for every thread that appeared since the start, so anything
 * written during shutdown is caught. The test passes only if nothing was written.
 */
package unnamed;

import static org.junit.Assert.*;

import com.obnonor.client.applet.ClientPanel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Set;

import org.junit.Test;

/**
 * A classpath page started with no server and without -offlineMode (validateParameters accepts it):
 * closing the session sends no exit-session, so nothing is traced.
 */
public class ServerlessExitTest
{
    @Test
    public void closingASessionWithoutServerSendsNoExitSession() throws Exception
    {
        Hashtable params = new Hashtable();
        params.put("initialPage", "classpath://typing/page.xal");
        ClientPanel panel = ClientPanel.instance(null, params);
        panel.init();
        panel.start();

        // Snapshot of the live threads before destroy; only threads created after it are joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try
        {
            panel.destroy();
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (!before.contains(t))
                    t.join(2000);
        }
        finally
        {
            // Restored in finally, so a failing destroy does not leave stderr redirected.
            System.setErr(stderr);
        }
        assertEquals("", err.toString());
    }
}
