/*
 * Connects a UI element to a clickable ActionComponent: createUiComponent builds the component
 * once and adjusts it by the element's local name, and each click becomes an ON_COMMAND event.
 * attributeSet and onAttributeRemoved turn attribute changes into component settings or popup-menu
 * highlighting, and pass unknown names to LabelBridge. A change to the default flag is also copied
 * back into the element's class attribute. unload detaches the listener and key bindings before
 * handing over to the superclass.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.ActionComponent;
import unnamed.KeyBindingManager;
import unnamed.MenuPanel;

public class ButtonBridge extends LabelBridge implements ActionListener, XalTokens {
	/**
	 * attributeSet compares names by identity (==). An interned literal is needed so this constant
	 * is the same instance as an equal interned event name.
	 */
	static final private String focusOnActivationName = "focusOnActivation".intern();
	/**
	 * The null guard makes repeated calls keep the first component. Menu items lose their border
	 * and indent, headers lose only their indent, and "link" elements get state 2.
	 */
	protected void createUiComponent() {
		if( getUiComponent()==null ) {
			ActionComponent uiComponent = new ActionComponent( getApplicationContext() );
			setUiComponent( uiComponent );
			// Registering this bridge routes every click to actionPerformed, which fires
			// ON_COMMAND with no client event.
			uiComponent.addActionListener( this );
			if( getElement().getLocalName().equals( MENUITEM ) ) {
				uiComponent.setBorderEnabled( false );
				uiComponent.setTextIndent( 0 );
			} else if( getElement().getLocalName().equals( HEADER ) ) {
				uiComponent.setTextIndent( 0 );
			} else if ( getElement().getLocalName().equals("link")) {
				uiComponent.setState(2);
			}
		}
	}
	/**
	 * The component is read while this bridge still holds it, and the superclass unload runs last.
	 * Both the mnemonic and the owner bindings are removed from the key manager.
	 */
	public void unload() {
		ActionComponent uiButtonComponent = (ActionComponent) getUiComponent();
		uiButtonComponent.removeActionListener( this );
		
		KeyBindingManager keyBindingManager = getApplicationContext().getEventDispatcher();
		// With no event dispatcher, there are no key bindings to remove, so only the action
		// listener is detached.
		if( keyBindingManager!=null ) {
			keyBindingManager.unbindMnemonic( uiButtonComponent );
			keyBindingManager.unbindOwner( uiButtonComponent );
		}
		super.unload();
	}
	public void actionPerformed( ActionEvent ae ) {
			fireEvent( ON_COMMAND, null );
	}

	/**
	 * Works only when the requested flag differs from the component's current flag. It then sets
	 * the component and prepends or removes ".defaultButton" in the class attribute. With no owner
	 * document, the component still changes but the attribute is left as it was.
	 */
	private void setDefault( boolean isDefault ) {
		ActionComponent uiButtonComponent = (ActionComponent) getUiComponent();
		if( uiButtonComponent.isDefaultButton()!=isDefault ) {
			uiButtonComponent.setDefaultButton( isDefault );
			String classAtt = getElement().getAttribute( CLASSNAME );
			String newVal = null;
			if( isDefault ) {
				newVal = PanelBridge.prependClassName( classAtt, ".defaultButton" );
			} else {
				newVal = PanelBridge.removeClassName( classAtt, ".defaultButton" );
			}
			if( getElement().getOwnerDocument()!=null ) {
				synchronized( getElement().getOwnerDocument().getDomSynchronizationObject() ) {
					try {
						// The push/pop pair brackets the attribute write with synchronization
						// state false. The finally block restores the previous state even if
						// setAttribute throws.
						ThreadBasedSynchronizer.pushSynchronizationState( false );
						getElement().setAttribute( CLASSNAME, newVal );
					} finally {
						ThreadBasedSynchronizer.popSynchronizationState( false );
					}
				}
			}
		}
	}
	/**
	 * Names are matched by identity against the token constants. SHORTCUT_WHEN_SHOWING_ONLY is
	 * enabled only by the exact lowercase "true", and null turns it off. Rollover images go to
	 * image index 2 and pressed images to index 3.
	 */
	public void attributeSet( AttributeChangeEvent event ) {
		String name = event.getName();
		String value = event.getNewValue();
		if( name==IMAGE_ROLLOVER ) {
			setImage( value, 2 );
		} else if( name==IMAGE_PRESSED ) {
			setImage( value, 3 );
		} else if( name==DEFAULT ) {
			setDefault( AttributeConverter.toBoolean( value ) );
		} else if( name==SHORTCUT ) {
			((ActionComponent)getUiComponent()).setCommandLabel( value );
		} else if( name==SHORTCUT_WHEN_SHOWING_ONLY ) {
			((ActionComponent)getUiComponent()).setAutoLabel( value!=null && value.equals( "true" ) );
		} else if( name==SHORTCUT_TEXT ) {
			((ActionComponent)getUiComponent()).setText( value );
		} else if( name == focusOnActivationName ) {
			((ActionComponent) getUiComponent()).setClickEmulation( AttributeConverter.toBoolean( value ) );
		} else if( name == ACTIVATION_KEY ) {
			// A key code of 0 is skipped, so an unrecognised key name leaves any earlier
			// accelerator in place.
			int keyCode = KeyBindingManager.keyCodeFor( value );
			if( keyCode!=0 ) {
				((ActionComponent) getUiComponent()).setAcceleratorKey( keyCode );
			}
		} else if (event.getName() == HIGHLIGHTED) {
			MenuPanel popupMenu = getParentPopupMenu();
			if (popupMenu != null) {
				Object item = getPeer(getElement());
				if (item != null) {
					// Only the TRUE and FALSE tokens change the highlight. Any other value is
					// ignored.
					if (event.getNewValue().equals(TRUE)) {
						popupMenu.setHighlight(true, item);
					} else if (event.getNewValue().equals(FALSE)) {
						popupMenu.setHighlight(false, item);
					}
				}
			}
		} else {
			super.attributeSet( event );
		}
	}
	/**
	 * Returns null when the element has no parent or when the parent's peer is not a MenuPanel.
	 */
	public MenuPanel getParentPopupMenu() {
		    Element parentElem = getElement().getParent();
		    if (parentElem == null) {
			   return null;
		    }
		    
		    Object parent = getPeer(parentElem);
		    if (parent instanceof MenuPanel) {
			   return (MenuPanel)parent;
		    }
		    
		    return null;
	}

	/**
	 * DEFAULT is checked in a separate if, outside the else-if chain. Its removal therefore clears
	 * the default flag and then also reaches super.onAttributeRemoved.
	 */
	public void onAttributeRemoved( AttributeChangeEvent event ) {
		String name = event.getName();
		if( name==DEFAULT ) {
			setDefault( false );
		}
		if( name==IMAGE_ROLLOVER ) {
			setImage( null, 2 );
		} else if( name==IMAGE_PRESSED ) {
			setImage( null, 3 );
		} else if( name==SHORTCUT ) {
			((ActionComponent)getUiComponent()).setCommand( null, false );
		} else if( name==SHORTCUT_WHEN_SHOWING_ONLY ) {
			((ActionComponent)getUiComponent()).setAutoLabel( false );
		} else if (event.getName() == HIGHLIGHTED) {
			MenuPanel popupMenu = getParentPopupMenu();
			if (popupMenu != null) {
				Object item = getPeer(getElement());
				if (item != null) {
					popupMenu.setHighlight( false, item );
				}
			}
		} else {

			super.onAttributeRemoved( event );
		}
	}
	/**
	 * Only images whose attributes are present are re-applied. Missing attributes leave indexes 2
	 * and 3 as they are, and the superclass then resets its own images.
	 */
	protected void resetImages() {
		Element element = getElement();
		String imageRolloverName = element.getAttribute( IMAGE_ROLLOVER );
		if( imageRolloverName!=null ) {
			setImage( imageRolloverName, 2 );
		}
		String imagePressedName = element.getAttribute( IMAGE_PRESSED );
		if( imagePressedName!=null ) {
			setImage( imagePressedName, 3 );
		}
		super.resetImages();
	}
}
