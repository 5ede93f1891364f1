/*
 * Builds, shows and tears down a modal message dialog for a client session. The static
 * showMessageDialog creates the dialog; the constructor puts an icon label, a message label, an
 * optional text field and a row of buttons into the content container of a desktop pane, and wraps
 * each part it configures in a bridge. addNotify sizes and centers the window once its peer
 * exists, and windowOpened picks the first focus owner. A button click, Enter in the field or the
 * close box stores the result, hides the dialog and releases every bridge, which lets the blocked
 * show call return.
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.ButtonBridge;
import com.obnonor.client.bridges.LabelBridge;
import com.obnonor.client.bridges.MessageDialogBridge;
import com.obnonor.client.bridges.PanelBridge;
import com.obnonor.client.bridges.TextFieldBridge;
import com.obnonor.client.tags.PluginDocumentHandler;
import com.obnonor.util.PlatformInfo;
import com.obnonor.xml.Element;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A modal message dialog with an icon, a message, an optional text input
 * and a row of buttons. The option chosen by the user is kept as the result.
 */
public class MessageDialog extends Dialog implements 
    ActionListener, WindowListener, KeyListener, ControlCallback {    
    
    /**
     * Container taken from rootPanel; the message panel and button panel both go in here, not
     * directly in the dialog.
     */
    private ClientComponent contentPanel;
    private ClientComponent buttonPanel; 
    private ClientComponent messagePanel;
	private RichLabel iconLabel;
	private RichLabel messageLabel;
    /**
     * Every bridge the constructor creates is kept here so windowClosing and actionPerformed can
     * deregister or unload them.
     */
    private Vector bridges;
	private TextFieldComponent inputField;
    private DesktopPaneComponent rootPanel;	
    private ActionComponent initialFocusButton;
	private ActionComponent defaultButton;
	private ActionComponent cancelButton;
	/**
	 * True once any Element button declares an activationKey other than enter; only then does
	 * Enter click the focused button in keyPressed.
	 */
	private boolean hasCustomActivationKey;
	private Object result;
    /**
     * Maps a button to the value from optionResults at that button's index; whether a button has
     * an entry changes what actionPerformed returns.
     */
    private Hashtable buttonResults;
    private ClientSessionImpl session;
	        
    /**
     * Full constructor.
     */
    private MessageDialog(String title, String message, int messageType,
			Object[] options, Object[] optionResults, boolean hasInput,
			String inputText, Frame parent, ClientSessionImpl session) {
		// Modal, so show() in showMessageDialog blocks until hide() runs in actionPerformed or
		// windowClosing.
		super(parent, title, true);        
        this.initialFocusButton = null;
        this.defaultButton = null;
        this.cancelButton = null;
		this.hasCustomActivationKey = false;
		this.bridges = new Vector();
		this.session = session;
		
		setLayout(new BorderLayout());
        buttonResults = new Hashtable();
        setFont(Style.getFont("SansSerif", Font.PLAIN, 11));
        addWindowListener(this);
                
        rootPanel = DesktopPaneComponent.createInstance(session.getClientContext());
        add(rootPanel, BorderLayout.CENTER);        
        contentPanel = rootPanel.getContainer();
        
		PanelBridge bridge = new PanelBridge();
		bridges.addElement(bridge);	        
        bridge.configureWithExistingComponent(session, contentPanel, 
            "messageDialog", null);
        
        contentPanel.setLayout(new BorderLayout());        

	    messagePanel = new ClientComponent(this.session.getClientContext());
        messagePanel.setLayout(new BorderLayout());
		contentPanel.add(messagePanel, BorderLayout.CENTER);
        
		// The input row sits south of the message, so it shows above the buttons.
		if (hasInput) {
		    ClientComponent inputPanel = new ClientComponent(session.getClientContext());
		    inputPanel.setLayout(new OrientedFlowLayout(1));
		    messagePanel.add(inputPanel, BorderLayout.SOUTH);
			
			inputField = new TextFieldComponent(session.getClientContext());
			inputField.setFixedWidth(150);

	        PanelBridge bridge2 = new TextFieldBridge();
			bridge2.configureWithExistingComponent(session, inputField, "textField", 
			    null);	        
			bridges.addElement(bridge2);
			
			inputField.setTextSilently(inputText);
		    inputPanel.add(inputField);
			// Registers this dialog as the field's callback, so onTextEvent can click the default
			// button or submit the text.
			inputField.addListener(this, 0);
		}        
        	    
	    buttonPanel = new ClientComponent(this.session.getClientContext());
	    buttonPanel.setLayout(new OrientedFlowLayout(2));
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        
	    PanelBridge bridge3 = new LabelBridge();
		bridges.addElement(bridge3);
		
        // The icon's style class comes from messageType and is applied through the label bridge.
        String iconStyle = MessageDialogBridge.getClassForImage(messageType); 
		iconLabel = new RichLabel(session.getClientContext());
		iconLabel.setLineSpacing(1);
        bridge3.configureWithExistingComponent(session, iconLabel, "label",
            iconStyle);
        messagePanel.add(iconLabel, BorderLayout.WEST);

        messageLabel = new RichLabel(session.getClientContext());
		messageLabel.setSecondaryState(1);
		messageLabel.setTextSilently(message);
		messageLabel.setLineSpacing(1);

		messagePanel.add(messageLabel, BorderLayout.CENTER);		
        
	    // Options are handled in order, so a button's index matches its entry in optionResults.
	    for (int i=0; i < options.length; i++) {	         
            Object obj = options[i];
            Object result = null;
            String className = null;
            ButtonBridge abstractBridge;
			ActionComponent action;
            
	        // A plain string gives a button with that text and the default "button" style.
	        if (obj instanceof String) {
                abstractBridge = new ButtonBridge();
    			action = new ActionComponent(session.getClientContext());    			
    			action.setTextSilently((String) options[i]);    			
        		abstractBridge.configureWithExistingComponent(session, action,
                    "button", null);
	        } 
	        else if (obj instanceof Element) {
                // An Element is parsed by the session's content handler and must yield a
                // ButtonBridge wrapping an ActionComponent, or the casts fail.
                abstractBridge = (ButtonBridge)session.getUiContentHandler()
    				                            .parseChild((Element)obj);
			    action = (ActionComponent)abstractBridge.getUiComponent(); 			    
			    
			    // If several buttons are marked default, the last one wins; the same holds for
			    // pending focus and cancel.
			    if (action.isDefaultButton()) {
			        defaultButton = action;
			    }

	        	if (action.pendingFocus) {		
                    initialFocusButton = action;
	        	}
	        	
	        	String cancel = 
	        	    ((Element)obj).getAttribute("cancel");
	        	
	        	// Only the attribute value "true", in any case, makes a cancel button; Escape
	        	// clicks it in keyPressed.
	        	if (cancel != null && cancel.equalsIgnoreCase("true")) {
                    cancelButton = action;
	        	}
    
       			String key = 
       			    ((Element)obj).getAttribute("activationKey");
       			
       			if (key != null && !key.equalsIgnoreCase("enter")) {
				    hasCustomActivationKey = true;
	        	}
	        } 
	        else {
	            // Any option that is neither a String nor an Element ends the loop, so it and all
	            // later options get no button.
	            break;
	        }
			
			bridges.addElement(abstractBridge);
			buttonPanel.add(action);
			action.addActionListener(this);
			action.addKeyListener(this);
            
            // An entry is stored only for a non-null result at this index. Example: options
            // {"Yes","No"} with results {TRUE} maps Yes to TRUE, while No has no entry and returns
            // its text.
            if (optionResults != null 
                && i < optionResults.length && optionResults[i] != null) {
					
                buttonResults.put(action, optionResults[i]);
            }
	    }
    }
    
    /**
     * Runs after the peer exists, so preferred sizes are real before the window is packed and
     * centered.
     */
    public void addNotify() {
        synchronized (getTreeLock()) {
	        super.addNotify();
	        
			int mw = messageLabel.getPreferredSize().width;
			Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();            
			
			// The message width is clamped between 200 and a third of the screen. On a 1200-pixel
			// screen a 600 width becomes 400, 150 becomes 200, and 300 is unchanged.
			if (mw > ss.width / 3) {
			    messageLabel.setFixedWidth(ss.width / 3);
			}
			else if (mw < 200) {
			    messageLabel.setFixedWidth(200);
			}				
			
			mw = messageLabel.getPreferredSize().width;				
			Dimension cps = contentPanel.getPreferredSize();
			
			// Pads the height so the message area gets at least 100 pixels; a 40-pixel label adds
			// 60.
			int extraY =
				100 - messageLabel.getPreferredSize().height;
			
			if (extraY < 0) {
			    extraY = 0;
			}

			rootPanel.setFixedWidth(cps.width + 100);
			rootPanel.setFixedHeight(cps.height + extraY);
			pack();
            
            Dimension size = getSize();
            ss = Toolkit.getDefaultToolkit().getScreenSize();
            
            // Centers the packed window on the screen, not on the parent frame.
            setLocation(ss.width / 2 - size.width / 2, 
                ss.height / 2 - size.height / 2);
        }
    }    
        
    public void windowClosed(WindowEvent e) {
    }
    
    public void windowClosing(WindowEvent e) {
		// Closing the window yields a null result and runs the same cleanup as a button.
		setResult(null);
        hide();
        
        PluginDocumentHandler contentHandler = 
            session.getUiContentHandler();
        
        for (int i = 0; i < bridges.size(); i++) { 
            PanelBridge abstractBridge = (PanelBridge)bridges.elementAt(i); 
            
            // Bridges the content handler still knows by element are deregistered there; the rest
            // are unloaded directly.
            if (contentHandler.getHandlerForElement(
		        abstractBridge.getElement()) != null) {
		        		                            
				contentHandler.deregister(abstractBridge.getElement());
			}
			else {
			    abstractBridge.unload();
			}				
        }
    }
    
    public void windowActivated(WindowEvent e) {
        // forward on focus to the top dialog
        Component frontDialog = 
            session.getClientContext().getWindowManager().getFocusedComponent();
        
        // Hands focus to the window manager's focused component whenever this dialog is activated.
        if (frontDialog != null && !frontDialog.hasFocus()) {
            frontDialog.requestFocus();			    
        }
    }
    
    public void windowDeactivated(WindowEvent e) {
    }
    
    public void windowIconified(WindowEvent e) {
    }
    
    public void windowDeiconified(WindowEvent e) {
    }
    
    public void windowOpened(WindowEvent e) {
        Component focusTo = null;
        
        // Focus goes first to a pending-focus button, then the input field, then the default
        // button, then the first button.
        if (initialFocusButton != null) {
            focusTo = initialFocusButton; 
        }
        else if (inputField != null) {
            focusTo = inputField;
        }
        else if (defaultButton != null) {
            focusTo = defaultButton;
        }
        else if (buttonPanel.getComponentCount() >= 1) {
            focusTo = 
                 buttonPanel.getComponent(0);
        }
        
    	if (focusTo != null) {
            focusTo.requestFocus();		        	    		    
		}				    
    }
    
    public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof ActionComponent) {
		    // Without an input field a button returns its mapped result, or its text when
		    // unmapped.
		    if (inputField == null) {
			    Object response = buttonResults.get(e.getSource());
			    
			    if (response != null) {
					setResult(response);
			    }
			    else {
					setResult(
					    ((ActionComponent)(e.getSource())).getText());
			    }
		    }
		    else {
				// With an input field an unmapped button acts as cancel and returns null, while a
				// mapped one returns the typed text.
				if (buttonResults.get(e.getSource()) == null) {
				    setResult(null);
				}
                else {
				    setResult(getInputText());
				}
		    }
		}
        else if (e.getSource() == inputField) {
		    setResult(getInputText());
		}
        
        // Hiding ends the modal show() in showMessageDialog, which then reads the result.
        hide();
        
        PluginDocumentHandler contentHandler = 
            session.getUiContentHandler();
        
        for (int i = 0; i < bridges.size(); i++) { 
            PanelBridge abstractBridge = (PanelBridge)bridges.elementAt(i); 
            
            if (contentHandler.getHandlerForElement(
                    abstractBridge.getElement()) != null) {
                
                contentHandler.deregister(abstractBridge.getElement());
            }
            else {
                abstractBridge.unload();
            }                           
        }
    }
	
	private String getInputText() {
		String returnStr = inputField.getText();
		
		// A null field text is returned as an empty string, so a mapped button with input never
		// yields null.
		if (returnStr == null) {
		    returnStr = "";
		}
		
		return returnStr;
	}
    
    /**
     * Set the value chosen by the user of the Dialog.
     */
    private void setResult(Object result) {
    	this.result = result;
    }

    /**
     * Get the value chosen by the user of the Dialog.
     */    
    public Object getResult() {
    	return result;
    }
    
    public void update(Graphics g) {
        // Paints straight over the old content instead of clearing the background first.
        paint(g);
    }
    
    public void paint(Graphics g) {
        Point drawLoc = rootPanel.getLocation();
        // Shifts the origin to the root pane's position while it paints, then shifts it back so
        // later drawing is unaffected.
        g.translate(drawLoc.x, drawLoc.y);
        rootPanel.paint(g);
        g.translate(-drawLoc.x, -drawLoc.y);
    }
    
    /**
     * Shows the dialog modally and returns the chosen result.
     */
    public static Object showMessageDialog(String message, String title,
             int messageType, Object[] buttons,  Object[] returnOptions, 
             boolean hasInput, String inputText, Frame parent,
             ClientSessionImpl session) {        
        
        MessageDialog messageDialog = new MessageDialog (title, message, 
            messageType, buttons, returnOptions, 
            hasInput, inputText, parent, session);
        
        try {
            // On older JVMs the parent frame is disabled by hand while the dialog is up and
            // re-enabled after dispose.
            if (!PlatformInfo.isJvm12Plus()) {
                parent.setEnabled(false);
            }
            
            // Clears the client's focused component, ends any pinned drag and releases any pressed
            // component so none stays active behind the modal dialog.
            session.getClientContext().getFocusManager().setFocusedComponent(null);
            // before the first page there is no root pane, and no drag to finish
            DesktopPaneComponent rootPane = session.getDisplayHost().getRootPane();
            DragOutline workClip = rootPane == null ? null : rootPane.getPinnedItem();
                        
            if (workClip != null) {
                workClip.finishDrag();
            }
            
            session.getClientContext().getViewManager().releasePressedComponent();
            
            // The client context's current dialog is swapped for this one while it shows and
            // restored once show returns.
            Dialog backModal = 
                session.getClientContext().getDialog();
            
            session.getClientContext().setDialog(messageDialog);
            messageDialog.show();
            session.getClientContext().setDialog(backModal);
        }
        catch (Exception e) {
        	// Any failure is printed, and the dialog is still disposed and its current result
        	// returned.
        	e.printStackTrace();
        }
        
        messageDialog.dispose();
        
        if (!PlatformInfo.isJvm12Plus()) {
            parent.setEnabled(true);
        }
        
        return messageDialog.getResult();
    }

    public void onCommand(String commandName) {
    }
    
   	public ImageResource fetchImage(String resource) {
   	    return null;
   	}
    
    public void onPropertyChanges(String[] changedPropertyNames) { 
    }
    
    /**
     * Submitting the field clicks the default button if there is one; otherwise it acts as an
     * action from the field.
     */
    public void onTextEvent(RichLabel textLabel, int type) {
        if (defaultButton != null) {
            defaultButton.emulateClick();
        }
        else {
            actionPerformed(new ActionEvent(inputField, 
    		    ActionEvent.ACTION_PERFORMED, null));
        }
    }	
    
    /**
     * Invoked when a key has been typed.
     * See the class description for {@link KeyEvent} for a definition of
     * a key typed event.
     */    
    public void keyTyped(KeyEvent e) {
    	// nop
    }

    /**
     * Invoked when a key has been pressed.
     * See the class description for {@link KeyEvent} for a definition of
     * a key pressed event.
     */    
    public void keyPressed(KeyEvent e) {
        // The key listener is added only to the dialog's buttons, so the source is always an
        // ActionComponent.
        Object source = e.getSource();
        int key = e.getKeyCode();

        // Left and right arrows cycle focus through the button row.
        if (key == KeyEvent.VK_LEFT) {
            moveFocus((ActionComponent)source, true);    			    
        }
        else if (key == KeyEvent.VK_RIGHT) {
            moveFocus((ActionComponent)source, false);
        }
        else if (hasCustomActivationKey && 
            key == KeyEvent.VK_ENTER) {
            
            ((ActionComponent)source).emulateClick();
        }
        else if (cancelButton != null && key == KeyEvent.VK_ESCAPE) {    		    
            cancelButton.emulateClick();
        }
    }

    /**
     * Invoked when a key has been released.
     * See the class description for {@link KeyEvent} for a definition of
     * a key released event.
     */    
    public void keyReleased(KeyEvent e) {
    	// nop
    }
    
    protected void moveFocus(ActionComponent currButton, boolean backward) {        
        // Focus wraps at both ends: with three buttons, backward from index 0 goes to 2 and
        // forward from 2 goes to 0.
        int currIndex = buttonPanel.indexOfChild(currButton);
        
        if (backward) {
            currIndex--;
        
            if (currIndex < 0) {
                currIndex = buttonPanel.getComponentCount() - 1;
            }
        }
        else {
            currIndex++;

            if (currIndex == buttonPanel.getComponentCount()) {
                currIndex = 0;
            }
        }

        Component target = buttonPanel.getComponent(currIndex);        
        
	    if (target != null) {
	        target.requestFocus();		        
	    }		            
    }
}
