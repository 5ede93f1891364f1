package com.obnonor.client.bridges;

import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceConstants;
import com.obnonor.xml.events.StructureChangeEvent;

import java.util.Vector;

import unnamed.ClientComponent;
import unnamed.TreeNode;
import unnamed.TreeTable2;

/**
 * Bridge for the NXML table, tree and treeTable tags. The table itself works
 * as the XAL one; this class also places the rows of the NXML list boxes.
 */
public class TableBridge extends com.obnonor.client.bridges.xal.TableBridge
{
    private Vector parts = new Vector();

    /**
     * The NXML element has no namespace: the scroll bars of the table are
     * made as the XAL parts they are.
     */
    protected void configureChildBridge(com.obnonor.client.bridges.xal.PanelBridge childBridge, ClientComponent ret,
            String localName, String stylesheet)
    {
        childBridge.configureWithExistingComponent(getSession(), ret, localName, stylesheet,
            NamespaceConstants.XAL_UI_NAMESPACE);
        parts.addElement(childBridge);
    }

    public void unload()
    {
        for (int i = 0; i < parts.size(); i++)
            ((com.obnonor.client.bridges.xal.PanelBridge) parts.elementAt(i)).unload();
        super.unload();
    }

    /**
     * Adds the row of a child element to the table of the bridge: a selectable
     * row becomes the focus row, any other row is put before the row of the
     * next sibling element.
     */
    static void addChildNode(ContainerBridge bridge, StructureChangeEvent event, TreeNode node)
    {
        TreeTable2 table = (TreeTable2) bridge.getUiComponent();
        if (node.isSelectable() == true)
        {
            table.setFocusNode(node);
        }
        else
        {
            int cindex = event.getIndex();
            TreeNode parent = null;

            if (cindex != -1)
            {
                // look forward for the next sibling row to insert before
                Element elem = bridge.getElement();
                for (int i = cindex + 1; i < elem.getChildCount(); i++)
                {
                    Object child = elem.getChildAt(i);
                    if (child instanceof Element)
                    {
                        AbstractTagImpl comp = bridge.getUiContentHandler().getHandlerForElement((Element) child);
                        if (comp != null && comp.getPeer() instanceof TreeNode)
                        {
                            parent = (TreeNode) comp.getPeer();
                            break;
                        }
                    }
                }
            }

            table.replaceNode(node, parent);
        }
    }
}
