package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.AttributeNames;
import unnamed.OrientedFlowLayout;

/**
 * Layout bridge for a flow layout. Gaps, flow direction and alignment are
 * taken from the attributes of the layout element.
 */
public class FlowLayoutBridge extends LayoutBridge implements AttributeNames
{

	/**
	 * Values associated with the orientation attribute's values.
	 */
	private static final int[] directionValues = new int[] { 2, 1 };

	/**
	 * Values assigned to alignment attributes with the same values as
	 * components.
	 */
	private static final int[] alignValues = new int[] { 0, 1, 2 };

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obnonor.client.tags.LayoutBridge#createLayoutManager()
	 */
	protected void createLayoutManager()
	{
		setLayoutManager(new OrientedFlowLayout());
	}

	public void attributeSet(AttributeChangeEvent evt)
	{
		OrientedFlowLayout layout = (OrientedFlowLayout) getLayoutManager();
		String anam = evt.getName();
		String aval = evt.getNewValue();

		// Names are compared by reference, so they must be the same string constants as in
		// AttributeNames. Unknown attributes are ignored.
		if (anam == AttributeNames.HGAP)
			layout.setHorizontalGap(AttributeConverter.toInteger(aval));
		else if (anam == AttributeNames.VGAP)
			layout.setVerticalGap(AttributeConverter.toInteger(aval));
		else if (anam == DIRECTION)
		{
			// Lookup is by index: the n-th entry of DIRECTION_NAMES maps to the n-th entry of
			// directionValues, so both arrays must keep the same length and order.
			layout.setOrientation(AttributeConverter.toIntFromEnum(aval, DIRECTION_NAMES,
					directionValues));
		}
		else if (anam == ALIGN)
		{
			layout.setAlignment(AttributeConverter.toIntFromEnum(aval,
					LayoutBridge.ALIGN_NAMES, alignValues));
		}
	}
}
