/*
 * Runs a popup menu as a panel of item components with at most one selected child, held in
 * `selected` and changed only through `setSelected`. Keyboard input from `keyPressed` moves that
 * selection with wrap-around searches (`nextEnabled`/`previousEnabled`), opens submenus, or hops
 * to the neighbouring button of the enclosing `WrapPanel` bar. Each item added through `addImpl`
 * gets this panel as mouse listener, and action items also get it as action listener, so hovering
 * and pressing select items and a finished action dismisses the root menu. Submenus are panels
 * whose invoker is a `PopupButton` inside another `MenuPanel`, and `closeMenu` cascades down
 * through any that are showing.
 */
package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.bridges.xal.XalTokens;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * A popup menu panel that tracks the selected item and handles keyboard and
 * mouse navigation between its items and submenus.
 *
 */

public class MenuPanel extends BaseMenu
                             implements
                               ActionListener
{

    /**
     * Creates a menu panel and registers it with the client controller.
     */
    public MenuPanel(ClientContext client)
    {
        // Items are made non-focusable in `addImpl`, so this panel must take focus itself to
        // receive the arrow, Enter and mnemonic keys handled in `keyPressed`.
        super(client);

        getClientController()
                .addListeners(this);
        setLayout(new StackLayout(0, 4, 0));
        setFocusable(true);
    }

    /**
     * handle up/down/left/right keys in the menu
     */
    public void keyPressed(KeyEvent e)
    {
        // An already consumed event is ignored completely, and does not reach `super.keyPressed`
        // either.
        if (e.isConsumed())
            return;

        if (e.getKeyCode() == KeyEvent.VK_UP)
        {
            moveSelection(true);
        }
        else if (e.getKeyCode() == KeyEvent.VK_DOWN)
        {
            moveSelection(false);
        }
        else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
        {
            // Right opens the selected item's submenu when it has one; otherwise focus moves
            // across to the next button of the bar that hosts the root menu.
            if (selected instanceof PopupButton
                            && ((PopupButton) selected).hasPopup())
            {
                ((PopupButton) selected).setPopupVisible(true);
            }
            else
            {
                WrapPanel container = findEnclosingBar();
                if (container != null)
                {
                    // The root menu's invoker is the top-level bar button, so the next button is
                    // looked up relative to it, even when this panel is a nested submenu.
                    PopupButton i =
                                  container.nextFocusable((PopupButton) rootMenu()
                                          .getInvoker());
                    // Nothing happens when the bar returns no button or returns this menu's own
                    // invoker.
                    if (i != null && i != getInvoker())
                    {
                        // The whole chain is closed from the root before the old bar button is
                        // unhighlighted and the new button's popup is opened.
                        rootMenu()
                                .dismiss();
                        ((PopupButton) rootMenu()
                                .getInvoker()).setHighlighted(false);

                        i.setHighlighted(true);
                        i.setPopupVisible(true);
                    }
                }
            }
        }
        else if (e.getKeyCode() == KeyEvent.VK_LEFT)
        {
            // Left in a submenu closes only that submenu, and `closeMenu` hands focus back to the
            // parent menu; in a top-level menu it moves to the previous bar button instead.
            if (isSubmenu())
            {
                dismiss();
            }
            else if (!(isSubmenu()) && getInvoker() != null
                            && getInvoker().getParent() instanceof WrapPanel)
            {
                PopupButton i =
                                ((WrapPanel) getInvoker()
                                        .getParent()).previousFocusable((PopupButton) getInvoker());
                if (i != null && i != getInvoker())
                {
                    dismiss();
                    i.setHighlighted(true);
                    i.setPopupVisible(true);
                }
            }
        }
        else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
            dismiss();
        }
        else if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
            // Enter is consumed even when nothing is selected or the selection is not an action
            // item.
            e.consume();
            if (selected != null && selected instanceof ActionComponent)
            {
                ((ActionComponent) selected).emulateClick();
            }
        }
        else
        {
            // Any other key is treated as a possible mnemonic; a match is clicked and the event
            // consumed.
            Component item = findByKeyCode(e.getKeyCode());
            if (item instanceof ActionComponent)
            {
                e.consume();
                ((ActionComponent) item).emulateClick();
            }
        }
        // Every key that gets past the consumed check reaches the superclass, including the ones
        // consumed above.
        super.keyPressed(e);
    }

    public void keyTyped(KeyEvent e)
    {
        super.keyTyped(e);
    }

    public void keyReleased(KeyEvent e)
    {
        super.keyReleased(e);
    }

    public void activate(boolean showingByKeyboard)
    {
        // When the controller rejects focus, or the menu sits in an inactive dialog, the menu is
        // not shown and the invoking button loses its highlight.
        if (getClientController().isFocusRejected(this, null))
        {
            if (getInvoker() instanceof PopupButton)
            {
                ((PopupButton) getInvoker()).setHighlighted(false);
            }
            return;
        }
        else if (isInInactiveDialog())
        {
            if (getInvoker() instanceof PopupButton)
            {
                ((PopupButton) getInvoker()).setHighlighted(false);
            }
            return;
        }
        // Clearing the selection first means a reopened menu never shows a stale selection from
        // its previous showing.
        select(null);
        showMenu();

        requestFocus();

        // Only keyboard activation preselects an item: the highlighted item if one is set,
        // otherwise the first enabled item `nextEnabled(null)` finds.
        if (showingByKeyboard)
        {
            if (highlighted != null)
            {
                select(highlighted);
            }
            else
            {
                Component item = nextEnabled(null);
                if (item != null)
                {
                    select((ClientComponent) item);
                }
            }
        }
    }

    private void dismiss()
    {
        closeMenu(this);
    }

    public void closeMenu(Component eventComponent)
    {
        // After the superclass close, every showing submenu of a child `PopupButton` is closed
        // recursively, so the whole subtree below this menu goes away.
        super.closeMenu(eventComponent);
        synchronized (getTreeLock())
        {
            for (int i = 0; i < getComponentCount(); i++)
            {
                Component c = getComponent(i);
                if (c instanceof PopupButton
                                && ((PopupButton) c).hasPopup())
                {
                    MenuPanel subMenu =
                                      ((PopupButton) c).getPopup();
                    if (subMenu.isShowing())
                    {
                        subMenu.closeMenu(eventComponent);
                    }
                }
            }

        }

        // A submenu returns focus to the parent panel and keeps the parent's selection; a root
        // menu clears its own selection and unhighlights its bar button.
        if (isSubmenu())
        {
            ((MenuPanel) getInvoker()
                    .getParent()).requestFocus();
        }
        else
        {
            setSelected(null,
                        eventComponent);

            if (getInvoker() instanceof PopupButton)
            {
                ((PopupButton) getInvoker()).setHighlighted(false);
            }
        }
    }

    /**
     * Linear identity scan over the children; returns -1 when nothing is selected or the selection
     * is not a child.
     */
    public int indexOfSelected()
    {
        Component selectedChild = null;
        for (int i = 0; i < getComponentCount(); i++)
        {
            if ((selectedChild = getComponent(i)) == selected)
            {
                return i;
            }
        }
        return -1;
    }

    /*
     * skip separators
     */
    private void moveSelection(boolean up)
    {
        // The neighbour is found under the tree lock, but `select` runs after the lock is
        // released; if no other item is enabled, the selection stays as it is.
        Component next = null;
        synchronized (getTreeLock())
        {
            if (getComponentCount() == 0)
                return;
            if (up)
            {
                next = previousEnabled(selected);
            }
            else
            {
                next = nextEnabled(selected);
            }
        }
        if (next != null)
            select((ClientComponent) next);
    }

    /**
     * Item marked through `setHighlight`; keyboard activation selects it first, in place of the
     * first enabled item.
     */
    private ClientComponent highlighted;

    public void setHighlight(boolean set,
                             Object term)
    {
        // Only action items that have a UI content handler are handled; any other term is ignored.
        if (term instanceof ActionComponent
                        && getClient().getClientSession()
                                .getUiContentHandler()
                                .getHandlerForPeer(term) != null)
        {

            if (set)
            {

                if (highlighted != null)
                {
                    // Setting a new highlight writes the removal of the HIGHLIGHTED attribute back
                    // to the previous item's handler, so only one item keeps it.
                    getClient().getClientSession()
                            .getUiContentHandler()
                            .getHandlerForPeer(highlighted)
                            .writeBackRemoveAttribute(XalTokens.HIGHLIGHTED);
                }
                highlighted = ((ClientComponent) term);
                if (isShowing())
                {
                    select(highlighted);
                }
            }
            else if (term == highlighted)
            {
                // Clearing the current highlight moves the selection to the first enabled item;
                // clearing any other item does nothing.
                highlighted = null;
                select((ClientComponent) nextEnabled(null));
            }
        }
    }

    private void select(ClientComponent c)
    {
        // The chosen item also acts as the event component passed on to any submenu close.
        setSelected(c, c);
    }

    protected void setSelected(ClientComponent c,
                               Component eventComponent)
    {
        // Separators can never be selected; choosing one clears the selection instead.
        if (c instanceof Separator)
        {
            c = null;
        }

        // Reselecting the current item is a no-op, so its open submenu is not closed.
        if (c == selected)
            return;

        // Leaving an item closes its submenu before the item's highlight is removed.
        if (selected != null)
        {
            if (selected instanceof PopupButton
                            && ((PopupButton) selected)
                                    .hasPopup())
            {
                ((PopupButton) selected)
                        .getPopup()
                        .closeMenu(eventComponent);
            }
            selected.setHighlighted(false);
        }

        selected = c;

        if (c == null)
            return;

        selected.setHighlighted(true);
    }

    /*
     * returns the enabled action item whose mnemonic matches the key code
     */
    private Component findByKeyCode(int keyCode)
    {
        // Scans enabled, non-separator action items in index order and returns the first one whose
        // mnemonic, a char above zero, maps through `KeyBindingManager.keyCodeFor` to the pressed
        // key code. It returns null when no item matches.
        synchronized (getTreeLock())
        {
            int num = getComponentCount();
            for (int i = 0; i < num; i++)
            {
                Component item = enabledItemAt(i);
                if (!(item instanceof ActionComponent))
                    continue;

                char mnemonic =
                                ((ActionComponent) item).getMnemonic();
                if (mnemonic > 0)
                {
                    String s = String.valueOf(mnemonic);

                    if (KeyBindingManager.keyCodeFor(s) == keyCode)
                    {
                        return item;
                    }
                }
            }
            return null;
        }
    }

    /*
     * return the item at the index if it is enabled and not a separator,
     * or null otherwise
     */
    private final Component enabledItemAt(int index)
    {
        // Index-based lookup through `ClientComponent.getVisibleComponent`; separators, empty
        // slots and disabled items all give null.
        Component i =
                      ClientComponent.getVisibleComponent(this,
                                                          index);

        if (i instanceof Separator || i == null || !i.isEnabled())
            return null;

        return i;
    }

    /*
     * return the next enabled item in the list, wrap around if needed,
     * or null if no other items are enabled.
     */
    private Component nextEnabled(Component startItem)
    {
        // With 5 items and the search starting at index 2, indices 3 and 4 are tried, then 0 and
        // 1. The start item itself is never tried, so a menu whose only enabled item is the start
        // item returns null.
        synchronized (getTreeLock())
        {
            int startIndex = indexOfChild(startItem);

            for (int i = startIndex + 1; i < getComponentCount(); i++)
            {
                Component candidate;
                if (null != (candidate = enabledItemAt(i)))
                {
                    return candidate;
                }
            }

            // okay, if that didn't work, how about from 0 to the start
            for (int i = 0; i < startIndex; i++)
            {
                Component candidate;
                if (null != (candidate = enabledItemAt(i)))
                {
                    return candidate;
                }
            }

            return null; // no items are enabled
        }
    }

    /*
     * return the previous enabled item in the list, wrap around if needed,
     * or null if no other items are enabled.
     */
    private Component previousEnabled(Component startItem)
    {
        // With 5 items and the search starting at index 2, indices 1 and 0 are tried, then 4 and
        // 3, wrapping the other way and again skipping the start item.
        synchronized (getTreeLock())
        {
            int startIndex = indexOfChild(startItem);

            for (int i = startIndex - 1; i >= 0; i--)
            {
                Component candidate;
                if (null != (candidate = enabledItemAt(i)))
                {
                    return candidate;
                }
            }

            for (int i = getComponentCount() - 1; i > startIndex; i--)
            {
                Component candidate;
                if (null != (candidate = enabledItemAt(i)))
                {
                    return candidate;
                }
            }

            return null; // no items are enabled
        }
    }

    /**
     * Each added item is wired for hover and press selection, and `ClientComponent` items are made
     * non-focusable so key focus stays on the panel; a submenu popup gets direction 5.
     */
    protected void addImpl(Component c,
                           Object constraints,
                           int index)
    {
        super.addImpl(c, constraints, index);

        c.addMouseListener(this);

        if (c instanceof ClientComponent)
        {
            ((ClientComponent) c).setFocusable(false);
        }

        if ((c instanceof PopupButton)
                        && ((PopupButton) c).hasPopup())
        {
            ((PopupButton) c)
                    .getPopup().setPopupDirection(5);
        }

        if (c instanceof ActionComponent)
        {
            ((ActionComponent) c).addActionListenerFirst(this);
        }
    }

    /**
     * Removing an item undoes the listener wiring from `addImpl` under the tree lock before the
     * superclass removes it.
     */
    public void remove(int index)
    {
        synchronized (getTreeLock())
        {
            // get the menu item at that index and fix its state
            Component c = getComponent(index);
            c.removeMouseListener(this);

            if (c instanceof ActionComponent)
            {
                ((ActionComponent) c).removeActionListener(this);
            }
            super.remove(index);
        }
    }

    /**
     * Triggering a button that owns a submenu keeps the menus open; any other action closes the
     * whole chain from the root.
     */
    public void actionPerformed(ActionEvent e)
    {
        Object eventSource = e.getSource();

        if (eventSource instanceof PopupButton
                        && ((PopupButton) eventSource).hasPopup())
        {
            // do nothing
        }
        else
        {
            rootMenu()
                    .dismiss();
        }
    }

    /**
     * A left press on a `ClientComponent` item selects it before the superclass handles the press.
     */
    public void mousePressed(MouseEvent e)
    {
        if (e.isConsumed())
            return;

        if (e.getSource() != this && ClientComponent.isLeftClick(e)
                        && e.getSource() instanceof ClientComponent)
        {
            select((ClientComponent) e.getSource());
        }
        super.mousePressed(e);
    }

    /**
     * Hovering over an enabled item selects it; disabled items leave the selection unchanged, and
     * a hovered `PopupButton` has `setPopupVisible(false)` called on it.
     */
    public void mouseEntered(MouseEvent e)
    {
        super.mouseEntered(e);
        if (e.getSource() != this
                        && e.getSource() instanceof ClientComponent)
        {

            ClientComponent c = (ClientComponent) e.getSource();

            if (!c.isEnabled())
                return;

            select(c);

            if (e.getSource() instanceof PopupButton)
            {
                ((PopupButton) e.getSource())
                        .setPopupVisible(false);
            }
        }
    }

    // walks up through menu invokers and parents to the enclosing layout host
    private WrapPanel findEnclosingBar()
    {
        // Starts at the invoker and, at each step, follows `getInvoker` for a `BaseMenu` or the
        // container parent for anything else, until it reaches a `WrapPanel`; returns null if
        // there is none.
        Component parent = getInvoker();
        while (parent != null)
        {
            if (parent instanceof WrapPanel)
            {
                return (WrapPanel) parent;
            }
            if (parent instanceof BaseMenu)
            {
                parent = ((BaseMenu) parent).getInvoker();
            }
            else
            {
                parent = parent.getParent();
            }
        }
        return null;
    }

    /**
     * Recurses through the parent menu of each invoking button until it reaches a menu that is not
     * a submenu, or whose invoker is not a `PopupButton`.
     */
    public MenuPanel rootMenu()
    {
        if (!isSubmenu())
        {
            return this;
        }
        else
        {
            if (getInvoker() instanceof PopupButton)
            {
                return ((MenuPanel) ((PopupButton) getInvoker())
                        .getParent()).rootMenu();
            }
            else
            {
                return this;
            }
        }
    }

    /**
     * True only when the invoker is a `PopupButton` placed inside a `MenuPanel`; menus opened from
     * a bar or from no invoker are roots.
     */
    public boolean isSubmenu()
    {
        if (getInvoker() == null)
        {
            return false;
        }
        else
        {
            if ((getInvoker() instanceof PopupButton)
                            && getInvoker()
                                    .getParent() instanceof MenuPanel)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Currently highlighted child, or null when nothing is selected.
     */
    private ClientComponent selected;
} // menu panel
