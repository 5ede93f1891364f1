/*
 * Presents a list element as a single-column tree table: createUiComponent builds the table, and
 * setUiComponent, on its first call only, registers an element cell renderer and makes this bridge
 * the table's listener. Attribute changes set colours, the alignment of the one column, the
 * selection style, the selection policy and the type-ahead timeout, and pass other names to the
 * superclass. Child elements whose peers are tree nodes become rows. Row selection or activation
 * fires state-change or select events carrying the selected rows' id and value attributes joined
 * by commas. unload undoes the renderer and listener registration before the superclass unloads.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.event.MouseEvent;
import java.util.Vector;

import unnamed.ActivationListener;
import unnamed.ClientComponent;
import unnamed.ElementCellEditor;
import unnamed.LayoutNode;
import unnamed.TreeNode;
import unnamed.TreeTable2;

/**
 * XAL List element bridge. Uses a tree table component.
 */

public class ListboxBridge extends ScrollPaneBridge implements ActivationListener
{
	/**
	 * Interned so that attributeSet can match it by reference, as it does the other attribute
	 * tokens.
	 */
	private static final String SELECTION_POLICY = "selectionPolicy".intern();

	private ElementCellEditor cellRenderer;

	/**
	 * Element's Class object, resolved through classForName on first use in setUiComponent and
	 * then shared by every instance.
	 */
	static Class elementClass;

	/**
	 * Subclasses should implement this method and generate the UI component in question.
	 */
	protected void createUiComponent()
	{
		TreeTable2 tree = new TreeTable2(getApplicationContext());
		tree.setTypeAheadTimeout(600);
		// These are the same flags attributeSet sets for single-row selection mode, so a new list
		// starts in that mode.
		int styleFlags = 17;
		tree.setStyleFlags(styleFlags);
		tree.setDisplayMode(4);
		LayoutNode v = new LayoutNode(getApplicationContext());
		tree.addColumn(v);
		tree.setColumnHeader(null);
		setUiComponent(tree);
	}

	/**
	 * Set the ClientComponent for this bridge.
	 *
	 * @param component The new component to use.
	 */
	public void setUiComponent(ClientComponent component)
	{
		// Only the first component is accepted, so the renderer and the table listener are each
		// registered once per bridge.
		if (getUiComponent() == null)
		{
			super.setUiComponent(component);

			// Register renderer
			ClientSession session = getSession();
			// Rows whose cell value is an Element are drawn by this editor through a XAL cell
			// renderer bridge.
			cellRenderer = new ElementCellEditor(getApplicationContext(),
				session.getMcoContainer(), new XalCellRendererBridge());

			((TreeTable2) component).registerRenderer(elementClass == null ?
				(elementClass = classForName("com.obnonor.xml.Element")) : elementClass,
				cellRenderer);
			((TreeTable2) component).addTableListener(this);
		}
	}

	/**
	 * Unloads this component.
	 */
	public void unload()
	{
		// cellRenderer is set only in setUiComponent, so unload expects that call to have
		// happened.
		cellRenderer.release(getSession().getMcoContainer());
		((TreeTable2) getUiComponent()).removeTableListener(this);
		super.unload();
	}

	/**
	 * Process a change of state of an element attribute.
	 *
	 * @param event The state change event.
	 */
	public void attributeSet(AttributeChangeEvent event)
	{
		String name = event.getName();
		String value = event.getNewValue();

		TreeTable2 tree = (TreeTable2) getUiComponent();

		if (name == XalTokens.HIGHLIGHT_FOREGROUND)
		{
			tree.setForegroundColor(AttributeConverter.toColor(value));
		}
		else if (name == XalTokens.HIGHLIGHT_BACKGROUND)
		{
			// The background is loaded as a pattern and stored as the table's user object, not as
			// a colour.
			tree.setUserObject(loadPattern(value));
		}

		else if (name.equals(XalTokens.ALIGN_HORIZONTAL))
		{
			// Alignment changes the single column added in createUiComponent, mapping names
			// through LabelBridge's horizontal position tables; with no column it does nothing.
			LayoutNode l = tree.getColumn(0);
			if(l != null)
			{
				l.setPosX(AttributeConverter.toIntFromEnum(
					value, LabelBridge.horizontalPositionNames,
					LabelBridge.horizontalPositionValues));
			}
		}

		else if (name == XalTokens.SELECTION_MODE)
		{
			// A value matching none of the three tokens leaves the flags unchanged.
			if(value.equals(XalTokens.SINGLE_ROW))
			{
				tree.setStyleFlags(17);
			}
			else if(value.equals(XalTokens.MULTI_ROW))
			{
				tree.setStyleFlags(18);
			}
			else if(value.equals(XalTokens.NONE))
			{
				tree.setStyleFlags(0);
			}
		}

		else if (name == SELECTION_POLICY)
		{
			// singleClick sets the sorted flag, doubleClick clears it, and any other value throws
			// AttributeConversionException listing both allowed names.
			if (value.equals("singleClick"))
			{
				tree.setSortedFlag(true);
			}
			else if (value.equals("doubleClick"))
			{
				tree.setSortedFlag(false);
			}
			else
			{
				// Error
				AttributeConversionException error = new AttributeConversionException(
					value, "enumeration of{ singleClick doubleClick }", null);
				// Throw Exception
				throw error;
			}
		}

		else if (name == XalTokens.KEY_MATCH_RESET)
		{
			tree.setTypeAheadTimeout(AttributeConverter.toInteger(value));
		}

		else
		{
			super.attributeSet(event);
		}
	}

	/**
	 * Handler which is called when a child element is added to this element.
	 *
	 * @param event Structure change event.
	 */
	public void onChildAdded(StructureChangeEvent event)
	{
		// Type 1 carries a text child, which is ignored here
		if(event.getType() != 1)
		{
			// Only TreeNode peers become rows, through TableBridge.addRowPeer; text children and
			// other peers add nothing.
			Object child = getPeer((Element) event.getChange());
			if(child instanceof TreeNode)
				TableBridge.addRowPeer(this, event, (TreeNode) child);
		}
	}

	/**
	 * Handler which is called when a child element is removed from this element.
	 *
	 * @param event Structure change event.
	 */
	public void onChildRemoved(StructureChangeEvent event)
	{
		// Text children return early, so afterChildRemoved runs only for elements.
		if (event.getType() == 1)
			return;
		Element element = (Element) event.getChange();
		Object child = getPeer(element);
		if (child instanceof TreeNode)
			((TreeNode) child).getParent().removeChild((TreeNode) child);
		afterChildRemoved(event);
	}

	///////////////////////////////////////////////////////////////
	// Table listener methods
	///////////////////////////////////////////////////////////////
	public void onCellMouseDown(MouseEvent evt, TreeTable2 table, TreeNode node, LayoutNode columnNode, Object value) {}

	public void onCellMouseUp(MouseEvent evt, TreeTable2 table, TreeNode node, LayoutNode columnNode, Object value) {}

	public void onCellClicked(MouseEvent evt, TreeTable2 table, TreeNode node, LayoutNode columnNode, Object value) {}

	public void onCellActivated(TreeTable2 table, TreeNode node, int treeMode, boolean deselectFlag) {}

	public void onColumnSelectionChanged(TreeTable2 table, boolean deselectFlag) {}

	public void onCellSelectionChanged(TreeTable2 table, boolean deselectFlag) {}

	public void onColumnsReordered(TreeTable2 table, Vector originalOrder) {}

	public boolean onColumnSorted(TreeTable2 table, LayoutNode column) { return true; }

	/**
	 * Called to indicate that a row was selected or deselected.
	 */
	public void onRowSelectionChanged(TreeTable2 table, boolean deselectFlag)
	{
		// The state change fires only when deselectFlag is true, and carries the ids and values of
		// every selected row.
		if(deselectFlag)
		{
			ClientEvent e1 = new ClientEvent(getElement());
			e1.setParameter("cellId", getSelectedListItemAttributes(table, "id"));
			e1.setParameter("value", getSelectedListItemAttributes(table, "value"));
			fireEvent(XalTokens.ON_STATE_CHANGE, e1);
		}
	}

	/**
	 * Called when a row is activated.
	 */
	public void onRowActivated(TreeTable2 table, TreeNode node, boolean deselectFlag)
	{
		// The select event fires under the same deselectFlag condition.
		if(deselectFlag)
		{
			ClientEvent e1 = new ClientEvent(getElement());
			e1.setParameter("cellId", getSelectedListItemAttributes(table, "id"));
			e1.setParameter("value", getSelectedListItemAttributes(table, "value"));
			fireEvent(XalTokens.ON_SELECT, e1);
		}
	}

	public void onAfterSort(TreeTable2 table) {}
	
	public void onExpand(TreeTable2 table, TreeNode node, boolean flag) {}

	public void onCollapse(TreeTable2 table, TreeNode node, boolean flag) {}

	public void onFirstExpand(TreeTable2 table, TreeNode node, boolean flag) {}

	public void onCellEdited(TreeTable2 tree, TreeNode node, LayoutNode layoutNode, String newText) {}

	public void onCellEditStart(TreeTable2 table, TreeNode node, LayoutNode column, String oldValue, String proposedNewValue) {}

	public void onCellEditComplete(TreeTable2 table, TreeNode node, LayoutNode column, String oldValue, String proposedNewValue, boolean changed) {}

	/**
	 * Joins the named attribute of each selected row's column-0 element with commas, in
	 * getSelectedNodes order, with no trailing separator; non-Element values are skipped and an
	 * empty selection gives an empty string. Example: selected rows with ids x and y give x,y.
	 */
	protected static String getSelectedListItemAttributes(TreeTable2 table, String attributeName)
	{
		StringBuffer sb = new StringBuffer();
		Vector v = table.getSelectedNodes();
		for(int i = 0; i < v.size(); i++)
		{
			Object peerElement = table.getNodeValue((TreeNode) v.elementAt(i), 0);
			if (peerElement instanceof Element)
			{
				Element element = (Element) peerElement;
				if (sb.length() != 0) sb.append(',');
				sb.append(element.getAttribute(attributeName));
			}
		}
		return sb.toString();
	}

	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			// The checked exception is rethrown as an Error carrying the same message.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
