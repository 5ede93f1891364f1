/*
 * Serves as one reusable cell renderer and editor for a TreeTable2 whose cells hold XML Elements
 * read through a StyleResolver. getComponent resets this component, lets the CellRendererBridge
 * initialise it for the cell's element, and resolves style values through the context. It then
 * returns this same instance and records the context and a menu target for showContextMenuAt. The
 * cell value lives in the element's Bv attribute, which applyValue writes and getText and
 * getSortValue read; attribute writes lock the owner document's DOM synchronization object. The
 * parent is a stored field outside the AWT hierarchy, so graphics and screen location come from
 * that container.
 */
package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.bridges.CellRendererBridge;
import com.obnonor.client.mco.McoContainer;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Element;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ComponentListener;

public class ElementCellEditor extends RadioButton implements CellRenderer,AttributeNames {  
    
    /**
     * Container set by setParent. getParent, getGraphics, getLocationOnScreen and paint use this
     * field instead of the AWT parent.
     */
    private Container parent;   
    
    protected CellRendererBridge renderer;
    
    /**
     * Object the current menu is bound to: the element, a style, or the table, depending on which
     * level supplied the menu in getComponent.
     */
    private Object target = null;;
    /**
     * Resolver from the last getComponent call, read again by showContextMenuAt.
     */
    private StyleResolver context = null; 


    /**
     * Writes back or removes the Vv attribute on the element's tag handler.
     * Note: clientside only. No events fired.
     * 
     * @param value true sets the attribute and false removes it
     */
    public void setSelected(boolean value,StyleResolver context) {
        Element element = (Element)context.getValue();
       
        // Without an owner document there is no synchronization object to lock, so nothing is
        // written; setEditing and applyValue follow the same rule.
        if(element.getOwnerDocument() == null)return;

        synchronized (element.getOwnerDocument().getDomSynchronizationObject()) {
            
            // Only elements that have a tag handler are updated; without one the call leaves the
            // element unchanged.
            AbstractTagImpl impl = renderer.getSession().getUiContentHandler().getHandlerForElement(element);
            if(impl != null) {
	            if(value == true)
	            	impl.writeBackAttribute(AttributeNames.Vv, AttributeNames.Av);
	            else
	            	impl.writeBackRemoveAttribute(AttributeNames.Vv);
   	    }
        }
    }

    /**
     * Writes back or removes the Iv attribute on the element's tag handler.
     * Note: clientside only. No events fired.
     * 
     * @param value true sets the attribute and false removes it
     */
    public void setEditing(boolean value,StyleResolver context) {
        Element element = (Element)context.getValue();
       
        if(element.getOwnerDocument() == null)return;

        synchronized (element.getOwnerDocument().getDomSynchronizationObject()) {
            
            AbstractTagImpl impl = renderer.getSession().getUiContentHandler().getHandlerForElement(element);
            if(impl != null) {
                if(value == true)
                    impl.writeBackAttribute(AttributeNames.Iv, AttributeNames.Av);
                else
                    impl.writeBackRemoveAttribute(AttributeNames.Iv);
            }
        }
    }
    
    /**
     * Get the value of a given element. Attempt to get the Ev attribute first,
     * then the bound attribute
     */
    public Object getSortValue(StyleResolver context)
    {
        String result = ((Element)context.getValue()).getAttribute(AttributeNames.Ev);
        // getText reads Bv, so an element without Ev sorts by the value applyValue stored.
        if(result == null) result = getText(context);
        return context.convertValue(result);
    }
    
    public void applyValue(Object value,Object string,StyleResolver context) {
        
        Element element = (Element)context.getValue();
        
        if(element.getOwnerDocument() == null)
            return;
        
        synchronized (element.getOwnerDocument().getDomSynchronizationObject()) {
            // The value is turned into a string and passed through escapeString before it becomes
            // the Bv attribute that getText returns.
            String encodedValue = String.valueOf(value);
            encodedValue = renderer.getSession().getUiContentHandler().getResolverRegistry().escapeString(encodedValue);
            element.setAttribute(AttributeNames.Bv, encodedValue);
            
            String display = null;
            if(string != null) {
                String displayVal = String.valueOf(string);
                display = renderer.getSession().getUiContentHandler().getResolverRegistry().escapeString(displayVal);
            }
            
            // Cv is removed when no display string is given, so display text from an earlier call
            // does not remain.
            if (display != null)
                element.setAttribute(AttributeNames.Cv, display);
            else
                element.removeAttribute(AttributeNames.Cv);
        }
    }
    
    public boolean isEditable(StyleResolver context) {
        // getComponent runs first, so the bridge is set up for this cell's element before its
        // editable flag is read. An explicit renderer setting wins over the inherited style's
        // isLocked.
        getComponent(context);
        return renderer.isEditableSet() ? renderer.isEditable() : 
            context.getInheritedStyle().isLocked();
    }    
    
    
    public Component getComponent(StyleResolver context) {
        // The whole reconfiguration runs under the AWT tree lock.
        synchronized(getTreeLock()) {
            
            Element element = (Element)context.getValue();
            TreeTable2 parent = context.getComponent();

            try {
                // Paired with popSynchronizationState in the finally block, so the state is
                // restored even when configuration throws.
                ThreadBasedSynchronizer.pushSynchronizationState(false);
                setUpdateSuppressed(true);

                // The bridge is detached as a component listener from the previous cell's menu
                // before that menu is dropped.
                if(getFocusHandler() != null) {
                    getFocusHandler().removeComponentListener((ComponentListener)renderer);
                }
                
                setFocusHandler(null);
                
                // From here through the border defaults, properties a previous cell may have set
                // are reset, because every cell gets this same instance.
                setContextMenu(null);
                setCssClass(null);
                
                setLayerIndex(0);
                setTabIndex(-1);
                setParent((Container)parent.getViewport().getView());
                reset();
                
                clearSelection();
                
                
                // A fixed width is kept only when the inherited style has an explicit size; -1
                // leaves the width unfixed.
                if(context.getInheritedStyle().hasExplicitSize()) {
                    setFixedWidth(context.getInheritedStyle().getWidth());
                } else {
                	setFixedWidth(-1);
                }
                
                setFixedHeight(-1);
                setFontSizePx(-1);
                setBackgroundTiler(null);
                setBackgroundPaint(null);
                setEnabled(true);
                setFocusable(false);
                setForeground(null);
                setFontFamily(null);
                setFontBoldMode(-1);
                setTextAlignMode(-1);
                setFontItalicMode(-1);
                setDecorationMode(-1);
                setSelected(false,false);
                setVisible(true);
                
                
                getBorderHelper().setWidths( BorderPainter.defaultWidths);
		getBorderHelper().setMargins( BorderPainter.defaultMargins);
                getBorderHelper().setColors( BorderPainter.defaultColors);
                getBorderHelper().setStyles( BorderPainter.defaultStyles);
                

                // -1 in posX, posY or layoutRow means unset and falls back to indent 0, line
                // spacing 1 or wrap mode 0. For example, posY 3 sets line spacing 3, while posY -1
                // sets 1.
                int textIndent = context.getInheritedStyle().getPosX();
                if (textIndent != -1) 
                    setTextIndent(textIndent);
                else
                	setTextIndent(0);
                
                int lineSpacing = context.getInheritedStyle().getPosY();
                if(lineSpacing != -1) {
                	setLineSpacing(lineSpacing);
                } else {
                	setLineSpacing(1);
                }
                
                
                int highlightedRow = context.getInheritedStyle().getLayoutColumn();
                int lineLimit =context.getInheritedStyle().getLayoutRow();
                
                // layoutColumn is passed on unchanged, including -1.
                setSecondaryState(highlightedRow);
                
                if(lineLimit != -1) {
                	setWrapMode(lineLimit);
                } else {
                	setWrapMode(0);
                }
                
                Element targetData = element;
                
                
                // The bridge configures this component after the reset, so its settings override
                // the defaults above.
                renderer.setElement(element);
                
                renderer.init();
                
                setDragEnabled(false);
                setSelectable(false);
                
                // Each value left by the bridge is passed through the context's resolver and set
                // back, so cell-specific styling is applied last.
                setBackgroundPaint(context.resolveValue(getBackgroundPaint()));
               
                setForeground(context.resolveColor(getForegroundColor()));
              
                setFontBoldMode(context.resolveIndex(fontBoldMode));
               
                setFontItalicMode(context.resolveSpacing(fontItalicMode));
                
                setDecorationMode(context.resolveAlignment(decorationMode));
                
                setFontSizePx(context.resolveSize(fontSizePx));
                
                setFontFamily(context.resolveName(fontFamily));
                
                
                setUpdateSuppressed(false);

                // Menu lookup order: a menu set by the bridge keeps the element as target.
                // Otherwise the local style's left anchor is used with the local style as target,
                // then the inherited style's left anchor, then the table's own handler with the
                // table as target.
                BaseMenu handler = getFocusHandler();
                target = targetData;
                
                if(handler == null) {
                    
                    setFocusHandler(context.getLocalStyle().getLeftAnchor());
                    target = context.getLocalStyle();
                    
                    handler = getFocusHandler();                
                    
                }
                
                // Reached when the local style also gave no menu. If the inherited style gives
                // none either, target ends as the table even when its handler is null too.
                if(handler == null) {
                    
                    target = context.getInheritedStyle();
                    setFocusHandler(context.getInheritedStyle().getLeftAnchor());
                    
                    if(getFocusHandler() == null) {
                        target = context.getComponent();
                        setFocusHandler(context.getComponent().getFocusHandler());
	                handler = getFocusHandler();
                    }
                    
                }
                    
                this.context = context; 
                   
                // Label and right anchor come from the local style only when the bridge set
                // neither. They come from the inherited style only when both are still null after
                // that.
                if (getCssClass() == null && getContextMenu() == null) {
                    //syncrhonouse resolution
                    setCssClass(context.getLocalStyle().getLabel());
                    setContextMenu(context.getLocalStyle().getRightAnchor());
                    
                }
                
                if (getCssClass() == null && getContextMenu() == null) {
                    //syncrhonouse resolution
                    setCssClass(context.getInheritedStyle().getLabel());
                    setContextMenu(context.getInheritedStyle().getRightAnchor());
                    
                }
                
                
                setEditable(false);
                commitEdit();
            } finally {
            	ThreadBasedSynchronizer.popSynchronizationState(false);
            }
            
            return this;
        }
    }
      
    protected void showContextMenuAt(Point point) {
        BaseMenu menu = getFocusHandler();
        // Cell value, inherited style, local style and table, taken from the context of the last
        // getComponent call and passed to listeners with the target.
        Object[] styles = new Object[] {
        		context.getValue(), context.getInheritedStyle(), context.getLocalStyle(), context.getComponent()
        };

        // The event is fired even when there is no menu; only showing the menu is skipped.
        fireContextMenu(menu, target, styles);
        
        if (menu == null)
            return;
        
        menu.setMenuContext(target);
        menu.showAt(this, point.x, point.y);
        menu.requestFocus();
    }
    
    
    public String getText(StyleResolver context) {
        Element impl = (Element) context.getValue();
        // Returns the Bv attribute in the form applyValue stored it, after escapeString.
        return impl.getAttribute(AttributeNames.Bv);
    }
    
    public boolean usesComponent() {
        return false;
    }
    
    
    public ElementCellEditor(ClientContext clientContext,McoContainer container,CellRendererBridge renderer) {
        // The bridge is registered with the container and linked back to this component; release
        // needs that same container to unregister it.
        super(clientContext);
        
        this.renderer = renderer;
        container.addMco(null,this.renderer);
        this.renderer.setUiComponent(this);
    }
    
    
    public void release(McoContainer container) {
        container.removeMco(renderer);
        // Clearing target drops the reference to the last cell's element, style or table.
        target = null;
    }
    
    
    public void clearIfCurrent(Object target) {
        // Identity comparison: target is cleared only when it is the very object passed in.
        if(this.target == target) this.target = null;
    }
    
    
    
    /**
     * Layout-change and repaint requests on this component do nothing.
     */
    public void notifyLayoutChanged() { }
    
    public void repaint() { }
    
    public void repaint(long target, int x, int y, int width, int height) { }
    

    /* overrides */
    public void setParent(Container parent) {
        this.parent = parent;
    }
    
    public Container getParent() {
        return this.parent;
    }
    
    public Graphics getGraphics() {
        return parent != null ? parent.getGraphics() : null;
    }
    
    
    public Point getLocationOnScreen() {
        // Screen location is the parent's plus this cell's layoutBounds offset, e.g. a parent at
        // (100, 50) and bounds at (10, 20) give (110, 70).
        Point p = parent.getLocationOnScreen();
        p.x +=  layoutBounds.x;
        p.y +=  layoutBounds.y;
        return p;
    }
    
    
    public void paint(Graphics g) {
        // Transparent painting is copied from a ClientComponent parent for this one paint and
        // switched off afterwards, so it does not carry over to the next cell painted with this
        // instance.
        if(parent != null && parent instanceof ClientComponent &&
           ((ClientComponent)parent).isTransparentPaint()) setTransparentPaint(true);  
        super.paint(g);
        setTransparentPaint(false);
    }
    
}
