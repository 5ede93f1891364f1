package com.obnonor.client.bridges.xal;

import com.obnonor.client.tags.xal.StylesheetAwareTagImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unnamed.BaseElement;

/**
 * Bridge of a cross section of a table: a row (TreeNode) or a column
 * (LayoutNode). The cross section is the peer of the bridge; its property
 * changes are passed to propertyChange so that the bridge can write them back
 * to the element.
 */
public abstract class TableCrossSectionBridge extends StylesheetAwareTagImpl implements PropertyChangeListener
{
    /**
     * Creates the row or column and sets it with setTableCrossSection.
     */
    protected abstract void createTableCrossSection();

    public void setTableCrossSection(BaseElement crossSection)
    {
        setPeer(crossSection);
        getUiContentHandler().setHandlerForPeer(crossSection, this);
        crossSection.addChangeListener(this);
    }

    public Object getTableCrossSection()
    {
        return getPeer();
    }

    public void init()
    {
        createTableCrossSection();
        parseInitialAttributes(getElement());
        parseInitialChildren(getElement());
        super.init();
    }

    public void unload()
    {
        super.unload();
        BaseElement crossSection = (BaseElement) getTableCrossSection();
        if (crossSection != null)
        {
            crossSection.removeChangeListener(this);
            getUiContentHandler().removeHandlerForPeer(crossSection);
        }
    }

    public void propertyChange(PropertyChangeEvent event)
    {
    }
}
