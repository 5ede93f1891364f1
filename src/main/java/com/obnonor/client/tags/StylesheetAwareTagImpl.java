/*
 * Applies stylesheet rules to a tag's element as ordinary attributes while tracking which
 * attributes came from stylesheets. refreshStyles gathers the rules for the element's name and for
 * each of its style classes, computes values by state precedence, removes stylesheet values that
 * no longer apply and sets the new ones. Each of those sets passes through beforeAttributeSet,
 * where a one-shot flag records the name in _attributesFromStylesheet; any other set or removal of
 * that name takes it out of the table. init subscribes to the stylesheet manager and refreshes,
 * unload unsubscribes, and stylesheet or style-class changes trigger a refresh.
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.stylesheet.StylesheetListener;
import com.obnonor.client.stylesheet.StylesheetManager;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import unnamed.AttributeNames;
import unnamed.Style;

/**
 * Tag implementation whose element receives attributes from the session's
 * stylesheets. Attributes set directly on the element take precedence over
 * the values supplied by stylesheets.
 */
public abstract class StylesheetAwareTagImpl extends AbstractTagImpl implements StylesheetListener {

    public StylesheetAwareTagImpl() {
    }

    public void stylesheetAdded(String styleSheetUrl) {
        refreshStyles();
    }

    public void stylesheetRemoved(String styleSheetName) {
        refreshStyles();
    }

    public void beforeAttributeSet(AttributeChangeEvent e) {

        String name = e.getName();

        super.beforeAttributeSet(e);

        // refreshStyles raises the flag just before each setAttribute; clearing it here on first
        // use means only that single set is recorded as coming from a stylesheet.
        if (_isSetFromStylesheet == true) {

            _isSetFromStylesheet = false;

            // The table is used as a set of names; the stored value is simply the name again.
            _attributesFromStylesheet.put(name, name);

        } else {
            _attributesFromStylesheet.remove(name);
        }
    }

    public void beforeAttributeRemoved(AttributeChangeEvent e) {
        // Removing an attribute by any route forgets its stylesheet origin, so a later refresh may
        // apply a stylesheet value to it again.
        _attributesFromStylesheet.remove(e.getName());
    }

    protected void attributeSet(AttributeChangeEvent e) {

        // A style-class change triggers a full recompute and is not handed to the superclass; the
        // same holds for removal below.
        if (e.getName() == AttributeNames.STYLE_CLASS) {
            refreshStyles();
        }
        else {
            super.attributeSet(e);
        }
    }

    public void onAttributeRemoved(AttributeChangeEvent e) {

        if (e.getName() == AttributeNames.STYLE_CLASS) {
            refreshStyles();
        }
        else {
            super.onAttributeRemoved(e);
        }
    }

    /* PUBLIC */

    protected void refreshStyles() {

        // The whole recompute holds the document's DOM lock with UI updates frozen; the finally
        // block unfreezes and restores the thread's URL context only if one was captured.
        synchronized (getUiDocument().getDomSynchronizationObject()) {

            String unlockURL = null;

            try {

                ThreadBasedSynchronizer.pushSynchronizationState(false);

                unlockURL = getUrlContext();

                ((ClientSessionImpl) getSession()).clearUrlContext(Thread.currentThread());

                getSession().getDisplayService().freezeUiUpdates(true);

                Element domEntry = getElement();

                StylesheetManager stylesheetManager = ((ClientSessionImpl) getSession()).getStylesheetManager();

                Hashtable computedAttributes = new Hashtable();
                Hashtable previousComputedAttributes = new Hashtable();

                String attrName = null;

                // remember the values previously applied from stylesheets
                Enumeration e = _attributesFromStylesheet.keys();
                while (e.hasMoreElements()) {

                    attrName = (String) e.nextElement();

                    // Snapshot of the values applied last time, compared below with the new values
                    // to find which ones to keep, overwrite or remove.
                    previousComputedAttributes.put(attrName, domEntry.getAttribute(attrName));

                }

                // Rules for the element's name come first and class rules are appended after them,
                // so within one state a class rule overwrites an element rule for the same
                // attribute.
                Vector stylesVec = stylesheetManager.collectRules(domEntry.getLocalName(), domEntry.getNamespaceUri());

                // get the class
                String styleClasses = domEntry.getAttribute(AttributeNames.STYLE_CLASS);

                // this might be a comma-separated list of classes
                if (styleClasses != null) {

                    // Example: "a,.b" is split into "a" and ".b", and "a" becomes ".a".
                    StringTokenizer st = new StringTokenizer(styleClasses, ",");

                    while (st.hasMoreTokens()) {

                        String className = (String) st.nextToken();

                        // needs to look like .foo
                        if (className.startsWith(".") == false) {
                            className = "." + className;
                        }

                        Vector styles = stylesheetManager.collectRules(className, domEntry.getNamespaceUri());

                        for (int i = 0; i < styles.size(); i++) {
                            // collect all styles for this class
                            stylesVec.addElement(styles.elementAt(i));
                        }
                    }
                }

                // use the inverse here to add lowest precedence styles first so highest precedence will overwrite the entries 
                for (int bitOrder = (Style.BIT_ORDER.length - 1); bitOrder >= 0; bitOrder--) {

                    // A state index is applied only when its BIT_ORDER bit is set in _styleFlags;
                    // walking from the last index down to 0 lets lower indexes overwrite entries
                    // written earlier.
                    if ((_styleFlags & Style.BIT_ORDER[bitOrder]) != 0) {

                        for (int i = 0; i < stylesVec.size(); i++) {

                            Style nextStyle = (Style) stylesVec.elementAt(i);
                            e = nextStyle.keysFor(Style.STATE_ORDER[bitOrder]);

                            while (e != null && e.hasMoreElements()) {

                                attrName = (String) e.nextElement();

                                // non styleclass attribute value is set - but if it WAS set by a stylesheet, then that
                                // is ok
                                if (domEntry.getAttribute(attrName) != null) {
                                    
                                    // An attribute already on the element and not from a
                                    // stylesheet is a direct value, so stylesheet rules skip it.
                                    if (_attributesFromStylesheet.get(attrName) == null ) {
                                        continue;
                                    }
                                }

                                String computedvalue = nextStyle.getAttribute(attrName, Style.STATE_ORDER[bitOrder]);
                                computedAttributes.put(attrName, computedvalue);
                            }
                        }
                    }
                }

                e = previousComputedAttributes.keys();

                while (e.hasMoreElements()) {

                    attrName = (String) e.nextElement();

                    String strPrevValue = (String) previousComputedAttributes.get(attrName);
                    String strNewValue = (String) computedAttributes.get(attrName);

                    // Names with no new value stay in the previous set and are removed from the
                    // element in the next loop.
                    if (strNewValue == null)
                    continue;
                    
                    // Unchanged values are dropped from both tables so they are not set again;
                    // changed values leave only the previous set, so they are overwritten rather
                    // than removed.
                    if (strNewValue == strPrevValue) {
                        
                        computedAttributes.remove(attrName);
                        previousComputedAttributes.remove(attrName);
                        
                    } else {
                        
                    	    previousComputedAttributes.remove(attrName);
                    }                            
                }
                
                // now remove those values that may have been set previously, and now
                // should be removed since they weren't found
                e = previousComputedAttributes.keys();
                while (e.hasMoreElements()) {

                    attrName = (String) e.nextElement();

                    // Example: previous {color, font} and new {color} removes font from the
                    // element and from the tracking table.
                    domEntry.removeAttribute(attrName);

                    _attributesFromStylesheet.remove(attrName);
                }                

                // now set the attribute with the final computed value
                e = computedAttributes.keys();

                while (e.hasMoreElements()) {

                    attrName = (String) e.nextElement();

                    String computedValue = (String) computedAttributes.get(attrName);

                    // Raised immediately before each set so that beforeAttributeSet records this
                    // name as coming from a stylesheet.
                    _isSetFromStylesheet = true;
                    domEntry.setAttribute(attrName, computedValue);
                }
            } finally {
                ThreadBasedSynchronizer.popSynchronizationState(false);

                getSession().getDisplayService().freezeUiUpdates(false);

                if (unlockURL != null) {
                    ((ClientSessionImpl) getSession()).restoreUrlContext(Thread.currentThread(), unlockURL);
                }
            }
        }
    }

    public void init() {
        ((ClientSessionImpl) getSession()).getStylesheetManager().addListener(this);
        refreshStyles();
    }

    public void unload() {
        ((ClientSessionImpl) getSession()).getStylesheetManager().removeListener(this);
        super.unload();
    }

    public void removeStyleSheetAttributes() {
        // Only attributes supplied by stylesheets are removed; values set directly on the element
        // stay.
        removeAttributes(_attributesFromStylesheet.keys(), getElement());
        _attributesFromStylesheet.clear();
    }

    public Element cloneUiElement(boolean deep) {
        Element retVal = super.cloneUiElement(deep);
        // The clone keeps only direct values; this bridge's own tracking table is left untouched.
        removeAttributes(_attributesFromStylesheet.keys(), retVal);
        return retVal;
    }
    
    /**
     * This method needs to be called if we change styleclass in visual editor
     */
    public void updateStylesForVisualEditor() {
        refreshStyles();
    }
    
    /**
     * Bit mask tested against Style.BIT_ORDER entries to choose which style states apply.
     */
    protected int _styleFlags = 1;
    /**
     * Names of the attributes currently supplied by stylesheets, stored as both key and value.
     */
    Hashtable _attributesFromStylesheet = new Hashtable();

    private boolean _isSetFromStylesheet = false;
}
