/*
 * STAND-IN HOST: the web browser.
 * No browser exists on this machine. What the client asks a browser to do is recorded here, one line
 * per request: "open <url> <target>" (AppletContext.showDocument, or the system browser started by
 * the display service), "call <function> <args...>" (a JavaScript call from an applet page).
 * The lines go to a list (getRequests()) and are appended to the file named by the system property
 * "stubs.browser.log" (default target/stand-in-browser.log); the shell stand-in bin/gnome-open appends
 * to the same file (environment variable STUBS_BROWSER_LOG) when bin/ is first on the PATH, which is
 * how a standalone client on Linux reaches a browser (ClientDisplayService.openInSystemBrowser).
 */
package stubs.devices;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class StandInBrowser {

    private static final List<String> REQUESTS = new ArrayList<String>();

    /** What an applet context's showDocument(url, target) asks. */
    public static void showDocument(URL url, String target) {
        record("open " + url + " " + target);
    }

    /** What a page's JavaScript function is asked to do, e.g. call("openWindow", {url, target}). */
    public static Object call(String function, Object[] args) {
        final StringBuilder line = new StringBuilder("call ").append(function);
        for (int i = 0; args != null && i < args.length; i++) {
            line.append(' ').append(args[i]);
        }
        record(line.toString());
        return null;
    }

    /** The requests recorded in this JVM, oldest first. */
    public static List<String> getRequests() {
        synchronized (REQUESTS) {
            return new ArrayList<String>(REQUESTS);
        }
    }

    static void record(String line) {
        synchronized (REQUESTS) {
            REQUESTS.add(line);
            final File log = new File(System.getProperty("stubs.browser.log", "target/stand-in-browser.log"));
            if (log.getParentFile() != null) {
                log.getParentFile().mkdirs();
            }
            try (Writer out = new FileWriter(log, true)) {
                out.write(line + "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
