/*
 * Builds a tab strip with a content area: tab cards sit in a scrollable header strip, and each
 * tab's component is shown through a CardLayout in the centre. The pane is itself the
 * LayoutManager of the strip container. It places tabs along one of four edges with overlap, a
 * padded selected tab and an optional shift toward the far end. addTab and removeTab keep the tabs
 * vector, the FocusChain selection, the strip children and the card panel in step. The previous
 * and next buttons scroll the strip using a tab found from the scroll bar's value and visible
 * amount, and those searches also switch the buttons' enabled state.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements LayoutManager to arrange the tab strip container, and ActionListener so the previous
 * and next buttons can report clicks to it.
 */
public class TabbedPane extends ClientComponent implements LayoutManager, ActionListener
{
    
    private static final long serialVersionUID = 1779225675103576226L;
    /**
     * Tab order used by layout, keyboard navigation and scrolling; it holds only TabCard objects,
     * while the strip container also holds measurePanel at index 0.
     */
    Vector tabs = new Vector();
    ClientComponent cardPanel, tabContainer;
    ScrollPane scrollPane;
    // 1 = top, 2 = bottom, 3 = right, 4 = left
    int placement = -1;
    /**
     * Only the value 2 changes layout, by pushing the tabs toward the end of the strip when there
     * is spare room.
     */
    private int overflowMode = 0;
    /**
     * Tracks which tab is active; getSelectedTab and bringSelectedToFront read the active element
     * from it.
     */
    private FocusChain selection = new FocusChain();
    
    /**
     * Pixels each tab overlaps the next one; layout subtracts it from every tab's advance, and
     * preferredLayoutSize adds it back once.
     */
    private int tabOverlap = 0;
    /**
     * Extra pixels that widen the selected tab on both sides along the strip and extend it on its
     * edge side.
     */
    private int padding = 2;
    
    private ActionComponent previousButton;
    private ActionComponent nextButton;
    private ClientComponent measurePanel;
    private ClientComponent headerPanel;
    /**
     * Stays null until the end of the constructor, so addTab, removeTab and addNotify check it
     * before doing overflow work.
     */
    private OverflowListener resizeListener;
    
    public TabbedPane( ClientContext client )
    {
        super( client );
        // BorderLayout lets the header panel move between the four edges while the card panel
        // keeps the centre.
        setLayout( new BorderLayout( 0, 0 ) );
        cardPanel = new ClientComponent(client);
        
        cardPanel.setMouseEventsDisabled( true );
        
        cardPanel.setPrimaryIndex(10);
        cardPanel.setLayout( new CardLayout() );
        
        add( cardPanel, BorderLayout.CENTER );
        
        scrollPane = new ScrollPane( client , null, 21, 31);
        scrollPane.setMouseEventsDisabled( true );
        
        tabContainer = new ClientComponent(client);
        tabContainer.setMouseEventsDisabled( true );
        tabContainer.setBackgroundPaint( Style.LOCK );

        measurePanel = new ClientComponent(client);
        // Invisible helper panel that layoutContainer sizes and pins to the far end of the visible
        // part of the strip.
        measurePanel.setVisible(false);
        measurePanel.setLayout( new StackLayout() );
        
        previousButton = new ActionComponent(client);
        previousButton.setFocusable(false);
        previousButton.addActionListener( this );
        previousButton.setVisible(false);        
        previousButton.getClientController().addListeners( previousButton );
      
        nextButton = new ActionComponent(client);
        nextButton.setFocusable(false);
        nextButton.addActionListener( this );
        nextButton.getClientController().addListeners( nextButton );
        nextButton.setVisible(false);

        tabContainer.add( measurePanel );
        // Install the layout after measurePanel is added, so that it sits at child index 0 before
        // any tab arrives.
        tabContainer.setLayout( this );
        
        scrollPane.setViewportView( tabContainer );
        scrollPane.setPrimaryIndex(1);
        
        headerPanel = new ClientComponent(client);
        headerPanel.setLayout( new RefreshingBorderLayout() );
        headerPanel.add( scrollPane, BorderLayout.CENTER );

        // placement is still -1 at this point, so the buttons go to NORTH and SOUTH first;
        // setPlacement(1) below moves them to WEST and EAST.
        if (isHorizontalPlacement()) {
            headerPanel.add( previousButton, BorderLayout.WEST );
            headerPanel.add( nextButton, BorderLayout.EAST );
        }
        else {
            headerPanel.add( previousButton, BorderLayout.NORTH );
            headerPanel.add( nextButton, BorderLayout.SOUTH );
        }
        previousButton.setFixedWidth(20);
        nextButton.setFixedWidth(20);
        
        previousButton.setFixedHeight(20);
        nextButton.setFixedHeight(20);
        
        // Runs before resizeListener is assigned, so this first placement does no overflow update.
        setPlacement(1); // set placement to top (default)
        headerPanel.addComponentListener( resizeListener = new OverflowListener(this) );
    }

    private boolean isHorizontalPlacement() {
        return (placement == 1) || (placement == 2);
    }
    
    /**
     * tabContainer is null until the constructor assigns it, so the check covers invalidate calls
     * made before then.
     */
    public void invalidate()
    {
        super.invalidate();
        if(tabContainer != null)
            tabContainer.invalidate();
    }
    
    public ActionComponent getPreviousButton()
    {
        return previousButton;
    }
    
    public ActionComponent getNextButton()
    {
        return nextButton;
    }
    
    /**
     * Both placement branches do the same work; each button scrolls to the tab that
     * getScrollTarget picks, and that call also updates the buttons' enabled state.
     */
    public void actionPerformed( ActionEvent evt )
    {
        if (isHorizontalPlacement()) {
            if (evt.getSource() == previousButton ) {
                scrollPane.scrollComponentToVisible(getScrollTarget(false));
             }
            else if (evt.getSource() == nextButton ) {
                scrollPane.scrollComponentToVisible(getScrollTarget(true));
            }
        }
        else {
            if (evt.getSource() == previousButton ) {
                scrollPane.scrollComponentToVisible(getScrollTarget(false));
            }
            else if (evt.getSource() == nextButton ) {
                scrollPane.scrollComponentToVisible(getScrollTarget(true));
            }
        }

        // layoutContainer places measurePanel from the viewport offset, so the strip is laid out
        // again after each scroll.
        if(tabContainer != null)
        {
            tabContainer.notifyLayoutChanged();
            repaint();
        }
    }
    
    /**
     * An unchanged mode returns early, so no relayout or repaint is triggered.
     */
    public void setOverflowMode( int mode )
    {
        if ( overflowMode == mode)
            return;
        overflowMode = mode;
        tabContainer.notifyLayoutChanged();
        tabContainer.repaint();
    }
    
    public int getPlacement()
    {
        return placement;
    }
    
    public void setPadding( int newPadding )
    {
    	padding = newPadding;
        tabContainer.notifyLayoutChanged();
        tabContainer.repaint();
    }
    
    public void setTabOverlap( int overlap )
    	{
        tabOverlap = overlap;
        tabContainer.notifyLayoutChanged();
        tabContainer.repaint();
    	}

    /**
     * Moves the header to the edge given by 1 (top), 2 (bottom), 3 (right) or 4 (left), and sets
     * the measure panel's stack orientation to 1 for top and bottom or 0 for the sides.
     */
    public void setPlacement( int newPlacement )
    {
        if (newPlacement == placement)
            return;
        // The header is removed first so that it can be added again under a different BorderLayout
        // region.
        StackLayout stack = (StackLayout)measurePanel.getLayout();
        remove(headerPanel);
        switch (newPlacement)
        {
            case 1:
                add( headerPanel, BorderLayout.NORTH );
                stack.setOrientation(1);
                break;
            case 2:
                add( headerPanel, BorderLayout.SOUTH );
                stack.setOrientation(1);
                break;
            case 3:
                add( headerPanel, BorderLayout.EAST );
                stack.setOrientation(0);
                break;
            case 4:
                add( headerPanel, BorderLayout.WEST );
                stack.setOrientation(0);
                break;
            default:
                // Values other than 1 to 4 return here without updating placement, firing an event
                // or telling the tabs.
                return;
        }     
        int oldPlacement = placement;
        placement = newPlacement;
        // Buttons go to the ends of the strip: west and east for a horizontal strip, north and
        // south for a vertical one.
        if (isHorizontalPlacement()) {
            headerPanel.add( previousButton, BorderLayout.WEST );
            headerPanel.add( nextButton, BorderLayout.EAST );
        }
        else {
            headerPanel.add( previousButton, BorderLayout.NORTH );
            headerPanel.add( nextButton, BorderLayout.SOUTH );
        }
        // The event is fired before each tab gets updateTabPlacement with the old and new values,
        // and then the pane is laid out again.
        firePropertyChanged("tabPlacement", new Integer(oldPlacement), new Integer(placement));
        for (int i = 0; i < tabs.size(); i++)
            ((TabCard)tabs.elementAt(i)).updateTabPlacement(oldPlacement, placement);
        notifyLayoutChanged();
        repaint();
    }
    
    /**
     * Makes the active tab the child directly after measurePanel, scrolls it into view, shows its
     * component in the card panel and refreshes the overflow state; it does nothing when no tab is
     * active.
     */
    void bringSelectedToFront()
    {
        TabCard selected = (TabCard)selection.getActive();
        if (selected == null)
            return;
        Rectangle bounds = selected.getBounds();
        tabContainer.remove(selected);
        tabContainer.add( selected, 1 );
        
        // Tab bounds are in strip coordinates; subtracting the view offset turns them into the
        // rectangle passed to scrollRectToVisible.
        bounds.x -= scrollPane.getViewport().getViewOffset().x;
        bounds.y -= scrollPane.getViewport().getViewOffset().y;
        scrollPane.scrollRectToVisible( bounds );
        selected.invalidate();
        
        // Cards are registered under the component's name in addTab, so show uses that same name;
        // a tab without a component leaves the shown card unchanged.
        if(selected.getTabComponent() != null)
            ((CardLayout)cardPanel.getLayout()).show( cardPanel, selected.getTabComponent().getName() );
        cardPanel.notifyLayoutChanged();

        repaint(); 
                
        resizeListener.updateOverflow();
    }
    
    public TabCard getSelectedTab()
    {
        return (TabCard)selection.getActive();
    }
    
    /**
     * TabCard removals are routed to removeTab so the tabs vector, selection and card panel stay
     * in step; other components use the normal container removal.
     */
    public void remove( Component comp )
    {
        if ( comp instanceof TabCard )
            removeTab( (TabCard)comp );
        else
            super.remove( comp );
    }
    
    /**
     * Returns the live vector, not a copy, so changes made by callers affect layout and
     * navigation.
     */
    public Vector getTabs()
    {
        return tabs;
    }

    /**
     * A position from 0 to size-1 inserts into the tabs vector there; any other value appends. The
     * same position is passed unchanged to the strip container.
     */
    public void addTab(TabCard tab, int position)
    {
        // The selection flag is read before it is cleared below; a tab that arrives selected is
        // selected again once it is registered.
        boolean add = tab.isSelected();

        synchronized (getTreeLock())
        {
            tab.setSelected(false, false);
            tab.addKeyListener( this );
            selection.add( tab );
            // Example: with 3 tabs, position 1 inserts between the first and second tabs, while
            // position 5 or -1 appends.
            if ( position >= 0 && position < tabs.size())
                tabs.insertElementAt( tab, position );
            else
                tabs.addElement( tab );
            tabContainer.add( tab, position );
            if (tab.getTabComponent() != null)
                cardPanel.add( tab.getTabComponent(), tab.getTabComponent().getName() );
        }
        
        // selection / focus management
        if (tabs.size() == 1 || add)
            tab.setSelected(true, false);
        // -1 as the old placement tells the tab that it has no earlier placement to switch from.
        tab.updateTabPlacement(-1, placement);
        if (accessibleHelper != null)
        	accessibleHelper.setAccessibleBounds(null, tab);
     
        // The header is laid out at once, and the refresh is queued on the client's UI update
        // queue to run later.
        if (resizeListener != null) {
        	headerPanel.doLayout(); // relayout everything
        	getClient().getUiUpdateQueue().invokeLater(new RefreshTask(this));
        }
    }
    
    /**
     * Removes the tab from the tabs vector, the strip and the card panel, then selects another tab
     * if the removed one was active.
     */
    public void removeTab(TabCard tab)
    {
        
        if ( accessibleHelper != null )
            accessibleHelper.setAccessibleBounds(tab, null);

        tab.removeKeyListener( this );
        tabs.removeElement( tab );
        tabContainer.remove( tab );
        if (tab.getTabComponent() != null)
            cardPanel.remove( tab.getTabComponent() );

        // The active tab is read before the tab leaves the selection, so the code can tell whether
        // the removed tab was the active one.
        TabCard oldActive = getSelectedTab();
        selection.remove( tab );
        
        tabContainer.invalidate();
        
        if (tab == oldActive)
            selectFirstVisibleTab();
        notifyLayoutChanged();
        repaint();
        if (resizeListener != null)
        	resizeListener.updateOverflow();
    }
    
    /**
     * Selects the first visible tab in vector order, whether or not it is enabled; if no tab is
     * visible, nothing is selected.
     */
    void selectFirstVisibleTab()
    {
        synchronized(getTreeLock())
        {
            for (int i = 0; i < tabs.size(); i++)
            {
                TabCard tab = (TabCard)tabs.elementAt(i);
                if (tab.isVisible())
                {
                    tab.setSelected(true, false);
                    return;
                }
            }
        }            
        
    }
    
    /**
     * Handles arrow keys pressed on the selected tab. Example: tabs A, B, C with A selected and
     * LEFT pressed: nothing lies before A, so the wrap loop goes from C downward and selects C.
     */
    public void keyPressed( KeyEvent evt )
    {
        if (evt.isConsumed()) //already consumed
            return;
        // Only LEFT and RIGHT get past this check; any other key returns before selection can
        // change.
        if (evt.getKeyCode() != KeyEvent.VK_LEFT && evt.getKeyCode() != KeyEvent.VK_RIGHT)
            return;
        TabCard tab = getSelectedTab();
        if (tab != evt.getSource())
            return;
        int idx = tabs.indexOf(tab);
        if ( evt.getKeyCode() == KeyEvent.VK_LEFT || evt.getKeyCode() == KeyEvent.VK_UP)
        {
            for (int i = idx-1; i >= 0; i--)
            {
                TabCard c = (TabCard)tabs.elementAt(i);
                if (c.isVisible() && c.isEnabled())
                {
                    c.setSelected(true, true);
                    c.requestFocus();
                    return;
                }
            }
            // Wrap-around: searches from the last tab back toward the current one, skipping hidden
            // or disabled tabs.
            for (int i = tabs.size()-1; i > idx; i--)
            {
                TabCard c = (TabCard)tabs.elementAt(i);
                if (c.isVisible() && c.isEnabled())
                {
                    c.setSelected(true, true);
                    c.requestFocus();
                    return;
                }
            }
        }
        else if (evt.getKeyCode() == KeyEvent.VK_RIGHT || evt.getKeyCode() == KeyEvent.VK_DOWN)
        {
            for (int i = idx+1; i < tabs.size(); i++)
            {
                TabCard c = (TabCard)tabs.elementAt(i);
                if (c.isVisible() && c.isEnabled())
                {
                    c.setSelected(true, true);
                    c.requestFocus();
                    return;
                }
            }
            for (int i = 0; i < idx; i++)
            {
                TabCard c = (TabCard)tabs.elementAt(i);
                if (c.isVisible() && c.isEnabled())
                {
                    c.setSelected(true, true);
                    c.requestFocus();
                    return;
                }
            }
        }
        // Reached only when no other visible, enabled tab exists; a successful move returns early
        // without calling the super handler.
        super.keyPressed( evt );
    }
    
    public void keyReleased( KeyEvent evt )
    {
        super.keyReleased( evt );
    }
    
    public void keyTyped( KeyEvent evt )
    {
        super.keyTyped( evt );
    }

    public void addLayoutComponent( String name, Component comp )
    {
        // the tabs are already in the tabbed pane
    }

    public void removeLayoutComponent( Component comp )
    {
        // the tabs are already in the tabbed pane
    }
    
    /**
     * Makes two passes over the visible tabs: the first finds the largest preferred size and one
     * margin entry per placement, and the second places each tab at a running offset.
     */
    public void layoutContainer(Container c)
    {
        int tabHeight = 0;
        int tabWidth = 0;
        int largestInset = 0;

        for(int z=0; z < tabs.size(); ++z)
        {
            TabCard tc = (TabCard)tabs.elementAt( z );

            if (!tc.isVisible()) 
                continue;
            Dimension prefSize = tc.getPreferredSize();
            tabWidth = Math.max( tabWidth, prefSize.width );
            tabHeight = Math.max( tabHeight, prefSize.height );
            int[] insets = tc.getBorderHelper().getMargins();
            // Each placement reads a different entry of the margins array; the largest one shifts
            // every tab by that amount toward the content.
            if (placement == 1)
                largestInset = Math.max(insets[2], largestInset);
            else if (placement == 2)
                largestInset = Math.max(insets[0], largestInset);
            else if (placement == 4)
                largestInset = Math.max(insets[1], largestInset);
            else if (placement == 3)
                largestInset = Math.max(insets[3], largestInset);
        }
        Rectangle bounds = c.getBounds();
        Point visOffset = scrollPane.getViewport().getViewOffset();
        
        if (placement == 1 || placement == 2)
        {
            int offset = 0;
            // The measure panel gets its preferred size and is pinned to the far end of the pane,
            // with the view offset added so it follows scrolling.
            measurePanel.setSize(measurePanel.getPreferredSize());
            if (placement == 1)
                measurePanel.setLocation(getBounds().width - measurePanel.getSize().width + visOffset.x, bounds.height - measurePanel.getSize().height );
            else
                measurePanel.setLocation(getBounds().width - measurePanel.getSize().width + visOffset.x, 0);
            
            for(int z=0; z < tabs.size(); ++z)
            {
                TabCard tc = (TabCard)tabs.elementAt( z );
                if (!tc.isVisible())
                    continue;
                Dimension prefSize = tc.getPreferredSize();
                
                if (placement == 1)
                {
                    // The selected tab starts padding earlier and grows by 2*padding, with any
                    // part clipped at x=0 taken off its width. Example: padding 2 at offset 0
                    // gives x=0 and width pref+2; at offset 50 it gives x=48 and width pref+4.
                    if (tc == getSelectedTab())
                        tc.setBounds( Math.max(offset - padding,0), bounds.height - tabHeight - padding + largestInset, prefSize.width + padding * 2 + ((offset - padding) - Math.max(offset - padding,0)), bounds.height );
                    else
                        tc.setBounds( offset, bounds.height - tabHeight + largestInset, prefSize.width, bounds.height );
                }
                else if (placement == 2)
                {
                    if (tc == getSelectedTab())
                        tc.setBounds( Math.max(offset - padding,0), -largestInset, prefSize.width + padding * 2 + ((offset - padding) - Math.max(offset - padding,0)), tabHeight + padding );
                    else
                        tc.setBounds( offset, -largestInset, prefSize.width, tabHeight );
                }
                // Each visible tab advances the offset by its width minus the overlap, so
                // neighbours share tabOverlap pixels.
                offset += prefSize.width - tabOverlap;
            }

            // mode 2 shifts the tabs to the far end of the strip
            if (overflowMode == 2)
            {
                // Example: three visible tabs 40 wide with overlap 5 give offset 105 and tabEnd
                // 112; in a 200-wide container every tab moves 88 pixels. When there is no spare
                // room, nothing moves.
                int tabEnd = offset + tabOverlap + padding;
                int remaining = c.getBounds().width - tabEnd;
                for(int i=0; i < tabs.size() && remaining > 0; i++)
                {
                    TabCard tc = (TabCard)tabs.elementAt(i);
                    if (!tc.isVisible())
                        continue;
                    tc.setLocation( tc.getLocation().x + remaining, tc.getLocation().y );
                }
            }
        }
        else if (placement == 4 || placement == 3)
        {
            measurePanel.setSize(measurePanel.getPreferredSize());
            if (placement == 4)
                measurePanel.setLocation(bounds.width - measurePanel.getSize().width, getBounds().height - measurePanel.getSize().height + visOffset.y);
            else
                measurePanel.setLocation(0, getBounds().height - measurePanel.getSize().height + visOffset.y);

            int offset = 0;
            for(int z=0; z < tabs.size(); ++z)
            {
                TabCard tc = (TabCard)tabs.elementAt( z );
                if (!tc.isVisible())
                    continue;
                Dimension prefSize = tc.getPreferredSize();
                if (placement == 4)
                {
                    if (tc == getSelectedTab())
                        tc.setBounds( bounds.width - tabWidth - padding + largestInset, Math.max(offset - padding, 0), bounds.width, prefSize.height + padding * 2 + ((offset - padding) - Math.max(offset - padding,0)) );
                    else
                        tc.setBounds( bounds.width - tabWidth  + largestInset, offset, bounds.width, prefSize.height );
                }
                else if (placement == 3)
                {
                    if (tc == getSelectedTab())
                        tc.setBounds( -largestInset, Math.max(offset-padding, 0), tabWidth, prefSize.height + padding * 2 + ((offset - padding) - Math.max(offset - padding, 0)) );
                    else
                        tc.setBounds( -largestInset, offset, tabWidth, prefSize.height );
                }
                offset += prefSize.height - tabOverlap;
  
            }
            	
            if (overflowMode == 2)
            {
                int tabEnd = offset + tabOverlap + padding;
                int remaining = c.getBounds().height - tabEnd;
                for(int i=0; i < tabs.size() && remaining > 0; i++)
                {
                    TabCard tc = (TabCard)tabs.elementAt(i);
                    if (!tc.isVisible())
                        continue;
                    tc.setLocation( tc.getLocation().x, tc.getLocation().y + remaining );
                }
            }
        }
    }
    
    /**
     * Returns the preferred size, so the strip cannot be made smaller than its tabs need.
     */
    public Dimension minimumLayoutSize(Container c)
    {
        return preferredLayoutSize(c);
    }
    
    /**
     * Along the strip the size is the sum of (size - overlap) plus one overlap; across it, the
     * largest tab size plus padding. Example: widths 40, 40 and 40 with overlap 5 give 110.
     */
    public Dimension preferredLayoutSize(Container c)
    {
        Dimension prefSize = new Dimension(100, 100);
        int tabWidth = 0;
        int tabHeight = 0;    
        if (placement == 1 || placement == 2)
        {
            for(int z=0; z < tabs.size(); ++z)
            {
                TabCard tc = (TabCard)tabs.elementAt( z );
                if (!tc.isVisible())
                    continue;
                prefSize = tc.getPreferredSize();
                tabWidth = tabWidth + ((int)prefSize.getWidth()) - tabOverlap;
                tabHeight = Math.max( tabHeight, (int)prefSize.getHeight() );
            }  
            // With no visible tabs, the result is (tabOverlap, padding).
            prefSize = new Dimension(tabWidth + tabOverlap, tabHeight + padding);
        }
        else
        {
            for(int z=0; z < tabs.size(); ++z)
            {
                TabCard tc = (TabCard)tabs.elementAt( z );
                if (!tc.isVisible())
                    continue;
                prefSize = tc.getPreferredSize();
                tabHeight = tabHeight + ((int)prefSize.getHeight()) - tabOverlap;
                tabWidth = Math.max( tabWidth, (int)prefSize.getWidth() );
            }  
            prefSize = new Dimension(tabWidth + padding, tabHeight + tabOverlap);
        }   
        
        return prefSize;
    }
    
    /**
     * Once the pane is added to a parent, a refresh is queued when the overflow listener exists.
     */
    public void addNotify()
    {
        super.addNotify();
        if (resizeListener != null)
            getClient().getUiUpdateQueue().invokeLater(new RefreshTask(this));
    }
    
    /**
     * Finds the visible tab next to the edge of the scrolled view in the given
     * direction and updates the enabled state of the previous/next buttons.
     *
     * @param dir true for the next tab, false for the previous one
     * @return hidden tab
     */
    private TabCard findHiddenTab(boolean dir)
    {
        // Both buttons are enabled first; the search below may switch one of them off.
        getNextButton().setEnabled(true);
        getPreviousButton().setEnabled(true);
        TabCard hidden = null;
        Vector vTemp = getVisibleTabs();
        Enumeration en = vTemp.elements();
        int pos = 0;
        ScrollBar scrollbar;
        if (isHorizontalPlacement())
            scrollbar = scrollPane.getHorizontalScrollBar();
        else
            scrollbar =   scrollPane.getVerticalScrollBar();   
        TabCard last = null;
        while (en.hasMoreElements())
        {
            TabCard tab = (TabCard)en.nextElement();
            Dimension prefDim = tab.getPreferredSize();
            // pos is the running end of each tab along the strip: the selected tab counts its size
            // plus a fixed 8, and other tabs count their size minus the overlap.
            if (isHorizontalPlacement())
                pos += prefDim.width - ( ( tab.equals(getSelectedTab()) )  ? -8 : tabOverlap );
            else
                pos += prefDim.height - ( ( tab.equals(getSelectedTab()) )  ? -8 : tabOverlap );            
            // The end of the visible region, in the same units as pos.
            int end =  scrollbar.getValue() + scrollbar.getVisibleAmount();
            if(dir)
            {
                // Example: tabs 50 wide, no overlap, none selected, value 60 and visible amount
                // 100 give end 160; the fourth tab ends at 200, so the fifth is returned, and next
                // is disabled if the fifth is the last.
                if (pos > end && en.hasMoreElements()) // if the end of the tab is to the right of the view port edge and not at the last item 
                {
                    last = (TabCard) en.nextElement(); //move to the next tab since the current one isn't fully visible 
                     if (!en.hasMoreElements())
                    	 getNextButton().setEnabled(false); //turn button off if has no more visible tabs
                    return last;
                }
            }
            else
            {
                // Backward search: the first tab that ends more than 8 past the scroll value
                // causes the tab before it to be returned. With value 60 and tabs 50 wide, the
                // second tab ends at 100 > 68, so the first tab is returned and previous is
                // disabled.
                if(pos > scrollbar.getValue() - -8)
                {
                    if (last == null || last.equals(vTemp.elementAt(0))) //if the last visible tab was the first one in the vector
                    	previousButton.setEnabled(false);//turn button off if has no more visible tabs
                    return last; //return the last item
                }
            }
            last = tab;
        }
        // When no tab passed the edge during a forward search but the scroll bar is short of its
        // maximum, the last visible tab is returned; otherwise the result is null.
        if (vTemp.size() > 0 && dir && scrollbar.getValue() + scrollbar.getVisibleAmount() <  scrollbar.getMax())
            return (TabCard)vTemp.elementAt(vTemp.size() - 1);        
        return hidden;
    }

    /**
     * Builds a new vector on each call, holding the visible tabs in tab order.
     */
    public Vector getVisibleTabs()
    {
        Vector vTemp = new Vector();
        
        Enumeration en = getTabs().elements();

        TabCard tab = null;
       	while ( en.hasMoreElements() )
          {
            tab = (TabCard) en.nextElement();
            if ( tab.isVisible() )
               vTemp.addElement(tab);
          }
        return vTemp;
    }
  	/**
  	 * Assumes at least one visible tab: when the search finds nothing, it falls back to the last
  	 * visible tab (forward) or the first one (backward).
  	 */
  	private TabCard getScrollTarget(boolean dir) 
  	{
		TabCard target = findHiddenTab(dir);

 		if (target == null) {

			target = dir == true ? (TabCard) getVisibleTabs().elementAt(
					getVisibleTabs().size() - 1) : (TabCard) getVisibleTabs()
					.elementAt(0);
		}
		
		else if (dir == true && target.equals(getVisibleTabs().elementAt(
				getVisibleTabs().size() - 1)))
			nextButton.setEnabled(false);
		return target;
	}


    /**
     * These static accessors let other classes in the package read the pane's private state and
     * call findHiddenTab.
     */
    static boolean isHorizontalOf(TabbedPane pane)
    {
        return pane.isHorizontalPlacement();
    }

    static ClientComponent headerPanelOf(TabbedPane pane)
    {
        return pane.headerPanel;
    }

    static int tabOverlapOf(TabbedPane pane)
    {
        return pane.tabOverlap;
    }

    static ActionComponent previousButtonOf(TabbedPane pane)
    {
        return pane.previousButton;
    }

    static ActionComponent nextButtonOf(TabbedPane pane)
    {
        return pane.nextButton;
    }

    static OverflowListener resizeListenerOf(TabbedPane pane)
    {
        return pane.resizeListener;
    }

    static TabCard findHiddenTabOf(TabbedPane pane, boolean dir)
    {
        return pane.findHiddenTab(dir);
    }
}
