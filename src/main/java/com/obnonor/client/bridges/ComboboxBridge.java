/*
 * Connects a ComboBox component to its XML element. createUiComponent builds the box and registers
 * this bridge for command, item, commit and change events and for input-box events; setUiComponent
 * adds child bridges for the editor button and the popup, plus a state-change listener. Element
 * attributes flow into the box or its input field through attributeSet and onAttributeRemoved.
 * User edits flow back through the event callbacks and propertyChange: each writes the box's text
 * to TEXT_ATTR and its display text to VALUE_ATTR, or removes an attribute when its value is null.
 * A child tree table serves as the drop-down list.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unnamed.AttributeNames;
import unnamed.ClientComponent;
import unnamed.ComboBox;
import unnamed.ControlCallback;
import unnamed.ImageResource;
import unnamed.RichLabel;
import unnamed.TreeTable2;

public class ComboboxBridge extends PanelBridge
			implements ActionListener, FormComponent, AttributeNames, 
			ItemListener, ControlCallback, PropertyChangeListener {

	/**
	 * Returns null for every image id, and onCommand below does nothing.
	 */
	public ImageResource fetchImage(String id) {
		return null;
	}

	public void onCommand(String name) {
	}

	/**
	 * The array alternates names and values, so its length must be even; with an odd length the
	 * value read runs past the end. The listener is off during the writes so these sets do not
	 * come back through attributeSet, and the whole batch runs under the DOM lock.
	 */
	public void onPropertyChanges(String[] properties) {
		int i = 0;

		synchronized (getUiDocument().getDomSynchronizationObject()) {
			getElement().removeAttributeChangeListener(this);
			while (i < properties.length) {
				String name = properties[i++];
				String val = properties[i++];
				getElement().setAttribute(name, val);
			}
			getElement().addAttributeChangeListener(this);
		}
	}

	/**
	 * Writes the text and the display value back, then fires TEXT_EVENT when the event type is 1
	 * and TEXT_EDIT_EVENT for any other type; the event carries only the text parameter.
	 */
	public void onTextEvent(RichLabel source, int intEventType) {
		final ClientEvent e = new ClientEvent(getElement());
		String text = ((ComboBox)getUiComponent()).getText();
		if (text == null) {
			this.writeBackRemoveAttribute(TEXT_ATTR);
		} else {
			this.writeBackAttribute(TEXT_ATTR, text);
		}

		final ComboBox box = ((ComboBox)getUiComponent());
		String userCharsText = box.getDisplayText();
		if (userCharsText == null) {
			this.writeBackRemoveAttribute(VALUE_ATTR);
		} else {
			this.writeBackAttribute(VALUE_ATTR, userCharsText);
		}

		e.setParameter(TEXT_ATTR, text);
		fireEvent(intEventType == 1 ? TEXT_EVENT : TEXT_EDIT_EVENT, e);
	}

	protected void createUiComponent() {
		// The guard keeps a component that is already set from being replaced or registered twice.
		if (getUiComponent() == null) {
			final ComboBox ret = new ComboBox(getApplicationContext());
			setUiComponent(ret);
			ret.addCommandListener(this);
			ret.addItemListener(this);
			ret.addCommitListener(this);
			ret.addChangeListener(this);
			ret.getInputBox().addListener(this, 4);
		}
	}

	/**
	 * Child bridges are attached only on the first call; later calls do nothing at all, not even
	 * super.setUiComponent.
	 */
	public void setUiComponent(ClientComponent component) {
		if (getUiComponent() == null) {
			super.setUiComponent(component);

			final ComboBox box = (ComboBox)component;
			ButtonBridge button = new ButtonBridge();
			// The editor component gets a button bridge with the key .comboBoxButton, and the
			// popup gets a popup bridge with .comboBoxPopup.
			configureChildBridge(button, box.getEditor(), "button", ".comboBoxButton");

			PopupBridge popup = new PopupBridge();
			configureChildBridge(popup, box.getPopup(), "popup", ".comboBoxPopup");

		    box.addStateChangeListener(this);				
		}
	}

	/**
	 * Detaches this bridge's listeners from the box before the superclass unloads; it assumes the
	 * component exists.
	 */
	public void unload() {
		final ComboBox box = (ComboBox)getUiComponent();
		box.removeCommandListener(this);
		box.removeItemListener(this);
		box.removeCommitListener(this);
		box.removeChangeListener(this);
		box.removeStateChangeListener(this);
		super.unload();
	}

	public void onAttributeRemoved(AttributeChangeEvent evt) {
		String attrName = evt.getName();
		ComboBox box =(ComboBox)getUiComponent();
		// Removing text clears the box text and removing value clears the pending text; the
		// superclass is called in every case.
		if (attrName == TEXT_ATTR) {
			box.setText(null);
		} else if (attrName == VALUE_ATTR) {
			box.setPendingText(null);
		}
		super.onAttributeRemoved(evt);
	}

	/**
	 * Most settings go to the input field rather than to the box. Names are matched by reference
	 * with ==, except POS_X and caret position, which use equals.
	 */
	public void attributeSet(AttributeChangeEvent evt) {
		String attrName = evt.getName();
		String attrVal = evt.getNewValue();

		ComboBox box =(ComboBox)getUiComponent();
		RichLabel field = box.getInputBox();

		if (attrName == TEXT_ATTR) {
			box.setText(attrVal);
		} else if (attrName == VALUE_ATTR) {
			box.setPendingText(attrVal);
		} else if (attrName == EDITABLE_ATTR) {
			box.setEditable(AttributeConverter.toBooleanFromTriState(attrVal, false));
		} else if (attrName == SELECTABLE_ATTR) {
			field.setSelectable2(AttributeConverter.toBoolean(attrVal));
		} else if (attrName.equals(POS_X_ATTR)) {
			field.setTextIndent(AttributeConverter.toIntFromEnum(attrVal, 
					LabelBridge.horizontalAlignNames2, LabelBridge.horizontalAlignValues2));
		} else if (attrName == POS_Y_ATTR) {
			field.setLineSpacing(AttributeConverter.toIntFromEnum(attrVal, 
					LabelBridge.verticalAlignNames, LabelBridge.horizontalAlignValues2));
		} else if (attrName == FONT_STYLE_ATTR) {
			field.setFontStyle(AttributeConverter.toIntFromEnum(attrVal, 
					LabelBridge.selectionNames, LabelBridge.selectionValues));
		} else if (attrName == TEXT_ENTRY_MODE_ATTR) {
			field.setBorderWidth(AttributeConverter.toIntFromEnum(attrVal, 
					LabelBridge.TEXT_ENTRY_MODE_NAMES, 
					LabelBridge.TEXT_ENTRY_MODE_VALUES));
		} else if (attrName == BOLD_ATTR) {
			field.setBold(AttributeConverter.toBooleanFromTriState(attrVal, true));
		} else if (attrName == ITALIC_ATTR) {
			final int italic = AttributeConverter.toIntFromEnum(attrVal, 
					LabelBridge.caretStyleNames, LabelBridge.caretStyleValues);
			field.setItalic(italic);
		} else if (attrName == SCROLL_OFFSET_ATTR) {
			field.setMaxLength(AttributeConverter.toInteger(attrVal));
		} else if (attrName.equals(CARET_POSITION_ATTR)) {
			field.setCaretAt(AttributeConverter.toInteger(attrVal), true);
		} else if (attrName == LINE_LIMIT_ATTR) {
			field.setLineLimit(AttributeConverter.toInteger(attrVal));
		} else {
			super.attributeSet(evt);
		}
	}

	/*
	 * Writes the temporary text and value back to the element.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// The properties tempText and tempValue map to the text and value attributes; a null new
		// value removes the attribute, and other properties are ignored.
		if (evt.getPropertyName().equals("tempText")) {
			if (evt.getNewValue() != null) {
				writeBackAttribute(TEXT_ATTR, (String)evt.getNewValue());
			} else {
				writeBackRemoveAttribute(TEXT_ATTR);
			}

		} else if (evt.getPropertyName().equals("tempValue")) {
			if (evt.getNewValue() != null) {
				writeBackAttribute(VALUE_ATTR, (String)evt.getNewValue());
			} else {
				writeBackRemoveAttribute(VALUE_ATTR);
			}
		}
	}

	/**
	 * A selection change only syncs the two attributes; unlike actionPerformed, it fires no event.
	 */
	public void itemStateChanged(ItemEvent e) {
		ComboBox box = ((ComboBox)getUiComponent());
		String text = box.getText();
		if (text == null) {
			this.writeBackRemoveAttribute(TEXT_ATTR);
		} else {
			this.writeBackAttribute(TEXT_ATTR, text);
		}
		String userCharsText = box.getDisplayText();
		if (userCharsText == null) {
			this.writeBackRemoveAttribute(VALUE_ATTR);
		} else {
			this.writeBackAttribute(VALUE_ATTR, userCharsText);
		}
	}

	/**
	 * Writes both values back, then fires COMMAND_EVENT with both the text and the display value
	 * as parameters.
	 */
	public void actionPerformed(ActionEvent e) {
		final ClientEvent xoEvent = new ClientEvent(getElement());
		String text = ((ComboBox)getUiComponent()).getText();
		if (text == null) {
			this.writeBackRemoveAttribute(TEXT_ATTR);
		} else {
			this.writeBackAttribute(TEXT_ATTR, text);
		}
		final ComboBox box = ((ComboBox)getUiComponent());
		String userCharsText = box.getDisplayText();
		if (userCharsText == null) {
			this.writeBackRemoveAttribute(VALUE_ATTR);
		} else {
			this.writeBackAttribute(VALUE_ATTR, userCharsText);
		}

		xoEvent.setParameter(TEXT_ATTR, text);
		xoEvent.setParameter(VALUE_ATTR, userCharsText);

		fireEvent(AttributeNames.COMMAND_EVENT, xoEvent);
	}

	//Uses an added tree table component as the list of the combo box.
	public void componentBridgeAdded(StructureChangeEvent evt, AwtComponentBridge bridge) {
		ComboBox box = (ComboBox)getUiComponent();
		final Container comp = bridge.getUiComponent();
		if (comp instanceof TreeTable2) {
			box.setList((TreeTable2)comp);
		}
	}


	/* (non-Javadoc)
	 * @see com.obnonor.client.bridges.FormComponent#getFormValues()
	 */
	public String[] getFormValues() {
		// Form values are built from the display text, not from getText.
		ComboBox box = (ComboBox)getUiComponent();
		return TextFieldBridge.prepareFormValues(getElement(), box.getDisplayText());
	}

	
	public void componentBridgeRemoved(StructureChangeEvent evt, AwtComponentBridge bridge) {
		ComboBox box = (ComboBox)getUiComponent();
		// The list is cleared only when the removed bridge owns the current list component.
		if (bridge.getUiComponent() == box.getList()) {
			box.setList(null);
		}
	}


	/**
	 * Before any event other than onCreate, the input box's text is submitted, so handlers run
	 * after the typed entry is committed.
	 */
	protected Object fireEvent(String eventName, String eventUri, Element currentTarget, ClientEvent event) {
		if (!eventName.equals("onCreate")) {
			((ComboBox)getUiComponent()).getInputBox().submitText();
		}
		return super.fireEvent(eventName, eventUri, currentTarget, event);
	}

}
