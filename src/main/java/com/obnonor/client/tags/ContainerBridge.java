/*
 * Binds an element to an AWT Container and keeps the two in step. init has the subclass create the
 * container, then applies the element's attributes and children, wrapped in debug-helper calls
 * when the session's debug console is in debug mode. Structure events add or remove child
 * components and the layout, mapping element child positions to container positions. Attribute
 * events go to component setters, falling back to the superclass. AWT mouse and key callbacks
 * become ClientEvents fired by name, and a key event is consumed when its handler returns Boolean
 * false.
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import unnamed.AttributeNames;
import unnamed.ClientComponent;
import unnamed.ComponentDebugHelper;
import unnamed.RichLabel;

public abstract class ContainerBridge extends StylesheetAwareTagImpl implements AwtComponentBridge, StructureChangeListener, AttributeChangeListener, MouseListener, MouseMotionListener, KeyListener, AttributeValueConversionAwareBridge {

    /**
     * Set by layoutBridgeAdded and cleared by layoutBridgeRemoved; while set, it supplies the
     * constraint for each container child added.
     */
    private LayoutBridge _layoutBridge = null;
    /**
     * Per-instance converter for measures and colours, taken from AttributeConverter at
     * construction.
     */
    private AttributeValueConverter _attributeConverter = AttributeConverter.getAttributeValueConverter();
    
    public AttributeValueConverter getAttributeValueConverter() {
        return _attributeConverter;
    }

    protected abstract void createUiComponent();

    /**
     * Besides becoming the peer, the container is mapped back to this tag in the UI content
     * handler; unload removes that mapping.
     */
    public void setUiComponent(Container uiComponent) {
        setPeer(uiComponent);
        getUiContentHandler().setHandlerForPeer(uiComponent, this);
    }
    
    public void unload() {
        super.unload();
        this.getUiContentHandler().removeHandlerForPeer(getUiComponent());
        // Only in debug mode, matching the beforeInit and afterInit registration done in init.
        if(((ClientSessionImpl)getSession()).getDebugConsole().isDebugMode()){
            ComponentDebugHelper.unregister(getElement(), getUiComponent());
        }
    }
    
    public final Container getUiComponent() {
        return (Container)getPeer();
    }

    public final LayoutBridge getLayoutBridge() {
        return _layoutBridge;
    }

    public final void setLayoutBridge(LayoutBridge layoutBridge) {
        _layoutBridge = layoutBridge;
    }
    
    public void init() {
        // The superclass's record of stylesheet-supplied attributes is emptied before the
        // attributes are parsed again below.
        _attributesFromStylesheet.clear();
        // Must come first, because getUiComponent casts the peer and every later step uses it.
        createUiComponent();
        boolean debugEnabled = ((ClientSessionImpl)getSession()).getDebugConsole().isDebugMode();
        
        if(debugEnabled){
            ComponentDebugHelper.beforeInit(getElement(),getUiComponent());
        }
        // Attributes are applied before children, so the container's name and settings exist when
        // child components are added.
        parseInitialAttributes(getElement());
        parseInitialChildren(getElement());
        if(debugEnabled){
            ComponentDebugHelper.afterInit(getElement(), getUiComponent());
        }
        super.init();
    }

    protected void parseInitialAttributes(Element el){
        super.parseInitialAttributes(el);
        // Only the tag's own element names the AWT component, even when attributes of another
        // element are parsed.
        if(el == getElement()){
            getUiComponent().setName(el.getAttribute(AttributeNames.NAME));
        }
    }
    
    public void onChildAdded(StructureChangeEvent sce) {
        // Event type 1 marks a text node; the default textNodeAdded does nothing and is left for
        // subclasses.
        if(sce.getType() == 1) { // text node
            textNodeAdded(sce);
        }
        else{
            Element element = (Element)sce.getChange();
            if (element == null) {
                return;
            }
            
            // Children whose handler is neither an AWT component bridge nor a layout bridge are
            // left out of the container.
            AbstractTagImpl bridge = getUiContentHandler().getHandlerForElement(element);

            if (bridge instanceof AwtComponentBridge) {
                componentBridgeAdded(sce,(AwtComponentBridge)bridge);
            } else if (bridge instanceof LayoutBridge) {
                layoutBridgeAdded(sce,(LayoutBridge)bridge);
            }
        }
    }

    public void textNodeAdded(StructureChangeEvent sce){
    }

    public void componentBridgeAdded(StructureChangeEvent sce, AwtComponentBridge bridge) {
        int index = sce.getIndex();
        // This component is the one added here, and componentBridgeRemoved uses the same RichLabel
        // lookup to choose what to remove.
        Container uiComponent = RichLabel.getPlacedComponent(bridge.getUiComponent());
        Object layoutConstraint = null;

        // Only container children get a constraint, and only while a layout bridge is set;
        // otherwise null is passed to add.
        if (getLayoutBridge()!=null && bridge instanceof ContainerBridge) {
            layoutConstraint = 
                getLayoutBridge().getConstraintForChild((ContainerBridge)bridge);
        }
        
        // The event index counts element children, text included, so it is first mapped to a
        // position among the container's components.
        index = translateIndexToContainerIndex(index, getUiComponent());
        getUiComponent().add(uiComponent,layoutConstraint,index);
        
    }

    public void layoutBridgeAdded(StructureChangeEvent sce, LayoutBridge layoutBridge) {
        setLayoutBridge(layoutBridge);
        getUiComponent().setLayout(_layoutBridge.getLayoutManager());
        // The container is notified only when it already holds components and is a
        // ClientComponent.
        if (getUiComponent().getComponentCount() > 0
            && getUiComponent() instanceof ClientComponent) {
            ((ClientComponent)getUiComponent()).notifyLayoutChanged();
        }
    }

    // note nesNODE index is NOT the same as uiComponent index.
    protected int translateIndexToContainerIndex(int nesNodeIndex, Container container) {
        // 0 and -1 pass through unchanged, and -1 makes Container.add append. The element's last
        // child is appended too. Otherwise the new component goes right after the closest earlier
        // sibling that has a component in the container. Example: children [A, text, B, C] with B
        // new at index 2. Since 2 is not 3, the scan skips the text at 1, finds A at container
        // index 0 and returns 1. With no such sibling the result is 0.
        if (nesNodeIndex == 0 || nesNodeIndex == -1) {
            return nesNodeIndex;
        } else {
            Element node = getElement();
            if (nesNodeIndex == node.getChildCount() - 1) {
                return -1;
            }
            //go backwards till find first element in nesNODE
            // get its matching uicomp, then get index of that
            // uicomp in container. that index, + 1 is the UI index
            // to insert at.  Add e1 at 0 for e1,e2
            // then insert e2 at 0 and shift down one to e2, e1
            // then insert e3 at 1 (only to one) and shift down e1
            // to the end => e2, e3, e1
            
            for (int i = nesNodeIndex - 1; i >= 0; i--) {
                Object e = node.getChildAt(i);
                if (e instanceof String) {
                    continue;
                }
                if (!(e instanceof Element)) {
                    continue;
                }
                AbstractTagImpl dummy = getUiContentHandler().getHandlerForElement((Element)e);
                // Siblings whose handler is not an AWT component bridge, or whose component is not
                // in this container, are passed over.
                if (dummy instanceof AwtComponentBridge) {
                    int ret =
                        getChildIndex(
                            container,
                            RichLabel.getSizedComponent(((AwtComponentBridge)dummy).getUiComponent()));
                    if (ret != -1) {
                        return ret + 1;
                    }
                }
            }
            return 0; // no child found to insert after - insert at beginning
        }
    }
    
    private static int getChildIndex(Container parent, Component child) {
        // Searches from the last component backwards, comparing by identity; -1 when the child is
        // absent.
        for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
            if (child == parent.getComponent(i))
                return i;
        }
        return -1;
    }

    public void onChildRemoved(StructureChangeEvent sce) {
        // Text removals go to textNodeRemoved, which does nothing by default. afterChildRemoved
        // runs for every element removal, whatever the handler type.
        if(sce.getType() == 1) { // text node
            textNodeRemoved(sce);
        }else{
            Element child = (Element) sce.getChange();
            AbstractTagImpl bridge = getUiContentHandler().getHandlerForElement(child);
    
            if (bridge instanceof AwtComponentBridge) {
                componentBridgeRemoved(sce,(AwtComponentBridge)bridge);
            } else if (bridge instanceof LayoutBridge) {
                layoutBridgeRemoved(sce,(LayoutBridge)bridge);
            }
            afterChildRemoved(sce);
        }
    }
    
    public void textNodeRemoved(StructureChangeEvent sce){
        
    }

    public void componentBridgeRemoved(StructureChangeEvent sce, AwtComponentBridge bridge) {
        getUiComponent().remove(RichLabel.getPlacedComponent(bridge.getUiComponent()));
    }

    public void layoutBridgeRemoved(StructureChangeEvent sce, LayoutBridge layoutBridge) {
        // Only the reference is cleared, so later container children are added with a null
        // constraint.
        setLayoutBridge(null);
    }

    /**
     * Names are compared with ==, so a name matches only when it is the same String object as the
     * AttributeNames constant; anything unmatched goes to the superclass.
     */
    protected void attributeSet(AttributeChangeEvent ace) {
        String attr = ace.getName();
        String val = ace.getNewValue();
        
        // X and Y move the component returned by RichLabel.getSizedComponent and keep the other
        // coordinate. Width and height resize the container itself and keep the other dimension.
        Container placed = RichLabel.getSizedComponent(getUiComponent());
        if (attr == AttributeNames.X) {
            placed.setLocation(_attributeConverter.getMeasure(val), placed.getBounds().y);
        } else if (attr == AttributeNames.Y) {
            placed.setLocation(placed.getBounds().x, _attributeConverter.getMeasure(val));
        } else if (attr == AttributeNames.WIDTH) {
            getUiComponent().setSize(_attributeConverter.getMeasure(val), getUiComponent().getBounds().height);
        } else if (attr == AttributeNames.HEIGHT) {
            getUiComponent().setSize(getUiComponent().getBounds().width, _attributeConverter.getMeasure(val));
        } else if (attr == AttributeNames.BACKGROUND) {
            Color c = _attributeConverter.getColor(val);
            getUiComponent().setBackground(c);
        } else if (attr == AttributeNames.FOREGROUND) {
            Color c = _attributeConverter.getColor(val);
            getUiComponent().setForeground(c);
        } else if (attr == AttributeNames.VISIBLE) {
            getUiComponent().setVisible(AttributeConverter.toBoolean(val));
        } else if (attr == AttributeNames.FOCUS) {
            // Only the exact TRUE value requests focus; other values leave focus as it is.
            if (val.equals(AttributeNames.TRUE)) {
                getUiComponent().requestFocus();
            }
        } else if (attr == AttributeNames.ENABLED) {
            getUiComponent().setEnabled(AttributeConverter.toBoolean(val));
        } else if (attr == AttributeNames.CURSOR) {
            getUiComponent().setCursor(AttributeConverter.toCursor(val));
        } else {
            super.attributeSet(ace);
        }
    }

    public void onAttributeRemoved(AttributeChangeEvent ace) {
        String attr = ace.getName();
        // Removing background, foreground or cursor resets it to null. Other removals are ignored
        // here, and the superclass is not called.
        if (attr == AttributeNames.BACKGROUND) {
            getUiComponent().setBackground(null);
        } else if (attr == AttributeNames.FOREGROUND) {
            getUiComponent().setForeground(null);
        } else if (attr == AttributeNames.CURSOR) {
            getUiComponent().setCursor(null);
        }
    }
    
    protected ClientEvent createClientEventFromMouseEvent(MouseEvent event) {
        ClientEvent ce = new ClientEvent(getElement());
        
        String mods = createModifiersString(event.getModifiers());
        boolean isPopupTrigger = event.isPopupTrigger();
        // Defaults to 1. BUTTON2_MASK is tested before BUTTON3_MASK, so modifiers carrying only
        // BUTTON3_MASK give 3. Every parameter is passed as a string.
        String buttonNum = "1";
        if((event.getModifiers() & MouseEvent.BUTTON2_MASK) > 0) {buttonNum = "2";}
        else if((event.getModifiers() & MouseEvent.BUTTON3_MASK) > 0) {buttonNum = "3";}
        
        ce.setParameter("clickX", "" + event.getX());
        ce.setParameter("clickY", "" + event.getY());
        ce.setParameter("clickCount", "" + event.getClickCount());
        ce.setParameter("popupTrigger", "" + isPopupTrigger);
        ce.setParameter("mods", "" + mods);
        ce.setParameter("buttonNum", "" + buttonNum);
        ce.setParameter("consumed", ""+event.isConsumed());
        
        return ce;
    }

    protected ClientEvent createClientEventFromKeyEvent(KeyEvent event) {
        ClientEvent ce = new ClientEvent(getElement());
        
        ce.setParameter("mods", createModifiersString(event.getModifiers()));
        // keyCode carries the readable key name from KeyEvent.getKeyText, not the numeric code.
        ce.setParameter("keyCode", KeyEvent.getKeyText(event.getKeyCode()));
        ce.setParameter("keyChar", String.valueOf(event.getKeyChar()));
        ce.setParameter("consumed", ""+event.isConsumed());
        
        return ce;
    }

    public void mouseEntered(MouseEvent event) {
        // Events from a disabled source component are dropped; the same check guards every mouse
        // handler here.
        if(((Component)event.getSource()).isEnabled()){
            fireEvent(AttributeNames.MOUSE_ENTERED, createClientEventFromMouseEvent(event));
        }
    }

    public void mouseExited(MouseEvent event) {
        if(((Component)event.getSource()).isEnabled()){
            fireEvent(AttributeNames.MOUSE_EXITED, createClientEventFromMouseEvent(event));
        }
    }

    public void mousePressed(MouseEvent event) {
        if(((Component)event.getSource()).isEnabled()){
            fireEvent(AttributeNames.MOUSE_PRESSED, createClientEventFromMouseEvent(event));
        }
    }

    public void mouseReleased(MouseEvent event) {
        // Releases from a ClientComponent inside an inactive dialog, or acting as an editor
        // overlay, are dropped before the enabled check.
        Component comp = (Component)event.getSource();
        if(comp instanceof ClientComponent){
            ClientComponent uiComp = (ClientComponent)comp;
            if(uiComp.isInInactiveDialog()){
                return; // ignore any events that may have bubbled up here from within an inactive dialog.
            }
            if (uiComp.isEditorOverlay()) {
                return;
            }
        }
        
        if(((Component)event.getSource()).isEnabled()){
            fireEvent(AttributeNames.MOUSE_RELEASED, createClientEventFromMouseEvent(event));
        }
    }

    public void mouseClicked(MouseEvent event) {
        // Only a click count of exactly 2 fires, so single and triple clicks produce no event from
        // here.
        if(((Component)event.getSource()).isEnabled() && event.getClickCount() == 2) {
            fireEvent(AttributeNames.MOUSE_DOUBLE_CLICKED, createClientEventFromMouseEvent(event));
        }
    }

    public void mouseMoved(MouseEvent event) {
        if(((Component)event.getSource()).isEnabled()){
            fireEvent(AttributeNames.MOUSE_MOVED, createClientEventFromMouseEvent(event));
        }
    }

    public void mouseDragged(MouseEvent event) {
        if(((Component)event.getSource()).isEnabled()){
            fireEvent(AttributeNames.MOUSE_DRAGGED, createClientEventFromMouseEvent(event));
        }
    }
    
    public void keyPressed(KeyEvent event) {
        Object obj = fireEvent(AttributeNames.KEY_PRESSED, createClientEventFromKeyEvent(event));
        
        // A handler result of Boolean false consumes the key event; any other result, null
        // included, leaves it unconsumed.
        if(obj instanceof Boolean && !((Boolean)obj).booleanValue()){
            event.consume();
        }
    }

    public void keyReleased(KeyEvent event) {
        Object obj = fireEvent(AttributeNames.KEY_RELEASED, createClientEventFromKeyEvent(event));

        if(obj instanceof Boolean && !((Boolean)obj).booleanValue()){
            event.consume();
        }

    }

    public void keyTyped(KeyEvent event) {
        Object obj = fireEvent(AttributeNames.KEY_TYPED, createClientEventFromKeyEvent(event));

        if(obj instanceof Boolean && !((Boolean)obj).booleanValue()){
            event.consume();
        }
    }
    
    /**
     * The shared array from AttributeNames is returned directly, the same one for every container.
     */
    public String[] getUrlAttributeNames(){
        return AttributeNames.URL_ATTRIBUTE_NAMES;
    }
}
