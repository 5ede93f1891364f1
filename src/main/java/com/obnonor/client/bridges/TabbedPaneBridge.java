/*
 * Binds a TabbedPane UI component to its element. Padding, tab overlap, placement and overflow
 * mode attributes are converted and pushed to the pane, and any other attribute goes to the panel
 * superclass. The pane's previous and next buttons get their own button bridges. The class
 * attributes of the pane and both buttons follow the placement, both at init and on each PLACEMENT
 * state change. Tab cards are inserted at the event's index when their bridges are added, and
 * removed when their elements go.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unnamed.AttributeNames;
import unnamed.ClientComponent;
import unnamed.TabCard;
import unnamed.TabbedPane;

public class TabbedPaneBridge extends PanelBridge implements PropertyChangeListener {

    /**
     * Placement codes passed with AttributeNames.PLACEMENT_NAMES to toIntFromEnum; these are the
     * same codes 1 to 4 that switchTabPositionClasses tells apart.
     */
    private static final int[] POSITION_VALUES = { 1, 3, 2, 4 };

    /**
     * Codes passed with OVERFLOW_MODE_NAMES when the overflow mode attribute is converted.
     */
    private static final int[] ALIGNMENT_VALUES = { 0, 2 };

    /**
     * Bridges for the pane's previous and next buttons, created in setUiComponent.
     * switchTabPositionClasses reads their elements, so they must exist before it runs.
     */
    private ButtonBridge leftButton;
    private ButtonBridge rightButton;

    /**
     * The left and right classes mark the buttons for placements 1 and 2, and the up and down
     * classes mark them for any other placement. The left and right classes are also the ones
     * given when the buttons are first configured.
     */
    private static final String LEFT_BUTTON_CLASS = ".tabPaneButtonLeft";
    private static final String RIGHT_BUTTON_CLASS = ".tabPaneButtonRight";
    private static final String UP_BUTTON_CLASS = ".tabPaneButtonUp";
    private static final String DOWN_BUTTON_CLASS = ".tabPaneButtonDown";

    public void createUiComponent() {
        setUiComponent(new TabbedPane(getApplicationContext()));
    }

    public void setUiComponent(ClientComponent component) {
        // Only the first component is accepted, so the listener and the two button bridges are set
        // up just once.
        if (getUiComponent() == null) {
            super.setUiComponent(component);

            TabbedPane tabbedPane = (TabbedPane)component;
            tabbedPane.addStateChangeListener(this);

            // bridges for the pane's scroll buttons

            leftButton = new ButtonBridge();
            configureChildBridge(leftButton, tabbedPane.getPreviousButton(),
                                 AttributeNames.BUTTON, LEFT_BUTTON_CLASS);

            rightButton = new ButtonBridge();
            configureChildBridge(rightButton, tabbedPane.getNextButton(),
                                 AttributeNames.BUTTON, RIGHT_BUTTON_CLASS);
        }
    }

    public void unload() {
        // Detaches the state-change listener added in setUiComponent before the superclass
        // unloads.
        TabbedPane tabbedPane = (TabbedPane)getUiComponent();
        tabbedPane.removeStateChangeListener(this);
        super.unload();
    }

    public void init() {

        // Runs before the class switch. With 1 as the old code, the left and right button classes
        // and PANE_PLACEMENT_1_CLASS are removed first. For placement 3, the result is up and down
        // button classes plus PANE_PLACEMENT_3_CLASS.
        super.init();

        // apply the classes of the current placement, starting from placement 1

        switchTabPositionClasses(1,
                ((TabbedPane)getUiComponent()).getPlacement());
    }

    public void attributeSet(AttributeChangeEvent event) {

        String name = event.getName();
        String value = event.getNewValue();

        TabbedPane tabbedPane = (TabbedPane)getUiComponent();

        // Each of these four names is converted and applied directly to the pane.
        if (name == AttributeNames.PADDING) {
            tabbedPane.setPadding(AttributeConverter.toInteger(value));
        } else if (name == AttributeNames.TAB_OVERLAP) {
            tabbedPane.setTabOverlap(AttributeConverter.toInteger(value));
        } else if (name == AttributeNames.PLACEMENT) {
            tabbedPane.setPlacement(
                AttributeConverter.toIntFromEnum(value,
                    AttributeNames.PLACEMENT_NAMES, POSITION_VALUES));
        } else if (name == AttributeNames.OVERFLOW_MODE) {
            tabbedPane.setOverflowMode(
                AttributeConverter.toIntFromEnum(value,
                    AttributeNames.OVERFLOW_MODE_NAMES, ALIGNMENT_VALUES));
        } else {
            super.attributeSet(event);
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        String name = evt.getPropertyName();
        if (name.equals(AttributeNames.PLACEMENT)) {
            Integer position = (Integer) evt.getNewValue();
            // Both values must be Integer codes; a null old value fails on unboxing.
            int oldPosition = ((Integer) evt.getOldValue()).intValue();
            switchTabPositionClasses(oldPosition, position.intValue());
        }
    }

    private void switchTabPositionClasses(int oldPosition, int newPosition) {

        Element element = getElement();
        String classes = element.getAttribute(AttributeNames.CLASS);
        String leftButtonClasses = leftButton.getElement().getAttribute(AttributeNames.CLASS);
        String rightButtonClasses = rightButton.getElement().getAttribute(AttributeNames.CLASS);

        // placements 1 and 2 use the left/right button classes, the others up/down
        if (oldPosition == 1 || oldPosition == 2) {
            // Any old code other than 1 or 2, even one outside 1 to 4, takes the up/down branch
            // for the buttons. The pane's own class below changes only for codes 1 to 4.
            leftButtonClasses = PanelBridge.removeClassName(leftButtonClasses, LEFT_BUTTON_CLASS);
            rightButtonClasses = PanelBridge.removeClassName(rightButtonClasses, RIGHT_BUTTON_CLASS);
        } else {
            leftButtonClasses = PanelBridge.removeClassName(leftButtonClasses, UP_BUTTON_CLASS);
            rightButtonClasses = PanelBridge.removeClassName(rightButtonClasses, DOWN_BUTTON_CLASS);
        }

        if (oldPosition == 1) {
            classes = PanelBridge.removeClassName(classes, AttributeNames.PANE_PLACEMENT_1_CLASS);
        } else if (oldPosition == 2) {
            classes = PanelBridge.removeClassName(classes, AttributeNames.PANE_PLACEMENT_2_CLASS);
        } else if (oldPosition == 4) {
            classes = PanelBridge.removeClassName(classes, AttributeNames.PANE_PLACEMENT_4_CLASS);
        } else if (oldPosition == 3) {
            classes = PanelBridge.removeClassName(classes, AttributeNames.PANE_PLACEMENT_3_CLASS);
        }


        // For new code 2, the buttons get LEFT_BUTTON_CLASS and RIGHT_BUTTON_CLASS in front; for
        // code 4 they get UP_BUTTON_CLASS and DOWN_BUTTON_CLASS.
        if (newPosition == 1 || newPosition == 2) {
            leftButtonClasses = PanelBridge.prependClassName(leftButtonClasses, LEFT_BUTTON_CLASS);
            rightButtonClasses = PanelBridge.prependClassName(rightButtonClasses, RIGHT_BUTTON_CLASS);
        } else {
            leftButtonClasses = PanelBridge.prependClassName(leftButtonClasses, UP_BUTTON_CLASS);
            rightButtonClasses = PanelBridge.prependClassName(rightButtonClasses, DOWN_BUTTON_CLASS);
        }

        if (newPosition == 1) {
            classes = PanelBridge.prependClassName(classes, AttributeNames.PANE_PLACEMENT_1_CLASS);
        } else if (newPosition == 2) {
            classes = PanelBridge.prependClassName(classes, AttributeNames.PANE_PLACEMENT_2_CLASS);
        } else if (newPosition == 4) {
            classes = PanelBridge.prependClassName(classes, AttributeNames.PANE_PLACEMENT_4_CLASS);
        } else if (newPosition == 3) {
            classes = PanelBridge.prependClassName(classes, AttributeNames.PANE_PLACEMENT_3_CLASS);
        }

        // update the classes under the DOM synchronization lock

        synchronized (getUiDocument().getDomSynchronizationObject()) {
            // All three writes happen while holding one lock object, so code that also locks it
            // cannot run between them.
            element.setAttribute(AttributeNames.CLASS, classes);
            leftButton.getElement().setAttribute(AttributeNames.CLASS, leftButtonClasses);
            rightButton.getElement().setAttribute(AttributeNames.CLASS, rightButtonClasses);
        }
    }

    // only tab children are removed from the pane here

    public void onChildRemoved(StructureChangeEvent event) {
        // Events of type 1 return at once and skip afterChildRemoved as well.
        if (event.getType() == 1) return;
        TabbedPane tabbedPane = (TabbedPane)getUiComponent();
        Element child = (Element)event.getChange();
        AbstractTagImpl handler = getUiContentHandler().getHandlerForElement(child);
        // Only elements handled by a TabBridge have their card removed from the pane, while every
        // other removal still reaches afterChildRemoved.
        if (handler instanceof TabBridge) {
            tabbedPane.removeTab((TabCard) ((TabBridge) handler).getUiComponent());
        }
        afterChildRemoved(event);
    }

    public void componentBridgeAdded(StructureChangeEvent event, AwtComponentBridge bridge) {
        int index = event.getIndex();
        Container child = bridge.getUiComponent();
        // Children that are not a TabCard are ignored here, and tab cards go in at the event's
        // index.
        if (! (child instanceof TabCard)) return;
        TabbedPane tabbedPane = (TabbedPane)getUiComponent();
        tabbedPane.addTab((TabCard)child, index);
    }

}
