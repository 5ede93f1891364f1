package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.displayservice.LayoutService;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.AppType;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.awt.LayoutManager;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Default implementation of the LayoutService.
 */
public class LayoutPaneManager implements LayoutService {
    
    
    private ClientSessionImpl session;
    
    public LayoutPaneManager (ClientSessionImpl session) {
        this.session = session;
    }
    
    /**
     * Determines the type of layout on the element with the given id.
     *
     * @param id The id of the element.
     * @return The type of layout.  If it cannot be determined then <i>-1</i>
     * is returned.
     */
    public int getLayoutType (String id) {
        int layoutType = -1;
        Document uiDoc = session.getDocumentRegistry().getUiDocument();
        if ( uiDoc != null ) {
            Element layoutPane = uiDoc.getElementById(id);
            if ( layoutPane != null ) {
                layoutType = getLayoutType(layoutPane);
            }
        }
        return layoutType;
    }
    
    /**
     * Determines the type of layout for the element e.
     *
     * @param e The layout pane.
     * @return The type of layout.  If it cannot be determined then <i>-1</i>
     * is returned.
     */
    public int getLayoutType (Element e) {
        int layoutType = -1;
        
        AbstractTagImpl elementHandler = session.getUiContentHandler().getHandlerForElement (e);
        if ( elementHandler != null && elementHandler instanceof AbstractTagImpl) {
            Object guiComponent = ((AbstractTagImpl) elementHandler).getPeer();
            // Only a ClientComponent peer that has a layout manager yields a type; anything else
            // leaves -1.
            if ( guiComponent != null && guiComponent instanceof ClientComponent ) {
                LayoutManager layoutManager = ((ClientComponent) guiComponent).getLayout();
                if ( layoutManager != null ) {
                    layoutType = layoutTypeOf(layoutManager);
                }
            }
        }
        
        return layoutType;
    }
    
    /**
     * Creates and returns a new layout pane of the type specified by <tt>layoutType</tt>.
     * If the application type is <i>XAL</i> then a pane with namespace
     * qualified layout information will be returned.  Otherwise a panel
     * with a single child containing the layout information will be returned.
     * The properties in <i>attributes</i> are set on the layout element.
     *
     * @param layoutType The type of layout to create.
     * @param attributes The attributes to set on the created layout.
     * @return The new layout pane.  If the layout pane could not be
     * created then <i>null</i> is returned.
     */
    public Element createLayoutPane (int layoutType, Hashtable attributes) {
        // The form follows the application type, unlike the overload that takes isOpenXAL.
        return createLayoutElement(AppType.isXalType(), layoutType, attributes);
    }
    
    /**
     * Creates and returns a new layout pane of the type specified by <tt>layoutType</tt>.
     * If the <tt>isOpenXAL</tt> param is <i>true</i> then a pane with namespace
     * qualified layout information will be returned.  Otherwise a panel
     * with a single child containing the layout information will be returned.
     * The properties in <i>attributes</i> are set on the layout element.
     *
     * @param isOpenXAL <i>true</i> for a namespace qualified pane
     * @param layoutType The type of layout to create.
     * @param attributes The attributes to set on the created layout.
     * @return The new layout pane.  If the layout pane could not be
     * created then <i>null</i> is returned.
     */
    public Element createLayoutPane (boolean isOpenXAL, int layoutType, Hashtable attributes) {
        return createLayoutElement(isOpenXAL, layoutType, attributes);
    }
    
    /**
     * Replaces the element with the specified id by a new layout pane of the
     * type <tt>layoutType</tt>, moving its attributes and children into it.
     * If no element has this id then nothing is changed.
     *
     * @param layoutType The type of layout to change the pane to.
     * @param idstring The id of the layout pane.
     * @return The new layout pane, or <i>null</i> if it could not be created.
     */
    public Element changeLayout (int layoutType, String idstring) {
        return changeLayout(layoutType, idstring, (Hashtable) null);
    }
    
    /**
     * Replaces the element with the specified id by a new layout pane of the
     * type <tt>layoutType</tt>, moving its attributes and children into it.
     * If no element has this id then nothing is changed.
     *
     * @param layoutType The type of layout to change the pane to.
     * @param idstring The id of the layout pane.
     * @param attributes The attributes to set on the created layout.  These
     * attributes may be <i>null</i>.
     * @return The new layout pane, or <i>null</i> if it could not be created.
     */
    public Element changeLayout (int layoutType, String idstring, Hashtable attributes) {
        Element newLayoutPane = null;
        Document uiDoc = session.getDocumentRegistry().getUiDocument();
        if ( uiDoc != null ) {
            Element layoutPane = uiDoc.getElementById(idstring);
            if ( layoutPane != null ) {
                newLayoutPane = changeLayout(layoutType, layoutPane, attributes);
            }
        }
        return newLayoutPane;
    }
    
    /**
     * Replaces the element e by a new layout pane of the type
     * <tt>layoutType</tt>, moving its attributes and children into it.
     *
     * @param layoutType The type of layout to change the pane to.
     * @param e The layout pane.
     * @return The new layout pane, or <i>null</i> if it could not be created.
     */
    public Element changeLayout (int layoutType, Element e) {
        return changeLayout(layoutType, e, (Hashtable) null);
    }
    
    /**
     * Replaces the element e by a new layout pane of the type
     * <tt>layoutType</tt>, moving its attributes and children into it.
     *
     * @param layoutType The type of layout to change the pane to.
     * @param e The layout pane.
     * @param attributes The attributes to set on the created layout.  This
     * may be specified as <i>null</i>.
     * @return The new layout pane, or <i>null</i> if it could not be created.
     */
    public Element changeLayout (int layoutType, Element e, Hashtable attributes) {
        Element newLayoutPane = null;
        getLayoutType(e);
        
        // The replacement keeps the namespace form of the pane it replaces, whatever the
        // application type.
        boolean isOpenXal = isOpenXalNamespace(e);
        newLayoutPane = createLayoutElement(isOpenXal, layoutType, attributes);
        if ( newLayoutPane != null ) {
            // On null nothing is replaced and the old pane stays in place.
            replaceElement(isOpenXal, e, newLayoutPane);
        }
        
        return newLayoutPane;
    }
    
    /**
     * Codes follow createTypedPane: 1 free, 2 border, 3 and 4 horizontal and vertical flow, 5 and
     * 6 horizontal and vertical box, 7 card, 8 grid. Any other manager gives -1.
     */
    protected int layoutTypeOf(LayoutManager layoutManager) {
        int layoutType = -1;
        if (layoutManager != null ) {
            if (layoutManager instanceof RefreshingBorderLayout ) {
                layoutType = 2;
            }
            else if ( layoutManager instanceof ComponentLayoutManager ) {
                layoutType = 1;
            }
            else if ( layoutManager instanceof SpanGridLayout ) {
                layoutType = 8;
            }
            else if ( layoutManager instanceof OrientedFlowLayout ) {
                if ( ((OrientedFlowLayout) layoutManager).getOrientation() == 2 ) {
                    layoutType = 3;
                }
                else {
                    layoutType = 4;
                }
            }
            else if ( layoutManager instanceof StackLayout ) {
                if ( ((StackLayout) layoutManager).getOrientation() == 1 ) {
                    layoutType = 5;
                }
                else {
                    layoutType = 6;
                }
            }
            else if ( layoutManager instanceof SwitchableCardLayout ) {
                layoutType = 7;
            }
        }
        return layoutType;
    }
    
    protected boolean isOpenXalNamespace(Element e) {
        boolean isOxl = false;
        if ( e != null ) {
            String eleNs = e.getNamespaceUri();
            // Either of the two namespace URIs counts as OpenXAL; createTypedPane always creates
            // elements in the first one.
            if ( eleNs != null && ( eleNs.equals("http://openxal.org/ui/java") || eleNs.equals("http://openxal.org/ui"))) {
                isOxl = true;
            }
        }
        return isOxl;
    }
    
    /**
     * OpenXAL panes carry the layout attributes themselves. A panel gets them on its layout child,
     * because the panel only wraps that element.
     */
    protected Element createLayoutElement(boolean isOXL, int layoutType, Hashtable attributes) {
        Element newPane = null;
        if ( isOXL ) {
            newPane = createTypedPane(layoutType);
            if ( newPane != null ) {
                applyAttributes(newPane, attributes);
            }
        }
        else {
            newPane = createPanelWithLayout(layoutType);
            if ( newPane != null ) {
                // Child 0 is the layout element appended by createPanelWithLayout.
                Element layoutChild = (Element) newPane.getChildAt(0);
                if ( layoutChild != null ) {
                    applyAttributes(layoutChild, attributes);
                }
            }
        }
        return newPane;
    }
    
    protected Element createTypedPane(int layoutType) {
        String tokenValue = null;
        String namespace = "http://openxal.org/ui/java";
        
        switch(layoutType) {
            case 1:
                tokenValue = XalTokens.FREE_PANE;
                break;
            case 2:
                tokenValue = XalTokens.BORDER_PANE;
                break;
            case 3:
                tokenValue = XalTokens.HORIZONTAL_FLOW_PANE;
                break;
            case 4:
                tokenValue = XalTokens.VERTICAL_FLOW_PANE;
                break;
            case 5:
                tokenValue = XalTokens.HORIZONTAL_BOX_PANE;
                break;
            case 6:
                tokenValue = XalTokens.VERTICAL_BOX_PANE;
                break;
            case 7:
                tokenValue = XalTokens.CARD_PANE;
                break;
            case 8:
                tokenValue = XalTokens.GRID_PANE;
                break;
            default:
                break;
        }
        
        Element newPane = null;
        Document doc = session.getDocumentRegistry().getUiDocument();
        // An unknown layout type or a missing UI document gives null.
        if ( doc != null && tokenValue != null ) {
            newPane = doc.createElement(tokenValue, namespace);
        }
        return newPane;
    }
    
    protected Element createPanelWithLayout(int layoutType) {
        Element newPane = null;
        Document doc = session.getDocumentRegistry().getUiDocument();
        if ( doc != null ) {
            newPane = doc.createElement("panel");
            if ( newPane != null ){
                Element layoutChild = null;
                
                switch(layoutType) {
                    case 1:
                        layoutChild = doc.createElement("freeLayout");
                        break;
                    case 2:
                        layoutChild = doc.createElement("borderLayout");
                        break;
                    case 3:
                        layoutChild = doc.createElement("flowLayout");
                        layoutChild.setAttribute("orientation", "horizontal");
                        break;
                    case 4:
                        layoutChild = doc.createElement("flowLayout");
                        layoutChild.setAttribute("orientation", "vertical");
                        break;
                    case 5:
                        layoutChild = doc.createElement("boxLayout");
                        layoutChild.setAttribute("orientation", "horizontal");
                        break;
                    case 6:
                        layoutChild = doc.createElement("boxLayout");
                        layoutChild.setAttribute("orientation", "vertical");
                        break;
                    case 7:
                        layoutChild = doc.createElement("cardPaneLayout");
                        break;
                    case 8:
                        layoutChild = doc.createElement("gridLayout");
                        break;
                    default:
                        break;
                }
                
                // A panel without a layout child is dropped, so an unknown type returns null
                // rather than an empty panel.
                if ( layoutChild != null ) {
                    newPane.appendChild(layoutChild);
                }
                else {
                    newPane = null;
                }
            }
        }
        
        return newPane;
    }
    
    /**
     * Keys and values are cast to String, so the table must hold only Strings.
     */
    protected void applyAttributes(Element layout, Hashtable attributes) {
        if ( attributes != null ) {
            Iterator keys = attributes.keySet().iterator();
            if ( keys != null ) {
                String key = null;
                String value = null;
                
                while ( keys.hasNext() ) {
                    key = (String) keys.next();
                    if ( key != null ) {
                        value = (String) attributes.get(key);
                        if ( value != null ) {
                            layout.setAttribute(key, value);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The old pane is removed first and the new one is inserted at its former index, so siblings
     * keep their order. Without a parent nothing happens and newLayout stays detached.
     */
    protected void replaceElement(boolean isOXL, Element existing, Element newLayout) {
        Element parent = existing.getParent();
        if ( parent != null ) {
            int childIndex = parent.indexOfChild(existing);
            parent.removeChild(existing);
            
            // In OpenXAL form this runs after applyAttributes at creation, so an attribute of the
            // old pane overrides one of the same name from the attributes table.
            copyAttributes(existing, newLayout);
            if ( isOXL ) {
                moveAllChildren(existing, newLayout);
            }
            else {
                // the first child of a panel holds its layout element
                moveChildrenExceptFirst(existing, newLayout);
            }
            
            parent.insertChildAt(childIndex, newLayout);
        }
    }
    
    /**
     * childCount is read once and index 0 is removed on each pass, as removal shifts the rest
     * down. Non-Element children are text and are appended as Strings.
     */
    protected void moveAllChildren(Element from, Element to) {
        int i = 0;
        int childCount = from.getChildCount();
        Object child = null;
        
        for ( i = 0; i < childCount; i++ ) {
            child = from.removeChildAt(0);
            if ( child instanceof Element) {
                to.appendChild((Element)child);
            }
            else {
                to.appendChild((String) child);
            }
        }
    }
    
    /**
     * Like moveAllChildren, but always removes index 1. The old layout element and its attributes
     * stay on from, and the new panel keeps its own. An empty from moves nothing, since the bound
     * is then -1.
     */
    protected void moveChildrenExceptFirst(Element from, Element to) {
        int i = 0;
        int childCount = from.getChildCount();
        Object child = null;
        
        for ( i = 0; i < childCount-1; i++ ) {
            child = from.removeChildAt(1);
            if ( child instanceof Element) {
                to.appendChild((Element) child);
            }
            else {
                to.appendChild((String) child);
            }
        }
    }
    
    protected void copyAttributes(Element from, Element to) {
        Enumeration attrNames = from.getAttributeNames();
        if ( attrNames != null ) {
            String attrName = null;
            String attrValue = null;
            
            while ( attrNames.hasMoreElements() ) {
                attrName = (String) attrNames.nextElement();
                if ( attrName != null ) {
                    attrValue = from.getAttribute(attrName);
                    if ( attrValue != null ) {
                        to.setAttribute(attrName, attrValue);
                    }
                }
            }
        }
    }
}
