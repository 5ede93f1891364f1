/*
 * Bridges one XML UI element to a ClientComponent panel, keeping the element's attributes and the
 * component's state in step. It creates the component with a left-aligned oriented flow layout and
 * registers itself on it for state, mouse, key, drop, context-menu and active-focus callbacks.
 * Those callbacks become ClientEvents fired on the element. Attribute changes arrive in
 * attributeSet and onAttributeRemoved, which map each name to a setter on the component or its
 * border helper and pass unknown names to the superclass. Layout bridges swap the component's
 * layout manager, saving the original for restore, and child bridges are tracked so unload
 * releases them. Names are compared with ==, so event names must be the same interned instances as
 * the constants.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientContext;
import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.xal.layoutpane.BorderPaneBridge;
import com.obnonor.client.bridges.xal.layoutpane.GridPaneBridge;
import com.obnonor.client.stylesheet.StylesheetListener;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.xal.ContainerBridge;
import com.obnonor.client.tags.xal.LayoutBridge;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

import lombok.SneakyThrows;

import unnamed.BaseMenu;
import unnamed.BorderPainter;
import unnamed.ActiveFocusListener;
import unnamed.ClientComponent;
import unnamed.ContextMenuListener;
import unnamed.DragDropListener;
import unnamed.FocusChangeEvent;
import unnamed.OrientedFlowLayout;
import unnamed.RichLabel;
import unnamed.StateListener;

/**
 * Implements several listener interfaces so that one instance can be registered on its own
 * component and on its popup menu; setUiComponent and the POPUP attribute branch register this
 * same object for each role, and unload removes it again.
 */
public class PanelBridge extends ContainerBridge implements StylesheetListener, StateListener, ContextMenuListener, DragDropListener, XalTokens, ActiveFocusListener, ComponentListener {

    /**
     * Paired by index with titlePositionValues and looked up through toIntFromEnum for
     * TITLE_POSITION, so both arrays must keep the same length and order; for example "belowTop"
     * at index 2 maps to 5.
     */
    private static final String[] titlePositionNames = new String[]{
            "aboveTop".intern(), "top".intern(), "belowTop".intern(), "aboveBottom".intern(), "bottom".intern(), "belowBottom".intern()
    };

    private static final int[] titlePositionValues = new int[]{
            1, 3, 5, 2, 4, 6
    };

    /**
     * Paired by index with titleAlignmentValues for TITLE_ALIGNMENT; "center" at index 1 maps to
     * 1.
     */
    private static final String[] titleAlignmentNames = new String[]{
            "left".intern(), "center".intern(), "right".intern()
    };

    private static final int[] titleAlignmentValues = new int[]{
            0, 1, 2
    };

    /**
     * Shared by the caption and body font-weight branches in both directions: attributeSet maps
     * "bold" to 1 and "normal" to 0, and onAttributeRemoved passes -1 instead.
     */
    public static final String[] FONT_WEIGHT_NAMES = new String[]{
            "bold", "normal"
    };

    public static final int[] FONT_WEIGHT_VALUES = new int[]{
            1, 0
    };

    /**
     * Both "italic" and "oblique" map to 1 in FONT_STYLE_VALUES, so the two names give the same
     * italic mode.
     */
    public static final String[] FONT_STYLE_NAMES = new String[]{
            "normal", "italic", "oblique"
    };

    public static final int[] FONT_STYLE_VALUES = new int[]{
            0, 1, 1
    };

    /**
     * Index-paired with TEXT_DECORATION_VALUES; "overline" at index 2 maps to 2, and removal of
     * the attribute passes -1.
     */
    public static final String[] TEXT_DECORATION_NAMES = new String[]{
            "none", "line-through", "overline", "underline"
    };

    public static final int[] TEXT_DECORATION_VALUES = new int[]{
            0, 1, 2, 3
    };

    /**
     * Interned so the identity comparisons in attributeSet and onAttributeRemoved match event
     * names that are the same interned strings.
     */
    private static final String dropShadowOffsetAttr = "dropShadowOffset".intern();
    private static final String dropShadowColorAttr = "dropShadowColor".intern();
    /**
     * Written back as TRUE when this component's popup menu is shown and removed when it is
     * hidden; setting it from the document calls applyFocus on the component.
     */
    private static final String popupVisibleAttr = "popupVisible".intern();

    /**
     * Created lazily by configureChildBridge and null until the first child is configured; unload
     * walks it to unload each child with this bridge.
     */
    private Vector childBridges = null;

    /**
     * Casts the session to ClientSessionImpl, so this only works when the session is that
     * implementation; any other type raises ClassCastException.
     */
    protected final ClientContext getApplicationContext() {
        return ((ClientSessionImpl)getSession()).getClientContext();
    }

    /**
     * The flow layout installed here is what setLayoutBridge saves when the first layout bridge
     * arrives and restores when it is removed.
     */
    protected void createUiComponent() {
        ClientComponent p = new ClientComponent(getApplicationContext());
        p.setLayout(new OrientedFlowLayout(FlowLayout.LEFT));
        setUiComponent(p);
    }

    /**
     * Reached only after the POPUP branch of attributeSet has added this bridge as a component
     * listener on the menu; a hidden menu whose invoker is another component is ignored.
     */
    public void componentHidden(ComponentEvent event) {
        Object o = event.getSource();
        if (o instanceof BaseMenu) {
            BaseMenu m = (BaseMenu)o;
            if (m.getInvoker() == getUiComponent()) {
                writeBackRemoveAttribute(PanelBridge.popupVisibleAttr);
            }
        }
    }

    public void componentMoved(ComponentEvent event) {
    }

    public void componentResized(ComponentEvent event) {
    }

    /**
     * Counterpart of componentHidden: only a BaseMenu whose invoker is this bridge's component
     * sets popupVisible to TRUE on the element.
     */
    public void componentShown(ComponentEvent event) {
        // a component has a popup which went visible
        Object o = event.getSource();
        if (o instanceof BaseMenu) {
            BaseMenu m = (BaseMenu)o;
            if (m.getInvoker() == getUiComponent()) {
                writeBackAttribute(popupVisibleAttr, TRUE);
            }
        }
    }

    /**
     * Only the first call has any effect; later calls are ignored, so the listeners are never
     * registered twice on one component.
     */
    public void setUiComponent(ClientComponent newUiComponent) {
        if (getUiComponent() == null) {
            super.setUiComponent(newUiComponent);
            newUiComponent.addStateListener(this);
            newUiComponent.addMouseListener(this);
            newUiComponent.addMouseMotionListener(this);
            // The component's own key listener is removed and re-added after this bridge, so the
            // bridge is registered ahead of it in the key listener list.
            newUiComponent.removeKeyListener(newUiComponent);
            newUiComponent.addKeyListener(this);
            newUiComponent.addKeyListener(newUiComponent);
            newUiComponent.addDropListener(this);
            newUiComponent.addContextMenuListener(this);
            newUiComponent.addActiveFocusListener(this);
        }
    }

    /**
     * Undoes the registrations from setUiComponent and the POPUP branch, clears the component's
     * children, and only then unloads the superclass state. Child bridges follow, and the
     * stylesheet listener is dropped last; the component must already have been set, since it is
     * cast and used without a null check.
     */
    public void unload() {
        ClientComponent uiComponent = (ClientComponent)getUiComponent();
        uiComponent.removeStateListener(this);
        uiComponent.removeMouseListener(this);
        uiComponent.removeMouseMotionListener(this);
        uiComponent.removeKeyListener(this);
        uiComponent.removeDropListener(this);
        uiComponent.removeContextMenuListener(this);
        uiComponent.removeActiveFocusListener(this);
        // A focus handler exists only once POPUP has been set; the bridge was added to it as a
        // component listener there.
        if(uiComponent.getFocusHandler() != null)
            uiComponent.getFocusHandler().removeComponentListener(this);
        uiComponent.removeAllChildren();
        super.unload();
        // unload child bridges as well
        if (childBridges != null){
	        // Each entry was added by configureChildBridge, so the cast to PanelBridge holds for
	        // every element.
	        for (int i=0; i<childBridges.size();i++){
	            ((PanelBridge)childBridges.elementAt(i)).unload();
	        }
        }
        ((ClientSessionImpl)getSession()).getStylesheetManager().removeListener(this);
    }


    /**
     * Holds the layout manager that was active before any layout bridge was attached; it is
     * written only while getLayoutBridge() is still null.
     */
    private LayoutManager savedLayoutManager = null;
    /**
     * Trace: the panel starts with its flow layout; adding a grid bridge finds no current bridge,
     * saves the flow layout and installs the grid manager; adding another bridge keeps the saved
     * flow layout; removing sets the flow layout back. The field update on the last line must come
     * after the null check, or the first add would already see a bridge and never save anything.
     */
    protected void setLayoutBridge(LayoutBridge newLayoutBridge,
            ClientComponent target) {
        // Null means the bridge's own component; both structure callbacks below always pass null.
        if (target == null) {
            target = (ClientComponent)getUiComponent();
        }
        
        if (newLayoutBridge == null) {
            // restore the saved layout manager
            target.setLayout(savedLayoutManager);
        } else {
            // save current layout manager, only when it was not reset yet
            if (getLayoutBridge() == null) {
                savedLayoutManager = target.getLayout();
            }
            // set new layout
            target.setLayout(newLayoutBridge.getLayoutManager());
        }
        // Layout change notification is sent only when there are children to relayout.
        if (target.getComponentCount() > 0) {
            target.notifyLayoutChanged();
        }
        
        setLayoutBridge(newLayoutBridge);
    }

    /**
     * Called when a layout child element is added; delegates with the bridge's own component as
     * target.
     */
    public void layoutBridgeAdded(StructureChangeEvent event,
            LayoutBridge newLayoutBridge) {
        setLayoutBridge(newLayoutBridge, null);
    }

    /**
     * Called when a layout child element is removed; passing null restores the saved layout
     * manager.
     */
    public void layoutBridgeRemoved(StructureChangeEvent event,
            LayoutBridge removedLayoutBridge) {
        setLayoutBridge(null, null);
    }

    // listen to focus changes

    public void activeLost(FocusChangeEvent e) {
        // No focus events are fired while the UI content is still being parsed.
        if(getUiContentHandler().isParsing())
            return;
        if (!getUiComponent().isDisplayable()) { // component is not displayed
            return;
        }

        // The event carries oppositeId when one is found, oppositeSubcomponent when an input event
        // caused the change, and active set to FALSE.
        ClientEvent clientEvent = new ClientEvent(getElement());

        // find id of opposite component by traversing up the parent hierarchy of opposite
        Component opposite = e.getOppositeComponent();
        String id = findComponentId(opposite);
        if (id != null) {
            clientEvent.setParameter("oppositeId", id);
        }

        // describe the subcomponent the input event came from
        EventObject ev = e.getInputEvent();
        // Without an input event, for example when focus moves programmatically, no
        // oppositeSubcomponent parameter is added.
        if(ev != null)
            clientEvent.setParameter("oppositeSubcomponent", findSubcomponentId(opposite, ev.getSource()));

        clientEvent.setParameter("active", FALSE);
        fireEvent(ON_ACTIVE_LOST, clientEvent);
    }

    /**
     * Unlike activeLost there is no displayability check and no oppositeSubcomponent parameter;
     * the event carries only oppositeId and active set to TRUE.
     */
    public void activeGained(FocusChangeEvent e) {
        if(getUiContentHandler().isParsing())
            return;

        ClientEvent clientEvent = new ClientEvent(getElement());

        // find id of opposite component by traversing up the parent hierarchy of opposite
        String id = findComponentId(e.getOppositeComponent());
        if(id != null) {
            clientEvent.setParameter("oppositeId", id);
        }

        clientEvent.setParameter("active", TRUE);
        fireEvent(ON_ACTIVE_GAINED, clientEvent);
    }

    /**
     * Returns whether the focus loss may proceed. During parsing it always allows. Otherwise it
     * builds an event with oppositeId, a cause token, oppositeSubcomponent and every parameter of
     * a client event derived from the key or mouse input, then fires ON_BEFORE_ACTIVE_LOST.
     */
    public boolean beforeActiveFocusLost(FocusChangeEvent e) {
        if(getUiContentHandler().isParsing())
            return true;

        ClientEvent clientEvent = new ClientEvent(getElement());

        // find id of opposite component by traversing up the parent hierarchy of opposite
        Component opposite = e.getOppositeComponent();
        String id = findComponentId(opposite);
        if (id != null) {
            clientEvent.setParameter("oppositeId", id);
        }

        InputEvent inputEvent = e.getInputEvent();
        ClientEvent realEvent = null;

        // Key events map KEY_PRESSED to ON_KEY_DOWN, KEY_RELEASED to ON_KEY_UP and KEY_TYPED to
        // ON_KEY_PRESS; among mouse events only MOUSE_PRESSED sets a cause, so other mouse events
        // leave it unset.
        if(inputEvent instanceof KeyEvent) {
            realEvent = createClientEventFromKeyEvent((KeyEvent)inputEvent);
            // record which input caused the focus loss
            if (inputEvent.getID() == KeyEvent.KEY_PRESSED) {
                clientEvent.setParameter("cause", XalTokens.ON_KEY_DOWN);
            } else if (inputEvent.getID() == KeyEvent.KEY_RELEASED) {
                clientEvent.setParameter("cause", XalTokens.ON_KEY_UP);
            } else if (inputEvent.getID() == KeyEvent.KEY_TYPED) {
                clientEvent.setParameter("cause", XalTokens.ON_KEY_PRESS);
            }
            
        } else if (inputEvent instanceof MouseEvent) {
            realEvent = createClientEventFromMouseEvent((MouseEvent)inputEvent);
            if (inputEvent.getID() == MouseEvent.MOUSE_PRESSED) {
                clientEvent.setParameter("cause", XalTokens.ON_MOUSE_DOWN);
            }
        }
        
        if (inputEvent != null)
            clientEvent.setParameter("oppositeSubcomponent", findSubcomponentId(opposite, inputEvent.getSource()));

        if(realEvent != null) {
            // Copies every parameter of the derived key or mouse event into the focus event, so
            // handlers see input details such as keys or coordinates alongside the focus data.
            for(Enumeration e2 = realEvent.getParameterNames(); e2.hasMoreElements(); ) {
                String name = (String)e2.nextElement();
                clientEvent.setParameter(name, realEvent.getParameter(name));
            }
        }

        // a handler returning false vetoes the focus loss
        Object res = fireEvent(ON_BEFORE_ACTIVE_LOST, clientEvent);
        // Only a Boolean false result vetoes; null or any other return value lets focus go. On
        // veto the input event is consumed so the key or click that caused the move goes no
        // further.
        if(res instanceof Boolean && ((Boolean)res).booleanValue() == false) {
            if(inputEvent != null)
                inputEvent.consume();
            return false;
        } else {
            return true;
        }
    }

    public void activeFocusLost(FocusChangeEvent e) {
    }

    public void activeFocusGained(FocusChangeEvent e) {
    }

    /**
     * Walks up from the opposite component through logical parents until it finds a peer whose
     * handler's element belongs to the UI document, and returns that element's ID attribute.
     * Elements from other documents are skipped. The first matching element ends the search even
     * if it has no id; reaching a null parent returns null.
     */
    private String findComponentId(Component opposite) {
        if (opposite == null) {
            return null;
        }

        AbstractTagImpl nd = getUiContentHandler().getHandlerForPeer(opposite);
        if (nd != null) {
            Element e = nd.getElement();
            if(e.getOwnerDocument() == getSession().getDocumentRegistry().getUiDocument()) {
                return e.getAttribute(ID);
            }
        }
        return findComponentId(ClientComponent.getLogicalParentOf(opposite));
    }

    /**
     * Returns an empty string when the opposite component is null or not a ClientComponent;
     * otherwise it lets that component format the event source.
     */
    private String findSubcomponentId(Component opposite, Object source) {
        String ret = "";
        if (opposite != null) {
            if (opposite instanceof ClientComponent) {
                ret = ((ClientComponent)opposite).formatValue(source);
            }
        }
        return ret;
    }

    /**
     * The edit happens under the DOM synchronization lock, with this bridge's structure listener
     * detached so its own text change does not call back into it. Null removes only the first
     * String child found; any other value replaces or sets the first text child.
     */
    protected void writeBackText(String text) {
        synchronized(getUiDocument().getDomSynchronizationObject()) {
            Element e = getElement();
            e.removeStructureChangeListener(this);

            if (text == null) {
                for (int i=0; i < e.getChildCount(); i++) {
                    if (e.getChildAt(i) instanceof String) {
                        e.removeChildAt(i);
                        break;
                    }
                }
            } else {
                e.setFirstTextChild(text);
            }
            e.addStructureChangeListener(this);
        }
    }

    /**
     * Called for the BACKGROUND attribute; converts the value to a paint object using the session
     * for resolution.
     */
    protected Object loadPattern(String value){
        return XalAttributeConverter.toBackgroundColor(value, (ClientSessionImpl)getSession());
    }


    /**
     * Lombok's SneakyThrows lets checked exceptions from the converters leave this method without
     * a throws clause. Each attribute name selects one branch; any name not matched here,
     * including FOCUSED with a false value, falls through to super.attributeSet.
     */
    @SneakyThrows
    public void attributeSet(AttributeChangeEvent event) {
        String attributeName  = event.getName();
        String attributeValue = event.getNewValue();
        ClientComponent uc = (ClientComponent)getUiComponent();
        // Only the four geometry attributes are redirected to the component returned by
        // RichLabel.getSizedComponent; every other attribute stays on the panel's own component.
        if (attributeName == X || attributeName == Y || attributeName == WIDTH || attributeName == HEIGHT)
            uc = (ClientComponent)RichLabel.getSizedComponent(uc);
        // Suffix picks the mode: "em" gives 1, "ex" gives 2, "%" gives 3 through
        // toPercentageMeasure, anything else is an absolute position. For "1.5em" the last two
        // characters are cut, leaving "1.5", so setXBinding(1.5, 1) is called. An absolute value
        // resets the binding and moves the component, keeping its current y.
        if (attributeName == X) {
            if (attributeValue.endsWith("em")){
                uc.setXBinding(AttributeConverter.toFloat(attributeValue.substring(0,attributeValue.length()-2)),1);
            } else if (attributeValue.endsWith("ex")){
                uc.setXBinding(AttributeConverter.toFloat(attributeValue.substring(0,attributeValue.length()-2)),2);
            } else if (attributeValue.endsWith("%")){
                uc.setXBinding(XalAttributeConverter.toPercentageMeasure(attributeValue),3);
            } else {
                uc.resetXBinding();
                uc.setLocation(XalAttributeConverter.toMeasure(attributeValue), uc.getBounds().y);
            }

        }else if (attributeName == Y) {
            if (attributeValue.endsWith("em")){
                uc.setYBinding(AttributeConverter.toFloat(attributeValue.substring(0,attributeValue.length()-2)),1);
            } else if (attributeValue.endsWith("ex")){
                uc.setYBinding(AttributeConverter.toFloat(attributeValue.substring(0,attributeValue.length()-2)),2);
            } else if (attributeValue.endsWith("%")) {
                uc.setYBinding(XalAttributeConverter.toPercentageMeasure(attributeValue),3);
            } else {
                uc.resetYBinding();
                // Keeps the current x so only the vertical position changes.
                uc.setLocation(uc.getBounds().x,XalAttributeConverter.toMeasure(attributeValue));
            }

        }else if (attributeName == WIDTH) {
            if (attributeValue.endsWith("em")){
                uc.setWidthRatio(AttributeConverter.toFloat(attributeValue.substring(0,attributeValue.length()-2)),1);
            } else if (attributeValue.endsWith("ex")){
                uc.setWidthRatio(AttributeConverter.toFloat(attributeValue.substring(0,attributeValue.length()-2)),2);
            } else if (attributeValue.endsWith("%")){
                uc.setWidthRatio(XalAttributeConverter.toPercentageMeasure(attributeValue),3);
            }else {
                uc.setFixedWidth(XalAttributeConverter.toMeasure(attributeValue));
            }

        } else if (attributeName == HEIGHT) {
        	if (attributeValue.endsWith("em")){
                uc.setHeightRatio(AttributeConverter.toFloat(attributeValue.substring(0,attributeValue.length()-2)),1);
            } else if (attributeValue.endsWith("ex")){
                uc.setHeightRatio(AttributeConverter.toFloat(attributeValue.substring(0,attributeValue.length()-2)),2);
            } else if (attributeValue.endsWith("%")){
                uc.setHeightRatio(XalAttributeConverter.toPercentageMeasure(attributeValue),3);
            } else {
                uc.setFixedHeight(XalAttributeConverter.toMeasure(attributeValue));
            }

        } else if (attributeName == BORDER_WIDTH) {
            // Border width sets the helper's margins, while MARGIN below sets its widths and
            // BORDER_CORNER its paddings; removal restores the matching BorderPainter defaults.
            uc.getBorderHelper().setMargins(XalAttributeConverter.toBoundingMeasures(attributeValue));

        } else if (attributeName == BORDER_STYLE) {
            // The value is split into up to four names valid for BorderPainter.styleNames, and
            // each is mapped through the parallel styleCodes table. Positions not supplied keep
            // the array's default 0.
            String[] outining = BorderPainter.styleNames;
            String[] inputs = XalAttributeConverter.toBoundingValues(attributeValue, outining);
            final short[] styles = new short[4];
            for(int iii=0; iii<inputs.length; iii++)
                styles[iii] = (short)AttributeConverter.toIntFromEnum(inputs[iii], outining, BorderPainter.styleCodes);
            uc.getBorderHelper().setStyles(styles);

        } else if (attributeName == BORDER_COLOR) {
            uc.getBorderHelper().setColors(XalAttributeConverter.getBorderColors(attributeValue));

        } else if (attributeName == BORDER_CORNER) {
            uc.getBorderHelper().setPaddings(XalAttributeConverter.toBoundingMeasures(attributeValue));

        } else if (attributeName == CAPTION) {
            uc.getBorderHelper().setText(attributeValue);

        } else if (attributeName == CAPTION_COLOR) {
            uc.getBorderHelper().setTextColor(XalAttributeConverter.toColor(attributeValue));

        } else if (attributeName == CAPTION_FONT_FAMILY) {
            uc.getBorderHelper().setFontFamily(attributeValue);

        } else if (attributeName == CAPTION_FONT_WEIGHT) {
            uc.getBorderHelper().setBold(AttributeConverter.toIntFromEnum(attributeValue, FONT_WEIGHT_NAMES, FONT_WEIGHT_VALUES));

        } else if (attributeName == CAPTION_FONT_STYLE) {
            uc.getBorderHelper().setItalic(AttributeConverter.toIntFromEnum(attributeValue, FONT_STYLE_NAMES, FONT_STYLE_VALUES));

        } else if (attributeName == CAPTION_FONT_SIZE) {
            if(attributeValue.endsWith("em") || attributeValue.endsWith("ex") || attributeValue.endsWith("%")) {
                // relative caption font sizes are ignored
            } else {
                uc.getBorderHelper().setFontSize(XalAttributeConverter.toFontMeasure(attributeValue));
            }
        } else if (attributeName == TITLE_POSITION) {
            // Uses the title position table; for example "aboveBottom" at index 3 becomes vertical
            // alignment 2.
            uc.getBorderHelper().setVerticalAlign((short)AttributeConverter.toIntFromEnum(attributeValue, PanelBridge.titlePositionNames, PanelBridge.titlePositionValues));

        } else if (attributeName == TITLE_ALIGNMENT) {
            uc.getBorderHelper().setHorizontalAlign((short)AttributeConverter.toIntFromEnum(attributeValue, PanelBridge.titleAlignmentNames, PanelBridge.titleAlignmentValues));

        } else if (attributeName == TAB_ORDER) {
            // The value "none" maps to -99; anything else must parse as an integer.
            if (NONE.equals(attributeValue))
                uc.setPrimaryIndex(-99);
            else
                uc.setPrimaryIndex(AttributeConverter.toInteger(attributeValue));

        } else if (attributeName == BACKGROUND) {
            uc.setBackgroundPaint(loadPattern(attributeValue));

        } else if (attributeName == MARGIN) {
            uc.getBorderHelper().setWidths(XalAttributeConverter.toBoundingMeasures(attributeValue));

        } else if (attributeName == FONT_NAME) {
            uc.setFontFamily(attributeValue);

        } else if (attributeName == FONT_SIZE) {
            if (attributeValue.endsWith("em")){
                uc.setFontSizeRatio(AttributeConverter.toFloat(attributeValue.substring(0,attributeValue.length()-2)),1);
            } else if (attributeValue.endsWith("ex")){
                uc.setFontSizeRatio(AttributeConverter.toFloat(attributeValue.substring(0,attributeValue.length()-2)),2);
            } else if (attributeValue.endsWith("%")){
                uc.setFontSizeRatio(XalAttributeConverter.toPercentageMeasure(attributeValue),3);
            } else {
                uc.setFontSizePx(XalAttributeConverter.toFontMeasure(attributeValue));
            }

        } else if (attributeName == FONT_ANTI_ALIAS) {
            // The tri-state result depends on whether the value is TRUE, FALSE or something else,
            // and is passed to setTextAlignMode.
            uc.setTextAlignMode(XalAttributeConverter.toTriState(attributeValue, TRUE, FALSE));

        } else if (attributeName == FONT_WEIGHT) {
            uc.setFontBoldMode(AttributeConverter.toIntFromEnum(attributeValue, FONT_WEIGHT_NAMES, FONT_WEIGHT_VALUES));

        } else if (attributeName == FONT_STYLE) {
            uc.setFontItalicMode(AttributeConverter.toIntFromEnum(attributeValue, FONT_STYLE_NAMES, FONT_STYLE_VALUES));

        } else if (attributeName == TEXT_DECORATION) {
            uc.setDecorationMode(AttributeConverter.toIntFromEnum(attributeValue, TEXT_DECORATION_NAMES, TEXT_DECORATION_VALUES));

        } else if (attributeName == IGNORE_EVENTS) {
            uc.setMouseEventsDisabled(AttributeConverter.toBoolean(attributeValue));


        } else if (attributeName == BACKGROUND_IMAGE) {
            uc.setBackgroundTiler(loadImage(attributeValue));

        } else if (attributeName == FOREGROUND_DISABLED) {
            uc.setOwnBackground(XalAttributeConverter.toColor(attributeValue));

        } else if (attributeName == DRAGGABLE) {
            uc.setDragEnabled(AttributeConverter.toBoolean(attributeValue));

         } else if (attributeName == DROPPABLE) {
            uc.setSelectable(AttributeConverter.toBoolean(attributeValue));

         } else if (attributeName == EXTERNALLY_DROPPABLE) {
            uc.setDropTargetEnabled(AttributeConverter.toBoolean(attributeValue));

         } else if (attributeName == TOOLTIP) {
            // A value starting with "#" is resolved through the session to a BaseMenu and becomes
            // the context menu; any other value is set as the CSS class. The menu class is looked
            // up once and cached in popupClass.
            if(attributeValue.startsWith("#")) {
                 uc.setContextMenu((BaseMenu)AttributeConverter.toComponent(attributeValue, getSession(), 
                         popupClass != null ? popupClass : (popupClass=classForName("unnamed.BaseMenu")), "popup"));
            } else {
                 uc.setCssClass(attributeValue);
            }
         } else if (attributeName == TOOLTIP_FORMAT) {
                 // "richtext" maps to 1 and "nonrichtext" to -1 through the tooltip format tables.
                 uc.setLayerIndex(AttributeConverter.toIntFromEnum(attributeValue,
                         PanelBridge.tooltipFormatNames, PanelBridge.TOOLTIP_FORMAT_VALUES));
         } else if (attributeName == DYNAMIC_TOOLTIP) {
                 uc.setTabIndex(XalAttributeConverter.toTriState(attributeValue, TRUE, FALSE));
         } else if (attributeName == POPUP) {
            // The bridge is detached from the previous popup before the new one is installed. It
            // is then added as a component listener on the new menu, so its show and hide events
            // reach componentShown and componentHidden and write popupVisible back.
            BaseMenu m = (BaseMenu)AttributeConverter.toComponent(attributeValue, getSession(), popupClass != null ? popupClass : (popupClass=classForName("unnamed.BaseMenu")), "popup");
            if (uc.getFocusHandler() != null)
                uc.getFocusHandler().removeComponentListener(this); // detach from the previous popup
            uc.setFocusHandler(m);
            m.addComponentListener(this);

         } else if (attributeName == FOCUSED && AttributeConverter.toBoolean(attributeValue)) {
            // Only a true value requests focus; false does not match this branch and reaches the
            // superclass.
            uc.requestFocus();
         } else if (attributeName == FOCUSABLE) {
            uc.setFocusable(AttributeConverter.toBoolean(attributeValue));

        } else if (attributeName == PROTECTED) {
            uc.setFocusLocked(AttributeConverter.toBoolean(attributeValue));

        } else if (attributeName == READONLY) {
            uc.setFocusBlocked(AttributeConverter.toBoolean(attributeValue));

        } else if (attributeName == popupVisibleAttr) {
            // Receives the value that componentShown and componentHidden write back.
            uc.applyFocus(AttributeConverter.toBoolean(attributeValue));

        } else if (attributeName == INPUT_LOCALE) {
            uc.setLocaleKey(attributeValue);

        } else if (attributeName == INPUT_CHARSETS) {
            uc.setResourceKey(attributeValue);

        } else if (attributeName == ACCESSIBLE_NAME) {
            uc.applyAccessibleName(attributeValue);

        } else if (attributeName == ACCESSIBLE_DESCRIPTION) {
            uc.applyAccessibleDescription(attributeValue);

        } else if (attributeName == "allowsVisualEditing") {
            uc.propagateRenderFlags(XalAttributeConverter.toTriState(attributeValue, TRUE, FALSE));

        } else if (attributeName == dropShadowOffsetAttr){
        	// A negative measured offset raises AttributeConversionException with the expected
        	// type "unsigned int"; zero and positive values are applied.
        	int value = XalAttributeConverter.toMeasure(attributeValue);
                if(value < 0)
                    throw new AttributeConversionException(attributeValue, "unsigned int", null);
                uc.getBorderHelper().setShadowOffset(value);

        } else if (attributeName == dropShadowColorAttr){
        	uc.getBorderHelper().setFillColor(XalAttributeConverter.toColor(attributeValue));
        } else if (attributeName == BORDER_POSITION){
        	// get parent's handler, if exists check its constrint and adjust it
            Element parent = getElement().getParent();
            // The constraint is applied only when the parent element's handler is a
            // BorderPaneBridge and returns a non-null constraint for this child.
            if(parent!=null){
	            AbstractTagImpl parentHandler = getPluginDocumentHandler().getHandlerForElement(parent);
	            if (parentHandler != null && parentHandler instanceof BorderPaneBridge){
	            	Object newConstraint = ((BorderPaneBridge)parentHandler).getConstraintForChild(this);
	                if (newConstraint != null){
	                    uc.applyLayoutConstraint(newConstraint);
	                }
	            }
            }
        } else if ( attributeName == COLUMN_SPAN || // for the grid layout
        		attributeName == ROW_SPAN ||
        		attributeName == VALIGN ||
        		attributeName == HALIGN ||
        		attributeName == V_GRAB_SPACE ||
        		attributeName == H_GRAB_SPACE 
        		){
        	// get parent's handler, if exists check its constrint and adjust it
        	Element parent = getElement().getParent();
            // Any of the grid attributes makes a GridPaneBridge parent recompute this child's
            // hints, which are applied even when null.
            if(parent!=null){
	            AbstractTagImpl parentHandler = getPluginDocumentHandler().getHandlerForElement(parent);
	            if (parentHandler != null && parentHandler instanceof GridPaneBridge){
	            	Object newHints = ((GridPaneBridge)parentHandler).getConstraintForChild(this);
	                uc.applyLayoutHint(newHints);
	            }
            }
        } else {
            super.attributeSet(event);
        }
    }

    /**
     * Runs before the attribute is stored; a BORDER_POSITION value that
     * childElementOfParentHasValue reports as taken is rejected with IllegalArgumentException, so
     * attributeSet never applies it.
     */
    public void beforeAttributeSet(AttributeChangeEvent event) {
        String attributeName = event.getName();
        if (attributeName == BORDER_POSITION && childElementOfParentHasValue(event)){
            throw new IllegalArgumentException( attributeName + " " + event.getNewValue() +" is already set.");
        } else {
            super.beforeAttributeSet(event);
        }
    }


    /**
     * Puts each removed attribute back to its default: -1 for sizes and modes, null for names and
     * paints, and the BorderPainter defaults for border settings. Names without a branch here,
     * such as X and Y, go to the superclass.
     */
    public void onAttributeRemoved(AttributeChangeEvent event) {
        String attributeName = event.getName();
        ClientComponent uc = (ClientComponent)getUiComponent();

        if (attributeName == WIDTH) {
            uc.setFixedWidth(-1);

        } else if (attributeName == HEIGHT) {
            uc.setFixedHeight(-1);
            
        } else if (attributeName == BORDER_WIDTH) {
            uc.getBorderHelper().setMargins(BorderPainter.defaultMargins);

        } else if (attributeName == BORDER_STYLE) {
            uc.getBorderHelper().setStyles(BorderPainter.defaultStyles);

        } else if (attributeName == BORDER_COLOR) {
            uc.getBorderHelper().setColors(BorderPainter.defaultColors);

        } else if (attributeName == BORDER_CORNER) {
            uc.getBorderHelper().setPaddings(BorderPainter.defaultPaddings);

        } else if (attributeName == BACKGROUND) {
            uc.setBackgroundPaint(null);

        } else if (attributeName == MARGIN) {
            uc.getBorderHelper().setWidths(BorderPainter.defaultWidths);

        } else if (attributeName == FONT_NAME) {
            uc.setFontFamily(null);

        } else if (attributeName == FONT_SIZE) {
            uc.setFontSizePx(-1);

        } else if (attributeName == FONT_WEIGHT) {
            uc.setFontBoldMode(-1);

        } else if (attributeName == FONT_STYLE) {
            uc.setFontItalicMode(-1);

        } else if (attributeName == TEXT_DECORATION) {
            uc.setDecorationMode(-1);

        } else if (attributeName == BACKGROUND_IMAGE) {
            uc.setBackgroundTiler(null);

        } else if (attributeName == XalTokens.TOOLTIP) {
            // Both are cleared because attributeSet stores a TOOLTIP value either as a CSS class
            // or, with a leading "#", as a context menu.
            uc.setCssClass(null);
            uc.setContextMenu(null);
        } else if (attributeName == POPUP) {
            // The listener is removed before the handler is cleared, since afterwards the old menu
            // can no longer be reached.
            if (uc.getFocusHandler() != null)
                uc.getFocusHandler().removeComponentListener(this);
            uc.setFocusHandler(null);

        } else if (attributeName == CAPTION) {
            uc.getBorderHelper().setText(null);

        } else if (attributeName == CAPTION_COLOR) {
            uc.getBorderHelper().setTextColor(null);

        } else if (attributeName == CAPTION_FONT_WEIGHT) {
            uc.getBorderHelper().setBold(-1);

        } else if (attributeName == CAPTION_FONT_STYLE) {
            uc.getBorderHelper().setItalic(-1);

        } else if (attributeName == CAPTION_FONT_SIZE) {
            uc.getBorderHelper().setFontSize(-1);

        } else if (attributeName == INPUT_LOCALE) {
            uc.setLocaleKey(null);

        } else if (attributeName == INPUT_CHARSETS) {
            uc.setResourceKey(null);

        } else if (attributeName == dropShadowOffsetAttr){
            // Offset 0 and the painter's default color match the state before either shadow
            // attribute was set.
            uc.getBorderHelper().setShadowOffset(0);

        } else if (attributeName == dropShadowColorAttr){
            uc.getBorderHelper().setFillColor(BorderPainter.DEFAULT_COLOR);
        } else if(attributeName == CLASSNAME) {
            // Removing the class name only triggers a style refresh.
            refreshStyles();
        } else {
            super.onAttributeRemoved(event);
        }
    }

    /**
     * The fired event carries popupId only when a menu is given and the content handler knows a
     * handler for it.
     */
    public void onContextMenu(Object source, final BaseMenu contextMenu, Object[] ids) {
        ClientEvent clientEvent = new ClientEvent(getElement());
        AbstractTagImpl menuHandler = contextMenu == null ? null : getUiContentHandler().getHandlerForPeer(contextMenu);
        if (menuHandler != null){
            clientEvent.setParameter("popupId", menuHandler.getElement().getAttribute("id"));
        }
        fireEvent(ON_CONTEXT_MENU, clientEvent);
    }

    /**
     * Stores the new flags for styling. Inside an inactive dialog or editor overlay bits 4 and 2
     * are cleared and pushed back to the component: flags 7 become 7 & ~4 = 3, then 3 & ~2 = 1.
     * Styles are refreshed in every case.
     */
    public void stateChanged(ClientComponent src, int newStateFlags) {
        this._styleFlags = newStateFlags;
        // strip state bits 4 and 2 when in an inactive dialog or an editor overlay
        if (src.isInInactiveDialog() || src.isEditorOverlay()) {
            if ((newStateFlags & 4) > 0)
                newStateFlags &= ~4;
            if ((newStateFlags & 2) > 0) {
                newStateFlags &= ~2;
            }
            _styleFlags = newStateFlags;
            src.setStateFlags(newStateFlags);
        }
        
        refreshStyles();
    }

    /**
     * Wraps a name and value into an AttributeChangeEvent and routes it through onAttributeSet as
     * if the element had changed.
     */
    void attributeChanged(Element e, String name, String value) {
            onAttributeSet(new AttributeChangeEvent(e, name, value));
    }

    /**
     * The child's element is created with this element's namespace; the child is recorded in
     * childBridges so unload can unload it too.
     */
    protected void configureChildBridge(PanelBridge childBridge, ClientComponent ret, String localName,
            String stylesheet) {
        childBridge.configureWithExistingComponent(getSession(), ret, localName, stylesheet, getElement().getNamespaceUri());
        if (childBridges == null) {
            childBridges = new Vector();
        }
        childBridges.addElement(childBridge);
    }
    /**
     * Configures an sub-component with an already existsing  ClientComponent
     */
    public void configureWithExistingComponent(ClientSession session,
            ClientComponent ret, String localName,
            String stylesheet, final String namespaceUri) {
        // The session is set first, then a new element is created in the UI document. Its class
        // name is set under the DOM lock before this bridge listens for attribute changes. Setting
        // the component registers the bridge's listeners only if the bridge has none yet, and init
        // runs last once element, component and listener are in place.
        setSession(session);
        Element e = getUiDocument().createElement(localName, namespaceUri);
        if(stylesheet != null) {
            synchronized(getUiDocument().getDomSynchronizationObject()) {
                e.setAttribute(CLASSNAME, stylesheet);
            }
        }
        setElement(e);
        setUiComponent(ret);
        e.addAttributeChangeListener(this);
        init();
    }

    /**
     * A null or empty applied class yields the stylesheet alone; otherwise the stylesheet comes
     * first: ("hover", "base") gives "base,hover".
     */
    public static String prependClassName(String appliedStyleClassName, String stylesheet) {
        if (appliedStyleClassName == null || appliedStyleClassName.equals("")) {
            return stylesheet;
        } else {
            return stylesheet + "," + appliedStyleClassName;
        }
    }

    /**
     * Null gives an empty string, and a name not found leaves the string unchanged. A match at
     * index 0 removes only the name, so ("a", "a") gives "". A later match removes it with the
     * character before it: ("a,b", "b") finds index 2 and gives "a".
     */
    public static String removeClassName(String compoundCss, String removedCss) {
        if(compoundCss == null)
            return "";
        int index = compoundCss.indexOf(removedCss);
        if(index == -1) {
            return compoundCss;
        } else if(index == 0) {
            return compoundCss.substring(removedCss.length());
        } else {
            return compoundCss.substring(0, index - 1) + compoundCss.substring(index + removedCss.length());
        }
    }

    /**
     * Private names paired with the public TOOLTIP_FORMAT_VALUES and used only by the
     * TOOLTIP_FORMAT branch.
     */
    private static final String[] tooltipFormatNames = new String[]{
            "richtext".intern(), "nonrichtext".intern()
    };
    public static final int[] TOOLTIP_FORMAT_VALUES = new int[]{
            1, -1
    };

    // creators
    static Class popupClass = null;

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so callers that
     * fill popupClass need no try block.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
