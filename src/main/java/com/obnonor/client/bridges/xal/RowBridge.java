/*
 * Maps a table row element onto a TreeNode, built in the footer form when the element is named
 * footerRow. Attribute changes set height, expansion, images, drag-and-drop and visibility on the
 * node, removals reset some of these, and a selected property change is written back to the
 * element. Text children and element or component peers become items of the row, while TreeNode
 * peers become child rows placed after the items.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.beans.PropertyChangeEvent;

import unnamed.DragDropListener;
import unnamed.TreeNode;

public class RowBridge extends TableCrossSectionBridge implements XalTokens, DragDropListener
{
	public TreeNode getRow()
	{
		return (TreeNode) getTableCrossSection();
	}

	protected void createTableCrossSection()
	{
		String localName = getElement().getLocalName();
		if ("footerRow".equals(localName))
			setTableCrossSection(new TreeNode(true, ((ClientSessionImpl) getSession()).getUiContext()));
		else
			setTableCrossSection(new TreeNode(((ClientSessionImpl) getSession()).getUiContext()));
	}

	public void propertyChange(PropertyChangeEvent event)
	{
		String name = event.getPropertyName();
		// A true selected value is written back as the true token; false removes the attribute
		// rather than writing false.
		if(name.equals(XalTokens.SELECTED))
		{
			Boolean newValue = (Boolean) event.getNewValue();
			if (newValue.booleanValue())
				writeBackAttribute(XalTokens.SELECTED, XalTokens.TRUE);
			else
				writeBackRemoveAttribute(XalTokens.SELECTED);
		}
	}

	public void attributeSet(AttributeChangeEvent event)
	{
		String name = event.getName();
		String value = event.getNewValue();
		TreeNode row = (TreeNode) getTableCrossSection();

		if(name == HEIGHT)
		{
			// Example: 1.5em strips the last two characters and sets height 1.5 with mode 1, and
			// 50% uses mode 3. Any other value is an absolute measure used as both height and
			// priority.
			if(value.endsWith("em"))
				row.setHeightRelative(AttributeConverter.toFloat(value.substring(0, value.length() - 2)), 1);
			else if(value.endsWith("%"))
				row.setHeightRelative(XalAttributeConverter.toPercentageMeasure(value), 3);
			else
			{
				row.setHeight(XalAttributeConverter.toMeasure(value));
				row.setPriority(XalAttributeConverter.toMeasure(value));
			}
		}
		else if(name == EXPANDED)
		{
			row.setExpanded2(AttributeConverter.toBoolean(value));
		}
		else if(name == TABLE_LEAF_IMAGE)
		{
			row.setLeadingContent(loadImage(value));
		}
		else if(name == TABLE_OPEN_IMAGE)
		{
			row.setCenterContent(loadImage(value));
		}
		else if(name == TABLE_CLOSED_IMAGE)
		{
			row.setTrailingContent(loadImage(value));
		}
		else if(name == DRAGGABLE)
		{
			boolean draggable = AttributeConverter.toBoolean(value);
			row.setDraggable(draggable);
			// This bridge is added as the row's listener only when the flag turns on.
			if (draggable) row.addListener(this);
		}
		else if(name == DROPPABLE)
		{
			boolean droppable = AttributeConverter.toBoolean(value);
			row.setDroppable(droppable);
			if (droppable) row.addListener(this);
		}
		else if(name == VISIBLE)
		{
			row.setVisible(AttributeConverter.toBoolean(value));
		}
		else
		{
			super.attributeSet(event);
		}
	}

	public void onAttributeRemoved(AttributeChangeEvent event)
	{
		String name = event.getName();
		TreeNode row = (TreeNode) getTableCrossSection();

		// Removing height resets both height and priority to 0; removed image or visibility
		// attributes go to the superclass.
		if(name == HEIGHT)
		{
			row.setHeight(0);
			row.setPriority(0);
		}
		else if(name == EXPANDED)
		{
			row.setExpanded2(false);
		}
		else if(name == DRAGGABLE)
		{
			row.setDraggable(false);
		}
		else if(name == DROPPABLE)
		{
			row.setDroppable(false);
		}
		else
		{
			super.onAttributeRemoved(event);
		}
	}

	public void onChildAdded(StructureChangeEvent event)
	{
		int index = event.getIndex();
		// Type 1 carries a text child
		if(event.getType() == 1)
		{
			// Text children are trimmed and inserted as items at the event index.
			String value = ((String) event.getChange()).trim();
			getRow().insertItem(value, index);
		}
		else
		{
			Object child = getPeer((Element) event.getChange());
			TreeNode row = getRow();
			if(child instanceof Element || child instanceof Component)
			{
				row.insertItem(child, index);
				row.onSizeChanged();
				row.onChanged();
			}
			else if(child instanceof TreeNode)
			{
				if(index == -1)
					row.insertChild((TreeNode) child, null);
				else
				{
					// Child rows are indexed after the items, so the event index is shifted by the
					// item count. With 2 items, index 4 inserts before child row 2, and an index
					// out of range appends.
					int childIndex = index - row.itemCount();
					if(childIndex < row.getChildCount() && childIndex >= 0)
						row.insertChild((TreeNode) child, row.getChild(childIndex));
					else
						row.insertChild((TreeNode) child, null);
				}
			}
		}
	}

	public void onChildRemoved(StructureChangeEvent event)
	{
		TreeNode row = getRow();
		if (event.getType() == 1)
		{
			// Text removal returns early, skipping afterChildRemoved.
			row.removeItemAt(event.getIndex());
			return;
		}
		else
		{
			Object child = getPeer((Element) event.getChange());
			if(child instanceof TreeNode)
				row.removeChild((TreeNode) child);
			else if(child instanceof Element || child instanceof Component)
				row.removeItem(child);
		}
		afterChildRemoved(event);
	}
}
