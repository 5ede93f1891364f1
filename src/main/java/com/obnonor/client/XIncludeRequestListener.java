/*
 * Handles the network result of a single include request. On success it parses the response into a
 * document, optionally caches it, and puts it in place of the include element. A network failure
 * or a parse error is reported to the session with code 9, and the element is left unreplaced.
 * Each path then removes the first entry of the resolver's include queue and owner queue under the
 * include queue's lock, and calls processNextInclude. The context captured at construction is
 * pushed around this work, since the callbacks may run on another thread.
 */
package com.obnonor.client;

import com.obnonor.client.containers.ContextContainerManager;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;

public class XIncludeRequestListener implements NetServiceListener
{
    private ClientSessionImpl session;
    private Element element;
    private String url;
    private String context;
    private XIncludeResolver owner;
    /**
     * When false, parsed documents skip the session's document cache even if one exists.
     */
    private boolean cacheEnabled = false;

    public XIncludeRequestListener(ClientSessionImpl session, 
                                   boolean cache, 
                                   Element element, 
                                   String url, 
                                   XIncludeResolver owner)
    {
        this.session = session;
        this.element = element;
        this.url = url;
        this.owner = owner;
        this.cacheEnabled = cache;
        if (this.session.getContextContainerManager() != null)
            this.context = this.session.getContextContainerManager().getCurrentContext();
    }

    /**
     * No replacement happens here. Unlike requestCompleted, the context push and pop take place
     * inside the lock and are not protected by finally.
     */
    public void requestFailed(String s, NetServiceException netserviceexception)
    {
        session.handleException(9, netserviceexception);
        synchronized (owner.getIncludeQueue())
        {
            ContextContainerManager ccm = session.getContextContainerManager();
            if (ccm != null)
                ccm.pushContext(context);
            owner.getIncludeQueue().removeElementAt(0);
            owner.getOwnerQueue().removeElementAt(0);
            owner.processNextInclude();
            if (ccm != null)
                ccm.popContext();
        }
    }

    public void requestCompleted(String s, HttpResponse httpresponse)
    {
        ContextContainerManager ccm = session.getContextContainerManager();
        if (ccm != null)
            ccm.pushContext(context);
        try
        {
            // A null response or null content skips parsing and replacement, but the finally block
            // still advances the queue.
            if (httpresponse != null && httpresponse.getContent() != null)
            {
                Document document = session.parseResponseDocument(httpresponse, true, true);
                if (cacheEnabled && session.getDocumentCache() != null)
                {
                    // The cache key is the element's href attribute, not the url field, so a
                    // cached entry can be found by href.
                    String href = element.getAttribute(XIncludeResolver.getHrefAttributeName());
                    session.getDocumentCache().putDocument(href, document);
                }
                session.setThreadDocumentUrl(Thread.currentThread(), url);
                owner.replaceElement(element, document);
            }
        }
        catch (ParserException parserexception)
        {
            // A parse error leaves the element as it was; the finally block still clears the
            // thread URL and advances the queues.
            session.handleException(9, parserexception);
        }
        finally
        {
            session.clearThreadDocumentUrl(Thread.currentThread());
            // This runs for every outcome of this method, so a failed parse cannot stall the
            // remaining includes.
            synchronized (owner.getIncludeQueue())
            {
                owner.getIncludeQueue().removeElementAt(0);
                owner.getOwnerQueue().removeElementAt(0);
                owner.processNextInclude();
            }
            if (ccm != null)
                ccm.popContext();
        }
    }
}
