/*
 * A tab button that lives somewhere inside a TabbedPane, which it finds by walking up its parent
 * chain. Its content component is registered in the pane's cardPanel under the component's name,
 * and that card is shown only while this tab is the pane's selected tab. Selecting or hiding the
 * tab keeps the pane's selection and card display consistent.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.CardLayout;
import java.awt.Component;

/**
 * AWT tab card component for the tabbed pane abstraction.
 */
public class TabCard extends RadioButton {

    private static final long serialVersionUID = 7915127668541009156L;

    void updateSelected(boolean selected, boolean noShift) {
        // The pane is brought to the front before the superclass updates the selection state, and
        // focus is requested only when the tab is selected with noShift set.
        if (getTabbedPane() != null)
            getTabbedPane().bringSelectedToFront();
        super.updateSelected(selected, noShift);

        if (noShift && selected) {
            requestFocus();
        }
    }


    /**
     * Constructs a new <code>TabCard</code>.
     *
     * @param context AWT client context
     */
    public TabCard(ClientContext context) {
        super(context);
        removeKeyListener(this);
    }

    /**
     * Returns 1 when this tab is the selected tab of its pane, otherwise -99.
     */
    public int getPreferredIndex() {
        TabbedPane tabbedPane = getTabbedPane();
        // Unselected tabs report -99, and the document's focus-traversal code skips any component
        // reporting -99 by moving to its logical parent.
        return (tabbedPane != null && tabbedPane.getSelectedTab() == this) ? 1 : -99;
    }

    private Component tabComponent = null;

    public Component getTabComponent() {
        return tabComponent;
    }

    private static int nextId = 0;

    public void setTabComponent(Component tab) {
        // The name is the CardLayout key, so an unnamed tab gets one from the shared counter: the
        // first gets "0", the next "1".
        if (tab!= null && tab.getName() == null) {
            synchronized (this) {
                tab.setName(String.valueOf(nextId++));
            }
        }
        TabbedPane tabbedPane = getTabbedPane();
        if (tabbedPane != null) {
            // The old content is removed first, so the card panel never holds two components for
            // one tab.
            if (tabComponent != null)
                tabbedPane.cardPanel.remove(tabComponent);
            if (tab != null) {
                if (!tabbedPane.cardPanel.isAncestorOf(tab)) {
                    tabbedPane.cardPanel.add(tab, tab.getName());
                }
                if (tabbedPane.getSelectedTab() == this)
                    ((CardLayout)tabbedPane.cardPanel.getLayout()).show(tabbedPane.cardPanel, tab.getName());
            }
            tabbedPane.cardPanel.notifyLayoutChanged();
            tabbedPane.cardPanel.repaint();
        }
        tabComponent = tab;
    }


    /**
     * Fires a "tabPlacement" property change.
     */
    void updateTabPlacement(int newPlace, int oldPlace) {
        firePropertyChanged("tabPlacement", new Integer(newPlace), new Integer(oldPlace));
    }

    public void setVisible(boolean visible) {
        // Returning early when nothing changes keeps hiding an already hidden tab from
        // reselecting.
        if (visible == isVisible()) return;
        super.setVisible(visible);
        if (!visible && getTabbedPane() != null 
                && this == getTabbedPane().getSelectedTab())
            getTabbedPane().selectFirstVisibleTab();
    }

    /**
     * Returns the TabbedPane containing this RadioButton
     */
    public TabbedPane getTabbedPane() {
        Component parent = getParent();
        while (parent != null) {
            if (parent instanceof TabbedPane) {
                return (TabbedPane)parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    
}
