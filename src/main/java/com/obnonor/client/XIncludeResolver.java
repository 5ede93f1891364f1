/*
 * Finds include elements in the two recognised include namespaces and replaces each with the
 * document its href names, one include at a time. Two parallel vectors form a FIFO:
 * includeElements holds pending elements and ownerQueue the document URL each was found under, the
 * head being the include in progress. processNextInclude resolves the head's URL and either
 * schedules a CachedIncludeTask or starts an asynchronous fetch with an XIncludeRequestListener;
 * each of those, like the error paths here, removes the head from both vectors and calls
 * processNextInclude again.
 */
package com.obnonor.client;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.xml.InvalidXmlException;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.AppType;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ElementProcessor;
import com.obnonor.xml.NamespaceConstants;
import com.obnonor.xml.ParserImpl;
import com.obnonor.xml.XmlDocument;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.NetService2;

public class XIncludeResolver extends ElementProcessor
    implements NamespaceConstants
{
    private ClientSessionImpl session;
    /**
     * Both vectors must keep the same length with matching indexes, and are guarded by locking
     * includeElements.
     */
    private Vector includeElements = new Vector();
    private Vector ownerQueue = new Vector();

    public XIncludeResolver(ClientSessionImpl session)
    {
        this.session = session;
    }

    /**
     * Returns true in every case; non-include elements and includes inside a macro element are
     * left untouched.
     */
    public boolean processElement(Element element, Element element1, int i, XmlDocument xmlDocument, DocumentRegistry documentregistry, ParserImpl parserimpl, Vector vector, boolean flag)
    {
        if (element.getNamespaceUri() != "http://obnonor.com/xinclude" && element.getNamespaceUri() != "http://openxal.org/core/xinclude")
            return true;
        if (element.getLocalName() != INCLUDE_TAG)
        {
            session.handleException(9, new InvalidXmlException("badTag", new String[] {
                INCLUDE_TAG, element.getLocalName(), element.toXmlWithoutAutoAssignedIds(true), element1 == null ? "" : element1.toXmlWithoutAutoAssignedIds(true)
            }));
            return true;
        }
        // Walks up from the parent element; an include anywhere inside a macro element of either
        // macro namespace is skipped and not queued.
        Element element2;
        for (element2 = element1; element2 != null; element2 = element2.getParent())
            if ("macro".equals(element2.getLocalName()) && ("http://obnonor.com/macro".equals(element2.getNamespaceUri()) || "http://openxal.org/core/macro".equals(element2.getNamespaceUri())))
                return true;

        synchronized (getIncludeQueue())
        {
            getIncludeQueue().addElement(element);
            String ownerUrl = session.getThreadDocumentUrl(Thread.currentThread());
            // A placeholder Object keeps ownerQueue aligned when the thread has no document URL;
            // processNextInclude treats any non-String as no owner.
            if (ownerUrl != null)
                getOwnerQueue().addElement(ownerUrl);
            else
                getOwnerQueue().addElement(new Object());
            // Only the include that makes the queue non-empty starts processing; later ones wait
            // until earlier includes finish and call processNextInclude.
            if (includeElements.size() == 1)
                processNextInclude();
        }
        return true;
    }

    Vector getIncludeQueue()
    {
        return includeElements;
    }

    Vector getOwnerQueue()
    {
        return ownerQueue;
    }

    private String resolveUrl(String url, String urlOwner)
        throws MalformedURLException
    {
        // With an owner URL the href resolves against that document's URL, otherwise against the
        // request service's server URL, both with the application context path.
        if (urlOwner != null)
            return ((NetService2) session.getRequestService()).createFullyQualifiedUrlAsString(urlOwner, session.getApplicationContextPath(), url, true);
        else
            return ((NetService2) session.getRequestService()).createFullyQualifiedUrlAsString(session.getRequestService().getServerUrl().toString(), session.getApplicationContextPath(), url, true);
    }

    void processNextInclude()
    {
        Element element = null;
        Object obj = null;
        // The head is only read here, not removed; it stays queued until the task, the listener or
        // an error path below removes it.
        synchronized (getIncludeQueue())
        {
            if (includeElements.size() == 0)
                return;
            element = (Element) includeElements.elementAt(0);
            obj = ownerQueue.elementAt(0);
        }
        String ownerUrl = null;
        if(obj instanceof String)
          ownerUrl = (String) obj;

        String url = element.getAttribute(HREF_ATTR);
        String moduleId = element.getAttribute("id");
        // A missing href is reported and skipped; the recursion moves straight on to the next
        // queued include.
        if (url == null)
        {
            session.handleException(9, new InvalidXmlException("invalidXmlMissingAttribute", new String[] {
                HREF_ATTR, element.toXmlWithoutAutoAssignedIds(true), element.getParent() == null ? "" : element.getParent().toXmlWithoutAutoAssignedIds(true)
            }));
            getIncludeQueue().removeElementAt(0);
            getOwnerQueue().removeElementAt(0);
            processNextInclude();
            return;
        }
        boolean cache = isCacheEnabled(element);
        try
        {
            String resolvedUrl = resolveUrl(url, ownerUrl).toString();
            boolean doRequest = true;
            if (cache && session.getDocumentCache() != null)
            {
                // The cache is keyed by the raw href, not the resolved URL; a hit skips the
                // network request and applies the document on the UI update queue.
                Document doc = session.getDocumentCache().getDocument(url);
                if (doc != null)
                {
                    doRequest = false;
                    CachedIncludeTask task = new CachedIncludeTask(session, element, resolvedUrl, doc, this);
                    session.getUiUpdateQueue().invokeLater(task);
                }
            }
            if (doRequest)
            {
                XIncludeRequestListener requestListener = new XIncludeRequestListener(session, cache, element, resolvedUrl, this);
                ((NetService2)session.getRequestService()).getXIncludeAsynchronously(moduleId, resolvedUrl, requestListener);
            }
        }
        catch(Exception ex)
        {
            // Any failure while resolving or starting the request drops this include and continues
            // with the next, so one bad include does not stall the queue.
            session.handleException(9, ex);
            getIncludeQueue().removeElementAt(0);
            getOwnerQueue().removeElementAt(0);
            processNextInclude();
        }
    }

    /**
     * Returns false when the cache attribute is absent or cannot be converted; a failed conversion
     * is logged.
     */
    boolean isCacheEnabled(Element element)
    {
        String cache = element.getAttribute(CACHE_ATTR);
        boolean cacheResponse = false;
        if (cache != null)
        {
            try
            {
                cacheResponse = AttributeConverter.toBoolean(cache);
            }
            catch (Exception e)
            {
                String msg = "Invaild cache attribute value on inlcude. " + element.toString();
                LogFactory.getLog("XIncludeResolver").log((short) 3, msg);
            }
        }
        return cacheResponse;
    }

    void replaceElement(Element element, Document responseDoc)
    {
        try
        {
            // Apply the include without the user synchronizer.
            ThreadBasedSynchronizer.pushSynchronizationState(false);
            Element responseElement = responseDoc.getRootElement();
            Vector responseChildren;
            // A XAL/NXML root contributes its children; any other root is inserted itself.
            if (AppType.isXalOrNxmlElement(responseElement))
            {
                responseChildren = (Vector)responseElement.getChildren().clone();
            }
            else
            {
                responseChildren = new Vector(1);
                responseChildren.addElement(responseElement);
            }

            Document doc = element.getOwnerDocument();
            Element parent = element.getParent();

            // Nothing included: just remove the include element.
            if (responseChildren.size() == 0)
            {
                if (parent != null)
                    parent.removeChild(element);
                return;
            }
            // The include element is not attached to a document.
            else if (doc == null)
            {
                return;
            }

            synchronized (doc.getDomSynchronizationObject())
            {
                if (parent != null)
                {
                    // The new children take the include's position in order: with parent children
                    // [a, b, inc, c] and response children [x, y], inc at index 2 is removed, x
                    // goes in at 2 and y at 3, giving [a, b, x, y, c].
                    int i = parent.indexOfChild(element);
                    parent.removeChild(element);
                    Enumeration enum1 = responseChildren.elements();
                    while (enum1.hasMoreElements())
                    {
                        Object child = enum1.nextElement();

                        // Any child that is not an Element is cast to String, so a child of
                        // another type would throw here.
                        if (child instanceof Element)
                            parent.insertChildAt(i, (Element)child);
                        else
                            parent.insertChildAt(i, (String)child);

                        ++i;
                    }
                }
                else
                {
                    // With no parent the include is the root, so only the first response child is
                    // used, and it must be an Element to become the new root.
                    Object child = responseChildren.elementAt(0);

                    if (child instanceof Element)
                        doc.setRootElement((Element)child);
                    else
                        LogFactory.getLog("XIncludeResolver").error("The result of an XInclude could not be applied due to the fact that it would have to be the root element of the document, but the included content was not an element.");
                }
            }
        }
        finally
        {
            // Revert to use the user synchronizer.
            ThreadBasedSynchronizer.popSynchronizationState(false);
        }
    }

    static String getHrefAttributeName()
    {
        return HREF_ATTR;
    }

    private static final String INCLUDE_TAG = "include".intern();
    private static final String HREF_ATTR = "href".intern();
    private static final String CACHE_ATTR = "cache".intern();
}
