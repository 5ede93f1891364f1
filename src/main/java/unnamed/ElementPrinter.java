/*
 * Prints client elements by two routes. printElement by id or element and printScreen capture an
 * image, check the browser and JVM with canPrint, add the image to PrintServiceUtil.capturedImages
 * and open index.jsp with its size. printElement with a format instead POSTs the preprocessed
 * element's XML to the print servlet under a new document id, then opens a browser at a URL that
 * fetches the document by that id. Failures are passed to the session's handleException with code
 * 16.
 */
package unnamed;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.RequestService;
import com.obnonor.client.printservice.PrintService;
import com.obnonor.client.printservice.impl.PrintServiceUtil;
import com.obnonor.printing.DocumentFormat;
import com.obnonor.printing.UnsupportedDocumentFormatException;
import com.obnonor.util.PlatformInfo;
import com.obnonor.util.UidProvider;
import com.obnonor.xml.Element;

import java.awt.Image;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

public class ElementPrinter implements PrintService
{
    private ClientSession session = null;
    /**
     * requestService and printBaseUrl are reassigned by each printImage call and printBaseUrl is
     * read by openPrintPage, so that page opening depends on printImage having run first.
     */
    private RequestService requestService = null;
    private String printBaseUrl = null;

    public ElementPrinter(ClientSession session)
    {
        this.session = session;
    }

    public void printElement(String id)
    {
        printElementById(id, true);
    }

    public void printElement(Element element)
    {
        // A null element is reported through the session and nothing is printed.
        if (element == null)
        {
            ((ClientSessionImpl) session).handleException(16,
                    new Exception("The input element is null or can't be found."));
        }
        else
            printElementImage(element, true);
    }

    public void printElement(Element element, String format)
            throws UnsupportedDocumentFormatException
    {
        // The format name is resolved first, so an unsupported name throws before any request is
        // sent.
        printElement(element, DocumentFormat.getFormat(format));
    }

    public void printElement(Element element, DocumentFormat format)
    {
        RequestService rs = session.getRequestService();
        try {
            element = PrintServiceUtil.getPreprocessedElement(session, element);

            // The same id goes into the creating POST and the fetching URL, linking the two
            // requests.
            String docId = UidProvider.createId();

            HttpRequest request = createPrintRequest(element, format, docId);
            // The document is created on the server before the browser is sent to fetch it.
            rs.retrieve(request);

            rs.openBrowser(getPrintUrl(format, docId));
        } catch (NetServiceException e) {
            ((ClientSessionImpl) session).handleException(16, e);
        } catch (MalformedURLException e) {
            ((ClientSessionImpl) session).handleException(16, e);
        }
    }

    public void printImage(Image image)
    {
        if (image == null)
        {
            session.handleException(16,
                    new Exception("The input image is null"));
            return;
        }
        requestService = session.getRequestService();
        URL serverUrl = requestService.getServerUrl();
        if (serverUrl != null) {
            // The page URL is server URL, application context path and /index.jsp joined by
            // UrlUtil.
            printBaseUrl = UrlUtil.joinPaths(serverUrl.toString(),
                    session.getApplicationContextPath(), "/index.jsp");

            if (canPrint()) {
                    // The image is queued in the shared capturedImages list only once canPrint
                    // passes, just before the page is opened.
                    PrintServiceUtil.capturedImages.addElement(image);
                openPrintPage(image);
            }
        }
        else
        {
            // Without a server URL nothing is reported through the session; the message only goes
            // to standard error.
            System.err.println("Can't print when there is no server url context.");
        }
    }

    public void printScreen()
    {
        Element rootElement = PrintServiceUtil.getRootElement(session);
        // Passes false for componentOnly, whereas printElement by id or element passes true.
        printElementImage(rootElement, false);
    }

    private void printElementById(String id, boolean componentOnly)
    {
        Element element = PrintServiceUtil.getElement(session, id);
        if (element == null)
            ((ClientSessionImpl) session).handleException(16,
                    new Exception("The input element with ID " + id + " can't be found."));
        else
            printElementImage(element, componentOnly);
    }

    private void printElementImage(Element element, boolean componentOnly)
    {
        Image image = PrintServiceUtil.captureImage(session, element, componentOnly);
        printImage(image);
    }

    /*
     * Checks whether the browser and JVM support printing; reports an error if not.
     */
    private boolean canPrint()
    {
        // Values are joined with commas into one string; a property blocked by SecurityException
        // is left out, and a missing one adds the text null.
        String[] properties = { "java.version", "browser" };

        String values = "";

        for (int i = 0; i < properties.length; i++) {
            try {
                String value = System.getProperty(properties[i]);
                values += value + ",";
            } catch (SecurityException e) {
                System.out.println("Obnonor Client - printing failed");
                e.printStackTrace();
            }
        }
        // Fails on some browser-and-JVM version markers in that string, a missing, blank or
        // matching user agent, or the PlatformInfo JVM check, reporting the error and returning
        // false.
        if ((values.indexOf("Netscape") != -1 && values.indexOf("1.1.") != -1)
                || session.getClientInfo().getUserAgent() == null
                || session.getClientInfo().getUserAgent().trim().length() == 0
                || session.getClientInfo().getUserAgent().indexOf("MSIE 4.") != -1
                || (PlatformInfo.isJvm13(1) && !PlatformInfo.isJvm131(3)))
        {
            ((ClientSessionImpl) session).handleException(16,
                    new Exception("Your browser or container does not support printing. Please use Netscape 7.x or Microsoft Internet Explorer 5.x or higher instead"));
            return false;
        }

        return true;
    }

    private void openPrintPage(Image image) {
        try
        {

            // Image.getWidth and getHeight return -1 when the size is not yet known, and that
            // value would go into the query unchanged.
            int width = image.getWidth(null);
            int height = image.getHeight(null);
            session.getRequestService().openBrowser(printBaseUrl +
                    "?width=" + width + "&height=" + height + "&printing=true");
        }
        catch (Exception e)
        {
            ((ClientSessionImpl) session).handleException(16, e);

        }
    }

    // Builds the request that creates the server-side print document
    private HttpRequest createPrintRequest(Element element, DocumentFormat format, String docId)
    {
        RequestService rs = session.getRequestService();
        String xml = element.toXmlWithoutAutoAssignedIds(true);
        // createDoc marks this as the creating request; docId and the format string identify the
        // document for the later getDoc call.
        String queryStr = "createDoc=true&docId=" + docId + "&docFormat=" + format.getFormatString();
        HttpRequest request = rs.createHttpRequest("/ObnonorPrintServlet?" + queryStr);
        request.setRequestMethod("POST");

        try {
            // Sent as UTF-8, falling back to the platform default encoding if that name is
            // rejected.
            request.setContent(xml.getBytes("UTF8"));
        }
        catch (UnsupportedEncodingException e)
        {
            request.setContent(xml.getBytes());
        }

        return request;
    }

    private String getPrintUrl(DocumentFormat format, String docId)
    {
        // Same docId and format as createPrintRequest, with getDoc in place of createDoc.
        String queryStr = "getDoc=true&docId=" + docId + "&docFormat=" + format.getFormatString();
        String url = session.getRequestService().getServerUrl().toString();
        String path = session.getApplicationContextPath();
        return UrlUtil.joinPaths(url, path, "/ObnonorPrintServlet?" + queryStr);
    }
}
