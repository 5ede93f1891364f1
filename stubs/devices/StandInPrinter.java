/*
 * STAND-IN DEVICE: the printer.
 * No printer exists on this machine. This class registers with the JDK's print service lookup one
 * print service: the JDK's own PostScript stream print service, writing each print job to a new file
 * print-N.ps in the directory named by the system property "stubs.printer.dir" (default
 * target/stand-in-printer). The client's local printing (ClientPrinter / PrintJobFactory through
 * java.awt.PrintJob and its print dialog) then prints onto it unchanged.
 * It is registered among the build's resources (META-INF/services/javax.print.PrintServiceLookup), so the
 * JDK's lookup makes it; StandInPrinter.install() returns that one.
 */
package stubs.devices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

public class StandInPrinter extends PrintServiceLookup {

    private static StandInPrinter installed;

    private final File dir;
    private int jobCount;
    private StreamPrintService current;
    private File currentFile;

    public StandInPrinter(File dir) {
        this.dir = dir;
    }

    /** The one the JDK's print service lookup makes from the services registration. */
    public StandInPrinter() {
        this(new File(System.getProperty("stubs.printer.dir", "target/stand-in-printer")));
        installed = this;
    }

    /** Returns the stand-in printer that the JDK's lookup made from the registration. */
    public static synchronized StandInPrinter install() {
        PrintServiceLookup.lookupDefaultPrintService();
        return installed;
    }

    /** The files printed so far, oldest first. */
    public synchronized File[] getPrintedFiles() {
        File[] files = new File[jobCount];
        for (int i = 0; i < jobCount; i++) {
            files[i] = new File(dir, "print-" + (i + 1) + ".ps");
        }
        return files;
    }

    public synchronized PrintService getDefaultPrintService() {
        // a job keeps the service it looked up; a new service (and file) is made once the last one was written to
        if (current == null || current.isDisposed() || currentFile != null) {
            final StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript");
            if (factories.length == 0) {
                return null;
            }
            currentFile = null;
            current = factories[0].getPrintService(new JobOutputStream());
        }
        return current;
    }

    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        final PrintService service = getDefaultPrintService();
        // The attributes are ignored here, unlike the JDK's lookups, which return only services
        // supporting both the flavor and the attributes.
        if (service == null || (flavor != null && !service.isDocFlavorSupported(flavor))) {
            return new PrintService[0];
        }
        return new PrintService[] { service };
    }

    public PrintService[] getPrintServices() {
        return getPrintServices(null, null);
    }

    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    /** Opens the job's file on the first byte, so look-ups that print nothing leave no file. */
    private class JobOutputStream extends OutputStream {
        private OutputStream out;

        private OutputStream out() throws IOException {
            if (out == null) {
                synchronized (StandInPrinter.this) {
                    dir.mkdirs();
                    currentFile = new File(dir, "print-" + (++jobCount) + ".ps");
                    out = new FileOutputStream(currentFile);
                }
            }
            return out;
        }

        public void write(int b) throws IOException {
            out().write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            out().write(b, off, len);
        }

        public void flush() throws IOException {
            if (out != null) {
                out.flush();
            }
        }

        public void close() throws IOException {
            if (out != null) {
                out.close();
            }
        }
    }
}
