/*
 * Binds a table column element to a LayoutNode. createTableCrossSection builds the node, a
 * text-field renderer wrapped in its own TextFieldBridge, and a default ActionComponent header.
 * attributeSet maps width, sorting, visibility, data type, alignment and editor attributes onto
 * the node, and onAttributeRemoved restores defaults. propertyChange writes sort, width and
 * selection changes made on the node back into the element, and mirrors sort state into the header
 * element's class name. onChildAdded and onChildRemoved wire header components and nested column
 * nodes.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.awt.Container;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unnamed.ActionComponent;
import unnamed.LayoutNode;
import unnamed.SelectableItems;
import unnamed.TextFieldComponent;

public class ColumnBridge extends TableCrossSectionBridge implements AttributeChangeListener, StructureChangeListener, XalTokens, PropertyChangeListener {
    /**
     * Owns the renderer text field's bridge. unload must release it, since the component has no
     * element of its own.
     */
    private TextFieldBridge editorBridge;
    private ComponentListener headerListener;
    // Listens to the header component of this column
    private class HeaderListener extends ComponentAdapter {
    }
	/**
	 * Interned so attributeSet can match them by identity. Both names set the same column span.
	 */
	private static String rowSpanName = "rowSpan".intern();
	private static String gridRowSpanName = "gridRowSpan".intern();

    /**
     * An element named "lockedColumn" gets a node built with the extra true argument; every other
     * element uses the plain constructor. The header listener is created before any child can be
     * added, because onChildAdded attaches it.
     */
    protected void createTableCrossSection() {
    	headerListener = new HeaderListener();
        if(getElement().getLocalName().equals("lockedColumn"))
           setTableCrossSection(new LayoutNode(true, ((ClientSessionImpl)getSession()).getApplicationContext()));
        else
           setTableCrossSection(new LayoutNode(((ClientSessionImpl)getSession()).getApplicationContext()));
        editorBridge = new TextFieldBridge();
        TextFieldComponent comp = new TextFieldComponent(((ClientSessionImpl)getSession()).getApplicationContext());
        // Configured as a "textField" of class "tableEditor" in the element's namespace, so the
        // renderer is styled like any such text field.
        editorBridge.configureWithExistingComponent(getSession(), comp, "textField", "tableEditor", getElement().getNamespaceUri());
        ((LayoutNode)getTableCrossSection()).setRenderer(comp);
        ((LayoutNode)getTableCrossSection()).setEditor(new ActionComponent(((ClientSessionImpl)getSession()).getApplicationContext()));        
    }
    
    /**
     * The editor bridge is unloaded and the header listener removed before column.update() runs.
     * The superclass unload comes last, because getColumn still needs the node until then.
     */
    public void unload() {
       editorBridge.unload();
       LayoutNode column = getColumn();
       if(column.getEditor() != null) {
     	   column.getEditor().removeComponentListener(headerListener);
       }
       column.update();
       super.unload();
    }
    
    public LayoutNode getColumn() {
       return (LayoutNode) getTableCrossSection();
    }          
        
    /**
     * Mirrors the attribute mapping in reverse: mode 2 writes ASCENDING and mode 3 writes
     * DESCENDING. Any other mode removes SORT and clears both sort classes from the header.
     */
    public void propertyChange(PropertyChangeEvent evt) {
      String propertyName = evt.getPropertyName();
      if(propertyName.equals(SORT)) {         
         int value = ((Integer)evt.getNewValue()).intValue();
         if(value == 2) {            
            writeBackAttribute(SORT, ASCENDING);
            updateSortClass(ASCENDING_CLASSNAME);
          } else if(value == 3) {
            writeBackAttribute(SORT, DESCENDING);
            updateSortClass(DESCENDING_CLASSNAME);
          } else {
            writeBackRemoveAttribute(SORT);
            updateSortClass(null);
          }
       } else if(propertyName.equals(WIDTH)) {
            // The Integer width is written as a plain decimal string, e.g. 120 becomes "120".
            writeBackAttribute(propertyName, String.valueOf(((Integer)evt.getNewValue()).intValue()));
         }else if(propertyName.equals(SELECTED)) {
        	 boolean selected = ((Boolean)evt.getNewValue()).booleanValue();         	        		 
        	 // Deselection removes the attribute rather than writing FALSE.
        	 if(selected) {
               	writeBackAttribute(SELECTED, TRUE);
            	} else 
                   writeBackRemoveAttribute(SELECTED);
             }
         }
    
    /**
     * Looks up the bridge that owns the header component. It strips both sort class names, then
     * prepends at most one: null leaves neither, and any non-null value other than the ascending
     * class adds the descending class. No header bridge means nothing changes.
     */
    private void updateSortClass(String className) {
       ActionComponent uiComponent = getColumn().getEditor();
       PanelBridge peer = (PanelBridge) (getUiContentHandler().getHandlerForPeer(uiComponent));
       if(peer != null) {
          String classname = peer.getElement().getAttribute(CLASSNAME);
          classname = PanelBridge.removeClassName(classname, ASCENDING_CLASSNAME);
          classname = PanelBridge.removeClassName(classname, DESCENDING_CLASSNAME);
          
          if(className != null)
             if(className.equals(ASCENDING_CLASSNAME))
                classname = PanelBridge.prependClassName(classname, ASCENDING_CLASSNAME);
             else
                classname = PanelBridge.prependClassName(classname, DESCENDING_CLASSNAME);
          
          // The class attribute is written while holding the UI document's DOM synchronization
          // object.
          synchronized(getUiDocument().getDomSynchronizationObject()) {
             Element pe = peer.getElement();
             pe.setAttribute(CLASSNAME, classname);
          }
       } 
    }    

    public void attributeSet( AttributeChangeEvent event) {
        String name = event.getName();
        String value = event.getNewValue();                
        LayoutNode column = getColumn();
        // Example: "2.5em" strips two characters to "2.5" and calls setPercentWidth(2.5, 1). "ex"
        // uses mode 2 and "%" uses toPercentageMeasure with mode 3. Anything else is an absolute
        // measure passed to setWidth.
        if(name == WIDTH) {
            if(value.endsWith("em"))
               column.setPercentWidth(AttributeConverter.toFloat(value.substring(0,value.length()-2)), 1);
            else if(value.endsWith("ex"))
               column.setPercentWidth(AttributeConverter.toFloat(value.substring(0,value.length()-2)), 2);
            else if(value.endsWith("%"))
               column.setPercentWidth(XalAttributeConverter.toPercentageMeasure(value), 3);
            else
               column.setWidth(XalAttributeConverter.toMeasure(value));
        } else if(name == EDITABLE) {
           column.setLocked(AttributeConverter.toBoolean(value));
        } else if(name == SORTABLE) {
           column.setEnabled(AttributeConverter.toBoolean(value));
        } else if(name == VISIBLE) {
           column.setShown(AttributeConverter.toBoolean(value));
        } else if(name == AUTOWRAP) {
           column.setLayoutColumn(AttributeConverter.toTriState(value));
        } else if(name == AUTOWRAPTYPE) {
        	// A null wrap type gives -1, the same value used when the attribute is removed.
        	if(value != null)
        		column.setLayoutRow(AttributeConverter.toIntFromEnum(value, LabelBridge.autoWrapTypeNames, LabelBridge.autoWrapTypeValues));
        	else
        		column.setLayoutRow(-1);
        } else if(name == SORT) {            
           // Values other than ASCENDING and DESCENDING leave the current sort mode unchanged.
           if(value.equals(ASCENDING)) {
              column.setSelectionMode(2, false);
           } else if(value.equals(DESCENDING)) {              
              column.setSelectionMode(3, false);
           }
        } else if(name == SORT_PRIORITY) {
           column.setOrder(AttributeConverter.toInteger(value));
        } else if(name == SORT_DEPTH) {
           column.setGap(AttributeConverter.toInteger(value));
        } else if(name == DATA_TYPE) {
           // "number", "double" and "float" share the cached Double class; "long" and "integer"
           // share Long. An unrecognised type leaves the value class as it was.
           if(value.equals(STRING)) {
              column.setValueClass(stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass);
           } else if(value.equals(NUMBER)) {
              column.setValueClass(doubleClass == null ? doubleClass = loadClass("java.lang.Double") : doubleClass);
           } else if(value.equals("bigDecimal")) {
              column.setValueClass(bigDecimalClass == null ? bigDecimalClass = loadClass("java.math.BigDecimal") : bigDecimalClass);
           } else if(value.equals("bigInteger")) {
              column.setValueClass(bigIntegerClass == null ? bigIntegerClass = loadClass("java.math.BigInteger") : bigIntegerClass);
           } else if(value.equals("long")) {
              column.setValueClass(longClass == null ? longClass = loadClass("java.lang.Long") : longClass);
           } else if(value.equals("double")) {
              column.setValueClass(doubleClass == null ? doubleClass = loadClass("java.lang.Double") : doubleClass);
           } else if(value.equals("float")) {
              column.setValueClass(doubleClass == null ? doubleClass = loadClass("java.lang.Double") : doubleClass);
           } else if(value.equals("integer")) {
              column.setValueClass(longClass == null ? longClass = loadClass("java.lang.Long") : longClass);
           }
        } else if(name == ALIGN_HORIZONTAL) {
           column.setPosX(AttributeConverter.toIntFromEnum(value, LabelBridge.horizontalPositionNames, LabelBridge.horizontalPositionValues));
        } else if(name == ALIGN_VERTICAL) {
           column.setPosY(AttributeConverter.toIntFromEnum(value, LabelBridge.verticalPositionNames, LabelBridge.horizontalPositionValues));
        } else if(name == KEY_MATCH_COLUMN) {
        	column.setSelected2(AttributeConverter.toBooleanFromTriState(value, false));
        } else if(name == EDITOR) {
        	// The value is resolved to an element of the "ui" document. A renderer is registered
        	// under that element's ID only if its bridge is an AwtComponentBridge whose component
        	// is SelectableItems; otherwise the attribute has no effect.
        	Element ele = AttributeConverter.toElement(value,getSession().getDocumentRegistry().findDocument("ui"));
        	AbstractTagImpl impl = getUiContentHandler().getHandlerForElement(ele);
        	if(impl instanceof AwtComponentBridge) {
        		Container component = ((AwtComponentBridge)impl).getUiComponent();
        		if(component instanceof SelectableItems)
        			column.setNamedRenderer(ele.getAttribute(ID),(SelectableItems)component);
        	}
        } else if (name == gridRowSpanName) {
        	column.setSpan( AttributeConverter.toInteger( value ) );
        } else if (name == rowSpanName) {
        	column.setSpan(AttributeConverter.toInteger(value));
        } else {
           super.attributeSet(event);
        }
     }

    /**
     * Each reset value is the default for that property: width -1, editable off, sortable and
     * visible on, sort mode 1, order -1, gap 0, String type. Names not listed here, such as
     * vertical alignment and the span attributes, are passed to super.
     */
    public void onAttributeRemoved(AttributeChangeEvent event) {
        String name = event.getName();
        LayoutNode column = getColumn();
        if(name == WIDTH) {
            column.setWidth(-1);
        } else if(name == EDITABLE) {
           column.setLocked(false);
        } else if(name == SORTABLE) {
           column.setEnabled(true);
        } else if(name == VISIBLE) {
           column.setShown(true);  
        } else if(name == AUTOWRAP) {
           column.setLayoutColumn(-1);
        } else if(name == AUTOWRAPTYPE) {
           column.setLayoutRow(-1);
        } else if(name == SORT) { 
           column.setSelectionMode(1, false);
        } else if(name == SORT_PRIORITY) {
           column.setOrder(-1);
        } else if(name == SORT_DEPTH) {
           column.setGap(0);
        } else if(name == DATA_TYPE) {
           column.setValueClass(stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass);
        } else if(name == ALIGN_HORIZONTAL) {
           column.setPosX(-1);
        } else if(name == KEY_MATCH_COLUMN) {
        	column.setSelected2(false);
        } else if(name == EDITOR) {
           column.setNamedRenderer(null,null);
        } else {
           super.onAttributeRemoved(event);
        }
     }

  
    public void onChildAdded(StructureChangeEvent event) { 
       // Events of type 1 are skipped entirely. The same check guards onChildRemoved.
       if(event.getType() == 1)
          return;
       // peer of the child element having been added
       Object peer= getPeer((Element) event.getChange());
       // An ActionComponent child becomes the column header and gets the header listener. A
       // LayoutNode child becomes a nested column.
       if (peer instanceof ActionComponent) {
           getColumn().setEditor((ActionComponent) peer);
           ((ActionComponent)peer).addComponentListener(headerListener);
        } else if (peer instanceof LayoutNode) {
           getColumn().addChild((LayoutNode) peer);
        }
     }

     public void onChildRemoved(StructureChangeEvent event) {
        if(event.getType() == 1)
           return;
        // peer of the child element having been removed
        Object peer= getPeer((Element) event.getChange());
        if (peer != null) {
           LayoutNode column = getColumn();
           if (peer instanceof ActionComponent) {
               // Removing the header child removes this whole column from its table, not just the
               // header.
               column.getContainer().removeColumn(column);
           } else if (peer instanceof LayoutNode) {
              column.removeChild((LayoutNode) peer);
           }
        }
     }
     
     /**
      * Shared by every ColumnBridge instance and filled lazily on the first DATA_TYPE use of each
      * type.
      */
     static Class stringClass, doubleClass, bigDecimalClass, bigIntegerClass, longClass;
     static Class loadClass(String className) {
        try{
            return Class.forName(className);
        }catch(ClassNotFoundException e) {
        	// A missing core class is rethrown as an Error, so callers never see the checked
        	// exception.
        	throw new NoClassDefFoundError(e.getMessage());
        }
     }
}
