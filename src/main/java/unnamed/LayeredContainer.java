/*
 * A client component that stacks an overlay panel over a layered pane, both filling the area
 * inside the insets, and tracks a pinned and a floating drag outline in the pane's drag layer. The
 * static panel type picks which pane createPanel builds, so setPanelType must run before a
 * container is constructed to affect it.
 */
package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.util.PlatformInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;

public class LayeredContainer extends ClientComponent
{

    /////
    // Panel type
    // 1: npanel layered pane, 2: swing layered pane
    /////
    private static int panelType = 1;

    public static void setPanelType(String type)
    {
	// Starts at 1, or 2 on a JVM of 1.8 or later; a recognised name then overrides this, while an
	// unknown name is reported and the default is kept.
	int tempType = 1;
	if (PlatformInfo.isJvmPlus("1.8")) {
	    tempType = 2;
	}
	if ((type != null) && 
	    (type.length() > 0)) {
	    if ("npanel-layered-pane".equalsIgnoreCase(type))
		tempType = 1;
            else if ("swing-layered-pane".equalsIgnoreCase(type))
		tempType = 2;
	    else
		System.err.println("Unknown layered pane panel type: " + type);
	}
	panelType = tempType;
    }

    public static LayeredPaneOperations createPanel(ClientContext cc)
    {
	LayeredPaneOperations temp = null;
	switch (panelType)
	{
	case 1:
	    // The npanel pane takes no mouse events and skips optimized drawing.
	    temp = new LayeredPane(cc);
	    ((LayeredPane)temp).setMouseEventsDisabled(true);
	    ((LayeredPane)temp).setBackgroundPaint(Style.LOCK);
	    ((LayeredPane)temp).setOptimizedDrawing(false);
	    break;
	case 2:
	    temp = new EditorLayerPane(cc);
	    break;
	}
	return temp;
    }

    public boolean isLayered()
    {
	return true;
    }

    public boolean allowsChildFocus()
    {
	return pinned;
    }

    protected boolean pinned = false;

    /////////////
    // Variables
    /////////////
    protected LayeredPaneOperations layeredPane;
    protected ClientComponent overlayPanel;
    protected DragOutline pinnedItem;
    protected DragOutline floatingItem;
    
    public LayeredContainer(ClientContext cc)
    {
	super(cc);
	setOptimizedDrawing(false);
	initComponents();
	addComponentListener(new ComponentResizeAdapter(this));
    }

    protected void initComponents()
    {
	// Added first, so in AWT's z-order the overlay sits above the layered pane; it starts hidden.
	overlayPanel = new EditorMouseHandler(getClient());
	add(overlayPanel);
	overlayPanel.setBackgroundPaint(Style.LOCK);
	overlayPanel.setVisible(false);

	layeredPane = createPanel(getClient());
	add((Component)layeredPane);

	setFocusable(true);
    }

    public void doLayout()
    {
	Insets ins = getInsets();

	// Both children get the same bounds, so the overlay covers the pane exactly; a 200x100
	// container with 5-pixel insets gives each 190x90 at (5,5).
	layeredPane.setBounds(ins.left, ins.top, 
			      getWidth() - ins.left - ins.right, 
			      getHeight() - ins.top - ins.bottom);

	overlayPanel.setBounds(ins.left, ins.top, 
			      getWidth() - ins.left - ins.right, 
			      getHeight() - ins.top - ins.bottom);
    }

    public LayeredPaneOperations getLayeredPane()
    {
	return layeredPane;
    }

    public ClientComponent getOverlayPanel()
    {
	return overlayPanel;
    }

    void setPinnedItem(DragOutline arg)
    {
	LayeredPaneOperations pc = getLayeredPane();
	// The old outline is removed before the new one is added, so replacing never leaves it behind;
	// passing null just clears it.
	if(pinnedItem != null)
	    pc.remove(pinnedItem);
	if(arg != null)
	    {
		if (pc instanceof EditorLayerPane) {
		    Container c = arg.getParent();
		    if ((c != null) && (c != pc)) {
			c.remove(this);
		    }
		    ((EditorLayerPane)pc).add(arg, null, 0);
		}
		pc.addToLayer(arg, LayeredPaneOperations.DRAG_LAYER);
	    }
	pinnedItem = arg;
    }

    /**
     * Same steps as setPinnedItem, kept in a separate field so the two outlines are replaced
     * independently.
     */
    void setFloatingItem(DragOutline arg)
    {
	LayeredPaneOperations pc = getLayeredPane();
	if(floatingItem != null)
	    pc.remove(floatingItem);
	if(arg != null)
	    {
		if (pc instanceof EditorLayerPane) {
		    Container c = arg.getParent();
		    if ((c != null) && (c != pc)) {
			c.remove(this);
		    }
		    ((EditorLayerPane)pc).add(arg, null, 0);
		}
		pc.addToLayer(arg, LayeredPaneOperations.DRAG_LAYER);
	    }
	floatingItem = arg;
    }

    DragOutline getPinnedItem()
    {
	return pinnedItem;
    }

    DragOutline getFloatingItem()
    {
	return floatingItem;
    }

}
