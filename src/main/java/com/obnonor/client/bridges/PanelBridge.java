/*
 * Keeps a panel element of the UI document and its ClientComponent in step in both directions.
 * Attribute changes arrive in attributeSet and onAttributeRemoved and become calls on the
 * component, mostly its border helper, fonts, colours and focus settings, and names handled
 * nowhere here go to the superclass. In the other direction, the listeners registered in
 * setUiComponent turn focus, context-menu and popup-visibility changes into fired client events or
 * into attributes written back to the element. Bridges created through configureChildBridge are
 * remembered, so unload tears them down along with this one after detaching this bridge's
 * listeners.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientContext;
import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.stylesheet.StylesheetListener;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

import unnamed.AttributeNames;
import unnamed.BorderPainter;
import unnamed.ClientComponent;
import unnamed.ContextMenuListener;
import unnamed.DragDropListener;
import unnamed.FocusChangeEvent;
import unnamed.OrientedFlowLayout;
import unnamed.RichLabel;
import unnamed.StateListener;
import unnamed.ActiveFocusListener;
import unnamed.BaseMenu;

/**
 * Bridge between a panel element and its client component.
 */
public class PanelBridge extends ContainerBridge implements StylesheetListener, StateListener, ContextMenuListener, DragDropListener, AttributeNames, ActiveFocusListener, ComponentListener {

	/**
	 * Names for the border text vertical position; toIntFromEnum pairs each name with the value at
	 * the same index in verticalPositionValues, so "bottom" yields 4 and "belowTop" yields 5.
	 */
	private static final String[] verticalPositionNames = new String[]{
		"aboveTop".intern(),
		"top".intern(),
		"belowTop".intern(),
		"aboveBottom".intern(),
		"bottom".intern(),
		"belowBottom".intern()
	};
	/**
	 * Must keep the length and order of verticalPositionNames; the values are not ascending, so
	 * reordering one array without the other silently remaps positions.
	 */
	private static final int[] verticalPositionValues = new int[]{
		1,
		3,
		5,
		2,
		4,
		6
	};

	/**
	 * Matched by index with horizontalAlignValues, so "center" maps to 1.
	 */
	private static final String[] horizontalAlignNames = new String[]{"left".intern(), "center".intern(), "right".intern()};
	private static final int[]    horizontalAlignValues = new int[]   {0, 1, 2};

	private static final String dropShadowOffsetName = "dropShadowOffset".intern();
	private static final String dropShadowColorName = "dropShadowColor".intern();

	private static final String popupVisibleName = "popupVisible".intern();

	/**
	 * Paired by index with TOOLTIP_FORMAT_VALUES, so "richtext" maps to 1 and "nonrichtext" to -1.
	 */
	private static final String[] tooltipFormatNames = new String[]{"richtext".intern(), "nonrichtext".intern()};
	public static final int[] TOOLTIP_FORMAT_VALUES = new int[]{1, -1};

	/**
	 * Bridges added by configureChildBridge; null until the first is added, and each is unloaded
	 * when this bridge unloads.
	 */
	private Vector childBridges;
	/**
	 * Layout manager the component had before the first layout bridge replaced it; it is put back
	 * when the layout bridge is removed.
	 */
	private LayoutManager savedLayoutManager;
	/**
	 * Cached BaseMenu class shared by all instances, loaded on first use by the CONTEXT_MENU or
	 * FOCUS_HANDLER branches.
	 */
	static Class popupComponentClass;

	public PanelBridge() {
		childBridges = null;
		savedLayoutManager = null;
	}

	protected final ClientContext getApplicationContext()
	{
		return (((ClientSessionImpl)getSession()).getClientContext());
	}
	
	/**
	 * setUiComponent is what hooks the bridge's listeners onto this new component.
	 */
	protected void createUiComponent() {
		ClientComponent clientComponent = new ClientComponent(getApplicationContext());
		clientComponent.setLayout(new OrientedFlowLayout(0));
		setUiComponent(clientComponent);
	}

	/**
	 * Only a menu whose invoker is this panel's component counts; hiding it removes popupVisible
	 * from the element, the reverse of componentShown.
	 */
	public void componentHidden(ComponentEvent componentevent)
	{
		Object obj = componentevent.getSource();
		if(obj instanceof BaseMenu && ((BaseMenu)obj).getInvoker() == getUiComponent())
			writeBackRemoveAttribute(popupVisibleName);
	}

	public void componentMoved(ComponentEvent componentevent)
	{
	}

	public void componentResized(ComponentEvent componentevent)
	{
	}

	/**
	 * Fires for the focus handler menu, which attributeSet subscribes to; showing it writes
	 * popupVisible="true" back to the element.
	 */
	public void componentShown(ComponentEvent componentevent)
	{
		Object obj = componentevent.getSource();
		if(obj instanceof BaseMenu && ((BaseMenu)obj).getInvoker() == getUiComponent())
			writeBackAttribute(popupVisibleName, VALUE_TRUE);
	}

	/**
	 * Works only once: a call while a component is already set does nothing, so listeners are
	 * never registered twice.
	 */
	public void setUiComponent(ClientComponent clientcomponent) {
		if(getUiComponent() == null)
		{
			super.setUiComponent(clientcomponent);
			clientcomponent.addStateListener(this);
			clientcomponent.addMouseListener(this);
			clientcomponent.addMouseMotionListener(this);
			// The component's own key listener is taken off and re-added after the bridge's, so
			// the bridge is registered ahead of it.
			clientcomponent.removeKeyListener(clientcomponent);
			clientcomponent.addKeyListener(this);
			clientcomponent.addKeyListener(clientcomponent);
			clientcomponent.addDropListener(this);
			clientcomponent.addContextMenuListener(this);
			clientcomponent.addActiveFocusListener(this);
		}
	}

	/**
	 * Reverses the registrations of setUiComponent and also unsubscribes from the focus handler
	 * menu before the superclass unload. Child bridges are unloaded after that, and the bridge is
	 * finally removed from the window manager.
	 */
	public void unload() {
		ClientComponent clientcomponent = (ClientComponent)getUiComponent();
		clientcomponent.removeStateListener(this);
		clientcomponent.removeMouseListener(this);
		clientcomponent.removeMouseMotionListener(this);
		clientcomponent.removeKeyListener(this);
		clientcomponent.removeDropListener(this);
		clientcomponent.removeContextMenuListener(this);
		clientcomponent.removeActiveFocusListener(this);
		if(clientcomponent.getFocusHandler() != null)
			clientcomponent.getFocusHandler().removeComponentListener(this);
		clientcomponent.removeAllChildren();
		super.unload();
		if(childBridges != null)
		{
			for(int i = 0; i < childBridges.size(); i++)
				((PanelBridge)childBridges.elementAt(i)).unload();

		}
		((ClientSessionImpl)getSession()).getWindowManager().removeBridge(this);
	}

	/**
	 * A null component means this bridge's own, and a null layout bridge restores
	 * savedLayoutManager.
	 */
	protected void setLayoutBridge(LayoutBridge layoutbridge, ClientComponent clientcomponent)
	{
		if(clientcomponent == null)
			clientcomponent = (ClientComponent)getUiComponent();
		if(layoutbridge == null)
			clientcomponent.setLayout(savedLayoutManager);
		else
		{
			// Only the first layout bridge saves the layout, so swapping one layout bridge for
			// another keeps the original. The check needs the old bridge, which is why
			// setLayoutBridge(layoutbridge) runs last.
			if(getLayoutBridge() == null)
				savedLayoutManager = clientcomponent.getLayout();
			clientcomponent.setLayout(layoutbridge.getLayoutManager());
		}
		// The change notice is sent only when there are children to lay out again.
		if(clientcomponent.getComponentCount() > 0)
			clientcomponent.notifyLayoutChanged();
		setLayoutBridge(layoutbridge);
	}

	public void layoutBridgeAdded(StructureChangeEvent structurechangeevent, LayoutBridge layoutbridge)
	{
		setLayoutBridge(layoutbridge, null);
	}

	public void layoutBridgeRemoved(StructureChangeEvent structurechangeevent, LayoutBridge layoutbridge)
	{
		setLayoutBridge(null, null);
	}

	/**
	 * Ignored while the UI content is being parsed or once the component is no longer displayable.
	 * Otherwise fires ON_ACTIVE_LOST with active=false and, where it can be found, the id of the
	 * component taking focus.
	 */
	public void activeLost(FocusChangeEvent focuschangeevent)
	{
		if(getUiContentHandler().isParsing())
			return;
		if(!getUiComponent().isDisplayable())
			return;
		ClientEvent clientevent = new ClientEvent(getElement());
		Component component = focuschangeevent.getOppositeComponent();
		String s = findComponentId(component);
		if(s != null)
			clientevent.setParameter("oppositeId", s);
		EventObject eventobject = focuschangeevent.getInputEvent();
		if(eventobject != null)
			clientevent.setParameter("oppositeSubcomponent", findSubcomponentId(component, eventobject.getSource()));
		clientevent.setParameter("active", VALUE_FALSE);
		fireEvent(ON_ACTIVE_LOST, clientevent);
	}

	/**
	 * Unlike activeLost, this skips the displayability check; only parsing suppresses the event.
	 */
	public void activeGained(FocusChangeEvent focuschangeevent)
	{
		if(getUiContentHandler().isParsing())
			return;
		ClientEvent clientevent = new ClientEvent(getElement());
		String s = findComponentId(focuschangeevent.getOppositeComponent());
		if(s != null)
			clientevent.setParameter("oppositeId", s);
		clientevent.setParameter("active", VALUE_TRUE);
		fireEvent(ON_ACTIVE_GAINED, clientevent);
	}

	/**
	 * Lets handlers of ON_BEFORE_ACTIVE_FOCUS_LOST veto a focus change. Only a Boolean.FALSE
	 * result vetoes, which consumes the triggering input event and returns false; null or any
	 * other result allows the change. While parsing, the change is always allowed.
	 */
	public boolean beforeActiveFocusLost(FocusChangeEvent focuschangeevent)
	{
		if(getUiContentHandler().isParsing())
			return true;
		ClientEvent clientevent = new ClientEvent(getElement());
		Component component = focuschangeevent.getOppositeComponent();
		String s = findComponentId(component);
		if(s != null)
			clientevent.setParameter("oppositeId", s);
		InputEvent inputevent = focuschangeevent.getInputEvent();
		ClientEvent clientevent1 = null;
		if(inputevent instanceof KeyEvent)
		{
			clientevent1 = createClientEventFromKeyEvent((KeyEvent)inputevent);
			// 401, 402 and 400 are the AWT KEY_PRESSED, KEY_RELEASED and KEY_TYPED ids; any other
			// key event id leaves cause unset.
			if(inputevent.getID() == 401)
				clientevent.setParameter("cause", CAUSE_KEY_PRESSED);
			else
			if(inputevent.getID() == 402)
				clientevent.setParameter("cause", CAUSE_KEY_RELEASED);
			else
			if(inputevent.getID() == 400)
				clientevent.setParameter("cause", CAUSE_KEY_TYPED);
		} else
		if(inputevent instanceof MouseEvent)
		{
			clientevent1 = createClientEventFromMouseEvent((MouseEvent)inputevent);
			// 501 is the AWT MOUSE_PRESSED id; other mouse events set no cause.
			if(inputevent.getID() == 501)
				clientevent.setParameter("cause", CAUSE_MOUSE_PRESSED);
		}
		if(inputevent != null)
			clientevent.setParameter("oppositeSubcomponent", findSubcomponentId(component, inputevent.getSource()));
		if(clientevent1 != null)
		{
			String s1;
			// Copies every parameter of the key or mouse event into the outgoing event; the update
			// clause of the for header does the copy after each name is read.
			for(Enumeration enumeration = clientevent1.getParameterNames(); enumeration.hasMoreElements(); clientevent.setParameter(s1, clientevent1.getParameter(s1)))
				s1 = (String)enumeration.nextElement();

		}
		Object obj = fireEvent(ON_BEFORE_ACTIVE_FOCUS_LOST, clientevent);
		if((obj instanceof Boolean) && !((Boolean)obj).booleanValue())
		{
			if(inputevent != null)
				inputevent.consume();
			return false;
		} else
		{
			return true;
		}
	}

	public void activeFocusLost(FocusChangeEvent focuschangeevent)
	{
	}

	public void activeFocusGained(FocusChangeEvent focuschangeevent)
	{
	}

	/**
	 * Walks up logical parents until a component has a handler whose element belongs to the UI
	 * document, and returns that element's id. It returns null once the walk reaches a null
	 * component.
	 */
	private String findComponentId(Component component)
	{
		if(component == null)
			return null;
		Object obj = getUiContentHandler().getHandlerForPeer(component);
		if(obj != null)
		{
			Element element = ((AbstractTagImpl)obj).getElement();
			if(element.getOwnerDocument() == getSession().getDocumentRegistry().getUiDocument())
				return element.getAttribute(ID_ATTRIBUTE);
		}
		return findComponentId(ClientComponent.getLogicalParentOf(component));
	}

	/**
	 * Returns the empty string, not null, when the component is not a ClientComponent.
	 */
	private String findSubcomponentId(Component component, Object obj)
	{
		String s = "";
		if(component != null && (component instanceof ClientComponent))
			s = ((ClientComponent)component).formatValue(obj);
		return s;
	}

	/**
	 * Runs under the DOM lock and unhooks this bridge as structure listener during the edit, so
	 * its own text change is not reported back to it. A null text removes only the first String
	 * child; otherwise the first text child is set.
	 */
	protected void writeBackText(String s)
	{
		synchronized(getUiDocument().getDomSynchronizationObject())
		{
			Element element = getElement();
			element.removeStructureChangeListener(this);
			if(s == null)
			{
				for(int i = 0; i < element.getChildCount(); i++)
					if((element.getChildAt(i) instanceof String))
					{
						element.removeChildAt(i);
						break;
					}

			} else
			{
				element.setFirstTextChild(s);
			}
			element.addStructureChangeListener(this);
		}
	}

	protected Object loadPattern(String s)
	{
		return AttributeConverter.toPattern(s, (ClientSessionImpl)getSession());
	}

	/**
	 * Names are compared with ==, which works only because the constants are interned. Any
	 * Throwable from conversion, checked ones included, leaves through rethrowUnchecked unchanged.
	 */
	public void attributeSet(AttributeChangeEvent attributechangeevent)
	{
		try
		{
			String s = attributechangeevent.getName();
			String s1 = attributechangeevent.getNewValue();
			ClientComponent clientcomponent = (ClientComponent)getUiComponent();
			// Width and height go to whatever component RichLabel.getSizedComponent returns for
			// this one, which may not be this component.
			if(s == WIDTH)
				((ClientComponent)RichLabel.getSizedComponent(clientcomponent)).setFixedWidth(AttributeConverter.toInteger(s1));
			else
			if(s == HEIGHT)
				((ClientComponent)RichLabel.getSizedComponent(clientcomponent)).setFixedHeight(AttributeConverter.toInteger(s1));
			else
			if(s == MARGIN)
				clientcomponent.getBorderHelper().setMargins(AttributeConverter.toIntegers(s1, 4));
			else
			if(s == BORDER_STYLE)
			{
				// Up to four style names, one per side, each turned into its BorderPainter code;
				// slots past as.length stay 0.
				String as[] = AttributeConverter.toStrings(s1, 4, BorderPainter.styleNames);
				short aword0[] = new short[4];
				for(int i = 0; i < as.length; i++)
					aword0[i] = (short)AttributeConverter.toIntFromEnum(as[i], BorderPainter.styleNames, BorderPainter.styleCodes);

				clientcomponent.getBorderHelper().setStyles(aword0);
			} else
			if(s == BORDER_COLOR)
				clientcomponent.getBorderHelper().setColors(AttributeConverter.toColors(s1, 4));
			else
			if(s == PADDING)
				clientcomponent.getBorderHelper().setPaddings(AttributeConverter.toIntegers(s1, 4));
			else
			if(s == BORDER_TEXT)
				clientcomponent.getBorderHelper().setText(s1);
			else
			if(s == BORDER_TEXT_VERTICAL_POSITION)
				clientcomponent.getBorderHelper().setVerticalAlign((short)AttributeConverter.toIntFromEnum(s1, verticalPositionNames, verticalPositionValues));
			else
			if(s == BORDER_TEXT_HORIZONTAL_ALIGN)
				clientcomponent.getBorderHelper().setHorizontalAlign((short)AttributeConverter.toIntFromEnum(s1, horizontalAlignNames, horizontalAlignValues));
			else
			if(s == PRIMARY_INDEX)
			{
				// the special value is passed on as -99
				if(PRIMARY_INDEX_SPECIAL.equals(s1))
					clientcomponent.setPrimaryIndex(-99);
				else
					clientcomponent.setPrimaryIndex(AttributeConverter.toInteger(s1));
			} else
			if(s == BACKGROUND_PATTERN)
			{
				clientcomponent.setBackgroundPaint(loadPattern(s1));
			} else
			{
				if(s == BORDER_WIDTH)
				{
					clientcomponent.getBorderHelper().setWidths(AttributeConverter.toIntegers(s1, 4));
					return;
				}
				if(s == FONT_FAMILY)
					clientcomponent.setFontFamily(s1);
				else
				if(s == FONT_SIZE)
					clientcomponent.setFontSizePx(AttributeConverter.toInteger(s1));
				else
				if(s == TEXT_ALIGN_MODE)
					clientcomponent.setTextAlignMode(AttributeConverter.toTriState(s1));
				else
				if(s == FONT_BOLD)
				{
					// Only "true" and "false" are recognised; any other value leaves the bold mode
					// unchanged, while removing the attribute sets -1.
					if(s1.equals(VALUE_TRUE))
						clientcomponent.setFontBoldMode(1);
					else
					if(s1.equals(VALUE_FALSE))
						clientcomponent.setFontBoldMode(0);
				} else
				if(s == FONT_ITALIC)
				{
					// Same rule as bold: unrecognised values keep the current italic mode.
					if(s1.equals(VALUE_TRUE))
						clientcomponent.setFontItalicMode(1);
					else
					if(s1.equals(VALUE_FALSE))
						clientcomponent.setFontItalicMode(0);
				} else
				if(s == TEXT_DECORATION)
				{
					// "true" selects decoration mode 3 and "false" mode 0.
					if(s1.equals(VALUE_TRUE))
						clientcomponent.setDecorationMode(3);
					else
					if(s1.equals(VALUE_FALSE))
						clientcomponent.setDecorationMode(0);
				} else
				if(s == MOUSE_EVENTS_DISABLED)
					clientcomponent.setMouseEventsDisabled(AttributeConverter.toBoolean(s1));
				else
				if(s == BACKGROUND_IMAGE)
				{
					clientcomponent.setBackgroundTiler(loadImage(s1));
				} else
				{
					if(s == FOREGROUND_COLOR)
					{
						clientcomponent.setForeground(AttributeConverter.toColor(s1));
						return;
					}
					if(s == BACKGROUND_COLOR)
					{
						clientcomponent.setOwnBackground(AttributeConverter.toColor(s1));
						return;
					}
					if(s == ENABLED)
					{
						clientcomponent.setEnabled(AttributeConverter.toBoolean(s1));
						return;
					}
					if(s == DRAG_ENABLED)
						clientcomponent.setDragEnabled(AttributeConverter.toBoolean(s1));
					else
					if(s == SELECTABLE)
						clientcomponent.setSelectable(AttributeConverter.toBoolean(s1));
					else
					if(s == DROP_TARGET)
						clientcomponent.setDropTargetEnabled(AttributeConverter.toBoolean(s1));
					else
					if(s == CONTEXT_MENU)
					{
						// a value starting with '#' references a popup component
						if(s1.startsWith("#"))
							clientcomponent.setContextMenu((BaseMenu)AttributeConverter.toComponent(s1, getSession(), popupComponentClass != null ? popupComponentClass : (popupComponentClass = loadClassByName("unnamed.BaseMenu")), "popup"));
						else
							clientcomponent.setCssClass(s1);
					} else
					if(s == TOOLTIP_FORMAT)
						clientcomponent.setLayerIndex(AttributeConverter.toIntFromEnum(s1, tooltipFormatNames, TOOLTIP_FORMAT_VALUES));
					else
					if(s == TAB_INDEX)
						clientcomponent.setTabIndex(XalAttributeConverter.toTriState(s1, VALUE_TRUE, VALUE_FALSE));
					else
					if(s == FOCUS_HANDLER)
					{
						// The old handler is unsubscribed before switching, so componentShown and
						// componentHidden follow only the current menu.
						BaseMenu basemenu = (BaseMenu)AttributeConverter.toComponent(s1, getSession(), popupComponentClass != null ? popupComponentClass : (popupComponentClass = loadClassByName("unnamed.BaseMenu")), "popup");
						if(clientcomponent.getFocusHandler() != null)
							clientcomponent.getFocusHandler().removeComponentListener(this);
						clientcomponent.setFocusHandler(basemenu);
						basemenu.addComponentListener(this);
					} else
					if(s == FOCUSED && AttributeConverter.toBoolean(s1))
						clientcomponent.requestFocus();
					else
					if(s == FOCUSABLE)
						clientcomponent.setFocusable(AttributeConverter.toBoolean(s1));
					else
					if(s == popupVisibleName)
						clientcomponent.applyFocus(AttributeConverter.toBoolean(s1));
					else
					if(s == LOCALE_KEY)
						clientcomponent.setLocaleKey(s1);
					else
					if(s == RESOURCE_KEY)
						clientcomponent.setResourceKey(s1);
					else
					if(s == ACCESSIBLE_NAME)
						clientcomponent.applyAccessibleName(s1);
					else
					if(s == ACCESSIBLE_DESCRIPTION)
						clientcomponent.applyAccessibleDescription(s1);
					else
					if(s == dropShadowOffsetName)
					{
						// Negative offsets are refused: "-3" converts to -3 and throws
						// AttributeConversionException before reaching the border helper.
						int j = AttributeConverter.toInteger(s1);
						if(j < 0)
							throw new AttributeConversionException(s1, "unsigned int", null);
						clientcomponent.getBorderHelper().setShadowOffset(j);
					} else
					if(s == dropShadowColorName)
						clientcomponent.getBorderHelper().setFillColor(AttributeConverter.toColor(s1));
					else
					if(s == BORDER_POSITION)
					{
						// The constraint is applied only when the parent element's handler is a
						// PanelBridge whose layout belongs to a BorderLayoutBridge; if any link is
						// missing, nothing happens.
						Element element = getElement().getParent();
						if(element != null)
						{
							AbstractTagImpl abstracttagimpl = getPluginDocumentHandler().getHandlerForElement(element);
							if(abstracttagimpl != null && (abstracttagimpl instanceof PanelBridge))
							{
								LayoutManager layoutmanager = ((ClientComponent)abstracttagimpl.getPeer()).getLayout();
								if(layoutmanager != null)
								{
									AbstractTagImpl abstracttagimpl1 = getPluginDocumentHandler().getHandlerForPeer(layoutmanager);
									if(abstracttagimpl1 != null && (abstracttagimpl1 instanceof BorderLayoutBridge))
									{
										Object obj = ((BorderLayoutBridge)abstracttagimpl1).getConstraintForChild(this);
										if(obj != null)
											clientcomponent.applyLayoutConstraint(obj);
									}
								}
							}
						}
					} else
					if(s == GRID_COLUMN || s == GRID_ROW || s == GRID_COLUMN_SPAN || s == GRID_ROW_SPAN || s == GRID_HORIZONTAL_ALIGN || s == GRID_VERTICAL_ALIGN)
					{
						// Same lookup as BORDER_POSITION but for a GridLayoutBridge, and here the
						// hint is applied even when it is null.
						Element element = getElement().getParent();
						if(element != null)
						{
							AbstractTagImpl abstracttagimpl = getPluginDocumentHandler().getHandlerForElement(element);
							if(abstracttagimpl != null && (abstracttagimpl instanceof PanelBridge))
							{
								LayoutManager layoutmanager = ((ClientComponent)abstracttagimpl.getPeer()).getLayout();
								if(layoutmanager != null)
								{
									AbstractTagImpl abstracttagimpl1 = getPluginDocumentHandler().getHandlerForPeer(layoutmanager);
									if(abstracttagimpl1 != null && (abstracttagimpl1 instanceof GridLayoutBridge))
									{
										Object obj1 = ((GridLayoutBridge)abstracttagimpl1).getConstraintForChild(this);
										clientcomponent.applyLayoutHint(obj1);
									}
								}
							}
						}
					} else
					{
						super.attributeSet(attributechangeevent);
					}
				}
			}
		}
		catch(Throwable throwable)
		{
			// rethrowUnchecked never returns; the throw only satisfies the compiler.
			throw rethrowUnchecked(throwable);
		}
	}

	/**
	 * Before the value is stored, BORDER_POSITION is refused with IllegalArgumentException when
	 * childElementOfParentHasValue reports the value already taken among the parent's children.
	 */
	public void beforeAttributeSet(AttributeChangeEvent attributechangeevent)
	{
		String s = attributechangeevent.getName();
		if(s == BORDER_POSITION && childElementOfParentHasValue(attributechangeevent))
			throw new IllegalArgumentException(s + " " + attributechangeevent.getNewValue() + " is already set.");
		super.beforeAttributeSet(attributechangeevent);
	}

	/**
	 * Undoes attributeSet: sizes and font modes return to -1, border settings to the BorderPainter
	 * defaults, and other references to null. Removing STYLE_CLASS re-applies styles, and any
	 * other name goes to the superclass.
	 */
	public void onAttributeRemoved(AttributeChangeEvent attributechangeevent)
	{
		String s = attributechangeevent.getName();
		ClientComponent clientcomponent = (ClientComponent)getUiComponent();
		if(s == WIDTH)
			clientcomponent.setFixedWidth(-1);
		else
		if(s == HEIGHT)
			clientcomponent.setFixedHeight(-1);
		else
		if(s == MARGIN)
			clientcomponent.getBorderHelper().setMargins(BorderPainter.defaultMargins);
		else
		if(s == BORDER_STYLE)
			clientcomponent.getBorderHelper().setStyles(BorderPainter.defaultStyles);
		else
		if(s == BORDER_COLOR)
			clientcomponent.getBorderHelper().setColors(BorderPainter.defaultColors);
		else
		if(s == PADDING)
			clientcomponent.getBorderHelper().setPaddings(BorderPainter.defaultPaddings);
		else
		if(s == BACKGROUND_PATTERN)
			clientcomponent.setBackgroundPaint(null);
		else
		if(s == BORDER_WIDTH)
			clientcomponent.getBorderHelper().setWidths(BorderPainter.defaultWidths);
		else
		if(s == FONT_FAMILY)
			clientcomponent.setFontFamily(null);
		else
		if(s == FONT_SIZE)
			clientcomponent.setFontSizePx(-1);
		else
		if(s == FONT_BOLD)
			clientcomponent.setFontBoldMode(-1);
		else
		if(s == FONT_ITALIC)
			clientcomponent.setFontItalicMode(-1);
		else
		if(s == TEXT_DECORATION)
			clientcomponent.setDecorationMode(-1);
		else
		if(s == BACKGROUND_IMAGE)
			clientcomponent.setBackgroundTiler(null);
		else
		if(s == FOREGROUND_COLOR)
			clientcomponent.setForeground(null);
		else
		if(s == CONTEXT_MENU)
		{
			// Both are cleared because the value set either a css class or a context menu,
			// depending on its leading '#'.
			clientcomponent.setCssClass(null);
			clientcomponent.setContextMenu(null);
		} else
		if(s == FOCUS_HANDLER)
		{
			// Unsubscribes from the old menu so its show and hide events stop writing
			// popupVisible.
			if(clientcomponent.getFocusHandler() != null)
				clientcomponent.getFocusHandler().removeComponentListener(this);
			clientcomponent.setFocusHandler(null);
		} else
		if(s == BORDER_TEXT)
			clientcomponent.getBorderHelper().setText(null);
		else
		if(s == LOCALE_KEY)
			clientcomponent.setLocaleKey(null);
		else
		if(s == RESOURCE_KEY)
			clientcomponent.setResourceKey(null);
		else
		if(s == dropShadowOffsetName)
			clientcomponent.getBorderHelper().setShadowOffset(0);
		else
		if(s == dropShadowColorName)
			clientcomponent.getBorderHelper().setFillColor(BorderPainter.DEFAULT_COLOR);
		else
		if(s == STYLE_CLASS)
			refreshStyles();
		else
			super.onAttributeRemoved(attributechangeevent);
	}

	/**
	 * Fires ON_CONTEXT_MENU, adding popupId from the menu's element when a handler for that menu
	 * is found.
	 */
	public void onContextMenu(Object obj, BaseMenu basemenu, Object aobj[])
	{
		ClientEvent clientevent = new ClientEvent(getElement());
		if(basemenu != null)
		{
			AbstractTagImpl abstracttagimpl = (AbstractTagImpl)getUiContentHandler().getHandlerForPeer(basemenu);
			if(abstracttagimpl != null)
				clientevent.setParameter("popupId", abstracttagimpl.getElement().getAttribute("id"));
		}
		fireEvent(AttributeNames.ON_CONTEXT_MENU, clientevent);
	}

	/**
	 * Records the state flags for styling. Inside an inactive dialog or editor overlay, bits 4 and
	 * 2 are cleared and pushed back to the component before styles refresh: 7 becomes 7&-5=3, then
	 * 3&-3=1.
	 */
	public void stateChanged(ClientComponent clientcomponent, int i)
	{
		_styleFlags = i;
		if(clientcomponent.isInInactiveDialog() || clientcomponent.isEditorOverlay())
		{
			if((i & 4) > 0)
				i &= -5;
			if((i & 2) > 0)
				i &= -3;
			_styleFlags = i;
			clientcomponent.setStateFlags(i);
		}
		refreshStyles();
	}

	/**
	 * Wraps the values in a fresh AttributeChangeEvent and routes it through onAttributeSet as if
	 * the element itself had changed.
	 */
	void notifyAttributeSet(Element element, String s, String s1)
	{
		onAttributeSet(new AttributeChangeEvent(element, s, s1));
	}

	/**
	 * Configures the child on an existing component, then records it so unload cascades to it.
	 */
	protected void configureChildBridge(PanelBridge panelbridge, ClientComponent clientcomponent, String s, String s1)
	{
		panelbridge.configureWithExistingComponent(getSession(), clientcomponent, s, s1);
		if(childBridges == null)
			childBridges = new Vector();
		childBridges.addElement(panelbridge);
	}

	/**
	 * Builds a new element named s in the UI document rather than taking an existing one. The
	 * optional style class is set under the DOM lock before this bridge listens, so that setting
	 * is not delivered to it as a change; init runs last, after the element is attached.
	 */
	public void configureWithExistingComponent(ClientSession clientsession, ClientComponent clientcomponent, String s, String s1)
	{
		setSession(clientsession);
		Element element = getUiDocument().createElement(s);
		if(s1 != null)
			synchronized(getUiDocument().getDomSynchronizationObject())
			{
				element.setAttribute(STYLE_CLASS, s1);
			}
		// Has no effect if this bridge already holds a component.
		setUiComponent(clientcomponent);
		element.addAttributeChangeListener(this);
		setElement(element);
		init();
	}

	/**
	 * Prepends s1 to a comma-separated list: prependClassName("a,b", "menu") gives "menu,a,b", and
	 * a null or empty list gives s1 alone.
	 */
	public static String prependClassName(String s, String s1)
	{
		if(s == null || s.equals(""))
			return s1;
		else
			return s1 + "," + s;
	}

	/**
	 * Null gives "". The first occurrence is found as a plain substring; when it is not at the
	 * start, the character before it is dropped too, so removing "b" from "a,b,c" gives "a" plus
	 * ",c", that is "a,c".
	 */
	public static String removeClassName(String s, String s1)
	{
		if(s == null)
			return "";
		int i = s.indexOf(s1);
		if(i == -1)
			return s;
		if(i == 0)
			return s.substring(s1.length());
		else
			return s.substring(0, i - 1) + s.substring(i + s1.length());
	}

	/**
	 * ClassNotFoundException is turned into NoClassDefFoundError, so a failure surfaces as an
	 * Error rather than a checked exception.
	 */
	static Class loadClassByName(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch(ClassNotFoundException classnotfoundexception)
		{
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

	// Rethrows the throwable unchanged, checked exceptions included
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T
	{
		// T is inferred as RuntimeException at the call site, so checked throwables pass without a
		// throws clause; the RuntimeException return type only lets callers write throw.
		throw (T)throwable;
	}
}
