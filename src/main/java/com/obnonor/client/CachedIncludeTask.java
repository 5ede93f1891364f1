/*
 * Replaces an include element with a document that has already been parsed, then moves the
 * resolver's include queue forward. It runs as a Runnable and works in the context that was
 * current when it was built. While the replacement runs, the session records the document URL for
 * the running thread. In every case it then removes the first entry of both the include queue and
 * the owner queue, and asks the resolver to process the next include.
 */
package com.obnonor.client;

import com.obnonor.client.containers.ContextContainerManager;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

public class CachedIncludeTask implements Runnable
{
    private ClientSessionImpl session;
    private Element element;
    private String url;
    private String context;
    private XIncludeResolver owner;
    private Document document;
    
    public CachedIncludeTask(ClientSessionImpl session, Element element, String url, Document document, XIncludeResolver owner)
    {
        this.session = session;
        this.element = element;
        this.document = document;
        this.url = url;
        this.owner = owner;
        // The context is captured at construction because run may execute on another thread; it
        // stays null when the session has no context container manager.
        if (this.session.getContextContainerManager() != null)
            this.context = this.session.getContextContainerManager().getCurrentContext();
    }
    
    public void run()
    {
        ContextContainerManager ccm = session.getContextContainerManager();
        if (ccm != null)
            ccm.pushContext(context);
        try
        {
            session.setThreadDocumentUrl(Thread.currentThread(), url);
            owner.replaceElement(element, document);
        }
        finally
        {
            session.clearThreadDocumentUrl(Thread.currentThread());
            // Because this sits in finally, the queue advances even if replaceElement throws. Both
            // queues lose their first entry together under the include queue's lock, so they keep
            // the same length.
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
