package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

/**
 * Implements a button with an optional popup.
 *
 * @see ActionComponent
 */
public class PopupButton extends ActionComponent {

	/**
	 * Serial version value
	 */
	private static final long SERIAL_VERSION_ID = -3004356100949146802L;

	/**
	 * The popup associated with this button
	 */
	private MenuPanel popup = null;

	/**
	 * The direction the popup opens in (BaseMenu's popup direction)
	 */
	private int popupAlignment;

	/**
	 * Constructor for PopupButton with popup.
	 *
	 * @param ctx
	 */
	public PopupButton(ClientContext ctx) {
		// Defaults to an empty label, no image and an active popup.
		this(ctx, "", null);
	}

	/**
	 * Constructor for PopupButton with popup.
	 *
	 * @param ctx
	 * @param label
	 * @param image
	 */
	public PopupButton(ClientContext ctx, String label, ImageResource image) {
		this(ctx, label, image, true);
	}

	/**
	 * Constructor for PopupButton with optional popup.
	 *
	 * @param ctx
	 * @param label
	 * @param image
	 * @param activatePopup if true popup will be created
	 *                      for this button.
	 */
	public PopupButton(ClientContext ctx, String label, ImageResource image, boolean activatePopup) {
		super(ctx);
		setFocusable(false);

		setTextSilently(label);
		setImage(image, 0);

		getClientController().addListeners(this);
		// Without activatePopup there is no popup, so children added later are dropped.
		if (activatePopup) {
			// create the popup.
			popup = new MenuPanel(ctx);
			popup.setOwner(this);
		}
	}

	public MenuPanel getPopup() {
		return popup;
	}

	public void setPopup(MenuPanel panel) {
		popup = panel;
		// panel must not be null. It receives the alignment stored earlier.
		popup.setOwner(this);
		popup.setPopupDirection(popupAlignment);
	}

	public void setPopupAlignment(int alignment) {
		popupAlignment = alignment;
		// The alignment is stored even without a popup, so a popup set later gets the same
		// direction.
		if (popup != null)
			popup.setPopupDirection(alignment);
	}

	public boolean hasPopup() {
		return popup != null;
	}

	protected void addImpl(Component comp, Object constraints, int index) {
		// Children go into the popup, not into the button. Without a popup, adds and removals are
		// ignored without notice.
		if (!hasPopup()) {
			return;
		}
		// changes the tree!
		synchronized (getTreeLock()) {
			popup.addImpl(comp, constraints, index);
		}
	}

	public void remove(int index) {
		if (!hasPopup()) {
			return;
		}
		// changes the tree!
		synchronized (getTreeLock()) {
			popup.remove(index);
		}
	}

	public void remove(Component comp) {
		if (!hasPopup()) {
			return;
		}
		// changes the tree!
		synchronized (getTreeLock()) {
			popup.remove(comp);
		}
	}

	public PopupButton getRootButton() {
		// Walks up through MenuPanel owners to the outermost PopupButton. A button whose MenuPanel
		// is owned by anything else counts as its own root.
		synchronized (getTreeLock()) {
			if (!isInsidePopup()) {
				return this;
			}
			Container c = getParent();
			if (c instanceof MenuPanel && ((MenuPanel) c).getOwner() instanceof PopupButton) {
				return ((PopupButton) ((MenuPanel) getParent()).getOwner()).getRootButton();
			}
			return this;
		}
	}

	/**
	 * Is this button placed inside a popup?
	 *
	 * @return
	 */
	public boolean isInsidePopup() {
		if (getParent() == null) {
			return false;
		} else if (getParent() instanceof MenuPanel) {
			return true;
		}
		return false;
	}

	/**
	 * ClientEvent on click.
	 */
	public void mousePressed(MouseEvent evt) {
		if (evt.isConsumed()) {
			return;
		}
		if (!isEnabled()) {
			// don't do anything if the button is disabled
			return;
		}
		// Only the root button turns a left click into emulateClick; nested buttons just pass the
		// event to super.
		if (ClientComponent.isLeftClick(evt) && !evt.isConsumed() && evt.getSource() == this && getRootButton() == this) {
			// deliver the mouse-click to all listeners
			emulateClick();
			evt.consume();
		}
		super.mousePressed(evt);
	}

	/**
	 * Ask for a click of the mouse.
	 */
	public void emulateClick() {
		// With a popup that is already visible, a further click does nothing.
		if (!hasPopup()) {
			// for a button without popup we call the default click logic.
			super.emulateClick();
		} else if (!popup.isVisible()) {
			// popup is not active. so we activate it.
			setHighlighted(true);
			// signal the menu to select my component.
			if (getParent() instanceof MenuPanel) {
				((MenuPanel) getParent()).setSelected(this, this);
			}
			// we finally open the popup now.
			setPopupVisible(false);
		}
	}

	/**
	 * Entering the popup button switches a showing popup of a sibling
	 * button to this one iff:
	 * - event-issuer is myself
	 * - I am rootButton.
	 * - if my parent is a WrapPanel
	 * - if the menu is currently showing
	 *
	 * @param evt as provided.
	 */
	public void mouseEntered(MouseEvent evt) {
		if (!isEnabled()) {
			// don't do anything if we're disabled
			return;
		}
		super.mouseEntered(evt);
		// don't do anything if we're a leaf
		if (!hasPopup()) {
			return;
		}
		// Only a root button placed directly in a WrapPanel takes over a showing sibling's popup.
		if ((evt.getSource() == this) && (getRootButton() == this) && getParent() instanceof WrapPanel) {
			getPopup().setOwner(this);
			// handle popup behavior on shared panels
			BaseMenu m = getClientModel().getActiveMenu();
			if (m == null) {
				return;
			}
			Component c = m.getOwner();
			// Switches only when another PopupButton with the same parent owns the active menu and
			// that menu is showing.
			if (c instanceof PopupButton && m.isShowing() && c != this && c.getParent() == getParent()) {
				// unhighlight the other button, so that we will show ours
				((PopupButton) c).setHighlighted(false);
				// make sure we are highlighted if there is a popup visible
				setHighlighted(true);
				// tell our menu to be active
				setPopupVisible(false);
			}
		}
	}

	public void applyFocus(boolean focus) {
		// Gaining focus goes through setPopupVisible(true). Losing it closes the popup only if the
		// popup is showing.
		if (focus) {
			// keyboard event
			setPopupVisible(true);
		} else {
			if (!hasPopup()) {
				return;
			}
			// see if popup is showing.
			if (getPopup().isShowing()) {
				getPopup().closeMenu(null);
			}
		}
	}

	public void setPopupVisible(boolean visible) {
		// process only if this has a popup
		if (!hasPopup()) {
			return;
		}

		boolean was = getPopup().isShowing();
		getPopup().activate(visible);
		// fire an action event if the popup was not showing before
		if (!was) {
			// The "popup" action fires only when the popup was not showing before, so repeated
			// calls do not repeat it.
			fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "popup"));
		}
	}

}
