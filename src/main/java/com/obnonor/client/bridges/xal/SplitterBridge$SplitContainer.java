/*
 * Tag handler for one side of a splitter. It remembers the placed component of its component child
 * and asks the enclosing SplitterBridge to put that component into the matching side of the split
 * pane. Only element children (event type 0) handled by an AwtComponentBridge count. The parent is
 * found through the content handler, so a container outside a splitter only tracks its child.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.awt.Container;
import unnamed.RichLabel;

public class SplitterBridge$SplitContainer extends AbstractTagImpl {
            /**
             * Read by SplitterBridge.splitContainerAddedTo; null while no component child is held.
             */
            public Component _childComponent;


            private SplitterBridge getParentSplitter()
            {
                Element parent = getElement().getParent();

                if(parent == null)
                    return null;

                // Returns null both for a root element and for a parent handled by anything other
                // than a SplitterBridge.
                AbstractTagImpl parentHandler = (AbstractTagImpl) getUiContentHandler().getHandlerForElement(parent);

                if(parentHandler instanceof SplitterBridge)
                {
                    return (SplitterBridge) parentHandler;
                }
                else
                {
                    return null;
                }
            }

            public void onChildAdded(StructureChangeEvent sce)
            {
                int type = sce.getType();
                if(type != 0)
                {
                    return;
                }

                Element changedChild = (Element) sce.getChange();
                AbstractTagImpl ch = (AbstractTagImpl) getUiContentHandler().getHandlerForElement(changedChild);

                if(ch instanceof AwtComponentBridge)
                {
                    // This field must be set before the splitter is notified, because the splitter
                    // reads it to fill the pane.
                    _childComponent = RichLabel.getPlacedComponent(((AwtComponentBridge) ch).getUiComponent());
                    SplitterBridge parentSplitter = getParentSplitter();
                    if(parentSplitter != null)
                    {
                        parentSplitter.splitContainerAddedTo(this);
                    }
                }
            }

            public void init()
            {
                parseInitialChildren(getElement());
            }

            public void onChildRemoved(StructureChangeEvent sce)
            {
                if(sce.getType() == 0)
                {
                    Element changedChild = (Element) sce.getChange();
                    AbstractTagImpl ch = (AbstractTagImpl) getUiContentHandler().getHandlerForElement(changedChild);

                    if(ch instanceof AwtComponentBridge)
                    {
                        Container oldComponent = RichLabel.getPlacedComponent(((AwtComponentBridge) ch).getUiComponent());

                        SplitterBridge parentSplitter = getParentSplitter();
                        // Only the currently held component is cleared. Passing the now-null field
                        // to splitContainerAddedTo empties that side of the pane.
                        if(parentSplitter != null && oldComponent == _childComponent)
                        {
                            _childComponent = null;
                            parentSplitter.splitContainerAddedTo(this);
                        }
                    }

                }

                // Runs for every removal, including non-element changes.
                afterChildRemoved(sce);
            }

}
