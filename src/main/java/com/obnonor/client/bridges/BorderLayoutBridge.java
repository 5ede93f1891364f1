/*
 * Bridges a border-layout element to a RefreshingBorderLayout: gap attributes set its spacing, and
 * each child's border-position attribute becomes its AWT BorderLayout constraint string.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.AttributeNames;
import unnamed.RefreshingBorderLayout;

public class BorderLayoutBridge extends LayoutBridge implements AttributeNames
{
  /**
   * Parallel to constraintValues: the key at index i maps to the value at index i, so VALUE_NORTH
   * yields "North".
   */
  private static final String[] constraintKeys = {VALUE_EAST, VALUE_WEST, VALUE_NORTH, VALUE_SOUTH, VALUE_CENTER};
  private static final String[] constraintValues = {"East", "West", "North", "South", "Center"};

  protected void createLayoutManager() {
    setLayoutManager(new RefreshingBorderLayout());
  }
    
  public void attributeSet(AttributeChangeEvent aEvt)
  {
    RefreshingBorderLayout layout = (RefreshingBorderLayout)getLayoutManager();
    String name = aEvt.getName();
    String value = aEvt.getNewValue();
    
    // Names are compared by identity, so only the interned constants match; any other attribute is
    // ignored here.
    if (name == ATTR_VERTICAL_GAP)
      layout.setVgap(AttributeConverter.toInteger(value));
    else if (name == ATTR_HORIZONTAL_GAP)
      layout.setHgap(AttributeConverter.toInteger(value));
  }
  
  public Object getConstraintForChild(ContainerBridge container) {
    Element child = container.getElement();
    String name = child.getAttribute(ATTR_BORDER_POSITION);
    try {
      return AttributeConverter.toObjectFromEnum(name, constraintKeys, constraintValues);
    }
    catch (AttributeConversionException ace) {
      // When conversion fails, the problem is reported against the child element and the child is
      // placed in the center.
      reportInvalidXmlException(ATTR_BORDER_POSITION, name, child, ace);
      return "Center"; // default
    }
  }
}
