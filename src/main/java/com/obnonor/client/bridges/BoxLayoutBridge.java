/*
 * Bridges a box-layout element to a StackLayout, turning orientation, justification and alignment
 * words into its int settings and each child's layout-index attribute into an Integer constraint.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.AttributeNames;
import unnamed.StackLayout;

public class BoxLayoutBridge extends LayoutBridge implements AttributeNames
{
  /**
   * Each array is read in step with ORIENTATION_VALUES, JUSTIFICATION_VALUES or ALIGNMENT_VALUES:
   * the word at index i selects the int at index i, so the first orientation word gives 1.
   */
  private static final int[] axisValues = { 1, 0 };
  private static final int[] alignValues = { 0, 2, 1 };
  private static final int[] alignmentValues = { 0, 2, 1, 4 };
							
  protected void createLayoutManager() {
    setLayoutManager(new StackLayout());
  }
  
  public void attributeSet(AttributeChangeEvent aEvt)
  {
    StackLayout layout = (StackLayout)getLayoutManager();
    String name = aEvt.getName();
    String value = aEvt.getNewValue();
    if (name == ATTR_ORIENTATION)
      layout.setOrientation(AttributeConverter.toIntFromEnum(value, ORIENTATION_VALUES, axisValues));
    else if (name == ATTR_JUSTIFICATION)
      layout.setJustification(AttributeConverter.toIntFromEnum(value, JUSTIFICATION_VALUES, alignValues));
    else if (name == ATTR_ALIGNMENT)
      layout.setAlignment(AttributeConverter.toIntFromEnum(value, ALIGNMENT_VALUES, alignmentValues)); 
  }
  
  public Object getConstraintForChild(ContainerBridge containerBridge) 
  {
    Element element = containerBridge.getElement();
    String constraint = element.getAttribute(ATTR_LAYOUT_INDEX);
    Integer retVal = null;
    
    // A missing attribute gives a null constraint; text that new Integer cannot parse, such as
    // "abc", prints the trace and also yields null, while "2" gives 2.
    if (constraint != null) {
      try {
        retVal = new Integer(constraint);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return retVal;
  }
}
