/*
 * Wraps a span grid layout manager and keeps it in step with the layout element's attributes.
 * attributeSet forwards span count, equal-size and gap changes to the manager.
 * getConstraintForChild turns a child element's size, fill, expand, anchor and alignment
 * attributes into a LayoutSpec, which the container passes along when it adds that child's
 * component.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.AttributeNames;
import unnamed.LayoutSpec;
import unnamed.SpanGridLayout;

/**
 * Layout bridge for a span grid layout. Also builds the layout constraints of
 * the child elements from their attributes.
 */
public class GridLayoutBridge extends LayoutBridge implements AttributeNames
{
	/**
	 * Values associated with the placement on children inside the grid.
	 */
	private static final int[] constraintValues = new int[] { 0, 1, 2, 3 };

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obnonor.client.tags.LayoutBridge#createLayoutManager()
	 */
	protected void createLayoutManager()
	{
		setLayoutManager(new SpanGridLayout());
	}

	public void attributeSet(AttributeChangeEvent evt)
	{
		// The cast relies on createLayoutManager having installed a SpanGridLayout.
		SpanGridLayout lay = (SpanGridLayout) getLayoutManager();
		String anam = evt.getName();
		String aval = evt.getNewValue();

		// Names are compared by reference, so only the same String instance as the constant
		// matches; any other attribute is ignored here.
		if (anam == AttributeNames.SPAN_COUNT)
		{
			lay.setSpanCount(AttributeConverter.toInteger(aval));
		}
		else if (anam == AttributeNames.EQUAL_SIZE)
		{
			lay.setEqualSize(AttributeConverter.toBoolean(aval));
		}
		else if (anam == AttributeNames.HGAP)
		{
			lay.setHgap(AttributeConverter.toInteger(aval));
		}
		else if (anam == AttributeNames.VGAP)
		{
			lay.setVgap(AttributeConverter.toInteger(aval));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obnonor.client.tags.LayoutBridge#getConstraintForChild(com.obnonor.client.tags.ContainerBridge)
	 */
	public Object getConstraintForChild(ContainerBridge child)
	{
		// Any field with no matching attribute keeps the LayoutSpec default.
		LayoutSpec spec = new LayoutSpec();
		Element el = child.getElement();
		String attname = null;
		String attval = null;
		// One try covers every step, so the first failing attribute stops parsing; later
		// attributes are not read, and attname and attval still name the failing one for the
		// report.
		try
		{
			/* 1. Width/Height */
			attname = CHILD_HEIGHT;
			attval = el.getAttribute(attname);
			if (attval != null)
			{
				spec.height = AttributeConverter.toInteger(attval);
			}
			attname = CHILD_WIDTH;
			attval = el.getAttribute(attname);
			if (attval != null)
			{
				spec.width = AttributeConverter.toInteger(attval);
			}
			/* 2. Fill & Expand */
			attname = FILL;
			attval = el.getAttribute(attname);
			if (attval != null)
			{
				spec.fill = AttributeConverter.toBoolean(attval);
			}
			attname = EXPAND;
			attval = el.getAttribute(attname);
			if (attval != null)
			{
				spec.expand = AttributeConverter.toBoolean(attval);
			}
			/* 3. Anchor */
			attname = ANCHOR;
			attval = el.getAttribute(attname);
			if (attval != null)
			{
				// The anchor is taken as a plain integer, whereas the alignments below are mapped
				// from names.
				spec.anchor = AttributeConverter.toInteger(attval);
			}
			attname = XALIGN;
			attval = el.getAttribute(attname);
			if (attval != null)
			{
				// Names match by position: the name at index 2 of CELL_ALIGN_NAMES yields
				// constraintValues[2], which is 2.
				spec.x = AttributeConverter.toIntFromEnum(attval, CELL_ALIGN_NAMES,
						constraintValues);
			}
			attname = YALIGN;
			attval = el.getAttribute(attname);
			if (attval != null)
			{
				spec.y = AttributeConverter.toIntFromEnum(attval, CELL_ALIGN_NAMES,
						constraintValues);
			}
		}
		catch (Exception e)
		{
			reportInvalidXmlException(attname, attval, el, e);
		}

		// A spec is returned even after a failure, holding only the fields set before it.
		return spec;
	}
}
