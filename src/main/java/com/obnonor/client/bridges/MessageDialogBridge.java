/*
 * Builds a modal or non-modal tool dialog that shows a message, an icon label in its west panel
 * and an OK button. createUiComponent reads the modal and image attributes once. It creates the OK
 * button bridge, which unload releases before the dialog. attributeSet then updates the message
 * text and the centre label's wrap mode and states. Added child components go into the dialog, and
 * action components get the messageDialogButton class prepended.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;

import unnamed.ActionComponent;
import unnamed.AttributeNames;
import unnamed.RichLabel;
import unnamed.ToolDialog;

/**
 * Bridge for the Nxml messageDialog
 */
public class MessageDialogBridge extends DialogBridge {
	
	private LabelBridge imageLabel;
	/**
	 * iconNames and iconValues are parallel arrays: the name at index i converts to the value at
	 * index i.
	 */
	private static final String iconNames[] = new String[] {"warning", "error", "info", "question", "plain"};
	// icon type values matching iconNames
	private static final int iconValues[] = new int[] {2,
													   1,
													   8,
													   4,
													   16};
	/**
	 * Maps an icon value to the style class of the image label. For example, "error" converts to
	 * 1, which gives ERROR_IMAGE_CLASS. 16, and any value not listed, falls to the plain image
	 * class.
	 */
	public static String getClassForImage(int iconValue)
	{
		switch (iconValue)
		{
			case 1:  return AttributeNames.ERROR_IMAGE_CLASS;
			case 4:  return AttributeNames.QUESTION_IMAGE_CLASS;
			case 2:  return AttributeNames.WARNING_IMAGE_CLASS;
			case 8:  return AttributeNames.INFO_IMAGE_CLASS;
			default: return AttributeNames.PLAIN_IMAGE_CLASS;
		}
	}
	
	public void unload() {
		
		if (okButton!=null)
	    {
	        okButton.unload();
	    }
	    
	    super.unload();
	    
	}
	
	protected void createUiComponent() {
		Element elt = getElement();
        // Modal unless the attribute is exactly the false value; a missing or other value keeps
        // the dialog modal.
        boolean modal = true;
		String modalVal = elt.getAttribute(AttributeNames.MODAL);
		
        if ((modalVal!=null) && (modalVal.equals(AttributeNames.VALUE_FALSE)==true))
        {
            modal = false;
		}
            
		ToolDialog dialog = new ToolDialog(getApplicationContext(), modal);
		setUiComponent(dialog);
		
		// The OK button is built from a new ActionComponent labelled "OK", configured as a
		// "button" with the messageDialogButton class, and set as the dialog's input field.
		okButton = new ButtonBridge();
	    
	    ActionComponent inputBox = new ActionComponent(getApplicationContext());
	    inputBox.setTextAndRefresh("OK");
	    okButton.configureWithExistingComponent(getSession(), inputBox, "button", "messageDialogButton");
	    dialog.setInputField(getSession(), inputBox);
		
		String imageAttr = elt.getAttribute(AttributeNames.IMAGE);
		// Starts as the plain icon value, which stays in place when the attribute is missing or
		// fails conversion.
		int iconValue=16;
		if (imageAttr != null)
		{
			try{
				iconValue = AttributeConverter.toIntFromEnum(imageAttr, MessageDialogBridge.iconNames, MessageDialogBridge.iconValues);
			} catch(AttributeConversionException ace){
			    // An invalid image name is reported, not thrown, so the dialog is still built,
			    // with the plain icon.
			    reportInvalidXmlException(AttributeNames.IMAGE, imageAttr, getElement(), ace);
			}
		}
		String classAttr = getClassForImage(iconValue);

		imageLabel = new LabelBridge();
		// The label's class is fixed here from the initial image attribute.
		configureChildBridge(imageLabel, dialog.getWestPanel(), AttributeNames.IMAGE_LABEL, classAttr);
	}
	
    private ButtonBridge okButton=null;

    public void componentBridgeAdded(StructureChangeEvent sce, AwtComponentBridge childBridge) {
		ToolDialog dialog = (ToolDialog) getUiComponent();
		// Adds the component as placed by RichLabel, not the bridge's raw component.
		Container awtChild = RichLabel.getPlacedComponent(childBridge.getUiComponent());
		dialog.addComponent(awtChild);
		
		if (awtChild instanceof ActionComponent) {
			String targetClassName = ((AbstractTagImpl) childBridge).getElement().getAttribute(AttributeNames.CLASS_NAME);
			targetClassName = PanelBridge.prependClassName(targetClassName, "messageDialogButton");
			synchronized (getUiDocument().getDomSynchronizationObject()) {
				((PanelBridge) childBridge).getElement().setAttribute(AttributeNames.CLASS_NAME, targetClassName);
			}
		}
	}
	
	/**
	 * Every branch except MESSAGE acts on the dialog's centre RichLabel, and unmatched names go to
	 * the DialogBridge handler.
	 */
	public void attributeSet(AttributeChangeEvent sce) {
		String attrName = sce.getName();
		String newValue;
		newValue = sce.getNewValue();

		ToolDialog dialog = (ToolDialog)getUiComponent();
		RichLabel inputBox = dialog.getCenterPanel();
		
		if (attrName==AttributeNames.MESSAGE) {
			dialog.setCenterText(newValue);
		}
        else if (attrName == AttributeNames.IMAGE)
        {
			// only validates the value
			AttributeConverter.toIntFromEnum(newValue, MessageDialogBridge.iconNames, MessageDialogBridge.iconValues);
		}
        else if (attrName==AttributeNames.SELECTION_END) {
            inputBox.setSecondaryState(AttributeConverter.toTriState(newValue));
        } else if (attrName == AttributeNames.TEXT_POSITION) {
            // A null text position resets the wrap mode to 0 instead of being converted.
            if (newValue==null) inputBox.setWrapMode(0);
            else inputBox.setWrapMode(AttributeConverter.toIntFromEnum(newValue, LabelBridge.wrapNames, LabelBridge.wrapValues));
        } else if (attrName==AttributeNames.SELECTION_START) {
            inputBox.setPrimaryState(AttributeConverter.toTriState(newValue));
        } else {
            super.attributeSet(sce);
        }

		
	}
	
}
