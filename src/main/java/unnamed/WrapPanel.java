/*
 * Lays out child components either in an oriented flow or in a stack, switching between them as
 * the size state changes and as layoutMode is set. It also manages a group of popup buttons: while
 * the focus group is active it finds a button by mnemonic key and highlights the first child on
 * focus gain. It also locates the default button, and the next or previous visible, enabled button
 * with wraparound.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Component;

public class WrapPanel extends ClientComponent
{
    
	private static final long serialVersionUID = -1237676355628212621L;
	
	/**
	 * 100 is the default; setLayoutMode treats only 200 differently.
	 */
	public int layoutMode = 100;
 
    public WrapPanel(ClientContext context) 
    {
        super(context);

        // Starts in a flow layout with orientation 2, the orientation setLayoutMode gives the flow
        // for any mode other than 200.
        OrientedFlowLayout layout = new OrientedFlowLayout(0, 0, 0);
        layout.setOrientation(2);
        this.setLayout(layout);

        ComponentSizeListener viewportListener = new ComponentSizeListener(this);
        this.addComponentListener(viewportListener);
    }

    
    public void setSizeState(int state)
    {
        // The superclass always receives the new state; only the layout switching below is skipped
        // while busy.
        super.setSizeState(state);
        if(isBusy())
        {
            return;
        }
        
        // State -1 picks the stack only if some child overrides its preferred size. Otherwise a
        // new flow layout replaces the current one with orientation 2, whatever layoutMode holds.
        // Every other state uses the stack.
        if(state == -1)
        {
            boolean hasFocusableChild = hasFocusableChild();
            if(hasFocusableChild)
            {
                this.ensureWrapLayout();    
            }
            else
            {
                OrientedFlowLayout layout = new OrientedFlowLayout(0, 0, 0);
                layout.setOrientation(2);
                this.setLayout(layout);
            }
        }
        else
        {
            ensureWrapLayout();
        }
    }

    private boolean hasFocusableChild()
    {
        for(int i=0;i<getComponentCount();i++)
        {
            // Every child is cast to ClientComponent, so a child of another type raises
            // ClassCastException here.
            ClientComponent child = (ClientComponent)this.getComponent(i);
            if(child.hasPreferredSizeOverride())
            {
                return true;
            }
        }
        return false;
    }


    private void ensureWrapLayout()
    {
        // An existing StackLayout is kept as it is. A new one is first created with the arguments
        // 1, 4, 0, and setLayoutMode then swaps it for the 200 variant when that mode is set.
        if(!(getLayout() instanceof StackLayout))
        {
            this.setLayout(new StackLayout(1, 4, 0));
            setLayoutMode(this.getLayoutMode());
        }
    }
    
    /**
     * While true, setSizeState updates the superclass but leaves the layout alone.
     */
    private boolean busy = false;
    

    // enables mnemonic lookup and highlighting of the first button on focus
    protected boolean focusGroupActive             = false;
    
	
    public void setFocusGroupActive(boolean val)
    {
        this.focusGroupActive = val;
    }

    public boolean isFocusGroupActive() {
        return focusGroupActive;
    }
   
    public int getLayoutMode()
    {
    	return layoutMode;
    }
    
    // mode 200 switches either layout to its alternate orientation
    public void setLayoutMode(int layoutMode)
    {
    	this.layoutMode = layoutMode;
    	// The current layout must be a StackLayout or an OrientedFlowLayout; any other type raises
    	// ClassCastException in the casts below. For the stack a new layout object is installed,
    	// while the flow layout is changed in place.
    	if(getLayout() instanceof StackLayout)
    	{
    		if(layoutMode == 200)
    			setLayout(new StackLayout(0, 4, 0));
    		else
    			setLayout(new StackLayout(1, 4, 0));
    	}
    	else if(layoutMode == 200) 
    	{
    		((OrientedFlowLayout)getLayout()).setOrientation(1);    		
    	}
        else 
        {
            ((OrientedFlowLayout)getLayout()).setOrientation(2);
        }
    }
    
    public PopupButton findByMnemonic(int keyCode) {
		PopupButton result = null;
		if (isFocusGroupActive() && getComponentCount() > 0) {
			PopupButton firstEnabledButton = null;
			for (int i = 0, l = getComponentCount(); i < l; i++) {
				Component c = getComponent(i);
				if (c instanceof PopupButton) {
					char mnemonic = ((PopupButton) c).getMnemonic();
					// A mnemonic of 0 means none. Otherwise the character is turned into a key
					// code through KeyBindingManager, and the first button that matches is
					// returned; if none matches, the result is null.
					if (mnemonic > 0 && KeyBindingManager.keyCodeFor(String.valueOf(mnemonic)) == keyCode) {
						return (PopupButton) c;
					}
				}
			}
		}

		return result;
	}
    
    public void activeFocusGained(FocusChangeEvent e)
    {
        if(isFocusGroupActive() && getComponentCount() > 0)
        {
            // Assumes child 0 is a PopupButton, since the cast fails otherwise.
            PopupButton firstButton = (PopupButton)this.getComponent(0);
            firstButton.setHighlighted(true);
        }
    }
	
	
	
    
    public boolean hasDefaultButton() {
        return !(indexOfDefaultButton() == -1);
    }
    
    public int indexOfDefaultButton() {
        for (int i=0; i<this.getComponentCount(); i++) {
            Component c = this.getComponent(i);
            // 0x40 is the default-button state flag
            if  (c.isVisible() && c.isEnabled() && 
                (c instanceof PopupButton) && ((((PopupButton) c).getStateFlags() & 0x40)) != 0)
                    return i;
        }
        return -1;
    }
    
    
    protected PopupButton nextFocusable(PopupButton component) {
        // Holding the AWT tree lock keeps the child list from changing during the scan.
        synchronized (getTreeLock()) {
            int i = this.indexOfChild(component);
            // Searches forward from the button's index, then wraps around to the start, skipping
            // the button's own index. Example: with children A, B, C and only A eligible, starting
            // from C finds nothing after it and returns A.
            for (int j=i+1; j<this.getComponentCount(); j++) {
                Component c = this.getComponent(j);
                if (c.isVisible() && c.isEnabled() && (c instanceof PopupButton)) {
                    return (PopupButton) c;
                }
            }
            for (int j=0; j<i; j++) {
                Component c = this.getComponent(j);
                if (c.isVisible() && c.isEnabled() && (c instanceof PopupButton)) {
                    return (PopupButton) c;
                }
            }
            return null;
        }
    }

    
    protected PopupButton previousFocusable(PopupButton component) {
        synchronized (getTreeLock()) {
            int i = this.indexOfChild(component);
            // Mirror of nextFocusable: searches backward down to index 0, then wraps from the last
            // child down to just after the button.
            for (int j=i-1; j>=0; j--) {
                Component c = this.getComponent(j);
                if (c.isVisible() && c.isEnabled() && (c instanceof PopupButton)) {
                    return (PopupButton) c;
                }
            }
            for (int j=this.getComponentCount()-1; j>i; j--) {
                Component c = this.getComponent(j);
                if (c.isVisible() && c.isEnabled() && (c instanceof PopupButton)) {
                    return (PopupButton) c;
                }
            }
            return null;
        }
    }
    
    public boolean isBusy()
    {
    	return busy;
    }
    
    public void setBusy(boolean busy)
    {
        this.busy = busy;
    }
    
    /**
     * Static, package-private access to the two private helpers above.
     */
    static boolean hasFocusableChildOf(WrapPanel panel)
    {
        return panel.hasFocusableChild();
    }
    
    static void ensureWrapLayoutOf(WrapPanel panel)
    {
        panel.ensureWrapLayout();
    }
}
