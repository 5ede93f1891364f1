/*
 * Clickable label that turns mouse presses, accelerator keys and emulated clicks into ActionEvents
 * sent to its own ordered listener list. A left press arms the component and shows the pressed
 * look, drags switch that look by whether the pointer is inside, and a release inside while still
 * pressed fires the action. The pressed look shifts the insets, and the image for a state falls
 * back to related states when unset. A command string, when set, is bound through the client's
 * event dispatcher, and static helpers search the component tree for a default button.
 */
package unnamed;

import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.ClientContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

public
class ActionComponent
        extends RichLabel
{
/**
 * Drives the pressed look; setPressed repaints only on change, and mouseReleased fires only while
 * this is still true.
 */
private boolean pressed = false;
private boolean borderEnabled = true;
private Vector actionListeners;
private boolean defaultButton;
/**
 * Set only by a left press whose source is this component, so a release or drag that began
 * elsewhere neither fires nor changes the look.
 */
private boolean armed = false;
private boolean clickEmulation = false;
/**
 * Key code that fires the action in keyPressed; 0 turns the accelerator off.
 */
private int acceleratorKey = KeyEvent.VK_ENTER;
/**
 * Auto-label flag kept from the last non-null setCommand or from setAutoLabel, and reused by
 * setCommandLabel.
 */
private boolean labelFlag = false;
/**
 * Starts at 1; subclasses may set another start value.
 */
protected int state = 1;
private String target;
private String group;

public ActionComponent(ClientContext context) {
    super(context);
    setFocusable(true);
    setTextIndent(1);
    setLineSpacing(1);
}

public void setAcceleratorKey(int key) {
    acceleratorKey = key;
}

public void setClickEmulation(boolean enabled) {
    clickEmulation = enabled;
}

public void setState(int newState) {
    state = newState;
}

public void setTarget(String target) {
    this.target = target;
}

public void setGroup(String group) {
    this.group = group;
}

public int getState() {
    return state;
}

public boolean isStateTwo() {
    return (state == 2) ? true : false;
}

public java.lang.String getOnCommand() {
    return getHandlerAttribute(XalTokens.ON_COMMAND);
}

public void setDefaultButton(boolean aFlag) {
    defaultButton = aFlag;
}

public boolean isDefaultButton() {
    return defaultButton;
}

/**
 * Searches the component, then its ancestors, for a default button.
 */
public static ActionComponent findButton(Component che) {
    return findButtonIn(che, null);
}

/**
 * Searches the children of component depth-first, then climbs to the logical parent of a
 * ClientComponent (the AWT parent otherwise) and searches that parent's other children, passing
 * component as exclude so its subtree is not searched twice. The climb stops at an InternalWindow
 * or at a component without a parent, and the first default button in child order wins. Only
 * children are tested, so the starting component itself is never returned.
 */
private static ActionComponent findButtonIn(Component component, Component exclude) {
    if (component instanceof Container) {
        ActionComponent ret = findSelectedButtonIn((Container) component, exclude);
        if (ret != null)
            return ret;
    }
    Container jc = component.getParent();
    if (component instanceof ClientComponent)
        jc = ((ClientComponent) component).getLogicalParent();
    if (jc != null && !(component instanceof InternalWindow))
        return findButtonIn(jc, component);
    return null;
}

/**
 * Depth-first over children in index order; nested InternalWindows are skipped whole, and below
 * the first level nothing is excluded.
 */
private static ActionComponent findSelectedButtonIn(Container container, Component exclude) {
    for (int i = 0; i < container.getComponentCount(); i++) {
        Component c = container.getComponent(i);
        if (c == exclude || c instanceof InternalWindow)
            continue;
        if ((c instanceof ActionComponent) && (((ActionComponent) c).isDefaultButton()))
            return (ActionComponent) c;
        if (c instanceof Container) {
            ActionComponent ret = findSelectedButtonIn((Container) c, null);
            if (ret != null)
                return ret;
        }
    }
    return null;
}

public String getText() {
    return super.getText();
}

/**
 * Prepends listener to listener list
 */
public void addActionListenerFirst(ActionListener listener) {
    // The vector is created lazily, so a component with no listeners keeps it null; a listener
    // already present by equals is ignored and the order stays unchanged.
    if (actionListeners == null) {
        actionListeners = new Vector();
    }
    else {
        if (actionListeners.contains(listener))
            return;	    //actionlListener list unchanged !
    }
    actionListeners.insertElementAt(listener, 0);
}

/**
 * Appends listener to listener list
 */
public void addActionListener(ActionListener listener) {
    // Same duplicate rule as addActionListenerFirst, but the listener goes to the end, so it is
    // called after all listeners added before it.
    if (actionListeners == null) {
        actionListeners = new Vector();
    }
    else {
        if (actionListeners.contains(listener))
            return;	    //actionlListener list unchanged !
    }
    actionListeners.addElement(listener);
}

public void removeActionListener(ActionListener listener) {
    if (actionListeners != null) {
        actionListeners.removeElement(listener);
    }
}

public void fireActionPerformed(ActionEvent event) {
    if (actionListeners == null)
        return;
    // The size is read again on each pass, so a listener appended while the event is being
    // delivered is called in the same pass.
    for (int kvc = 0; kvc < actionListeners.size(); kvc++) {
        ((ActionListener) actionListeners.elementAt(kvc)).actionPerformed(event);
    }
}

public void keyPressed(KeyEvent event) {
    if (event.isConsumed())
        return;
    // A blocked or locked ancestor stops the accelerator and every other key from being handled
    // here.
    if (isFocusBlockedByAncestor() || isFocusLockedByAncestor())
        return;
    // The accelerator is consumed so later handlers see it as handled; Enter that is not the
    // accelerator is dropped without reaching super, and all other keys go to RichLabel's
    // handling. With the accelerator set to Space, for example, Enter does nothing here.
    if (event.getKeyCode() == acceleratorKey && acceleratorKey != 0) {
        event.consume();
        fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }
    else if (event.getKeyCode() == KeyEvent.VK_ENTER)
        return;
    else
        super.keyPressed(event);
}

/**
 * Set pressed state the same as normal buttons
 */
public void mousePressed(MouseEvent event) {
    if (event.isConsumed())
        return;
    if (!isEnabled())
        return;
    // Only left clicks are refused under a blocked or locked ancestor; other buttons still reach
    // super.
    if ((isFocusBlockedByAncestor() || isFocusLockedByAncestor()) && ClientComponent.isLeftClick(event))
        return;
    super.mousePressed(event);
    // Only a left press on this component arms it; presses from other sources still go to super
    // but do not arm.
    if (event.getSource() == this && ClientComponent.isLeftClick(event)) {
        armed = true;
        setPressed(true);
    }
}

public void mouseReleased(MouseEvent event) {
    if (!isEnabled())
        return;
    if ((isFocusBlockedByAncestor() || isFocusLockedByAncestor()) && ClientComponent.isLeftClick(event))
        return;
    super.mouseReleased(event);
    // Fires only when the release lies inside the 0-based bounds and pressed is still true, which
    // mouseDragged clears when the pointer leaves; an armed release always ends unpressed and
    // disarmed, even outside.
    if (event.getSource() == this && armed && isShowing()) {
        if ((new Rectangle(0, 0, getWidth(), getHeight())).contains(event.getPoint()) && pressed)
            fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        setPressed(false);
        armed = false;
    }
}

/**
 * Fires an action as if the component had been clicked.
 */
public void emulateClick() {
    // With click emulation on, the first changeFocus call must return true or nothing fires and
    // the look is unchanged; only then is changeFocus called again with true.
    if (clickEmulation) {
        if (!getClientController().changeFocus(this, false, null))
            return;
        getClientController().changeFocus(this, true, null);
    }
    // Pressing and releasing around the fire shows the pressed look while the listeners run.
    setPressed(true);
    fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    setPressed(false);
}

public void mouseDragged(MouseEvent event) {
    // super sees every drag, even while disabled or blocked; only the pressed tracking below is
    // gated.
    super.mouseDragged(event);
    if (!isEnabled())
        return;
    if (isFocusBlockedByAncestor() || isFocusLockedByAncestor())
        return;
    // While armed, the look follows the pointer: leaving the bounds shows unpressed, coming back
    // shows pressed again.
    if (armed) {
        if ((new Rectangle(0, 0, getWidth(), getHeight())).contains(event.getPoint())) {
            setPressed(true);
        }
        else {
            setPressed(false);
        }
    }
}

public void setPressed(boolean isPressed) {
    // Repeated calls with the same value do not repaint.
    if (pressed == isPressed)
        return;
    pressed = isPressed;
    repaint();	    //the client view of me changed !
}

public boolean isPressed() {
    return pressed;
}

// Shifts the insets by one pixel while pressed with the border enabled

public Insets insets() {
    Insets base = super.insets();
    // Moves content one pixel right and down while keeping its size: insets 2,2,2,2 (left, top,
    // right, bottom) become 3,3,1,1.
    if (pressed && borderEnabled) {
        base.left++;
        base.top++;
        base.right--;
        base.bottom--;
    }
    return base;
}

public void setBorderEnabled(boolean enabled) {
    borderEnabled = enabled;
}

public void setCommand(String command, boolean autoLabel) {
    // Reference comparison: the text follows the command only when caption and text hold the same
    // String object, as after an earlier setCommand that set both.
    boolean captionAsText = super.caption == super.text;
    if ("".equals(command))
        command = null;
    super.caption = command;
    if (captionAsText)
        setText(command);
    // An empty or null command drops the bindings the dispatcher holds for this owner and returns;
    // labelFlag keeps its old value.
    if (command == null) {
        getClient().getEventDispatcher().unbindOwner(this);
        return;
    }
    labelFlag = autoLabel;
    getClient().getEventDispatcher().bindKey(command, this, autoLabel);
}

public String getCommand() {
    return super.caption;
}

public void setText(String value) {
    // Empty text is stored as null, then the indent is applied again and the component refreshed.
    if ("".equals(value))
        value = null;
    super.text = value;
    applyTextIndent(0, false);
    refresh();
}

public String getTextValue() {
    return super.text;
}

public void setMnemonic(String mnemonic) {
    super.setMnemonic(mnemonic);
    // Binds the value super.setMnemonic left in the mnemonic field, so the super call must come
    // first.
    getClient().getEventDispatcher().bindMnemonic(super.mnemonic, this, true);
}

/**
 * Combine selection and button flavors of updating the button
 */
protected void updateImageState(int stateFlag) {
    // Flags are tested in the order 8, 2, 4, so the first set bit wins: flags 6 (2 and 4) pick the
    // state 3 image and flags 12 pick state 1; with none of them set RichLabel chooses.
    if ((stateFlag & 8) > 0)
    {
        ImageResource nextImg = getImageForState(1);
        setCurrentImage(nextImg);
    }
    else if  ((stateFlag & 2) > 0)
    {
        ImageResource nextImg = getImageForState(3);
        setCurrentImage(nextImg);
    }
    else if  ((stateFlag & 4) > 0)
    {
        ImageResource nextImg = getImageForState(2);
        setCurrentImage(nextImg);
    }
    else
        super.updateImageState(stateFlag);
}

/**
 * Returns the image for a button state, falling back to the image of
 * a related state when none is set.
 * @param pstate	Reference button state.
 */
public ImageResource getImageForState(int pstate) {
    // Fallback chain 3 to 2 to 0; state 0 and any other state are left to RichLabel. With only the
    // state 0 image set, a request for 3 tries 2 and then returns the state 0 image.
    ImageResource newImage = null;
    if (pstate == 3) {
        newImage = getImageAt(pstate);
        if (newImage == null)
            return getImageForState(2);
        return newImage;
    }
    if (pstate == 2) {
        newImage = getImageAt(pstate);
        if (newImage == null)
            return getImageForState(0);
        return newImage;
    }
    return super.getImageForState(pstate);
}

ImageResource[] createImageArray() {
    // Four slots, indices 0 to 3, matching the states handled by getImageForState here.
    return new ImageResource[4];	//one tile for each button state
}

public void setAutoLabel(boolean autoLabel) {
    // A non-empty caption is bound again with the new flag through setCommandLabel; with no
    // caption only the flag is stored for the next setCommand.
    labelFlag = autoLabel;
    if (super.caption != null && super.caption.length() > 0)
        setCommandLabel(super.caption);
}

public void setCommandLabel(String command) {
    setCommand(command, labelFlag);
}
}
