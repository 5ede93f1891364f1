/*
 * Splits its area between two components with a draggable divider panel and acts as its own
 * LayoutManager. A ratio from 0 to 1 sets where the divider falls across the content height
 * (orientation 1) or width (other values). layoutContainer places the divider from that ratio and
 * sizes the two components on either side of it. Left-pressing and dragging the divider recomputes
 * the ratio from the mouse position. Each change fires a split-percentage property change, and
 * drags also send a WeightedValue to registered listeners. Actions from the two small panels
 * inside the divider move the split to either end.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class SplitPane extends ClientComponent implements LayoutManager, ActionListener {
  // 1 = divider across the width (top/bottom split), 2 = divider across the height (left/right split)
  private int orientation = 1;
  
  /**
   * The divider itself; it receives the mouse events that drive dragging and holds firstPanel and
   * secondPanel.
   */
  private ActionComponent mainPanel;
  private ActionComponent firstPanel;
  private ActionComponent secondPanel;
  /**
   * ValueChangeListener2 instances that fireSplitChanged calls, in order of addition.
   */
  private Vector listeners = new Vector();
  private Component firstComponent;
  private Component secondComponent;
  /**
   * Divider thickness in pixels; computeDividerBounds resets it on every call, so
   * preferredLayoutSize sees the value from the latest divider computation, or 6 before any.
   */
  private int dividerSize = 6;
  /**
   * Fraction of the content extent at which the divider sits, kept within 0 to 1 by setSplitRatio.
   */
  private float splitRatio = 0.5f;
  /**
   * True from a left press on the divider until the next release on it; drag events move the split
   * only while it is set.
   */
  private boolean dragging = false;
          
  
  public SplitPane(ClientContext ctx) {
    super(ctx);
    setLayout(this);
    mainPanel = new ActionComponent(ctx);
    mainPanel.addMouseListener(this);
    mainPanel.addMouseMotionListener(this);
    mainPanel.setLayout(new BorderLayout());
    firstPanel = new ActionComponent(ctx);
    mainPanel.add(firstPanel, BorderLayout.EAST);
    secondPanel = new ActionComponent(ctx);
    mainPanel.add(secondPanel, BorderLayout.WEST);
    firstPanel.addActionListener(this);
    secondPanel.addActionListener(this);
    add(mainPanel);
  }
  
  /**
   * Returns the divider panel, not one of the content components.
   */
  public ActionComponent EnterRedirect() {
    return mainPanel;
  }
  
  public ActionComponent getFirstPanel() {
    return firstPanel;
  }
  
  public ActionComponent getSecondPanel() {
    return secondPanel;
  }
  
  /**
   * An action from firstPanel collapses the split to 0 and one from secondPanel pushes it to 1;
   * other sources are ignored.
   */
  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == firstPanel) {
      setSplitRatio(0);
    }
    else if (evt.getSource() == secondPanel) {
      setSplitRatio(1);
    }
  }
  
  public void setOrientation(int orientation) {
    if (this.orientation == orientation) {
      return;
    }
    this.orientation = orientation;
    // Re-adding the panels moves them to new BorderLayout positions: EAST and WEST for orientation
    // 1, NORTH and SOUTH for any other value.
    if (this.orientation == 1) {
      mainPanel.add(firstPanel, BorderLayout.EAST);
      mainPanel.add(secondPanel, BorderLayout.WEST);
    }
    else {
      mainPanel.add(firstPanel, BorderLayout.NORTH);
      mainPanel.add(secondPanel, BorderLayout.SOUTH);
    }
    notifyLayoutChanged();
    repaint();
  }
  
  public int getOrientation() {
    return orientation;
  }
  
  public boolean isDragging() {
    return dragging;
  }
  
  /**
   * Clamps the value to 0..1 before storing it, so 1.3 is stored as 1, then fires the property
   * change even when old and new are equal and requests a new layout.
   */
  public void setSplitRatio(float percent) {
    float old = splitRatio;
    splitRatio = percent;
    splitRatio = (float) Math.min(splitRatio, 1);
    splitRatio = (float) Math.max(splitRatio, 0);
    firePropertyChanged("split-percentage", new Float(old),
        new Float(splitRatio));
    notifyLayoutChanged();
    repaint();
  }
  
  public float getSplitRatio() {
    return splitRatio;
  }
  
  public Component getFirstComponent() {
    return firstComponent;
  }
  
  public Component getSecondComponent() {
    return secondComponent;
  }
    
  
  /**
   * The previous component leaves the container before the new one is added; null leaves this side
   * empty.
   */
  public void setFirstComponent(Component comp) {
    if (firstComponent != null) {
      remove(firstComponent);
    }
    firstComponent = comp;
    if (firstComponent != null) {
      add(firstComponent);
    }
  }
  
  public void setSecondComponent(Component comp) {
    if (secondComponent != null) {
      remove(secondComponent);
    }
    secondComponent = comp;
    if (secondComponent != null) {
      add(secondComponent);
    }
  }
  
  private Rectangle getDividerBounds() {
    return computeDividerBounds(splitRatio);
  }
  

  /**
   * Recomputes dividerSize first, from mainPanel's preferred width when it has a fixed width or
   * width ratio and otherwise 6. The divider's leading edge is ratio times content extent minus
   * half the size (integer division), clamped inside the insets. With height 106, insets 3 and
   * size 6, split 0.5 gives y 50, split 0 gives 0 clamped to 3, and split 1 gives 100, clamped to
   * 97 since 106 exceeds 103.
   */
  protected Rectangle computeDividerBounds(float split) {
    Insets insets = getInsets();
    Rectangle b = getBounds();
    Rectangle r = null;
    int h = b.height - insets.top - insets.bottom;
    int w = b.width - insets.left - insets.right;
    
    if (mainPanel.hasFixedWidth() || mainPanel.hasWidthRatio()) {
      Dimension d = mainPanel.getPreferredSize();
      dividerSize = d.width;
    }
    else {
      dividerSize = 6;
    }
    if (orientation == 1) {
      r = new Rectangle(insets.left,
          (int)(h * split - dividerSize/2 + insets.top),
          b.width - insets.left - insets.right,
          dividerSize);
      if (r.y < insets.top) {
        r.y = insets.top;
      }
      if (r.y + dividerSize > b.height - insets.bottom) {
        r.y = b.height - dividerSize - insets.bottom;
      }
    }
    else {
      r = new Rectangle(
          (int)(w * split - dividerSize/2 + insets.left),
          insets.top, 
          dividerSize,
          b.height - insets.top - insets.bottom);
      if (r.x < insets.left) {
        r.x = insets.left;
      }
      if (r.x + dividerSize > b.width - insets.right) {
        r.x = b.width - dividerSize - insets.right;
      }
    }
    return r;
  }
  
  /**
   * Consumed events are ignored entirely; others always reach super.mousePressed, and only a left
   * press on the divider starts a drag and moves the split at once.
   */
  public void mousePressed(MouseEvent evt) {
    if (evt.isConsumed()) {
      return;
    }
    if (evt.getSource() == mainPanel) {
      if (ClientComponent.isLeftClick(evt)) {
        dragging = true;
        Point p = evt.getPoint();
        Rectangle r = mainPanel.getBounds();
        // Shifts the divider-local point to the content origin that updateSplitFromPoint expects:
        // with the divider at y 50, top inset 3 and a press at local y 2, p.y becomes 49, giving
        // 0.49 for a content height of 100.
        p.x += r.x - getInsets().left;
        p.y += r.y - getInsets().top;
        updateSplitFromPoint(p);
      }
    }
    super.mousePressed(evt);
  }
  
  /**
   * Ends a drag with a ratio from the release point, converted as in mousePressed; setSplitRatio
   * clamps a release outside the pane to 0 or 1.
   */
  public void mouseReleased(MouseEvent evt) {
    if (evt.getSource() == mainPanel) {
      if (dragging) {
        Rectangle d = mainPanel.getBounds();
        dragging = false;
        Rectangle r = getBounds();
        float val = splitRatio;
        Insets insets = getInsets();
        if (orientation == 1) {
          val = (float)(evt.getY() - insets.top + d.y)/
            (float) (r.height - insets.top - insets.bottom);
        }
        else if (orientation == 2) {
          val = (float) (evt.getX() - insets.left + d.x)/
            (float)(r.width - insets.left - insets.right);
        }
        setSplitRatio(val);
        // Listeners get the ratio as a percentage, so 0.49 arrives as 49, flagged false for the
        // final position.
        fireSplitChanged(new WeightedValue(this, splitRatio * 100f, false));
      }
    }
    super.mouseReleased(evt);
  }
  
  /**
   * The resize cursor follows the divider's movement: north-south for orientation 1, east-west
   * otherwise.
   */
  public void mouseEntered(MouseEvent evt) {
    if (orientation == 1) {
      mainPanel.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
    }
    else {
      mainPanel.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
    }
    super.mouseEntered(evt);
  }
  
  public void mouseExited(MouseEvent evt) {
    mainPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    super.mouseExited(evt);
  }
  
  
  /**
   * Each drag move repositions the split and reports it with a true flag, unlike the false flag
   * sent on release.
   */
  public void mouseDragged(MouseEvent evt) {
    if (evt.getSource() == mainPanel) {
      if (dragging) {
        Point p = evt.getPoint();
        Rectangle r = mainPanel.getBounds();
        p.x += r.x - getInsets().left;
        p.y += r.y - getInsets().top;
        updateSplitFromPoint(p);
        fireSplitChanged(new WeightedValue(this, splitRatio * 100f, true));
      }
    }
    super.mouseDragged(evt);
  }
  
  /**
   * Divides the content-relative coordinate by the content extent and clamps to 0..1; orientations
   * other than 1 and 2 keep the current ratio but still pass through setSplitRatio and fire its
   * property change.
   */
  private void updateSplitFromPoint(Point p) {
    Rectangle r = getBounds();
    Insets insets = getInsets();
    float val = splitRatio;
    if (orientation == 1) {
      val = p.y/(float)(r.height - insets.bottom - insets.top);
    }
    else if (orientation == 2) {
      val = p.x/(float)(r.width - insets.left - insets.right);
    }
    setSplitRatio(Math.max(Math.min(val, 1f), 0f));
  }
  
  public void addAdjustmentListener(ValueChangeListener2 listener) {
    listeners.addElement(listener);
  }
  
  protected void fireSplitChanged(WeightedValue wv) {
    // Holding the vector's own lock blocks addAdjustmentListener during the loop, since
    // Vector.addElement locks the same object.
    synchronized(listeners) {
      for (int i = 0; i < listeners.size(); i++) {
        ((ValueChangeListener2) listeners.elementAt(i)).adjustmentValueChanged(wv);
      }
    }
  }
  
  
  /**
   * Nothing is recorded because layoutContainer places children from the component fields and the
   * divider rather than from constraints.
   */
  public void addLayoutComponent(String id, Component comp) {
    
  }
  
  
  public void removeLayoutComponent(Component comp) {
    
  }
  
  
  /**
   * For orientation 1 the first component spans from the top inset to the divider and the second
   * from below it to the bottom inset; orientation 2 does the same left to right, and other values
   * place only the divider. With height 106, insets 3 and the divider at y 50, both components get
   * height 47.
   */
  public void layoutContainer(Container parent) {
    Rectangle r = getBounds();
    Insets insets = getInsets();
    Rectangle div = getDividerBounds();
    mainPanel.setBounds(div.x, div.y, div.width, div.height);
    if (orientation == 1) {
      if (firstComponent != null) {
        firstComponent.setBounds(insets.left, insets.top, r.width - insets.right - insets.left,
            (div.y - insets.top));
      }
      if (secondComponent != null) {
        secondComponent.setBounds(insets.left, div.y + div.height, 
            r.width - insets.right - insets.left,
            r.height - insets.bottom - (div.y + div.height));
      }
    }
    else if (orientation == 2) {
      if (firstComponent != null) {
        firstComponent.setBounds(insets.left, insets.top, div.x - insets.left, 
            r.height - insets.top - insets.bottom);
      }
      if (secondComponent != null) {
        secondComponent.setBounds(div.x + div.width, insets.top, 
          r.width - (div.x + div.width) - insets.right,
          r.height - insets.top - insets.bottom);
      }
    }
  }
  
  
  /**
   * Fixed at 10 by 10 whatever the children need.
   */
  public Dimension minimumLayoutSize(Container parent) {
    return new Dimension(10, 10);
  }
  
  
  /**
   * Adds the two preferred sizes along the split direction plus the divider thickness and takes
   * the larger across it, counting an absent component as 0 by 0; heights 40 and 60 in orientation
   * 1 with divider 6 give 106.
   */
  public Dimension preferredLayoutSize(Container parent) {
    Dimension d = new Dimension(0, 0);
    Dimension f = new Dimension(0,0);
    Dimension s = new Dimension(0, 0);
    if (firstComponent != null) {
      f = firstComponent.getPreferredSize();
    }
    if (secondComponent != null) {
      s = secondComponent.getPreferredSize();
    }
    if (orientation == 1) {
      d.height = f.height + s.height + this.dividerSize;
      d.width = Math.max(f.width, s.width);
    }
    else {
      d.width = f.width + s.width + this.dividerSize;
      d.height = Math.max(f.height, s.height);
    }
    
    return d;
  }
}
