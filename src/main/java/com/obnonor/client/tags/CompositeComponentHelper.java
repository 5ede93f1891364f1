/*
 * Loads, caches and wires up the XML definition behind a composite tag, for the tag instance it is
 * built with. The raw definition text is fetched once per composite class per session. It is kept,
 * with the URI it came from, in a Hashtable in the session's system container. Each instance
 * parses its own copy, with its name substituted for "this", and caches the root element.
 * initDelegate must run first: it loads the text, registers the instance as an MCO and adds the
 * definition to the UI content handler, leaving the definition's base URI set for the thread until
 * initFinished clears it.
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.xml.AppType;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.xpath.XPathFactory;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CompositeComponentHelper {

    /**
     * Stored in place of a definition that could not be loaded, because a Hashtable cannot hold
     * null values. It marks the class as already tried so loading is not repeated, and
     * getRawDefinitionDelegate turns it back into null.
     */
    private static final Object NULL_DEFINITION = new Object();
    
    /**
     * Shared by all helpers. Each initDelegate call appends the next value to the class name to
     * form the MCO name, e.g. a.b.Calc0 then a.b.Calc1.
     */
    private static int instanceCounter = 0;
    
    /**
     * Per-instance cache of the parsed definition root, filled by getDefinitionElementDelegate.
     */
    private Element _definitionRootElement = null;

    private AbstractTagImpl _compositeInstance;
    
    /**
     * Set either from the retrieval response or, on later loads, from the session cache; stays
     * null when no URI was returned.
     */
    private String _definitionUrlContext; // the base URI the composite's definition was retrieved from

    CompositeComponentHelper(AbstractTagImpl compositeInstance){
    	_compositeInstance=compositeInstance;
    }
    
    void initDelegate() {
        try {
            loadDefinitionFiles();
            _compositeInstance.getSession().getMcoContainer().addMco(_compositeInstance.getClass().getName() + (instanceCounter++), _compositeInstance);
            Element definition = getDefinitionElement();
            // The definition root takes over the tag element's id.
            definition.setAttribute("id", _compositeInstance.getElement().getAttribute("id"));
            // Place the definition element in an empty document if it has none.
            Document definitionOwnerDocument = definition.getOwnerDocument();
            // getDefinitionElementDelegate detaches the root from its parsed document, so on first
            // use it has no owner and must be wrapped before the UI content handler takes it as a
            // "ui" document.
            if (definitionOwnerDocument == null) {
            	definitionOwnerDocument = com.obnonor.xml.ParserFactory.getParser().createEmptyDocument();
                definitionOwnerDocument.setRootElement(definition);
            }
            _compositeInstance.getUiContentHandler().addDocument(definitionOwnerDocument, "ui");
        } finally {
            // Runs even when loading throws, so a known URI is always set for this thread. It
            // stays set until initFinished, and the caller parses the definition in between.
            if(_definitionUrlContext != null){
                ((ClientSessionImpl)_compositeInstance.getSession()).setUrlContextForThread(Thread.currentThread(), _definitionUrlContext);
            }
        }
    }
    
    void initFinished() {
        // Must follow initDelegate; it only clears when initDelegate had a context to set.
        if(_definitionUrlContext != null){
            ((ClientSessionImpl)_compositeInstance.getSession()).clearUrlContextForThread(Thread.currentThread());
        }
        
    }
    
    void unloadDelegate() {
    	// Undoes initDelegate: the definition's document and the MCO registration are removed,
    	// then the definition element is deregistered.
    	_compositeInstance.getUiContentHandler().removeDocument(getDefinitionElement().getOwnerDocument());
        _compositeInstance.getSession().getMcoContainer().removeMco(_compositeInstance);
        _compositeInstance.getUiContentHandler().deregister(getDefinitionElement());
    }
    
    Object refireEventDelegate() {
        ClientEvent evt = _compositeInstance.getSession().getEventHandler().getClientEvent();
        Enumeration paramNames = evt.getParameterNames();
        ClientEvent newEvent = new ClientEvent(_compositeInstance.getElement());
        while (paramNames.hasMoreElements()) {
            String name = (String) paramNames.nextElement();
            newEvent.setParameter(name, evt.getParameter(name));
        }
        // The copied "event" parameter names the event fired from the composite; the handler's
        // return value is passed back unchanged.
        return _compositeInstance.fireEvent(newEvent.getParameter("event"), newEvent);
    }
    
    Element getElementByNameDelegate(String elementName) {
        Element def = getDefinitionElement();
        if (def == null) {
            return null;
        }

        // Evaluated against the definition element; only the first entry of the result is
        // returned, and null when the result is null or empty.
        Vector ret =
            XPathFactory
                .createXPath("//*[@name='" + elementName + "'] ")
                .evaluate(def);
        if (ret == null || ret.size() == 0) {
            return null;
        }
        return (Element) ret.elementAt(0);
    }

    void onAttributeRemovedDelegate(AttributeChangeEvent ace) {
        String name = ace.getName();

        // Removals on the definition root are written back to the tag; removals anywhere else are
        // applied to the definition root.
        if (ace.getSourceElement() == getDefinitionElement()) {
            _compositeInstance.writeBackRemoveAttribute(name);
        } else {
            getDefinitionElement().removeAttribute(name);
        }
    }

    void attributeSetDelegate(AttributeChangeEvent ace) {
        String name = ace.getName();
        String newValue = ace.getNewValue();

        // Changes that start on the definition root flow back to the tag element; all others flow
        // into the definition.
        if (ace.getSourceElement() == getDefinitionElement()) {
            _compositeInstance.writeBackAttribute(name, newValue);
        }
        else if (name.startsWith("on") && name.length() > 2 && Character.isUpperCase(name.charAt(2))) {
            // "on{Event}" attributes are redirected to refire the event from this composite
            getDefinitionElementDelegate().setAttribute(name, "mco://" + _compositeInstance.getName() + ".refireEvent()");
        }
        else {
            // Plain "on", or "on" followed by a lowercase letter such as "one", is copied
            // unchanged; "onAction" instead gets the refire redirect above.
            getDefinitionElement().setAttribute(name, newValue);
        }
    }
    
    private Element getDefinitionElement() {
        // Routed through the bridge classes so an overriding getDefinitionElement there is
        // honoured; other tags use the delegate directly.
        if(_compositeInstance instanceof CompositeComponentBridge){
            return ((CompositeComponentBridge)_compositeInstance).getDefinitionElement();
        }else if(_compositeInstance instanceof CompositeTagBridge){
            return ((CompositeTagBridge)_compositeInstance).getDefinitionElement();
        }else{
            return getDefinitionElementDelegate();
        }
    }
    
    Element getDefinitionElementDelegate() {
        // Parsed once per helper; later calls reuse the cached root.
        if (_definitionRootElement != null) {
            return _definitionRootElement;
        }
        try {
            String rawDef = getRawDefinition();
            // null when no definition text was stored for the class or the load failed.
            if (rawDef == null) {
                return null;
            }

            // Replace references to "this" with the component's mco name.
            int thisIndex = 0;
            do {
                thisIndex = rawDef.indexOf("mco://this",thisIndex);
                if (thisIndex != -1) {
                    rawDef = rawDef.substring(0,thisIndex) +
                        "mco://" + this._compositeInstance.getName() + 
                        rawDef.substring(thisIndex+"mco://this".length());
                }
            } while (thisIndex != -1);

            // thisIndex is -1 after the first loop, and String.indexOf treats a negative start as
            // 0, so this pass scans from the beginning.
            do {
                thisIndex = rawDef.indexOf("mco:this",thisIndex);
                if (thisIndex != -1) {
                    rawDef = rawDef.substring(0,thisIndex) +
                        "mco:" + this._compositeInstance.getName() + 
                        rawDef.substring(thisIndex+"mco:this".length());
                }
            } while (thisIndex != -1);
            
            Document doc = ParserFactory.getParser().parseXml(rawDef);
            // The root is detached so initDelegate can place it in a fresh document of its own.
            _definitionRootElement = doc.getRootElement();
            // detach the root element from the parsed document
            doc.setRootElement(null);

            // For an application-format root, the first element child not named "defs" becomes the
            // definition. The "defs" children are copied into the UI document by
            // loadDefinitionFiles instead.
            if (AppType.isXalOrNxmlElement(_definitionRootElement)) {
                for (int i = 0; i < _definitionRootElement.getChildCount(); i++) {
                    Object child = _definitionRootElement.getChildAt(i);
                    if(!(child instanceof Element)){
                        continue;
                    }
                    Element el = (Element)child;
                    if (el.getLocalName().equals("defs")) {
                        continue;
                    } else {
                        _definitionRootElement = el;
                        return _definitionRootElement;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while fetching or parsing is printed and reported as null.
            ex.printStackTrace();
            return null;
        }

        // Either a plain root, or an application root with no non-"defs" element child.
        return _definitionRootElement;
    }
    
    String getDefinitionFileNameDelegate() {
        // The simple class name plus "Definition.xml", e.g. a.b.Calc gives CalcDefinition.xml. A
        // name with no dot is used whole.
        String definitionFileName = _compositeInstance.getClass().getName();
        int index = definitionFileName.lastIndexOf(".");
        if(index > 0) {
        	definitionFileName = definitionFileName.substring(index + 1);
        }
        definitionFileName = definitionFileName + "Definition.xml";
        return definitionFileName;
    }
    private String getDefinitionFileName() {
        if(_compositeInstance instanceof CompositeComponentBridge){
            return ((CompositeComponentBridge)_compositeInstance).getDefinitionFileName();
        }else if(_compositeInstance instanceof CompositeTagBridge){
            return ((CompositeTagBridge)_compositeInstance).getDefinitionFileName();
        }else{
            return getDefinitionFileNameDelegate();
        }
    }
    
    String getRawDefinitionDelegate() {
        // Also null when nothing has been stored yet for this class.
        Object value = getHashtable().get(getDefinitionKeyName());
        if( value == NULL_DEFINITION) return null;
        return (String)value;
    }
    
    private String getRawDefinition() {
        if(_compositeInstance instanceof CompositeComponentBridge){
            return ((CompositeComponentBridge)_compositeInstance).getRawDefinition();
        }else if(_compositeInstance instanceof CompositeTagBridge){
            return ((CompositeTagBridge)_compositeInstance).getRawDefinition();
        }else{
            return getRawDefinitionDelegate();
        }
    }
    
    private void loadDefinitionFiles() {
        String xml = null;

        // The lock on the helper class serialises every check-and-fetch in this method across all
        // composite classes.
        synchronized (getClass()) {
            if (loadedDefinitionFiles()) {
                // Later instances of a class only restore the stored URI. The "defs" below are
                // appended on the first load only.
                _definitionUrlContext = (String)getHashtable().get(getDefinitionKeyName() + "UrlContext");
                return;
            }

            String defName = getDefinitionFileName(); 
            // A null file name is recorded as a missing definition.
            if(defName == null){
                setDefinition(null);
                return;
            }
            String defUrl = _compositeInstance.createPluginJarUrl(defName); 

            try {
                // The file is retrieved from the URL that createPluginJarUrl builds from the
                // definition file name.
                HttpResponse response = _compositeInstance.getSession().getRequestService().retrieve(defUrl);
                _definitionUrlContext = response.getUri();
                if (_definitionUrlContext != null) {
                    getHashtable().put(getDefinitionKeyName() + "UrlContext", _definitionUrlContext);
                }
                // The bytes are decoded as UTF-8; "UTF8" is the Java alias for that charset.
                xml = new String(response.getContent(),"UTF8");
                setDefinition(xml);
            } catch(NetServiceException ex) {
                ex.printStackTrace();
                // A failed fetch is still recorded, so the class is not retried in this session.
                setDefinition(null);
            } catch(UnsupportedEncodingException ex){ // shouldn't ever be thrown
                ex.printStackTrace();
                setDefinition(null);
            }
        }

    
        /* We try to parse the file and if it is in our correct format, then we put
         * all of the elements in defs into the ui definition 
         */
        try {
            // A separate parse from the per-instance one, reached only after this call attempted a
            // fetch.
            Document doc = ParserFactory.getParser().parseXml(xml);
            Element root = doc.getRootElement();
            if (AppType.isXalOrNxmlElement(root)) {
                 //Get all the defs;
                 Vector children = root.getChildren();
                 Element uiRoot = _compositeInstance.getUiDocument().getRootElement();
                 for(int i=0; i<children.size(); i++) {
                	 Object child = children.elementAt(i);
                     // Only element children named "defs" are moved into the root of the tag's UI
                     // document.
                     if( (child instanceof Element) && ((Element)child).getLocalName().equals("defs")) {
                         uiRoot.appendChild((Element)child);
                     }
                 }
            }
        } catch (ParserException pe) {
            pe.printStackTrace();
        }

    }

    private String getDefinitionKeyName() {
        // E.g. a.b.Calc gives "a.b.CalcDefinition"; the base URI is stored under the same key plus
        // "UrlContext".
        return _compositeInstance.getClass().getName()+ "Definition";
    }

    private void setDefinition(String val) {
        // null is swapped for the sentinel, so the key always exists once loading has been tried.
        getHashtable().put(getDefinitionKeyName(), (val==null) ? NULL_DEFINITION : val);
    }

    private boolean loadedDefinitionFiles() {
        synchronized (_compositeInstance.getClass()) {
            Hashtable table = getHashtable();
            return (table.get(getDefinitionKeyName()) != null);
        }
    }

    /**
     * Created lazily and shared by every composite in the session under one system-container key.
     */
    private Hashtable getHashtable() {
        ClientSessionImpl sess = (ClientSessionImpl)_compositeInstance.getSession();
        synchronized (_compositeInstance.getClass()) {
            Hashtable ret = (Hashtable)sess.getSystemContainer().get("CompositeComponentHashtable");
            if (ret == null) {
                ret = new Hashtable();
                sess.getSystemContainer().put("CompositeComponentHashtable",ret);
            }
            return ret;
        }
    }
    
}
