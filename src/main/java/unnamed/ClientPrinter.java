/*
 * Prints elements, the screen or a given image through an AWT PrintJob. Elements are captured as
 * images by the session's display service and cut into page-sized tiles; lookup and input failures
 * go to the session's exception handler instead of being thrown. The create factory picks this
 * class on a 1.1 JVM and a PrintJobFactory otherwise.
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.printservice.PermissionedPrintService;
import com.obnonor.client.printservice.impl.PrintServiceUtil;
import com.obnonor.printing.DocumentFormat;
import com.obnonor.util.PlatformInfo;
import com.obnonor.xml.Element;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.util.Properties;

/**
 * Print service that captures elements as images and prints them
 * through an AWT print job.  On a JVM 1.1 this class is used directly,
 * otherwise {@link #create} returns a {@link Java2ClientPrinter}.
 */

public class ClientPrinter
    implements PermissionedPrintService
{
protected ClientSessionImpl session = null;

public static ClientPrinter create(ClientSessionImpl session) {
    if (PlatformInfo.isJvm11())
	return new ClientPrinter(session);
    else
	return new PrintJobFactory(session);
}

protected ClientPrinter(ClientSessionImpl pss) {
    session = pss;
}

/**
 * The media type is ignored; the element is printed as a clipped image.
 */
public void printElement(Element node, String mediatype)
{
    //by default, can only handle JVM printing
    printElement(node);
}

/**
 * The format is ignored; the element is printed as a clipped image.
 */
public void printElement(Element node, DocumentFormat format) {
    //by default, can only handle JVM printing
    printElement(node);
}

public void printElement(String ElementId) {
    printNamedElement(ElementId, true);
}

public void printElement(Element element) {
    if (element == null) {
        // Errors are reported through session.handleException with code 16 and the method returns
        // without opening a print job.
        session.handleException(16, new Exception("The input element is null or can't be found."));
        return;
    }
    printElementImage(element, true);
}

public void printScreen(){
    // The root element is captured without clipping.
    Element element = PrintServiceUtil.getRootElement(session);
    printElementImage(element, false);
}

public void printImage(Image image) {
    if (image == null) {
        session.handleException(16, new Exception("The input image is null"));
        return;
    }
    PrintJob pj = createPrintJob();
    if (pj == null) { 
        System.out.println("Count not create print job");
        return;
    }
    try {
        // Setup page size.
        Dimension screen = pj.getPageDimension();
        // The page resolution in pixels per inch serves as the margin, giving one inch on each
        // side.
        int margin = pj.getPageResolution();
        int pageHeight = screen.height - margin *2;
        int pageWidth = screen.width - margin *2;

        Graphics pg = null;
        // Loop to print each page.
        int page_height = image.getHeight(null);
        int page_width = image.getWidth(null);
        // Tiles go across in steps of the printable width and down in steps of the printable
        // height, one page each. For a 612 by 792 page at 72 per inch the printable area is 468 by
        // 648, so a 1000 by 700 image gives x at 0, 468, 936 and y at 0, 648: six pages. If the
        // image size is not known yet, AWT returns -1 and no page is printed.
        for (int x = 0; x < page_width; x += pageWidth){
            for (int y = 0; y < page_height; y += pageHeight){
                pg = pj.getGraphics();      // get Graphic handle of next page on the document.
                // The clip keeps each tile inside the margins so parts of the image beyond the
                // tile are not drawn.
                pg.setClip(margin, margin, screen.width - margin *2, screen.height - margin *2);
                pg.drawImage(image, margin -x, margin -y, null);
                pg.dispose();           // free Graphics handle
            }
        }
    } finally {
        // The job is ended even if drawing throws.
        pj.end();                     // free PrintJob handle.
    }
}
protected PrintJob createPrintJob(){
    Properties options = new Properties();
    // Opens the platform print dialog parented to the host frame; AWT returns null if the user
    // cancels it.
    return Toolkit.getDefaultToolkit().getPrintJob(session.getHost().getHostFrame(), "Obnonor Application", options);
}

private void printElementImage(Element element, boolean clip) {
    Image image = captureElementImage(element, clip);
    printImage(image);
}

private Image captureElementImage(Element element, boolean clip){
    return session.getDisplayService().captureElement(element, clip);
}

private void printNamedElement(String elementId, boolean clip){
    Element node = PrintServiceUtil.getElement(session, elementId);
    if (node == null) {
        session.handleException(16, new Exception("The input element: <" + elementId +"> can't be found."));
        return;
    }
    // A root pane is never clipped, whatever clip was passed.
    if (node.getLocalName().equals("rootPane"))
        clip = false;
    printElementImage(node, clip);
}
}
