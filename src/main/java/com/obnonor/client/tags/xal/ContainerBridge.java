/*
 * Connects an XML element to an AWT Container peer and keeps the two in step. init creates the
 * peer through the subclass hook, names it, parses the element's attributes and children, and then
 * runs the stylesheet superclass's init so stylesheet values are applied last. Structure-change
 * callbacks dispatch each added or removed child by the kind of bridge registered for it:
 * component children are inserted into or removed from the container, and layout children install
 * a layout manager. Attribute changes map geometry, colors, visibility, focus, enablement and
 * cursor onto the peer. Mouse and key callbacks turn AWT input into ClientEvents fired for the
 * element.
 */
package com.obnonor.client.tags.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AttributeValueConversionAwareBridge;
import com.obnonor.client.tags.AttributeValueConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import unnamed.ClientComponent;
import unnamed.ComponentDebugHelper;
import unnamed.RichLabel;

/**
    Abstract implementation for all Container-based AWT components.
*/
public abstract class ContainerBridge extends StylesheetAwareTagImpl
        implements AwtComponentBridge,
                   StructureChangeListener,
                   AttributeChangeListener,
                   MouseListener,
                   MouseMotionListener,
                   KeyListener,
                   AttributeValueConversionAwareBridge
{
    /**
     * Null until a layout child is added, and null again after it is removed; componentBridgeAdded
     * asks for child constraints only while this is set.
     */
    private LayoutBridge _layoutBridge = null;

    /** Converts the XAL-defined attribute value of XAL-specific attributes into
        legal AWT values */
    private AttributeValueConverter _attributeConverter = XalAttributeConverter.getAttributeValueConverter();

    /**
        Returns a general-purpose AttributeValueConverter, if it's needed by some
        parts of the framework unrelated to this Bridge
    */
    public AttributeValueConverter getAttributeValueConverter() { return _attributeConverter; }

    /**
        Creates the peer UI component
    */
    protected abstract void createUiComponent();

    /**
        Sets the AWT container that is the peer of this bridge.
    */
    public void setUiComponent( Container uiComponent )
    {
        // The peer is stored first, and then this bridge is registered as its handler so lookups
        // from the AWT component find this bridge; unload removes that mapping.
        setPeer( uiComponent );
        getUiContentHandler().setHandlerForPeer( uiComponent, this );
    }

    public void unload()
    {
        super.unload();

        // Runs after super.unload, which deregisters from the StylesheetManager; this drops the
        // peer-to-bridge mapping made in setUiComponent.
        getUiContentHandler().removeHandlerForPeer( getUiComponent() );

        // Pairs with the beforeInit and afterInit calls made in init when debug mode is on.
        if ( ((ClientSessionImpl)getSession()).getClientContext().isDebugMode() )
            unnamed.ComponentDebugHelper.unregister( getElement(),
                                                             getUiComponent() );
    }

    /**
        Returns the UI component that represents this XAL component at the
        display
    */
    public final Container getUiComponent() { return (Container)getPeer(); }

    /**
        Returns the layout bridge that controls the layout of the children of
        this container.
    */
    public final LayoutBridge getLayoutBridge() { return _layoutBridge; }

    /**
        Sets the layout bridge that controls the layout of the children of this
        container.
    */
    public final void setLayoutBridge( LayoutBridge layoutBridge )
    {
        // Only stores the reference; the container's LayoutManager is installed separately by
        // layoutBridgeAdded.
        _layoutBridge = layoutBridge;
    }

    /**
        Creates the UI component and initializes it from the element's
        attributes and children.
    */
    public void init()
    {
        // Clear the list of attributes that are set from the stylesheet.

        _attributesFromStylesheet.clear();

        // The peer must exist before anything below, because getUiComponent casts getPeer and is
        // used for naming, for adding children and by the debug helper.
        createUiComponent();

        // If we're debugging, let the debug helper know about the component.

        boolean debugging = ((ClientSessionImpl)getSession()).getClientContext().isDebugMode();
        if ( debugging )
            unnamed.ComponentDebugHelper.beforeInit( getElement(), getUiComponent() );

        // Attributes are parsed before children, so the container is already configured when child
        // components are added to it.
        parseInitialAttributes( getElement() );
        parseInitialChildren( getElement() );

        if ( debugging )
            unnamed.ComponentDebugHelper.afterInit( getElement(), getUiComponent() );

        // The stylesheet init runs last; because the stylesheet-set list was just cleared,
        // refreshStyles skips any property the element already sets explicitly, so explicit
        // attributes win over stylesheet values.
        super.init();
    }

    protected void parseInitialAttributes( Element element )
    {
        super.parseInitialAttributes( element );

        // Only this bridge's own element names the peer; its ID attribute becomes the AWT
        // component name.
        if ( element == getElement() )
            getUiComponent().setName( element.getAttribute( XalTokens.ID ) );
    }

    /**
     * Text nodes go to the textNodeAdded hook, and a null change is ignored. A child whose handler
     * is neither a component bridge nor a layout bridge is not acted on.
     */
    public void onChildAdded( StructureChangeEvent ev )
    {
        // Type 1 is a text node
        if ( ev.getType() == 1 )
        {
            textNodeAdded( ev );
            return;
        }

        Element changedChild = (Element)ev.getChange();
        if ( changedChild == null ) return;

        // If the new child is an XAL-Bridge for a component...

        AbstractTagImpl bridge = getUiContentHandler().getHandlerForElement( changedChild );
        if ( bridge instanceof AwtComponentBridge )
            componentBridgeAdded( ev, (AwtComponentBridge)bridge );
        else if ( bridge instanceof LayoutBridge )
            layoutBridgeAdded( ev, (LayoutBridge)bridge );
    }


    /**
     * Empty hook for subclasses that display text children.
     */
    public void textNodeAdded( StructureChangeEvent ev )
    {
    }

    public void componentBridgeAdded( StructureChangeEvent ev,
                                      AwtComponentBridge bridge )
    {
        int childIndex = ev.getIndex();
        // The component returned by RichLabel.getPlacedComponent for the child's peer is the one
        // inserted, and componentBridgeRemoved removes the same one.
        Container uiChild = RichLabel.getPlacedComponent( bridge.getUiComponent() );
        Object constraint = null;

        // If there is a layout bridge active for this container, ask it for
        // the constraint object to pass when adding the child component.

        if ( (getLayoutBridge() != null) &&
             (bridge instanceof ContainerBridge) )
        {
            // A constraint is requested only when this container has a layout bridge and the child
            // is itself a ContainerBridge; otherwise the child is added with a null constraint.
            constraint = getLayoutBridge().getConstraintForChild( (ContainerBridge)bridge );
        }

        // Element positions count text and non-component children, so they are mapped to a
        // position among the container's actual components.
        childIndex = translateIndexToContainerIndex( childIndex, getUiComponent() );

        // Container.add treats -1 as append at the end.
        getUiComponent().add( uiChild, constraint, childIndex );
    }

    public void layoutBridgeAdded( StructureChangeEvent ev,
                                   LayoutBridge bridge )
    {
        // A new layout bridge replaces any earlier one, and its LayoutManager is installed on the
        // peer at once.
        setLayoutBridge( bridge );
        getUiComponent().setLayout( _layoutBridge.getLayoutManager() );

        // Let a container that already has children know that its layout changed.
        if ( getUiComponent().getComponentCount() > 0 &&
             getUiComponent() instanceof ClientComponent
            )
        {
            ((ClientComponent)getUiComponent()).notifyLayoutChanged();
        }
    }


    /**
     * Returns 0 and -1 unchanged; otherwise it appends when the new child is the element's last
     * child, or inserts just after the nearest earlier sibling already present in the container.
     * Example: the children are [A, "text", N, C] and N is at index 2 of 4, so it is not last; i=1
     * is a string and is skipped; i=0 is A, found at container index 0, so N goes to 1.
     */
    protected int translateIndexToContainerIndex( int elementIndex,
                                                  Container parent )
    {
        if ( (elementIndex == 0) || (elementIndex == -1) )
            return elementIndex;

        Element element = getElement();

        // This is a shortcut -- if we're appending an element to my existing
        // elements, then the right thing to do is just add it to the end of
        // the parent.

        if ( elementIndex == element.getChildCount()-1 )
            return -1;

        int i;

        for ( i=elementIndex-1; i >= 0; i-- )
        {
            Object nextChild = element.getChildAt(i);
            // Text and any other non-Element children have no component in the container, so they
            // are skipped.
            if ( (nextChild instanceof String) ||
                 !(nextChild instanceof Element) ) continue;

            AbstractTagImpl bridge = getUiContentHandler().getHandlerForElement( (Element)nextChild );
            // Siblings handled by layout or other non-component bridges take no container slot.
            if ( !(bridge instanceof AwtComponentBridge) ) continue;
            int uiIndex = getChildIndex( parent, RichLabel.getSizedComponent( ((AwtComponentBridge)bridge).getUiComponent() ) );
            // The new child goes directly after the earlier sibling's component.
            if ( uiIndex != -1 ) return uiIndex+1;
        }

        // No earlier sibling was found in the container, so the child goes to the front.
        return 0;
    }

    /**
     * Scans from the last component toward the first and compares by identity; it returns -1 when
     * the child is not in the parent.
     */
    private static int getChildIndex( Container parent, Component child )
    {
        for ( int i = parent.getComponentCount()-1; i >= 0; i-- )
            if ( child == parent.getComponent( i ) )
                return i;

        return -1;
    }

    /**
     * Text removals return early and skip afterChildRemoved; every other removal reaches
     * afterChildRemoved, whatever its handler kind.
     */
    public void onChildRemoved( StructureChangeEvent ev )
    {
        // Type 1 is a text node
        if ( ev.getType() == 1 )
        {
            textNodeRemoved( ev );
            return;
        }

        Element changedChild = (Element)ev.getChange();
        AbstractTagImpl bridge = getUiContentHandler().getHandlerForElement( changedChild );
        if ( bridge instanceof AwtComponentBridge )
            componentBridgeRemoved( ev, (AwtComponentBridge)bridge );
        else if ( bridge instanceof LayoutBridge )
            layoutBridgeRemoved( ev, (LayoutBridge)bridge );

        afterChildRemoved( ev );
    }

    public void textNodeRemoved( StructureChangeEvent ev )
    {
    }

    public void componentBridgeRemoved( StructureChangeEvent ev,
                                        AwtComponentBridge bridge )
    {
        getUiComponent().remove( RichLabel.getPlacedComponent( bridge.getUiComponent() ) );
    }


    public void layoutBridgeRemoved( StructureChangeEvent ev,
                                     LayoutBridge bridge )
    {
        // Only the reference is cleared; the LayoutManager already installed on the container
        // stays in place.
        setLayoutBridge( null );
    }

    /** Applies a changed XAL attribute to the UI component. */
    protected void attributeSet( AttributeChangeEvent ev )
    {
        String attrName = ev.getName();
        String newValue = ev.getNewValue();

        // Names are compared by reference, so a branch matches only when the event carries the
        // same String instance as the XalTokens constant.
        if ( attrName == XalTokens.X )
        {
            // X changes only the horizontal position; the current y from getBounds is kept. The
            // same pattern holds for Y, and for WIDTH and HEIGHT with the size.
            getUiComponent().setLocation(
                    _attributeConverter.getMeasure( newValue ),
                    getUiComponent().getBounds().y
                );
        }
        else if ( attrName == XalTokens.Y )
        {
            getUiComponent().setLocation(
                    getUiComponent().getBounds().x,
                    _attributeConverter.getMeasure( newValue )
                );
        }
        else if ( attrName == XalTokens.WIDTH )
        {
            getUiComponent().setSize(
                    _attributeConverter.getMeasure( newValue ),
                    getUiComponent().getBounds().height
                );
        }
        else if ( attrName == XalTokens.HEIGHT )
        {
            getUiComponent().setSize(
                    getUiComponent().getBounds().width,
                    _attributeConverter.getMeasure( newValue )
                );
        }
        else if ( attrName == XalTokens.BACKGROUND )
        {
            getUiComponent().setBackground(
                    _attributeConverter.getColor( newValue )
                );
        }
        else if ( attrName == XalTokens.FOREGROUND )
        {
            getUiComponent().setForeground(
                    _attributeConverter.getColor( newValue )
                );
        }
        else if ( attrName == XalTokens.VISIBLE )
        {
            getUiComponent().setVisible( AttributeConverter.toBoolean( newValue ) );
        }
        else if ( attrName == XalTokens.FOCUSED )
        {
            // Focus is requested only when the value equals the TRUE token; any other value leaves
            // focus as it is rather than moving it away.
            if ( newValue.equals( XalTokens.TRUE ) )
                getUiComponent().requestFocus();
        }
        else if ( attrName == XalTokens.DISABLED )
        {
            // DISABLED is inverted into AWT's enabled flag, so a true value disables the
            // component.
            getUiComponent().setEnabled(
                    !AttributeConverter.toBoolean( newValue )
                );
        }
        else if ( attrName == XalTokens.CURSOR )
        {
            // Attributes not listed here go to the superclass, which refreshes styles on a
            // CLASSNAME change.
            getUiComponent().setCursor(
                    XalAttributeConverter.toCursor( newValue )
                );
        }
        else
            super.attributeSet( ev );

    }

    /**
     * Only background, foreground and cursor are reset to null, which in AWT makes them fall back
     * to the parent's values; removing any other attribute leaves the peer unchanged.
     */
    public void onAttributeRemoved( AttributeChangeEvent ev )
    {
        String attrName = ev.getName();

        if ( attrName == XalTokens.BACKGROUND )
        {
            getUiComponent().setBackground( null );
        }
        else if ( attrName == XalTokens.FOREGROUND )
        {
            getUiComponent().setForeground( null );
        }
        else if ( attrName == XalTokens.CURSOR )
        {
            getUiComponent().setCursor( null );
        }
    }

    protected ClientEvent createClientEventFromMouseEvent( MouseEvent ev )
    {
        ClientEvent clientEvent = new ClientEvent( getElement() );

        String mods = createModifiersString( ev.getModifiers() );
        boolean popupTrigger = ev.isPopupTrigger();
        // Defaults to "1". BUTTON2 is tested before BUTTON3, so a mask carrying both bits reports
        // "2", and a mask with BUTTON3 alone reports "3".
        String buttonNum = "1";

        if ((ev.getModifiers() & InputEvent.BUTTON2_MASK) > 0)
            buttonNum = "2";
        else if ((ev.getModifiers() & InputEvent.BUTTON3_MASK) > 0)
            buttonNum = "3";

        // All parameters are passed as strings; the coordinates are relative to the source
        // component.
        clientEvent.setParameter( "clickX", ""+ev.getX() );
        clientEvent.setParameter( "clickY", ""+ev.getY() );
        clientEvent.setParameter( "clickCount", ""+ev.getClickCount() );
        clientEvent.setParameter( "popupTrigger", ""+popupTrigger );
        clientEvent.setParameter( "mods", ""+mods );
        clientEvent.setParameter( "buttonNum", ""+buttonNum );

        // pass on whether the event has already been consumed

        clientEvent.setParameter( "consumed", String.valueOf ( ev.isConsumed() ) );

        return clientEvent;
    }

    protected ClientEvent createClientEventFromKeyEvent( KeyEvent ev )
    {
        ClientEvent clientEvent = new ClientEvent( getElement() );

        clientEvent.setParameter( "mods", createModifiersString( ev.getModifiers() ) );
        // keyCode carries the readable text from KeyEvent.getKeyText, not the numeric code.
        clientEvent.setParameter( "keyCode", KeyEvent.getKeyText( ev.getKeyCode() ) );
        clientEvent.setParameter( "keyChar", String.valueOf( ev.getKeyChar()) );
        clientEvent.setParameter( "consumed", String.valueOf ( ev.isConsumed() ) );

        return clientEvent;
    }

    public void mouseEntered( MouseEvent ev )
    {
        // Each mouse handler fires only while its source component is enabled; the source is cast
        // to Component.
        if ( ((Component)ev.getSource()).isEnabled() )
            fireEvent( XalTokens.ON_MOUSE_OVER, createClientEventFromMouseEvent( ev ) );
    }

    public void mouseExited( MouseEvent ev )
    {
        if ( ((Component)ev.getSource()).isEnabled() )
            fireEvent( XalTokens.ON_MOUSE_OUT, createClientEventFromMouseEvent( ev ) );
    }

    public void mousePressed( MouseEvent ev )
    {
        if ( ((Component)ev.getSource()).isEnabled() )
            fireEvent( XalTokens.ON_MOUSE_DOWN, createClientEventFromMouseEvent( ev ) );
    }

    public void mouseReleased( MouseEvent ev )
    {
        Component c = (Component)ev.getSource();
        // Releases over a ClientComponent in an inactive dialog or an editor overlay are dropped
        // before the enabled check.
        if ( (c instanceof ClientComponent) &&
            ( ((ClientComponent)c).isInInactiveDialog() ||
               ((ClientComponent)c).isEditorOverlay() ) ) return;

        if ( ((Component)ev.getSource()).isEnabled() )
            fireEvent( XalTokens.ON_MOUSE_UP, createClientEventFromMouseEvent( ev ) );
    }

    public void mouseClicked( MouseEvent ev )
    {
        // Only a click count of exactly 2 fires, so single and triple clicks fire nothing.
        if ( ((Component)ev.getSource()).isEnabled() && (ev.getClickCount() == 2) )
            fireEvent( XalTokens.ON_MOUSE_DB_CLICK, createClientEventFromMouseEvent( ev ) );
    }

    public void mouseMoved( MouseEvent ev )
    {
        if ( ((Component)ev.getSource()).isEnabled() )
            fireEvent( XalTokens.ON_MOUSE_MOVE, createClientEventFromMouseEvent( ev ) );
    }

    public void mouseDragged( MouseEvent ev )
    {
        if ( ((Component)ev.getSource()).isEnabled() )
            fireEvent( XalTokens.ON_MOUSE_DRAG, createClientEventFromMouseEvent( ev ) );
    }

    public void keyPressed( KeyEvent ev )
    {

        // The AWT event is consumed only when the handler returns Boolean false; null, true or any
        // other value lets it continue. keyReleased and keyTyped follow the same rule.
        Object retVal = fireEvent( XalTokens.ON_KEY_DOWN, createClientEventFromKeyEvent( ev ) );

        // check for key event consumption
        if(retVal != null && retVal instanceof Boolean && !((Boolean) retVal).booleanValue())
        {
            ev.consume();
        }
    }

    public void keyReleased( KeyEvent ev )
    {
        Object retVal = fireEvent( XalTokens.ON_KEY_UP, createClientEventFromKeyEvent( ev ) );

        // check for key event consumption
        if(retVal != null && retVal instanceof Boolean && !((Boolean)retVal).booleanValue())
        {
            ev.consume();
        }
    }

    public void keyTyped( KeyEvent ev )
    {
        // keyTyped is reported under the ON_KEY_PRESS name.
        Object retVal = fireEvent( XalTokens.ON_KEY_PRESS, createClientEventFromKeyEvent( ev ) );

        // check for key event consumption
        if(retVal != null && retVal instanceof Boolean && !((Boolean)retVal).booleanValue())
        {
            ev.consume();
        }
    }


    /**
     * Returns the names of the attributes that hold URLs.
     */
     public String[] getUrlAttributeNames()
     {
        // The array from XalTokens is returned directly, not copied.
        return XalTokens.IMG_TAG_NAMES;
     }
}
