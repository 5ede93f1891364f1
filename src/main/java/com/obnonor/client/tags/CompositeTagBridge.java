/*
 * Turns a tag into a composite whose on-screen peer is built from its XML definition, delegating
 * all definition work to a CompositeComponentHelper. init calls the helper's initDelegate and has
 * the UI content handler build the definition element. It then adopts that element's peer, applies
 * this tag's own attributes and children, and always ends with initFinished.
 */
package com.obnonor.client.tags;

import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import unnamed.AttributeNames;

public abstract class CompositeTagBridge extends StylesheetAwareTagImpl {
    private CompositeComponentHelper _compositeHelper = new CompositeComponentHelper(this);
    
    public void init() {
        _compositeHelper.initDelegate();
        try {
            // Parsing happens while initDelegate has the definition's base URI set for this
            // thread.
            setPeer(getSession().getUiContentHandler().parseChild(getDefinitionElement()).getPeer());
            parseInitialAttributes(getElement());
            parseInitialChildren(getElement());
            super.init();
        } finally {
            _compositeHelper.initFinished();
        }
    }

    public void unload() {
        _compositeHelper.unloadDelegate();
        super.unload();
    }
    
    public void refireEvent() {
        _compositeHelper.refireEventDelegate();
    }
    
    public Element getElementByName(String elementName) {
        return _compositeHelper.getElementByNameDelegate(elementName);
    }

    public void attributeSet(AttributeChangeEvent ace) {
        // NAME is compared by reference and skipped; every other attribute is synchronised by the
        // helper.
        if (ace.getName() == AttributeNames.NAME) {
        } else {
            _compositeHelper.attributeSetDelegate(ace);
        }
    }

    public void onAttributeRemoved(AttributeChangeEvent ace) {
        _compositeHelper.onAttributeRemovedDelegate(ace);
    }
    
    public Element getDefinitionElement() {
        return _compositeHelper.getDefinitionElementDelegate();
    }
    
    protected String getDefinitionFileName() {
        return _compositeHelper.getDefinitionFileNameDelegate();
    }
    
    protected final String getRawDefinition(){
        return _compositeHelper.getRawDefinitionDelegate();
    }

    public void onChildAdded(StructureChangeEvent sce) {
        // Children of this tag are handled by the definition root's handler, so they land in the
        // definition's UI.
        getSession().getUiContentHandler().getHandlerForElement(getDefinitionElement()).onChildAdded(sce);
    }

    public void onChildRemoved(StructureChangeEvent sce) {
        getSession().getUiContentHandler().getHandlerForElement(getDefinitionElement()).onChildRemoved(sce);
    }
    
    public boolean isSubContainer() {
        return true;
    }
    
}
