package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Component;
import java.util.Hashtable;

/**
 * Components are kept in container order with higher layers first, so index 0 is the top of the
 * highest layer. The layer of each component lives in the layer table, not in the component.
 */
public class LayeredPane extends ClientComponent implements LayeredPaneOperations {
    protected static final Integer BOTTOM_LAYER = new Integer(10);    
    protected static final Integer MIDDLE_LAYER = new Integer(200);
    protected static final Integer TOP_LAYER = new Integer(300);
    protected static final Integer POPUP_LAYER = new Integer(400);
    protected static final Integer LOW_LAYER = new Integer(50);

    /**
     * Maps each component to its layer. A component not in it reads as layer -1 and sorts below
     * every other layer.
     */
    private Hashtable layerTable;
    
    /**
     * Creates a new layered pane.
     */
    public LayeredPane(ClientContext context) {
        super(context); 
        setLayout(new ContainerLayout());
	}

    /**
     * Compare layers and insert in the right location.
     * @param comp Component
     * @param constraints the layout constraints
     * @param index an integer specifying the position in the list this Component is to be placed
     */    
    protected void addImpl(Component comp, Object constraints, int index) {
        int layer = 10;
         
        // The index from the caller is a position within the component's layer, and is turned into
        // a container index here.
        synchronized(getTreeLock()) {
            super.addImpl(comp, constraints, 
                computeInsertIndex(getLayer(comp), index));
        }
    }
    
    /**
     * Removes the component at the given index and forgets its layer.
     *
     * @param index an integer specifying the component to remove
     * @see Container#remove
     */    
    public void remove(int index) {
        synchronized(getTreeLock()) {
            Component component = getComponent(index);

            // The layer entry goes away with the component, so setLayer must store a new layer
            // only after taking the component out of its old parent.
            getLayerTable().remove(component);
            
            super.remove(index);
        }
    }
    
    /**
     * Moves the component to the bottom of its current layer.
     * @param c the Component
     */
    public void moveToBack(Component c) {
        setPosition(c, -1);
    }

    /**
     * Puts the component at the end of the given layer.
     * @param c Component
     * @param layer an integer specifying the layer
     */
    public void setComponentLayer(Component c, int layer) {
        setLayer(c, layer, -1);
    }        

    /**
     * Moves the component to the given layer and position within that layer.
     * @param c a Component
     * @param layer an integer specifying the layer this component is to be placed
     * @param position an integer specifying the position within the layer
     */
    public void setLayer(Component c, int layer, int position) {
        synchronized(getTreeLock()) {
	        Integer layerObj = toLayerInteger(layer);
            
	        // An unchanged layer and position need no re-add or repaint.
	        if (layer == getLayer(c) && position == getPosition(c)) {
	          return; 
	        }
        
	        // Removal runs before the layer is stored, because removing from this pane deletes the
	        // table entry and would erase the new layer.
	        if(c.getParent() != null) {
	            c.getParent().remove(c);
	        }	    
            
	        getLayerTable().put(c, layerObj);    
	 	    
	        // Position -1 means the end of the layer; 0 means its top.
	        add(c, null, position);
            
	        repaintRegion(c.getBounds());
        }
    }
    
    /**
     * Returns the layer attribute for the specified component. The
     * component should be in an existing LayeredPane container.
     * @param c a Component
     * @return an integer specifying the layer value or -1 if the layer
     * cannot be determined for that component.
     */    
    public int getLayer( Component c ) {
        synchronized(getTreeLock()) {
            // Layer -1 also stands for a component that was never given a layer.
            Integer layer = (Integer)getLayerTable().get(c);

            if (layer == null) {
                return -1;
            }

            return layer.intValue();
        }
    }

    public int getComponentIndex(Component c) {
        int index;       
        int count = getComponentCount();

        // Matches by identity, and gives -1 when the component is not a child.
        for (index = 0; index < count; index++) {
            if (c == getComponent(index)) {
                break;
            }
        }

        if (index == count) {
            index = -1;
        }
                    
        return index;
    }

    /**
     * Moves the component to the top of its current layer. If the
     * component is already the top component in the current layer, this method 
     * will have no effect, nothing will happen.
     * @param c Component
     */    
    public void moveToFront(Component c) {
        // If we are already first return
        if (getPosition(c) <= 0) {
            // Also returns for a component that is not a child, whose position is -1.
            return;
        }

        setPosition(c, 0);
    }

    /**
     * Sets the component's position within its layer.
     * @param c a Component
     * @param position an integer specifying the position within the layer
     */    
    public void setPosition(Component c, int position){
        synchronized(getTreeLock()) {
            // Keeps the current layer. A component without one ends up in layer -1.
            setLayer(c, getLayer(c), position);
        }
    }
    
    /**
     * Return the index of the component within it's layer.
     *
     * @return  an int value where 0 is the top, -1 is invalid
     */
    public int getPosition(Component c) {
        int cIndex = getComponentIndex(c);

        if (cIndex == -1) {
            return -1;
        }

        int layer = getLayer(c);
        int out = 0;

        // Counts the same-layer components directly above it. Example: with layers [300, 200, 200,
        // 200], the component at index 3 has position 2.
        for(int i=cIndex-1; i>=0; --i) {
            if (getLayer(getComponent(i)) != layer) {
                return out;
            }

            out++;
        }

        return out;
    }

    protected Hashtable getLayerTable() {
        if (layerTable == null) {
            // Created on first use.
            layerTable = new Hashtable(4);
        }

        return layerTable;
    }
    
    protected Integer toLayerInteger(int layer) {
    	Integer layerObj; 

    	// The named layers reuse shared Integer objects and other values get a new one. Layers are
    	// only compared by int value.
    	switch (layer) {
        
            case 10:
                layerObj = BOTTOM_LAYER;
        		break;
            case 50:
                layerObj = LOW_LAYER;
        		break;
            case 200:
                layerObj = MIDDLE_LAYER;
        		break;
            case 300:
                layerObj = TOP_LAYER;
        		break;
            case 400:
                layerObj = POPUP_LAYER;
        		break;
            default:
                layerObj = new Integer(layer);
        		break;
	    }
	    
    	return layerObj;
    }

    /* Get the correct insert location for the component.
     * This operation is based on the components position in the
     * layer.
     */    
    protected int computeInsertIndex(int layer, int pos) {
        int start = -1;
        int stop = -1;
        int maxComponentCount = getComponentCount();

	    // Quickly associate the layer with a 
        // component index range.
	    
        int i = 0;
        // start is the first index of the layer and stop the first index of a lower layer. The
        // scan ends at stop. Example: layers [300, 300, 200, 10] and layer 200 give start 2 and
        // stop 3.
        while (i < maxComponentCount) {
            int componentLayer = getLayer(getComponent(i));

            if (start == -1 && componentLayer == layer) { 
                start = i;
            }
    
            if (componentLayer < layer) {
                // A lower layer at index 0 means this layer becomes the new top.
                if (i == 0) {
                    stop = start = 0;
                }
                else {
                    stop = i;
                }
            
                break;
            }
            
            ++i;
        }
        
        // bottom most component...
        if (start == -1 && stop == -1) {
            // No equal or lower layer exists, so the component goes after everything.
            return maxComponentCount; 
        }
        // lowest in this layer...
        else if (start != -1 && stop == -1) {
             // This is the lowest layer present, so it runs to the end.
             stop = maxComponentCount;
        }
        // no components in this layer..
        else if (stop != -1 && start == -1) {
             // The layer is empty, so it starts and ends where the lower layer begins.
             start = stop;
        }

        // With the example above, pos -1 gives 3, pos 0 gives 2, and pos 5 is clamped to 3.
        if ( pos == -1 ) {
             return stop;
        }
        else if ( pos > -1 ) {
          // pos == 0==top...
             int relativePos = start + pos;

             if (relativePos <= stop) {
                 return relativePos;
             }
             else {
                 return stop;
             }
        }

        // Any other negative position also goes to the end of the layer.
        return stop;
    }
    
    public void addEventHandler(ClientComponent handler) {        
        // Event handlers sit in layer 10, the bottom layer, and become the owner of the layout.
        setComponentLayer(handler, 10);
        ((ContainerLayout)getLayout()).setOwner(handler);
    }
    
    public void addToLayer(Component c, Integer layer) {
        // A null layer throws here.
        setLayer(c, layer.intValue(), -1);
    }
    
    public void addToLayerAt(Component c, Integer layer, int pos) {
        setLayer(c, layer.intValue(), pos);
    }
}
