package com.obnonor.client.standalone;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;

/**
 * Closing the standalone client's window ends the session (which tells the
 * server) and then the program, once the last request has gone out.
 */
class StandaloneClientClosure extends WindowAdapter {
    private static final long EXIT_WAIT = 5000;

    private final StandaloneClient client;

    StandaloneClientClosure(StandaloneClient client) {
        this.client = client;
    }

    public void windowClosing(WindowEvent e) {
        client.destroy();
        e.getWindow().dispose();
        Thread exit = new Thread("StandaloneClient exit") {
            public void run() {
                waitForOtherThreads();
                System.exit(0);
            }
        };
        exit.setDaemon(true);
        exit.start();
    }

    /** Waits (a while at most) until the threads still working, such as the exit-session request, are done. */
    private static void waitForOtherThreads() {
        long end = System.currentTimeMillis() + EXIT_WAIT;
        while (System.currentTimeMillis() < end) {
            boolean busy = false;
            for (Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext();) {
                Thread t = (Thread) i.next();
                if (!t.isDaemon() && t.isAlive() && t != Thread.currentThread()
                        && !t.getName().startsWith("AWT-") && !"DestroyJavaVM".equals(t.getName())) {
                    busy = true;
                }
            }
            if (!busy) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }
}
