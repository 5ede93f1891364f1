/*
 * Binds an XML element to a RichLabel control, turning element attributes into control settings
 * and control text callbacks into element events. Attribute changes arrive in attributeSet and
 * onAttributeRemoved; both go through setComponentAttribute, which reports whether it consumed the
 * name so the superclass can take the rest. For textView and textArea elements the text lives in a
 * child text node, not an attribute: parseInitialAttributes sets _textIsNode, syncTextNode copies
 * the node into the control, and onPropertyChanges writes control edits back to the element.
 * fireEvent commits pending control text before any event other than onCreate.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.net.MalformedURLException;

import unnamed.ClientComponent;
import unnamed.ControlCallback;
import unnamed.ImageResource;
import unnamed.RichLabel;
import unnamed.ScrollPane;
import unnamed.TextFieldComponent;

public class LabelBridge
	extends PanelBridge
	implements ControlCallback
{
	public static final String TEXTVIEW = "textView";
	public static final String TEXTAREA = "textArea";
	
	public static final String PASSWORDFIELD = "passwordField";
	
	/**
	 * Interned so setComponentAttribute can match attribute names with ==. An entry's index is the
	 * listener type registered for it in setComponentAttribute, and onTextEvent uses that same
	 * index to turn a textEventType back into a name.
	 */
	public static final String [] EVENTNAMES = 
	{
		XalTokens.ON_COMMAND.intern(),
		XalTokens.ON_EDIT.intern(),
		XalTokens.ON_TEXT_CHANGE.intern(),
		XalTokens.ON_SELECTION_CHANGE.intern(),
	};

	/**
	 * Enum tables are parallel arrays read by AttributeConverter.toIntFromEnum, where the name at
	 * position k gives the value at position k, so "center" gives 1.
	 */
	static final int [] horizontalPositionValues  	= { 0,      1,        2};
	static final String [] horizontalPositionNames  = { "left", "center", "right"};
	/**
	 * Shares horizontalPositionValues, so "top", "center" and "bottom" give 0, 1 and 2.
	 */
	static final String [] verticalPositionNames    = { "top",  			   		 "center", 				 "bottom"};
	
	static final String [] selectionPolicyNames = {"always", "focused"};
	static final int [] selectionPolicyValues =  {1, 2};
	
	static final String [] focusSelectionNames = { "start", "end", "all", "last"};
	static final int [] focusSelectionValues = { 1, 2, 3, 4};
	
	static final String [] autoWrapTypeNames  = { "word", "character"};
	static final int [] autoWrapTypeValues  	= { 0, 1};
	
	public static final String [] TEXT_ENTRY_MODE_NAMES 	= {"insert",  "overtype"};
	public static final int [] TEXT_ENTRY_MODE_VALUES 	= {1, 2};
	
	static final String [] overtypeCursorNames = {"normal", "block", "underline"};
	static final String [] inputCaseNames = {"", "upper", "lower"};
	static final int [] inputCaseValues = {0, 1, 2};
	static final int [] overtypeCursorValues = {
		1, 
		2, 
		3};
		
	
	/**
	 * True when the element's text comes from its child text node instead of the text attribute;
	 * set in parseInitialAttributes for textView and textArea.
	 */
	protected boolean _textIsNode;
	/**
	 * Reentrancy counter for syncTextNode: 0 outside it and 1 while a sync runs, so a nested call
	 * made during a sync returns at once.
	 */
	int normalizeDepth;
	
	
	public void 
	init() 
	{
		super.init();
		
		RichLabel rl = getLabelComponent();
		if( rl != null)
			rl.deactivate();
		
		
	}
	
	protected void 
	createUiComponent()
	{
		RichLabel ctl = new RichLabel( getApplicationContext());
		// Registers this bridge for listener type 4 at creation; unload removes that same
		// registration before the superclass unloads.
		ctl.addListener( this, 4);
		setUiComponent( ctl);
	}

	public void 
	unload()
	{
		RichLabel tc = getLabelComponent();
		tc.removeListener( this, 4);
		
		super.unload();
	}
	
	public RichLabel 
	getLabelComponent()
	{
		return (RichLabel) getUiComponent();
	}
	
	protected ClientComponent 
	getTextComponent()
	{
		return getLabelComponent();
	}
	
	
	// callbacks for Controls
	
	public void 
	onCommand( String value)
	{
		// Fires onCommand with the callback's value as the expression, whatever the element's
		// attributes hold.
		ClientEvent sce = new ClientEvent( getElement());
		fireEvent( XalTokens.ON_COMMAND, value, getElement(), sce);
	}
	
	public void 
	onTextEvent( RichLabel ctl, int textEventType)
	{
	
		// Type numbers at or beyond the table length have no event name and are dropped.
		if( textEventType >= EVENTNAMES.length)
			return;
		
		String eventName = EVENTNAMES[ textEventType];
		
		Element elem = getElement();
		
		// The element attribute named after the event holds the handler expression. Without that
		// attribute nothing fires, so a registered listener type can stay silent.
		String eventParam = elem.getAttribute( eventName);
	
		if( eventParam != null)
		{
			
			ClientEvent sce = new ClientEvent( elem);
			String control = ctl.getText();
			
			// The control's current text travels with the event as its text parameter.
			sce.setParameter( XalTokens.TEXT, control);
			
			fireEvent( eventName, eventParam, elem, sce);
		}
	}
	

	private void
	syncTextNode()
	{
		// The increment comes first, so any nested call made while this one runs sees a depth
		// above 1 and backs out after undoing its own increment.
		if( ++normalizeDepth > 1)
		{
			normalizeDepth--;
			return;
		}
		
		// Every exit path decrements, which keeps the counter balanced.
		if( !_textIsNode)
		{
			normalizeDepth--;
			return;
		}
		
		Element tThis = getElement();
	
		try
		{
			// Merges adjacent text children so getFirstTextChild sees the whole text; a failure is
			// only printed and the sync carries on.
			tThis.normalize();
		}
		catch( Throwable t)
		{
			t.printStackTrace();
		}
		
		String text = tThis.getFirstTextChild();
		if( text != null)
		{
			StringBuffer controlText = new StringBuffer();
			// Rewrites each CRLF pair as a single newline, so "a\r\nb\r\nc" becomes "a\nb\nc",
			// while a lone "\r" or "\n" is kept as it is.
			String lineBreak = "\r\n";
			int ind = text.indexOf( lineBreak);
			while( ind != -1)
			{
				controlText.append( text.substring( 0, ind));
				controlText.append( '\n');
		        text = text.substring( ind+lineBreak.length());
		        ind = text.indexOf( lineBreak);
			}
			controlText.append(text);
	
			text = controlText.toString();
			// The converted text is written back only when a text child exists; with none, the
			// control is given null text below.
			writeBackText( text);
		}
	
		getLabelComponent().setTextAndRefresh( text);
		normalizeDepth--;
	}
	
	public void 
	textNodeAdded( StructureChangeEvent sce)
	{
		// Adding or removing a text child resyncs the control from the element's text.
		syncTextNode();
	}
	
	public void 
	textNodeRemoved( StructureChangeEvent sce)
	{
		syncTextNode();
	}
	
	// returns true if the attribute was handled, false if not
	protected boolean
	setComponentAttribute( RichLabel ctrl, String name, String value)
	{
		// Names are compared by identity, so name must be the very string object held in
		// XalTokens. An equal but separate string falls through to the event-name and onKey
		// checks.
		if( name == XalTokens.TEXT)
		{
			// In text-node mode the attribute goes to the superclass, because the control's text
			// comes from the child node.
			if( _textIsNode)
				return false;
		
			ctrl.setTextAndRefresh( value);
		}
		
		else if( name == XalTokens.IMAGE)
		{
			setImage( value, 0);
		}
		
		else if( name == XalTokens.IMAGE_DISABLED)
		{
			setImage( value, 1);
		}
			
		else if( name == XalTokens.IMAGE_HINT)
		{		
			// A null value, as sent by onAttributeRemoved, clears the secondary image.
			if( value == null)
				ctrl.setSecondaryImage( null);
			else
				ctrl.setSecondaryImage( loadImage( value));
		}
		
		else if( name == XalTokens.IMG_WIDTH)
		{		
		
			if( value != null)
			{
				// The suffix picks the scale mode: "2em" gives factor 2 in mode 1, "3ex" factor 3
				// in mode 2, a percentage mode 3, and anything else a fixed width from toMeasure.
				if( value.endsWith( "em"))
				{	float f = AttributeConverter.toFloat( value.substring( 0, value.length() - 2));						
					
					ctrl.setWidthScale( f, 1);
				}
				else if( value.endsWith( "ex"))
				{	float f = AttributeConverter.toFloat( value.substring( 0, value.length() - 2));
					
					ctrl.setWidthScale( f, 2);
				}
				else if( value.endsWith( "%"))
				{	float f = XalAttributeConverter.toPercentageMeasure( value);
																
					ctrl.setWidthScale( f, 3);
				}
				else
				{	
					int i  = XalAttributeConverter.toMeasure( value);
					
					ctrl.setFixedWidth2( i);	
				}	
			}
			else
			{
				// turn off scaling

				int hHeight = ctrl.getFixedSize().height;
				// The height settings are read before the reset, because clearing the fixed size
				// and both scales wipes them. Restoring them afterwards means removing the width
				// leaves the height in place.
				int hScaleHeight = ctrl.getHeightMode();
				float factor = ctrl.getHeightScale();
			
				ctrl.setFixedSize( -1, -1);
				ctrl.clearWidthScale();
				ctrl.clearHeightScale();
																							
				resetImages();
						
				// A height scale wins over a fixed height; a mode of -1 is treated as no scale.
				if( hScaleHeight != -1)
				{
					ctrl.setHeightScale( factor, hScaleHeight);	
				}		
				else if( hHeight > 0)
				{
					ctrl.setFixedSize( -1, hHeight);
				}
			}		
		}
		
		else if( name == XalTokens.IMG_HEIGHT)
		{		
			// The same suffix rules as for the width, applied to the height.
			if( value != null)
			{
				if( value.endsWith( "em"))
				{	float f = AttributeConverter.toFloat( value.substring( 0, value.length() - 2));						
					
					ctrl.setHeightScale( f, 1);
				}
				else if( value.endsWith( "ex"))
				{	float f = AttributeConverter.toFloat( value.substring( 0, value.length() - 2));
					
					ctrl.setHeightScale( f, 2);
				}
				else if( value.endsWith( "%"))
				{	float f = XalAttributeConverter.toPercentageMeasure( value);
																
					ctrl.setHeightScale( f, 3);
				}
				else
				{	
					int i  = XalAttributeConverter.toMeasure( value);
					
					ctrl.setFixedHeight2( i);	
				}	
			}
			else
			{
				// turn off scaling

				int wWidth = ctrl.getFixedSize().width;
				// Mirrors the width case: the width settings are saved first and restored after
				// the reset.
				int wScaleWidth = ctrl.getWidthMode();
				float factor = ctrl.getWidthScale();
			
				ctrl.setFixedSize( -1, -1);
				ctrl.clearWidthScale();
				ctrl.clearHeightScale();
											
				resetImages();
						
				if( wScaleWidth != -1)
				{
					ctrl.setWidthScale( factor, wScaleWidth);	
				}		
				else if( wWidth > 0)
				{
					ctrl.setFixedSize( wWidth, -1);
				}
			}		
		}
		
		else if( name == XalTokens.TEXT_PLACEMENT_HORIZONTAL)
		{
			int lValue = AttributeConverter.toIntFromEnum( value, horizontalPositionNames, horizontalPositionValues);
			ctrl.setVerticalAlign( lValue);
		}		
		else if( name == XalTokens.TEXT_PLACEMENT_VERTICAL)
		{
			int lValue = AttributeConverter.toIntFromEnum( value, verticalPositionNames, horizontalPositionValues);
			ctrl.setHorizontalAlign( lValue);
		}		
		else if( name == XalTokens.ALIGN_HORIZONTAL)
		{
			int lValue = AttributeConverter.toIntFromEnum( value, horizontalPositionNames, horizontalPositionValues);
			ctrl.setTextIndent( lValue);
		}		
		else if( name == XalTokens.ALIGN_VERTICAL)
		{
			int lValue = AttributeConverter.toIntFromEnum( value, verticalPositionNames, horizontalPositionValues);
			ctrl.setLineSpacing( lValue);
		}			
	
		else if( name == XalTokens.INPUT_CASE)
		{
			if( value == null)
				ctrl.setCaretPosition( 0);
			else
				ctrl.setCaretPosition( AttributeConverter.toIntFromEnum( value, inputCaseNames, inputCaseValues));
		}
		
		else if( name == XalTokens.INPUT_MASK)
		{
			if(value != null)
			{
				ctrl.replaceSelection( value);
			}
		}
	
		else if( name == XalTokens.RICHTEXT)
		{
			ctrl.setPrimaryState( AttributeConverter.toTriState( value));
		}
		else if( name == XalTokens.AUTOWRAP)
		{
			// Text field components ignore autowrap.
			if( !(ctrl instanceof TextFieldComponent))
				ctrl.setSecondaryState( AttributeConverter.toTriState( value));
		}

		else if( name == XalTokens.AUTOWRAPTYPE)
		{
			// Removing the attribute sets wrap mode 0, the same value "word" maps to.
			if( value == null)
				ctrl.setWrapMode( 0);
			else
				ctrl.setWrapMode( AttributeConverter.toIntFromEnum( value, autoWrapTypeNames, autoWrapTypeValues));
		}
		
		else if( name == XalTokens.EDITABLE)
		{
			// The second argument is true only when this bridge is a text field bridge.
			ctrl.setEditable( AttributeConverter.toBooleanFromTriState( value, this instanceof TextFieldBridge));
		}
		else if( name == XalTokens.SELECTABLE)
		{
			ctrl.setSelectable2( AttributeConverter.toBoolean( value));
		}	
			
		else if( name == XalTokens.MAX_LENGTH)
		{
			ctrl.setMaxLength( AttributeConverter.toInteger( value));
		}
		
		else if( name == XalTokens.CURSOR_INDEX)
		{
			ctrl.setCaretAt( AttributeConverter.toInteger( value), true);
		}
		else if( name == XalTokens.END_SELECT_INDEX)
		{
			ctrl.setLineLimit( AttributeConverter.toInteger( value));
		}	
			
		else if( name == XalTokens.SELECTED_TEXT)
		{
			ctrl.replaceSelectionText( value);
		}
		
		else if( name == XalTokens.SELECTED_STYLE)
		{
			ctrl.applyStyleToSelection( value);
		}
		
		else if( name == XalTokens.START_TEXT_POSITION)
		{
			ctrl.setSelectionRange( AttributeConverter.toInteger( value), true);
		}
		
		else if( name == XalTokens.END_TEXT_POSITION)
		{
			ctrl.setMaxCharacters( AttributeConverter.toInteger( value));
		}
		
		else if( name == XalTokens.MARGIN)
		{
			if( value != null)
			{
				ctrl.getBorderHelper().setMargins( XalAttributeConverter.toBoundingMeasures( value));
			}
		}

		else if( name == XalTokens.VERTICAL_SCROLLBAR_POLICY)
		{
			// Without a hosting scroll pane the policy has nowhere to go; it is still reported as
			// handled, so the superclass does not act on it.
			ScrollPane sc = ctrl.getHost();
			
			if( sc == null)
			{
				return true;
			}
			sc.setVerticalScrollBarPolicy( AttributeConverter.toIntFromEnum( value, ScrollPaneBridge.SCROLLBAR_NAMES, ScrollPaneBridge.SCROLLBAR_VALUES));
		}
			
		else if( name == XalTokens.HORIZONTAL_SCROLLBAR_POLICY)
		{
			ScrollPane sc = ctrl.getHost();
			
			if( sc == null)
			{
				return true;
			}
	
			// Uses the same names as the vertical policy but its own value table.
			sc.setHorizontalScrollBarPolicy( AttributeConverter.toIntFromEnum( value, ScrollPaneBridge.SCROLLBAR_NAMES, ScrollPaneBridge.SCROLLBAR_HORIZONTAL_VALUES));
		}
		
		
		else if( name == XalTokens.SELECTED_FONT_COLOR)
		{
			ctrl.setForeground2( XalAttributeConverter.toColor( value));
		}
		
		else if( name == XalTokens.SELECTED_BACKGROUND)
		{
			ctrl.setBackground2( XalAttributeConverter.toColor( value));
		}
		else if( name == XalTokens.TEXT_SELECTION_POLICY)
		{
			ctrl.setFontSize( AttributeConverter.toIntFromEnum( value, selectionPolicyNames, selectionPolicyValues));
		}
		else if( name == XalTokens.FOCUS_SELECTION_POLICY)
		{
			ctrl.setFontStyle( AttributeConverter.toIntFromEnum( value, focusSelectionNames, focusSelectionValues));
		}
		else if( name == XalTokens.TEXT_ENTRY_MODE)
		{
			ctrl.setBorderWidth( AttributeConverter.toIntFromEnum( value, TEXT_ENTRY_MODE_NAMES, TEXT_ENTRY_MODE_VALUES));
		}
		else if( name == XalTokens.TEXT_ENTRY_MODE_TOGGLE)
		{
			ctrl.setBold( AttributeConverter.toBooleanFromTriState( value, true));
		}
			else if( name == XalTokens.OVERTYPE_TEXT_CURSOR)
		{
			ctrl.setItalic( AttributeConverter.toIntFromEnum( value, overtypeCursorNames, overtypeCursorValues));
		}	

		else if( name == XalTokens.ACCESS_KEY)
		{
			ctrl.setMnemonic( value);
		}	

		
		else
		{
			// register the control as event generator if it has an event listener
			for( int i = 0; i < EVENTNAMES.length; i++)
			{
				// The matching index becomes the listener type registered. Returning true keeps
				// the event attribute away from the superclass.
				if( name == EVENTNAMES[i])
				{
					ctrl.addListener( this, i);					
					return true;
				}
			}
			
			// Any onKey handler makes the control focusable but is still reported as unhandled, so
			// the superclass processes it too.
			if( name.startsWith( "onKey"))
				ctrl.setFocusable( true);
			
			return false;			
		}
		return true;
	}
		
	public void
	attributeSet( AttributeChangeEvent ace)
	{
		RichLabel ctrl = getLabelComponent();
		
		String elemName = ace.getName();
		String value = ace.getNewValue();		
		
		// Names the control does not consume go to the superclass.
		if( !setComponentAttribute( ctrl, elemName, value)) 
			super.attributeSet( ace);
		
		// A border width change always invalidates the text afterwards, whichever side handled it.
		if( ace.getName() == XalTokens.BORDER_WIDTH)
			getLabelComponent().invalidateText();
			
	}
	
	public void
	onAttributeRemoved( AttributeChangeEvent ace)
	{
		boolean handled = false;
		String name = ace.getName();
		RichLabel lb = getLabelComponent();
		
		try
		{
			// Removal is treated as setting the value to null; a conversion failure on null counts
			// as unhandled and falls to the superclass.
			handled = setComponentAttribute( lb, name, null);
		}
		catch( AttributeConversionException ace2)
		{
			// not handled
		}
		

		if( !handled)
			super.onAttributeRemoved( ace);
		
	}

	
	protected void 
	parseInitialAttributes( Element tag)
	{
		String eName = tag.getLocalName();
	
		boolean isTextview = TEXTVIEW.equals( eName);
		// Both tags switch to text-node mode with secondary state 1. textView also turns on the
		// primary state and uses vertical policy 20 instead of 22.
		if( isTextview || TEXTAREA.equals( eName))
		{
			_textIsNode = true;
			
			getLabelComponent().setSecondaryState( 1);
			int hMode = 22;
			
			if( isTextview)
			{
				getLabelComponent().setPrimaryState( 1);
				hMode = 20;
			}
				
			
			// A scroll pane is created only when no host exists, so an existing host is kept and
			// just gets the new policy.
			if( getLabelComponent().getHost() == null)
				getLabelComponent().setHost( new ScrollPane( getApplicationContext(), getLabelComponent(), 20, 30));
			getLabelComponent().getHost().setVerticalScrollBarPolicy( hMode);
		}
	
		// The superclass parses attributes only after the flag and the host are in place.
		super.parseInitialAttributes( tag);
	}
	
	protected void 
	resetImages()
	{
		// Reapplies the element's normal and disabled images after a size reset; an absent
		// attribute leaves that image slot as it is.
		Element thisElem = getElement();
		String img = thisElem.getAttribute( XalTokens.IMAGE);
		if( img != null)
			setImage( img, 0);
		
		img = thisElem.getAttribute( XalTokens.IMAGE_DISABLED);
		if( img != null)
			setImage( img, 1);
	}
	
	public ImageResource 
	fetchImage( String imgUrl)
	{
		if( (-1 == imgUrl.indexOf( ':')) && !imgUrl.startsWith("/") )
		{
			try
			{
				imgUrl = createQualifiedUrlAsString( imgUrl);	
			}
			catch( MalformedURLException me)
			{
				// keep the original string
			}
		}
		
		return loadImage( imgUrl);
	}
	
	
	protected void 
	setImage( String imgUrl, int imgIndex)
	{
	
		ImageResource img = null;
		
		// A null URL clears the image at that index; the image attributes use index 0 for the
		// normal image and 1 for the disabled one.
		if( imgUrl != null)
			img = fetchImage( imgUrl);
	
	
		getLabelComponent().setImage( img, imgIndex);
	}
	

	public void
	onPropertyChanges( String [] pairs)
	{
		// pairs is a flat name, value, name, value array; fewer than two entries hold no pair.
		if( pairs.length < 2)
			return;
		
		String text = null;
		Object domSync = getUiDocument().getDomSynchronizationObject();
		// Attributes are written under the document's DOM lock with this bridge's change listener
		// removed, so these writes are not fed back into setComponentAttribute.
		synchronized( domSync)
		{
		
			getElement().removeAttributeChangeListener( this);
			int i = 0;
			for( ; i < pairs.length; )
			{
				String attrName = pairs[i++];
				String attrValue = pairs[i++];
				
				// In text-node mode the text value skips the attribute path. For
				// {"text","hi","a","1"}, only a is set, and "hi" is written back to the text node
				// after the lock is released.
				if(_textIsNode && attrName.equals( "text"))
				{
					text = attrValue;
					continue;
				}
					
				getElement().setAttribute( attrName, attrValue);
			}
			getElement().addAttributeChangeListener( this);
		}
		
		if( text != null)
			writeBackText( text);
			
	}	
	
	protected Object
	fireEvent( String eventName, String expression, Element event, ClientEvent eventObject)
	{
		// Pending text is committed from the control before every event except onCreate, so
		// handlers see the current text.
		if( !eventName.equals( "onCreate"))
		{
			// submit text when there is an event
			getLabelComponent().submitText();
		}
		
		return super.fireEvent( eventName, expression, event, eventObject);
	}

}
