package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.ClientSession;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * <p>Implements a dialog box.  The dialog has a west panel, a center panel
 * and a component panel at the bottom</p>
 *
 */
public class ToolDialog extends ModalDialog
{	
    /**
     * The south panel where components get added
     */
    private ClientComponent bottomPanel;
    
    /**
     * the west panel
     */
    private RichLabel westPanel ;
    
    /**
     * the center panel
     */
    private RichLabel centerPanel ;
    
    /**
     * List of components added to the bottom panel
     */
    private Vector components = new Vector() ;
    
    /**
     * input component added to the bottom panel
     */
    private ActionComponent inputField;

    /**
     * Construct this dialog and make it modal or nonmodal, as indicated by the 
     * flag passed in.
     */
    public ToolDialog(ClientContext client,	boolean modal)
    {
        super(client, modal);
        setLocked(true);
    }
    

    /**
     * returns panel on the west part of this panel.
     */
    public RichLabel getWestPanel()
    {
        return westPanel;
    }
    
    /**
     * returns panel on the center part of this panel.
     */
    public RichLabel getCenterPanel()
    {
        return centerPanel;
    }
    
    /**
     * returns the input component of this dialog.
     */
    public ActionComponent getInputField()
    {
        return inputField;
    }

    /**
     * Returns panel on the bottom of this dialog
     */
    public ClientComponent getBottomPanel()
    {
        return bottomPanel;
    }


    /*
     * sets the panel to the given panel.
     * This method has been overridden to add the west, center and south
     * components.
     * @param panel the panel to add
     */

    protected void setContent(ClientComponent panel)
    {
        // The panel fields stay null until this runs. After the call, the content pane is switched
        // to a BorderLayout holding the bottom, west and center panels.
        super.setContent(panel);

        // add content to the west, center and south panel
        //
        ClientComponent cont = getContentPane();
        cont.setLayout(new BorderLayout());
       
        bottomPanel = new ClientComponent(getClient());
        bottomPanel.setLayout(new OrientedFlowLayout(2));
        cont.add(bottomPanel, "South");

        westPanel = new RichLabel(getClient());
        cont.add(westPanel, "West");
        
        centerPanel = new RichLabel(getClient());
        centerPanel.setSecondaryState(1) ;
       
        cont.add(centerPanel, "Center");
    }

    /*
     * handles the button click events
     * @param evt event passed in
     */
    public void actionPerformed(ActionEvent evt)
    {
    	// A click from any added component fires event 2157 once per matching entry, so a
    	// component added twice fires twice.
    	for (int i = 0; i < components.size(); i++) {
    		Object source = components.elementAt(i) ;
    		if (evt.getSource() == source)
    			fireWindowEvent(new ConsumableEvent(this, 2157)) ;    		
    	}
        // Only the input field is kept from the superclass handler. Clicks from added components
        // reach it as well.
        if (evt.getSource() == inputField)
        {
        	fireWindowEvent(new ConsumableEvent(this, 2157)) ;
        }
        else
        {
            super.actionPerformed(evt);
        }
    }

    /**
     * sets the text on the center panel of this dialog.
     * Uses <pre>setTextSilently</pre>
     */
    public void setCenterText(String text)
    {
        centerPanel.setTextSilently(text);        
    }

    /**
     * adds a component to this dialog. 
     * @param comp component to add
     */
    public void addComponent(Component comp)
    {
    	// the first added component clears whatever the bottom panel held
        if (components.size() == 0)
        {
            bottomPanel.removeAll();        
        }    	
        components.addElement(comp) ;
        
        bottomPanel.add(comp);                
        // ActionComponents get this dialog as their listener, so their clicks reach
        // actionPerformed.
        if (comp instanceof ActionComponent)
        {        	
            ((ActionComponent)comp).addActionListener(this);
        }        
    }

    /**
     * Sets the input component on the bottom panel
     * @param client client session
     * @param comp component added to the bottom panel  
     */
    public void setInputField(ClientSession client, ActionComponent comp)
    {
        // The field is not recorded in components. If this runs before the first addComponent,
        // that call's removeAll takes the field off the panel again.
        inputField  = comp;
        bottomPanel.add(inputField);
        inputField.addActionListener(this);        
        inputField.requestFocus() ;
    }
}
