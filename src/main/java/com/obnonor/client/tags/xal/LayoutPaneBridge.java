/*
 * Backs a container whose peer is a ClientComponent and hands most attribute and structure events
 * to an internal PanelBridge that shares the same peer, element and session. createUiComponent
 * builds the peer, wires the PanelBridge to it with this bridge as master, and then calls the
 * subclass hook that creates the layout manager. Component children are inserted here using
 * constraints from getConstraintForChild. Layout children, removals, before-hooks and cloning go
 * to the PanelBridge.
 */
package com.obnonor.client.tags.xal;

import com.obnonor.client.ClientContext;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.xal.PanelBridge;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;
import java.awt.LayoutManager;

import unnamed.ClientComponent;
import unnamed.RichLabel;

/**
    Abstract implementation for all Container-based AWT components.
*/
public abstract class LayoutPaneBridge extends ContainerBridge
{
    public static final String[] ALIGN_NAMES = new String[] { "start",
                                                              "center",
                                                              "end"
                                                            };

    /**
     * Null until createUiComponent runs; unload, setLayoutManager and every delegating method
     * dereference it.
     */
    private PanelBridge _panelBridge = null;
    private LayoutManager _layoutManager = null;


    protected void createUiComponent()
    {
        ClientContext context = ((ClientSessionImpl)getSession()).getClientContext();

        ClientComponent cc = new ClientComponent( context );

        setPeer( cc );

        _panelBridge = new PanelBridge();
        _panelBridge.setMasterBridge( this );
        _panelBridge.setSession( getSession() );
        _panelBridge.setUiComponent( cc );
        _panelBridge.setElement( getElement() );

        // Called last because setLayoutManager applies the layout through the panel bridge, which
        // must already be wired to the peer.
        createLayoutManager();
    }

    public void unload()
    {
        // Removes the mapping made in setLayoutManager before the panel bridge and the superclass
        // unload.
        getPluginDocumentHandler().removeHandlerForPeer( getLayoutManager() );

        _panelBridge.unload();

        _panelBridge.setMasterBridge( null );

        super.unload();
    }

    public final void setLayoutManager( LayoutManager layoutManager )
    {
        _layoutManager = layoutManager;
        // The layout goes onto the panel bridge's component, and this bridge is then registered as
        // the handler for the layout manager object.
        _panelBridge.getUiComponent().setLayout( _layoutManager );

        getPluginDocumentHandler().setHandlerForPeer( layoutManager, this );
    }

    public final LayoutManager getLayoutManager()
    {
        return _layoutManager;
    }


    /* Methods delegated to the panel bridge */

    public void attributeSet( AttributeChangeEvent ev )
    {
        _panelBridge.attributeSet( ev );
    }

    public void beforeAttributeSet( AttributeChangeEvent ev )
    {
        _panelBridge.beforeAttributeSet( ev );
    }

    public void beforeAttributeRemoved( AttributeChangeEvent ev )
    {
        _panelBridge.beforeAttributeRemoved( ev );
    }

    public void onAttributeRemoved( AttributeChangeEvent ev )
    {
        _panelBridge.onAttributeRemoved( ev );
    }

    protected abstract void createLayoutManager();

    /**
     * Default of no constraint; subclasses override this to place children in their layout.
     */
    public Object getConstraintForChild( ContainerBridge component )
    {
        return null;
    }

    /**
     * Same dispatch as the superclass, except that text nodes and layout children are passed to
     * the panel bridge and handlers are looked up through getPluginDocumentHandler.
     */
    public void onChildAdded( StructureChangeEvent ev )
    {
        // Type 1 is a text node
        if ( ev.getType() == 1 )
        {
            _panelBridge.textNodeAdded( ev );
            return;
        }

        Element changedChild = (Element)ev.getChange();
        if ( changedChild == null ) return;

        // If the new child is an XAL-Bridge for a component...

        AbstractTagImpl bridge = getPluginDocumentHandler().getHandlerForElement( changedChild );
        if ( bridge instanceof AwtComponentBridge )
            componentBridgeAdded( ev, (AwtComponentBridge)bridge );
        else if ( bridge instanceof LayoutBridge )
            _panelBridge.layoutBridgeAdded( ev, (LayoutBridge)bridge );
    }

    public void onChildRemoved( StructureChangeEvent ev )
    {
        _panelBridge.onChildRemoved( ev );
    }

    public void beforeChildAdded( StructureChangeEvent ev )
    {
        _panelBridge.beforeChildAdded( ev );
    }

    public void beforeChildRemoved( StructureChangeEvent ev )
    {
        _panelBridge.beforeChildRemoved( ev );
    }

    /**
     * Unlike the superclass, a constraint is requested for every ContainerBridge child, whether or
     * not a layout bridge is set.
     */
    public void componentBridgeAdded( StructureChangeEvent ev,
                                      AwtComponentBridge bridge )
    {
        int childIndex = ev.getIndex();
        Container uiChild = RichLabel.getPlacedComponent( bridge.getUiComponent() );
        Object constraint = null;

        // Determine the constraint object to pass when adding the child
        // component.

        if ( (bridge instanceof ContainerBridge) )
            constraint = getConstraintForChild( (ContainerBridge)bridge );

        Container parent = getUiComponent();
        childIndex = translateIndexToContainerIndex( childIndex, parent );
        parent.add( uiChild, constraint, childIndex );
    }

    /**
     * The clone comes from the panel bridge, not from the inherited stylesheet-aware clone that
     * strips stylesheet-set attributes.
     */
    public Element cloneUiElement( boolean cloneChildren )
    {
        return _panelBridge.cloneUiElement( cloneChildren );
    }
}
