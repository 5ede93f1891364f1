/*
 * Renders list cells for the list bridges and tracks an editable flag, recording whether that flag
 * was ever set. refreshStyles applies stylesheet properties for the element's class through
 * attributeSet, but only where the element has no explicit attribute of that name. During this, UI
 * updates are frozen and the thread's URL context is cleared and later restored. fireEvent takes
 * handler code from the element attribute named after the event, falling back to the stylesheet
 * property.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.AttributeNames;

/**
 * Cell renderer bridge used by list bridges.
 */

class NxmlCellRendererBridge extends ToggleButtonBridge implements CellRendererBridge {
    
    private boolean editable = false;
    private boolean editableSet = false;

    /**
     *  Simple constructor
     */
    NxmlCellRendererBridge() {
        super();
    }
    
    public boolean isEditable() {
        return editable;
    }
    
    public boolean isEditableSet() {
        return editableSet;
    }
    
    /**
     * Clears both flags before the superclass init, so a reused renderer does not keep the
     * previous element's editable state.
     */
    public void init() {
        editable = false;
        editableSet = false;
        super.init();
    }
    
    public void attributeSet(AttributeChangeEvent evt) {
        if (evt.getName()==AttributeNames.EDITABLE) {
            // Only the exact string "true" makes the cell editable; any other value, null
            // included, sets false but still marks the flag as set.
            editable = "true".equals(evt.getNewValue());
            editableSet = true;
        } else super.attributeSet(evt);
    }
    /**
     * Left empty, so no pre-set handling runs for this renderer.
     */
    public void beforeAttributeSet(AttributeChangeEvent evt) {
    }
    
    /**
     * Refreshes styles.
     */
    protected void refreshStyles() {
        String savedCatId = null;
        // The push here is matched by the pop in the finally block, so the state is restored even
        // if the lookup throws.
        ThreadBasedSynchronizer.pushSynchronizationState(false);
        try {
            // The thread's URL context is saved and cleared while styles are applied, then put
            // back in the finally block if it was not null.
            savedCatId = getUrlContext();
            ((ClientSessionImpl) getSession()).clearUrlContext(Thread.currentThread());
            
            getSession().getDisplayService().freezeUiUpdates(true);
            
            Element elt = getElement();
            String cls = elt.getAttribute(AttributeNames.CLASS_NAME);
            Hashtable stylesTab = ((ClientSessionImpl) getSession()).getClientContext().getStyleSheet().lookupProperties(elt, cls);
            
            Enumeration names = stylesTab.keys();
            
            String name;
            String value;
            
            // apply style properties
            while (names.hasMoreElements()) {
                name = (String) names.nextElement();
                value = (String) stylesTab.get(name);
                try {
                    // apply style properties only if we do not have an explicit attribute
                    if (elt.getAttribute(name)==null) attributeSet(new AttributeChangeEvent(elt, name, value));
                } catch (Exception e) {}
            }
            
        } finally {
            ThreadBasedSynchronizer.popSynchronizationState(false);

            getSession().getDisplayService().freezeUiUpdates(false);
            if (savedCatId!=null) ((ClientSessionImpl) getSession()).setUrlContext(Thread.currentThread(), savedCatId);
        }
    }

    public Object fireEvent(String eventName, ClientEvent event)
    {
    	Element elt = getElement();
        String code = elt.getAttribute(eventName);
        
        // The element attribute wins; the stylesheet property for the element's class is read only
        // when the attribute is missing.
        if (code==null) code = ((ClientSessionImpl) getSession()).getClientContext().getStyleSheet().getProperty(elt, elt.getAttribute(AttributeNames.CLASS_NAME), eventName);
        
        if (code!=null) {
        	// Returns null when neither source gives code, so no handler runs.
        	return fireEvent(eventName, code, elt, event);
        } else return null;
    }
    
}
