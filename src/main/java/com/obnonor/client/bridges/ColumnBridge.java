/*
 * Keeps a table column node and its XML element in step in both directions.
 * createTableCrossSection builds the LayoutNode with a text-field renderer and an action-component
 * header editor. It uses a locked variant when the element's local name is lockedColumn.
 * attributeSet and onAttributeRemoved push element attributes into the node, while propertyChange
 * and the resize listener write node changes back into the element. A child element whose peer is
 * an ActionComponent becomes the header editor and gets the resize listener, which unload detaches
 * again; value classes and the renderer peer class are loaded lazily into static fields shared by
 * every instance.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unnamed.ActionComponent;
import unnamed.AttributeNames;
import unnamed.LayoutNode;
import unnamed.TextFieldComponent;
import unnamed.SelectableItems;

public class ColumnBridge extends TableCrossSectionBridge
			implements AttributeChangeListener, StructureChangeListener, AttributeNames, PropertyChangeListener {

	/**
	 * Bridge around the text field used as the column renderer; it is set up in
	 * createTableCrossSection and unloaded first in unload.
	 */
	private TextFieldBridge tableEditor;
	/**
	 * One listener instance, so the same object can be added to each header editor in onChildAdded
	 * and removed from the current one in unload.
	 */
	private ComponentListener headerListener;

	/**
	 * Must run before the other methods, since they reach the node through getColumn and unload
	 * also needs tableEditor and headerListener.
	 */
	protected void createTableCrossSection() {
		headerListener = new HeaderListener(this);
		// Only the local name lockedColumn selects the LayoutNode constructor taking true; any
		// other name gets the plain one.
		if ( getElement().getLocalName().equals("lockedColumn")){
			setTableCrossSection(new LayoutNode(true, ((ClientSessionImpl)getSession()).getComponentContext()));
		} else
			setTableCrossSection(new LayoutNode(((ClientSessionImpl)getSession()).getComponentContext()));


		tableEditor = new TextFieldBridge();

		TextFieldComponent nexaEditor = new TextFieldComponent(
				((ClientSessionImpl)getSession()).getComponentContext());
		// The renderer component is wrapped in its own bridge under the tag textField and the key
		// tableEditor before it is handed to the node.
		tableEditor.configureWithExistingComponent(getSession(), nexaEditor, "textField", "tableEditor");
		((LayoutNode)getTableCrossSection()).setRenderer(nexaEditor);
		((LayoutNode)getTableCrossSection()).setEditor(new ActionComponent(((ClientSessionImpl)getSession()).getComponentContext()));
	}

	/**
	 * Order matters here: the renderer bridge is unloaded and the resize listener is detached
	 * before column.update refreshes the node and the superclass unloads this bridge.
	 */
	public void unload() {
		tableEditor.unload();
		LayoutNode column = getColumn();
		if (column.getEditor() != null)
			column.getEditor().removeComponentListener(headerListener);
		
		column.update();
		super.unload();
	}

	public LayoutNode getColumn() {
		return (LayoutNode)getTableCrossSection();
	}

	/**
	 * Writes column property changes back to the element.
	 * @param e
	 */
	public void propertyChange(PropertyChangeEvent e) {
		// Each branch maps one node property back to one attribute; a property name that matches
		// none of the three is ignored.
		final String propName = e.getPropertyName();
		if (propName.equals(SELECTION_MODE_ATTR)) {
			int newSelectionModeValue = ((Integer)e.getNewValue()).intValue();
			// Worked case: a new value of 3 writes SELECTION_MODE_FLAT and leaves FLAT_STATE_CLASS
			// on the header, 2 gives the single pair, and any other number, such as 1, removes the
			// attribute and both state classes.
			if (newSelectionModeValue == 2) {
				//Set the corresponding attribute value in the XML doc and mark the header with the matching state class
				writeBackAttribute(SELECTION_MODE_ATTR,SELECTION_MODE_SINGLE);
				applyStateClass(SINGLE_STATE_CLASS);
			} else if (newSelectionModeValue == 3) {
				writeBackAttribute(SELECTION_MODE_ATTR,SELECTION_MODE_FLAT);
				applyStateClass(FLAT_STATE_CLASS);
			} else {
				writeBackRemoveAttribute(SELECTION_MODE_ATTR);
				applyStateClass(null);
			}
		} else if (propName.equals(WIDTH_ATTR)) {
			//Here we are writing back the width of the column to the Element DOM
			writeBackAttribute(WIDTH_ATTR, String.valueOf(((Integer)e.getNewValue()).intValue()));
		} else if (propName.equals(ORDER_ATTR)) {
			if (((Boolean)e.getNewValue()).booleanValue()) { //If the new value is true, set it to 'ascending'
				writeBackAttribute(ORDER_ATTR,ORDER_ASCENDING);
			} else { //if false, remove the attribute
				writeBackRemoveAttribute(ORDER_ATTR);
			}
		}
	}

	/**
	 * Rewrites the class attribute of the element behind the header editor so that it holds at
	 * most one of the two state classes, put in front of the other classes; null leaves neither.
	 */
	private void applyStateClass(String pseudoAttr) {
		final ActionComponent colHeaderComp = this.getColumn().getEditor();
		// If no handler is registered for the current header editor, there is no element to style,
		// so nothing changes.
		AbstractTagImpl pluginBridge = (PanelBridge)getUiContentHandler().getHandlerForPeer(colHeaderComp);
		if (pluginBridge == null) {
			return;
		}

		String curStyleClass = pluginBridge.getElement().getAttribute(CLASS_ATTR);
		//First remove any state classes that may have been previously set
		curStyleClass = PanelBridge.removeClassName(curStyleClass,SINGLE_STATE_CLASS);
		curStyleClass = PanelBridge.removeClassName(curStyleClass,FLAT_STATE_CLASS);
		if (pseudoAttr != null) {
			// Any non-null value other than SINGLE_STATE_CLASS selects the flat class.
			if (pseudoAttr.equals(SINGLE_STATE_CLASS)) {
				curStyleClass = PanelBridge.prependClassName(curStyleClass,SINGLE_STATE_CLASS);
			} else {
				curStyleClass = PanelBridge.prependClassName(curStyleClass,FLAT_STATE_CLASS);
			}
		}

		// The write happens under the document's DOM lock so that it does not interleave with
		// other DOM updates guarded by the same object.
		synchronized (getUiDocument().getDomSynchronizationObject()) {
			pluginBridge.getElement().setAttribute(CLASS_ATTR, curStyleClass);
		}
	}


	/**
	 * Turns one changed element attribute into a node setter. Keys are compared with ==, so only
	 * the same String instance as the constant matches, and names that match nothing go to the
	 * superclass.
	 */
	public void attributeSet(AttributeChangeEvent evt) {
		String key = evt.getName();
		String value = evt.getNewValue();
		LayoutNode lNode = getColumn();
		if (key == AttributeNames.WIDTH_ATTR) {
			lNode.setWidth(AttributeConverter.toInteger(value));
		} else if (key == AttributeNames.EDITABLE_ATTR) {
			lNode.setLocked(AttributeConverter.toBoolean(value));
		} else if (key == AttributeNames.ENABLED_ATTR) {
			lNode.setEnabled(AttributeConverter.toBoolean(value));
		} else if (key == AttributeNames.SHOWN_ATTR) {
			lNode.setShown(AttributeConverter.toBoolean(value));
		} else if (key == AttributeNames.LAYOUT_COLUMN_ATTR) {
			lNode.setLayoutColumn(AttributeConverter.toTriState(value));
		} else if (key == AttributeNames.LAYOUT_ROW_ATTR) {
			// A missing value resets the layout row to -1 and skips the enum conversion.
			if (value != null)
				lNode.setLayoutRow(AttributeConverter.toIntFromEnum(value, 
					LabelBridge.wrapNames, LabelBridge.wrapValues));
			else
				lNode.setLayoutRow(-1);
		} else if (key == AttributeNames.SELECTION_MODE_ATTR) {
			// Only the single and flat values change the mode, to 2 and 3, the same numbers
			// propertyChange maps back. Any other value leaves the node as it is, and the value
			// must not be null here.
			if (value.equals(AttributeNames.SELECTION_MODE_SINGLE)) {
				lNode.setSelectionMode(2,false);
			} else if (value.equals(AttributeNames.SELECTION_MODE_FLAT)) {
				lNode.setSelectionMode(3,false);
			}
		} else if (key == AttributeNames.ORDER_INDEX_ATTR) {
			lNode.setOrder(AttributeConverter.toInteger(value));
		} else if (key == AttributeNames.GAP_ATTR) {
			lNode.setGap(AttributeConverter.toInteger(value));
		} else if (key == AttributeNames.VALUE_TYPE_ATTR) {
			// Type names map to classes as follows: string to String; numeric, double and float to
			// Double; bigDecimal and bigInteger to their java.math classes; long and integer to
			// Long. An unknown name leaves the value class unchanged.
			if (value.equals(AttributeNames.STRING_TYPE)) {
				lNode.setValueClass(stringClass == null ? 
						(stringClass = loadClass("java.lang.String")) : stringClass);
			} else if (value.equals(AttributeNames.NUMERIC_TYPE)) {
				lNode.setValueClass(doubleClass == null ? 
						(doubleClass = loadClass("java.lang.Double")) : doubleClass);
			} else if (value.equals("bigDecimal")) {
				lNode.setValueClass(bigDecimalClass == null ? 
						(bigDecimalClass = loadClass("java.math.BigDecimal")) : bigDecimalClass);
			} else if (value.equals("bigInteger")) {
				lNode.setValueClass(bigIntegerClass == null ? 
						(bigIntegerClass = loadClass("java.math.BigInteger")) : bigIntegerClass);
			} else if (value.equals("long")) {
				lNode.setValueClass(longClass == null ? 
						(longClass = loadClass("java.lang.Long")) : longClass);
			} else if (value.equals("double")) {
				lNode.setValueClass(doubleClass == null ? 
						(doubleClass = loadClass("java.lang.Double")) : doubleClass);
			} else if (value.equals("float")) {
				lNode.setValueClass(doubleClass == null ? 
						(doubleClass = loadClass("java.lang.Double")) : doubleClass);
			} else if (value.equals("integer")) {
				lNode.setValueClass(longClass == null ? 
						(longClass = loadClass("java.lang.Long")) : longClass);
			}
		} else if (key == AttributeNames.POS_X_ATTR) {
			lNode.setPosX(AttributeConverter.toIntFromEnum(value, 
				LabelBridge.horizontalAlignNames2, LabelBridge.horizontalAlignValues2));
		} else if (key == AttributeNames.POS_Y_ATTR) {
			lNode.setPosY(AttributeConverter.toIntFromEnum(value, 
				LabelBridge.verticalAlignNames, LabelBridge.horizontalAlignValues2));
		} else if (key == AttributeNames.SELECTED_ATTR) {
			lNode.setSelected2(AttributeConverter.toBooleanFromTriState(value, false));
		} else if (key ==  AttributeNames.RENDERER_ATTR) {
			//The "renderer" attribute contains XML, which is converted into an Element and then
			//into its peer, which is set on the column as a named renderer.

			Element renderer = AttributeConverter.toElement(value, getSession().getDocumentRegistry().findDocument("ui"));
			// The peer is requested as SelectableItems, loaded once into peerClass. A null result
			// leaves the node's renderer alone; otherwise the peer is registered under the parsed
			// element's renderer-name attribute.
			SelectableItems rendComp = (SelectableItems)getPluginDocumentHandler().
				convertElementToPeer(renderer, peerClass == null ? 
					(peerClass = loadClass("unnamed.SelectableItems")) : peerClass);

			if (rendComp != null) {
				lNode.setNamedRenderer(renderer.getAttribute(RENDERER_NAME_ATTR), rendComp);
			}
		} else {
			super.attributeSet(evt);
		}
	}

	/**
	 * Restores a node default for each removed attribute, for instance width -1, gap 0, selection
	 * mode 1 and value class String; names not listed go to the superclass.
	 */
	public void onAttributeRemoved(AttributeChangeEvent evt) {
		LayoutNode lNode = getColumn();
		String key = evt.getName();
		if (key == AttributeNames.WIDTH_ATTR) {
			lNode.setWidth(-1);
		} else if (key == AttributeNames.EDITABLE_ATTR) {
			lNode.setLocked(false);
		} else if (key == AttributeNames.ENABLED_ATTR) {
			lNode.setEnabled(true);
		} else if (key == AttributeNames.SHOWN_ATTR) {
			lNode.setShown(true);
		} else if (key == AttributeNames.LAYOUT_COLUMN_ATTR) {
			lNode.setLayoutColumn(-1);
		} else if (key == AttributeNames.LAYOUT_ROW_ATTR) {
			lNode.setLayoutRow(-1);
		} else if (key == AttributeNames.SELECTION_MODE_ATTR) {
			lNode.setSelectionMode(1, false);
		} else if (key == AttributeNames.ORDER_INDEX_ATTR) {
			lNode.setOrder(-1);
		} else if (key == AttributeNames.GAP_ATTR) {
			lNode.setGap(0);
		} else if (key == AttributeNames.VALUE_TYPE_ATTR) {
			lNode.setValueClass(stringClass == null ? 
					(stringClass = loadClass("java.lang.String")) : stringClass);
		} else if (key == AttributeNames.POS_X_ATTR) {
			lNode.setPosX(-1);
		} else if (key == AttributeNames.SELECTED_ATTR) {
			lNode.setSelected2(false);
		} else if (key ==  AttributeNames.RENDERER_ATTR) {
			lNode.setNamedRenderer(null, null);
		} else {
			super.onAttributeRemoved(evt);
		}
	}

	public void onChildAdded(StructureChangeEvent evt) {
		// Events of type 1 are ignored. For the rest, a child whose peer is an ActionComponent
		// replaces the header editor and starts reporting resizes.
		if (evt.getType() == 1) {
			return; //Don't do nothin'
		}

		Object result = getPeer((Element)evt.getChange());
		if (result instanceof ActionComponent) {
			getColumn().setEditor((ActionComponent)result);
			((ActionComponent)result).addComponentListener(headerListener);
		}
	}

	public void onChildRemoved(StructureChangeEvent evt) {
		if (evt.getType() == 1) {
			return; //Don't do nothin'
		}

		// Any child that has a peer, whatever its class, makes the column remove itself from its
		// container.
		Object result = getPeer((Element)evt.getChange());
		if (result != null) {
			LayoutNode col = getColumn();
			col.getContainer().removeColumn(col);
		}
	}

	static Class stringClass;
	static Class doubleClass, bigDecimalClass, bigIntegerClass;
	static Class longClass;
	static Class peerClass;
	/**
	 * Turns the checked lookup failure into a NoClassDefFoundError, so the caching ternaries above
	 * need no try block; each static field is filled on first use and then reused by all
	 * instances.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Only resizing matters: each new header width is written back as the width attribute, so a
	 * header resized to 120 pixels stores the string "120". The other three callbacks do nothing.
	 */
	private static class HeaderListener implements ComponentListener {
		private final ColumnBridge columnBridge;

		private HeaderListener(ColumnBridge columnBridge) {
			this.columnBridge = columnBridge;
		}

		public void componentHidden(ComponentEvent e) {
		}

		public void componentShown(ComponentEvent e) {
		}

		public void componentMoved(ComponentEvent e) {
		}

		public void componentResized(ComponentEvent e) {
			Component curHeader = e.getComponent();
			columnBridge.writeBackAttribute(WIDTH_ATTR, curHeader.getSize().width+"");
		}

	}
}
