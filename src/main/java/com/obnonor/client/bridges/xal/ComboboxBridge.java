/*
 * Binds an XML element to a ComboBox widget and keeps the element's attributes and the widget's
 * state in step in both directions. Attribute changes arrive through attributeSet and
 * onAttributeRemoved and are pushed into the widget or its RichLabel input box. User activity
 * arrives through the listener callbacks, which write the widget's text and display text back as
 * the TEXT and VALUE attributes; commands and text events also fire a client event.
 * createUiComponent builds the widget once, setUiComponent then wires the child button and popup
 * bridges, and unload detaches listeners before the base unload. A child bridge whose widget is a
 * TreeTable2 becomes the combo's list.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.bridges.FormComponent;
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

import unnamed.ClientComponent;
import unnamed.ComboBox;
import unnamed.ControlCallback;
import unnamed.TreeTable2;
import unnamed.ImageResource;
import unnamed.RichLabel;

public class ComboboxBridge extends PanelBridge implements ActionListener,
        FormComponent, XalTokens, ItemListener, ControlCallback,
		PropertyChangeListener
{

	/**
	 * Returns null for every URL, so this bridge supplies no images.
	 */
	public ImageResource fetchImage(String url)
	{
		return null;
	}

	public void onCommand(String command)
	{

	}

	/**
	 * nvPairs is read as alternating name and value entries, so its length must be even; an odd
	 * length makes the second read run past the end and throw. For example
	 * {"text","a","value","b"} sets two attributes.
	 */
	public void onPropertyChanges(String[] nvPairs)
	{
		// Holding the document's synchronization object keeps other DOM users out while this
		// bridge's listener is detached.
		synchronized (getUiDocument().getDomSynchronizationObject())
		{
			// Copy the name/value pairs to the element without notifying
			// this bridge.
			getElement().removeAttributeChangeListener(this);
			for (int i = 0; i < nvPairs.length;)
			{
				String aname = nvPairs[i++];
				String aval = nvPairs[i++];
				getElement().setAttribute(aname, aval);
			}
			getElement().addAttributeChangeListener(this);
		}
	}

	/**
	 * Reached through the input-box listener registered with type 4 in createUiComponent. Writes
	 * back the raw text as TEXT and the display text as VALUE, removing either attribute when it
	 * is null. Then fires ON_EDIT when type is 1 and ON_TEXT_CHANGE for any other type, with only
	 * TEXT as a parameter.
	 */
	public void onTextEvent(RichLabel src, int type)
	{
		ClientEvent clevt = new ClientEvent(getElement());
		ComboBox wid = (ComboBox) getUiComponent();

		String txt = wid.getText();
		
		if(txt == null)
		{
			writeBackRemoveAttribute(TEXT);
		}
		else
		{
			writeBackAttribute(TEXT, txt);
		}
		
        String value = ((ComboBox) getUiComponent()).getDisplayText();
        
        if (value == null)
        {
            writeBackRemoveAttribute(VALUE);
        }
        else
        {
            writeBackAttribute(VALUE, value);
        }
        
		clevt.setParameter(TEXT, txt);

		fireEvent(type == 1 ? XalTokens.ON_EDIT
				: XalTokens.ON_TEXT_CHANGE, clevt);
	}

	/**
	 * The null check makes creation happen once: a second call keeps the existing widget and adds
	 * no duplicate listeners. setUiComponent runs before the listeners are added, so the child
	 * bridges exist before any notification can arrive.
	 */
	protected void createUiComponent()
	{
		if (getUiComponent() == null)
		{
			ComboBox comp = new ComboBox(getApplicationContext());
			setUiComponent(comp);

			comp.addCommandListener(this);
			comp.addItemListener(this);
			comp.addCommitListener(this);
			comp.addChangeListener(this);

			RichLabel inputBox = comp.getInputBox();
			// This registration with type 4 is what delivers onTextEvent.
			inputBox.addListener(this, 4);
		}
	}

	/**
	 * Only the first component is taken; later calls while a widget is already set are ignored.
	 * The button and popup sub-widgets get their own bridges under the names "button" and "popup"
	 * with the style keys ".comboBoxButton" and ".comboBoxPopup". The state-change listener feeds
	 * propertyChange.
	 */
	public void setUiComponent(ClientComponent component)
	{
		if (getUiComponent() == null)
		{
			super.setUiComponent(component);

			ComboBox combo = (ComboBox) component;
			
			configureChildBridge(new ButtonBridge(), combo.getEditor(), "button", ".comboBoxButton");
			configureChildBridge(new PopupBridge(), combo.getPopup(), "popup", ".comboBoxPopup");	
			
			combo.addStateChangeListener(this);
		}
	}

	/**
	 * Removes the command, item, commit, change and state-change listeners before handing over to
	 * the base unload.
	 */
	public void unload()
	{
		ComboBox wid = (ComboBox) getUiComponent();
		wid.removeCommandListener(this);
		wid.removeItemListener(this);
		wid.removeCommitListener(this);
		wid.removeChangeListener(this);
		wid.removeStateChangeListener(this);
		super.unload();
	}

	/**
	 * Removing TEXT clears the widget text and removing VALUE clears its pending text; every
	 * removal, matched or not, is also passed to the base class.
	 */
	public void onAttributeRemoved(AttributeChangeEvent event)
	{
		String aname = event.getName();

		ComboBox input = (ComboBox) getUiComponent();

		// Names are compared with == against the token constants, so a branch matches only when
		// the event carries that same String instance.
		if (aname == TEXT)
		{
			input.setText(null);
		}
		else if (aname == VALUE)
		{
			input.setPendingText(null);
		}

		super.onAttributeRemoved(event);
	}
	
	/**
	 * Routes each recognised attribute to the ComboBox or to its input box, and passes unmatched
	 * names to the base class. Enumerated values are turned into ints through the LabelBridge name
	 * and value tables by AttributeConverter.toIntFromEnum.
	 */
	public void attributeSet(AttributeChangeEvent event)
	{
        String aname = event.getName();
        String aval = event.getNewValue();

        ComboBox input = (ComboBox) getUiComponent();

        RichLabel rl = input.getInputBox();

        if (aname == TEXT)
        {
            input.setText(aval);
        }
        else if (aname == VALUE)
        {
            input.setPendingText(aval);
        }
        else if (aname == EDITABLE)
        {
            // false is passed as the default for the tri-state conversion.
            input.setEditable(AttributeConverter.toBooleanFromTriState(aval, false));
        }
        else if (aname == SELECTABLE)
        {
            rl.setSelectable2(AttributeConverter.toBoolean(aval));
        }
        else if (aname.equals(ALIGN_HORIZONTAL))
        {
            rl.setTextIndent(AttributeConverter.toIntFromEnum(aval, LabelBridge.horizontalPositionNames,
                    LabelBridge.horizontalPositionValues));
        }
        else if (aname == ALIGN_VERTICAL)
        {
            rl.setLineSpacing(AttributeConverter.toIntFromEnum(aval, LabelBridge.verticalPositionNames,
                            LabelBridge.horizontalPositionValues));
        }
        else if (aname == INPUT_CASE)
        {
            rl.setCaretPosition(AttributeConverter.toIntFromEnum(aval, LabelBridge.inputCaseNames,
                            LabelBridge.inputCaseValues));
        }
        else if (aname == INPUT_MASK)
        {
            rl.replaceSelection(aval);
        }
        else if (aname == FOCUS_SELECTION_POLICY)
        {
            rl.setFontStyle(AttributeConverter.toIntFromEnum(aval, LabelBridge.focusSelectionNames,
                            LabelBridge.focusSelectionValues));
        }
        else if (aname == TEXT_ENTRY_MODE)
        {
            rl.setBorderWidth(AttributeConverter.toIntFromEnum(aval, LabelBridge.TEXT_ENTRY_MODE_NAMES,
                            LabelBridge.TEXT_ENTRY_MODE_VALUES));
        }
        else if (aname == TEXT_ENTRY_MODE_TOGGLE)
        {
            rl.setBold(AttributeConverter.toBooleanFromTriState(aval, true));
        }
        else if (aname == OVERTYPE_TEXT_CURSOR)
        {
            rl.setItalic(AttributeConverter.toIntFromEnum(aval, LabelBridge.overtypeCursorNames,
                            LabelBridge.overtypeCursorValues));
        }
        else if (aname == MAX_LENGTH)
        {
            rl.setMaxLength(AttributeConverter.toInteger(aval));
        }
        else if (aname.equals(CURSOR_INDEX))
        {
            rl.setCaretAt(AttributeConverter.toInteger(aval), true);
        }
        else if (aname == END_SELECT_INDEX)
        {
            rl.setLineLimit(AttributeConverter.toInteger(aval));
        }
        else if (aname.equals(COMBOBOX_BUTTON_POLICY))
        {
            // The NEVER token selects popup mode 1 and WHEN_FOCUSED selects 3. Any other value,
            // including null, falls through to mode 2 because the equals calls are made on the
            // constants.
            if (COMBOBOX_SHOW_BUTTON_NEVER.equals(aval))
            {
                input.setPopupMode(1);
            }
            else if (COMBOBOX_SHOW_BUTTON_WHEN_FOCUSED.equals(aval))
            {
                input.setPopupMode(3);
            }
            else
            {
                input.setPopupMode(2);
            }
        }
        else if (aname.equals(COMBOBOX_POPUP_POLICY))
        {
            // Only the WHEN_FOCUSED token selects activation mode 1; every other value, null
            // included, selects 2.
            if (COMBOBOX_POPUP_POLICY_WHEN_FOCUSED.equals(aval))
            {
                input.setActivationMode(1);
            }
            else
            {
                input.setActivationMode(2);
            }
        }
        else
        {
            super.attributeSet(event);
        }
    }	
	
	/**
	 * Receives the state-change notifications registered in setUiComponent. "tempText" maps to
	 * TEXT and "tempValue" to VALUE, and a null new value removes the attribute. Other property
	 * names are ignored.
	 */
	public void propertyChange(PropertyChangeEvent pevt) {
		if (pevt.getPropertyName().equals("tempText")) {
			if (pevt.getNewValue() != null) {
				writeBackAttribute(TEXT, (String) pevt.getNewValue());
			} else {
				writeBackRemoveAttribute(TEXT);
			}
		} else if (pevt.getPropertyName().equals("tempValue")) {
			if (pevt.getNewValue() != null) {
				writeBackAttribute(VALUE, (String) pevt.getNewValue());
			} else {
				writeBackRemoveAttribute(VALUE);
			}
		}
	}

	/**
	 * Performs the same TEXT and VALUE write-back as onTextEvent but fires no event.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		// write back the value of combo whenever the user changes its value
		ComboBox cb=(ComboBox)getUiComponent();
		String txt = cb.getText();
		
		if(txt == null)
		{
			writeBackRemoveAttribute(TEXT);		
		}
		else
		{
			writeBackAttribute(TEXT, txt);
		}
		
		String value = ((ComboBox) getUiComponent()).getDisplayText();

	    if (value == null)
	    {
	        writeBackRemoveAttribute(VALUE);
	    }
	    else
	    {
	        writeBackAttribute(VALUE, value);
	    }	    
	}

	/**
	 * Performs the same write-back as itemStateChanged, then fires ON_COMMAND with both TEXT and
	 * VALUE as parameters; either may be null.
	 */
	public void actionPerformed(ActionEvent e) {
		ClientEvent clevt = new ClientEvent(getElement());
		ComboBox cb=(ComboBox)getUiComponent();

		String txt = cb.getText();
		
		if(txt == null)
		{
			writeBackRemoveAttribute(TEXT);
		}
		else
		{
			writeBackAttribute(TEXT, txt);
		}
		
        String value = ((ComboBox) getUiComponent()).getDisplayText();

        if (value == null)
        {
            writeBackRemoveAttribute(VALUE);
        }
        else
        {
            writeBackAttribute(VALUE, value);
        }
        
		clevt.setParameter(TEXT, txt);
        clevt.setParameter(VALUE, value);

		fireEvent(ON_COMMAND, clevt);
	}

	/**
	 * Only a child whose widget is a TreeTable2 is attached, as the combo's list; other children
	 * are left alone here.
	 */
	public void componentBridgeAdded(StructureChangeEvent event,
			AwtComponentBridge bridge)
	{
		ComboBox cb=(ComboBox)getUiComponent();
		Container cmp=bridge.getUiComponent();
		if(cmp instanceof TreeTable2)
		{
			cb.setList((TreeTable2)cmp);
		}
	}

	/**
	 * The form value is the display text, the same value written back as VALUE, not the raw TEXT.
	 */
	public String[] getFormValues()
	{
		ComboBox cb = (ComboBox) getUiComponent();
		return TextFieldBridge.prepareFormValues(getElement(), cb.getDisplayText());				
	}

	/**
	 * The list is detached only when the removed child's widget is the very instance currently set
	 * as the list.
	 */
	public void componentBridgeRemoved(StructureChangeEvent event,
			AwtComponentBridge bridge)
	{
		ComboBox cb=(ComboBox)getUiComponent();
		if (bridge.getUiComponent() == cb.getList())
		{
			cb.setList(null);
		}
	}
	
	/**
	 * Every event type except "onCreate" first has the input box submit its text, so handlers of
	 * the event run after that submission.
	 */
	protected Object fireEvent(String type, String typeNS, Element target, ClientEvent evt) {
		if (!type.equals("onCreate")) {
			ComboBox comp = (ComboBox) getUiComponent();
			comp.getInputBox().submitText();
		}
		return super.fireEvent(type, typeNS, target, evt);
	}
	
}
