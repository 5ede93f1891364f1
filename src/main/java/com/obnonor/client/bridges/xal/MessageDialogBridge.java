/*
 * Builds a message dialog on a ToolDialog. Creation reads the modal and type attributes, adds an
 * OK button as the dialog's input field, and puts an image label in the west panel whose style
 * class comes from the type. Buttons added later as child bridges get the message-dialog button
 * class prefixed to their class name. Attribute changes set the centre text and the wrapping and
 * rich-text state of the centre panel, and other names go to DialogBridge.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;

import unnamed.ActionComponent;
import unnamed.RichLabel;
import unnamed.ToolDialog;

/**
 * Bridge for &lt;messageDialog&gt; XAL tag.
 */

public class MessageDialogBridge extends DialogBridge
{
	/**
	 * Parallel to IMAGE_TYPE_VALUES: each name maps to the value at the same index, for example
	 * question to 4.
	 */
	private static final String[] IMAGE_TYPE_NAMES = //
	{
		"warning", "error", "info", "question", "plain"
	};
	private static final int[] IMAGE_TYPE_VALUES = //
	{
		2, 1, 8, 4, 16
	};
	private LabelBridge label;
	private ButtonBridge okButton=null;

	/**
	 * Maps those values back to image style classes; 16 and any unlisted value fall back to the
	 * plain class.
	 */
	public static String getClassForImage(int iconType)
	{
		// Based on image set attribute
		switch (iconType)
		{
			case 1:
				return XalTokens.ERROR_IMAGE_CLASS;
			case 2:
				return XalTokens.WARNING_IMAGE_CLASS;
			case 4:
				return XalTokens.QUESTION_IMAGE_CLASS;
			case 8:
				return XalTokens.INFO_IMAGE_CLASS;
			default:
				return XalTokens.PLAIN_IMAGE_CLASS;
		}
	}

	/**
	 * Unloads this component from the screen, and releases all memory held by this object.
	 */
	public void unload()
	{
		if(okButton != null)
			okButton.unload();
		super.unload();
	}

	/**
	 * Subclasses should implement this method and generate the UI component in question.
	 */
	protected void createUiComponent()
	{
		boolean modality = false;

		Element element = getElement();
		String modality_string	= element.getAttribute(XalTokens.MODAL);
		// The dialog is modal unless the attribute is present and equals the false token; a
		// missing attribute gives a modal dialog.
		if( (modality_string==null) ||
			(!modality_string.equals(XalTokens.FALSE))) modality = true;

		// Get parameters  
		ToolDialog mdui = new ToolDialog(getApplicationContext(), modality);
		setUiComponent(mdui);

		okButton	= new ButtonBridge();

		String okButtonClass	= "messageDialogButton";	
		ActionComponent ui		= new ActionComponent(getApplicationContext());
		String oklabel = "OK";
		ui.setText(oklabel);
		// The OK button's ActionComponent is wrapped by its own ButtonBridge, which unload
		// releases before the dialog.
		okButton.configureWithExistingComponent(getSession(), ui, "button",okButtonClass,getElement().getNamespaceUri());
		mdui.setInputField(getSession(), ui);

		// Plain is the default, and an unknown type is reported and keeps this default. So
		// type=question gives 4 and QUESTION_IMAGE_CLASS, while type=foo gives the plain class.
		int intType = 16;

		String type = element.getAttribute(XalTokens.TYPE);		
		if (type != null)
		{
			try
			{
				intType = AttributeConverter.toIntFromEnum(type, IMAGE_TYPE_NAMES,IMAGE_TYPE_VALUES);
			}
			catch (AttributeConversionException ace)
			{
				reportInvalidXmlException(XalTokens.TYPE, type, getElement(), ace);
			}

		}
		String className = getClassForImage(intType);
		label = new LabelBridge();
		RichLabel lab = mdui.getWestPanel();
		configureChildBridge(label, lab, XalTokens.LABEL, className);
	}


	/**
	 * Left empty so that DialogBridge's content pane setup does not run for this dialog.
	 */
	protected void setupWindowContentPane()
	{
	}

	/**
	 * Handler which is called when a child component bridge is added to this element.
	 *
	 * @param event Structure change event.
	 * @param child The child bridge that was added.
	 */
	public void componentBridgeAdded(StructureChangeEvent event, AwtComponentBridge child)
	{
		ToolDialog mdui = (ToolDialog) getUiComponent();
		Container contents = RichLabel.getPlacedComponent(child.getUiComponent());
		mdui.addComponent(contents);
		// Only action components get the message-dialog button class prepended, and the attribute
		// write is done under the DOM synchronization object.
		if(contents instanceof ActionComponent)
		{
			String className = ((AbstractTagImpl) child).getElement().getAttribute(XalTokens.CLASSNAME);
			String messageDialogClass = "messageDialogButton";
			className = PanelBridge.prependClassName(className,messageDialogClass);

			synchronized(getUiDocument().getDomSynchronizationObject())
			{
				((PanelBridge) child).getElement().setAttribute(XalTokens.CLASSNAME, className);
			}
		}
	}


	///////////////////////////////////////////////////////////
	// Attribute handlers
	///////////////////////////////////////////////////////////

	/**
	 * Process a change of state of an element attribute.
	 *
	 * @param event The state change event.
	 */
	public void attributeSet(AttributeChangeEvent event)
	{
		String name = event.getName();
		String value = event.getNewValue();
		ToolDialog mdui = (ToolDialog) getUiComponent();
		RichLabel richLabel	= mdui.getCenterPanel();

		if (name == XalTokens.MESSAGE)
		{
			mdui.setCenterText(value);
		}
		else if (name == XalTokens.TYPE)
		{
			// The type is only checked against the image names here; an unknown name throws the
			// converter's exception.
			AttributeConverter.toIntFromEnum(value, IMAGE_TYPE_NAMES,IMAGE_TYPE_VALUES);
		}
		else if (name == XalTokens.AUTOWRAP)
		{
			richLabel.setSecondaryState(AttributeConverter.toTriState(value));
		}
		else if (name == XalTokens.AUTOWRAPTYPE)
		{
			// Removing the wrap type arrives as null and resets the wrap mode to 0; other values
			// map through LabelBridge's wrap type tables.
			if(value == null) richLabel.setWrapMode(0);
			else richLabel.setWrapMode(AttributeConverter.toIntFromEnum(value, LabelBridge.autoWrapTypeNames, LabelBridge.autoWrapTypeValues));
		}
		else if (name == XalTokens.RICHTEXT)
		{
			richLabel.setPrimaryState(AttributeConverter.toTriState(value));
		}
		else
		{
			super.attributeSet(event);
		}
	}
}
