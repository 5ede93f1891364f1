/*
 * Applies an XAL element's attributes and style sheet properties to a toggle-button cell renderer
 * and adds an editable flag. The editable attribute is held in two fields, and every other
 * attribute goes to the superclass. refreshStyles replays, through attributeSet, each style
 * property that the element does not set itself. fireEvent takes an event's handler code from the
 * element or, failing that, from the style sheet.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.CellRendererBridge;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Cell renderer bridge used by the XAL list boxes and tables.
 */
class XalCellRendererBridge extends ToggleButtonBridge implements CellRendererBridge
{
    /**
     * editableSet tells an explicit editable attribute, even one set to false, apart from the
     * default; init clears both fields before the superclass runs.
     */
    private boolean editable = false;
    private boolean editableSet = false;

    XalCellRendererBridge()
    {
        super();
    }

    public boolean isEditable()
    {
        return editable;
    }

    public boolean isEditableSet()
    {
        return editableSet;
    }

    public void init()
    {
        editable = false;
        editableSet = false;
        super.init();
    }

    public void attributeSet(AttributeChangeEvent evt)
    {
        // Only the editable attribute is handled here, so the superclass never receives it.
        if (evt.getName() == XalTokens.EDITABLE)
        {
            // Any value other than the TRUE token, null included, makes the cell non-editable.
            editable = XalTokens.TRUE.equals(evt.getNewValue());
            editableSet = true;
        }
        else
            super.attributeSet(evt);
    }

    /**
     * Does nothing before any attribute change.
     */
    public void beforeAttributeSet(AttributeChangeEvent evt)
    {
    }

    /**
     * Applies the style properties of the cell's element, unless the element sets them itself.
     */
    protected void refreshStyles()
    {
        String savedUrl = null;
        // Pushed before the try, so the finally block always pops it again.
        ThreadBasedSynchronizer.pushSynchronizationState(false);
        try
        {
            // The URL context is cleared while styles are applied and put back in the finally
            // block; a null saved context is not restored.
            savedUrl = getUrlContext();
            ((ClientSessionImpl) getSession()).clearUrlContext(Thread.currentThread());

            getSession().getDisplayService().freezeUiUpdates(true);

            Element elt = getElement();
            String cls = elt.getAttribute(XalTokens.CLASSNAME);
            Hashtable styles = ((ClientSessionImpl) getSession()).getClientContext().getStyleSheet().lookupProperties(elt, cls);

            Enumeration names = styles.keys();
            while (names.hasMoreElements())
            {
                String name = (String) names.nextElement();
                String value = (String) styles.get(name);
                try
                {
                    // An attribute set on the element wins over the style sheet; a property that
                    // throws is skipped and the loop goes on.
                    if (elt.getAttribute(name) == null)
                        attributeSet(new AttributeChangeEvent(elt, name, value));
                }
                catch (Exception e)
                {
                }
            }
        }
        finally
        {
            ThreadBasedSynchronizer.popSynchronizationState(false);

            getSession().getDisplayService().freezeUiUpdates(false);
            if (savedUrl != null)
                ((ClientSessionImpl) getSession()).restoreUrlContext(Thread.currentThread(), savedUrl);
        }
    }

    public Object fireEvent(String eventName, ClientEvent event)
    {
        Element elt = getElement();
        String code = elt.getAttribute(eventName);

        // Falls back to the style sheet property of the element's class; the result is null when
        // neither source has code.
        if (code == null)
            code = ((ClientSessionImpl) getSession()).getClientContext().getStyleSheet().getProperty(elt, elt.getAttribute(XalTokens.CLASSNAME), eventName);

        if (code != null)
            return fireEvent(eventName, code, elt, event);
        return null;
    }
}
