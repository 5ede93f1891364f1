/*
 * Connects a TabCard UI component to its document element. It creates the card and listens to the
 * card's item, action and state-change events. When the card reports a PLACEMENT change, the class
 * for the old placement code is removed from the element and the class for the new code is
 * prepended. An added child bridge supplies the card's tab component, and removing that same child
 * clears it.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unnamed.AttributeNames;
import unnamed.ClientComponent;
import unnamed.TabCard;
import unnamed.RichLabel;

public class TabBridge extends ToggleButtonBridge implements PropertyChangeListener {

    /**
     * Registers this bridge for item and action events before storing the card; the state-change
     * listener is added inside setUiComponent.
     */
    public void createUiComponent() {

        TabCard tabCard = new TabCard(getApplicationContext());
        tabCard.addItemListener(this);
        tabCard.addActionListener(this);

        setUiComponent(tabCard);

    }

    public void setUiComponent(ClientComponent component) {

        // Only the first component is accepted and later calls are ignored, so the state-change
        // listener is registered once and the card is never swapped.
        if (getUiComponent() == null) {
            super.setUiComponent(component);
            ((TabCard)component).addStateChangeListener(this);
        }
    }

    public void unload() {
        // Detaches all three listeners added during creation before the superclass unloads.
        TabCard tabCard = (TabCard)getUiComponent();
        tabCard.removeStateChangeListener(this);
        tabCard.removeItemListener(this);
        tabCard.removeActionListener(this);
        super.unload();
    }

    public void propertyChange(PropertyChangeEvent evt) {
        String name = evt.getPropertyName();
        if (name.equals(AttributeNames.PLACEMENT)) {
            // Both the old and new values must be Integer placement codes; a null old value fails
            // on unboxing.
            Integer position = (Integer) evt.getNewValue();
            int oldPosition = ((Integer) evt.getOldValue()).intValue();
            switchPositionClass(oldPosition, position.intValue());
        }
    }

    // replaces the class of the old placement with the class of the new one
    private void switchPositionClass(int oldPosition, int newPosition) {

        Element element = getElement();
        String classes = element.getAttribute(AttributeNames.CLASS);

        // Codes other than 1 to 4 match no branch and leave the class list untouched. For old 1
        // and new 3, TAB_PLACEMENT_1_CLASS is removed and TAB_PLACEMENT_3_CLASS is put in front.
        // Equal codes remove the class and then prepend it again.
        if (oldPosition == 1) {
            classes = PanelBridge.removeClassName(classes, AttributeNames.TAB_PLACEMENT_1_CLASS);
        } else if (oldPosition == 2) {
            classes = PanelBridge.removeClassName(classes, AttributeNames.TAB_PLACEMENT_2_CLASS);
        } else if (oldPosition == 4) {
            classes = PanelBridge.removeClassName(classes, AttributeNames.TAB_PLACEMENT_4_CLASS);
        } else if (oldPosition == 3) {
            classes = PanelBridge.removeClassName(classes, AttributeNames.TAB_PLACEMENT_3_CLASS);
        }

        if (newPosition == 1) {
            classes = PanelBridge.prependClassName(classes, AttributeNames.TAB_PLACEMENT_1_CLASS);
        } else if (newPosition == 2) {
            classes = PanelBridge.prependClassName(classes, AttributeNames.TAB_PLACEMENT_2_CLASS);
        } else if (newPosition == 4) {
            classes = PanelBridge.prependClassName(classes, AttributeNames.TAB_PLACEMENT_4_CLASS);
        } else if (newPosition == 3) {
            classes = PanelBridge.prependClassName(classes, AttributeNames.TAB_PLACEMENT_3_CLASS);
        }

        element.setAttribute(AttributeNames.CLASS, classes);
    }

    public void componentBridgeAdded(StructureChangeEvent event, AwtComponentBridge bridge) {
        // Any added child bridge becomes the tab component and replaces the previous one; its UI
        // component first goes through RichLabel.getPlacedComponent.
        Container otherUiComponent = RichLabel.getPlacedComponent(bridge.getUiComponent());
        TabCard tabCard = (TabCard)getUiComponent();
        tabCard.setTabComponent(otherUiComponent);
    }

    public void componentBridgeRemoved(StructureChangeEvent event, AwtComponentBridge bridge) {
        TabCard tabCard = (TabCard)getUiComponent();
        Container thatUiComponent = RichLabel.getPlacedComponent(bridge.getUiComponent());
        java.awt.Component thisTabComponent = tabCard.getTabComponent();
        // The comparison is by reference, so removing a child other than the current tab component
        // leaves the card's tab component in place.
        if (thisTabComponent == thatUiComponent) {
            tabCard.setTabComponent(null);
        }
    }
}
