/*
 * Renders and drives a table whose cells are XML elements or components placed by a
 * GridTableLayout, where a cell may span several rows or columns. Painting stamps each cell
 * through its renderer in paintLightweightChildren. Frozen (root-floating) columns are kept in
 * place, and the focus node's cells are drawn in a footer pane at the bottom of the viewport.
 * handlePress maps a hit element to its row and column and updates row, column and cell selection
 * by modifier keys, while dispatchToCell forwards events to a stamped copy of the cell. Hit tests,
 * painting and navigation all share the cell list and bounds held by the layout, and the paint
 * loops treat the last cells in that list as the focus node's.
 */
package unnamed;

import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.ClientContext;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public class GridPanel extends TreeTable {
   private boolean interactive = true;

   /**
    * Installs a GridTableLayout built from the same view; getGridLayout casts it back for every
    * cell lookup and bounds query below.
    */
   GridPanel(ClientContext context2, SpanTableView jview1) {
      super(context2, jview1);
      this.setLayout(new GridTableLayout(jview1, this));
   }

   /**
    * With row selection on and a selected node, walks from it (getNextNode when up is true,
    * getPreviousNode otherwise) past nodes already selected and selects the first unselected one.
    * It returns false at the end, at the root or back at the start node, which stops the walk from
    * cycling. Otherwise the base class moves the focus.
    */
   protected boolean moveVerticalFocus(boolean up, Component comp) {
      TreeNode rnode = this.tree.getSelectedNode();
      TreeNode rnode2 = rnode;
      if (((SpanTableView)this.tree).isRowSelectionEnabled() && rnode != null) {
         do {
            rnode2 = up ? rnode2.getNextNode() : rnode2.getPreviousNode();
            if (rnode2 == null || rnode2 == this.tree.getRootNode() || rnode2 == rnode) {
               return false;
            }
         } while (rnode2.isSelected());

         this.tree.setSelectedNode(rnode2);
         return true;
      } else {
         return super.moveVerticalFocus(up, comp);
      }
   }

   /**
    * Both vertical lookups go through findAdjacentRow, so a spanned cell is crossed as one.
    */
   protected TreeNode findNodeAbove(TreeNode node, LayoutNode col) {
      return this.findAdjacentRow(node, col, true);
   }

   protected TreeNode findNodeBelow(TreeNode node, LayoutNode col) {
      return this.findAdjacentRow(node, col, false);
   }

   /**
    * Likewise for columns, through findAdjacentColumn.
    */
   protected LayoutNode getNextVisibleColumn(LayoutNode col, TreeNode node) {
      return this.findAdjacentColumn(col, node, true);
   }

   protected LayoutNode getPreviousVisibleColumn(LayoutNode col, TreeNode node) {
      return this.findAdjacentColumn(col, node, false);
   }

   public void invalidate() {
      super.invalidate();
   }

   /**
    * Repaints after every layout pass, since cell bounds may have moved.
    */
   public void doLayout() {
      super.doLayout();
      this.repaint();
   }

   /**
    * The cached size is reused only while the panel is valid; after invalidation it is recomputed
    * from the layout under the AWT tree lock.
    */
   public Dimension getPreferredSize() {
      if (this.cachedPreferredSize != null && this.isValid()) {
         return this.cachedPreferredSize;
      } else {
         synchronized (this.getTreeLock()) {
            this.cachedPreferredSize = this.getLayout().preferredLayoutSize(this);
            return this.cachedPreferredSize;
         }
      }
   }

   protected TreeNode nodeAt(Point pt) {
      Element elem = this.getGridLayout().getElementAt(pt);
      if (elem != null) {
         Rectangle rb = this.getGridLayout().getElementBounds(elem);
         // Shifts the caller's point in place so its y becomes relative to the top of the hit
         // element; dispatchToCell sends these shifted coordinates to the stamped cell.
         pt.y -= rb.y;
         return this.findRowForElement(elem);
      } else {
         return null;
      }
   }

   /**
    * Maps a press to a row, a column and a cell, and updates the three selections from the
    * modifier mask: 1 is Shift, 2 is Ctrl and 4 the right button or Meta. A double click skips
    * selection and keeps what its first click chose, then may activate and start editing.
    */
   protected void handlePress(MouseEvent evt) {
      if (this.tree.getColumnCount() == 0) {
         return;
      }

      Element elem = this.getGridLayout().getElementAt(evt.getPoint());
      if (elem == null) {
         return;
      }

      TreeNode rnode = this.findRowForElement(elem);
      if (rnode == null) {
         return;
      }

      // Only the first interactive row pressed is kept in pendingNode; later presses leave it
      // unchanged.
      if (this.pendingNode == null && rnode.isInteractive()) {
         this.pendingNode = rnode;
      }

      int colIndex = this.getColumnIndexOf(elem);
      if (colIndex == -1) {
         return;
      }

      LayoutNode jcol = this.tree.getColumn(colIndex);
      int jflags;
      boolean rnodeFlag;
      
     if (evt.getClickCount() != 2) { 
      // jflags is 1 for a right or Meta press; such a press on a row, column or cell that is
      // already selected leaves that selection untouched.
      jflags = (evt.getModifiers() & 4) > 0 ? 1 : 0;
      if (jflags == 0 || jflags != 0 && !rnode.isSelected()) {
         // Shift keeps the old anchor and focus cell so the range below stretches from them; any
         // other press moves both to the pressed cell.
         if ((evt.getModifiers() & 1) == 0) {
            this.tree.anchorNode = rnode;
            this.tree.focusCell = new ComponentSlot(rnode, jcol);
         }

         if ((evt.getModifiers() & 2) > 0) {
            rnode.setSelectedWithOptions(!rnode.isSelected(), false);
            this.tree.fireRowSelectionChanged(true);
         } else if ((evt.getModifiers() & 1) > 0) {
            this.tree.selectNodeRange(this.tree.anchorNode, rnode);
            this.tree.fireRowSelectionChanged(true);
            this.tree.selectCellRange(this.tree.focusCell, new ComponentSlot(rnode, jcol));
            this.tree.fireColumnSelectionChanged(true);
         } else if (!rnode.isSelected()) {
            this.tree.deselectAllNodes();
            rnode.setSelected(true);
            this.tree.fireRowSelectionChanged(true);
         } else if (this.tree.treeMode) {
            this.tree.fireRowSelectionChanged(true);
         }
      }

      // The pressed row and column become current first, because column and cell handling read
      // them back through getSelectedNode and getSelectedColumn.
      this.tree.setSelectedNode(rnode);
      this.tree.setSelectedColumn(jcol);
      if (jcol != null && (jflags == 0 || jflags != 0 && !jcol.isSelected())) {
         if ((evt.getModifiers() & 2) > 0) {
            jcol.setSelected(!jcol.isSelected());
            this.tree.fireColumnSelectionChanged(true);
         } else if ((evt.getModifiers() & 1) > 0) {
            jcol.setSelected(true);
            this.tree.fireColumnSelectionChanged(true);
         } else if (!jcol.isSelected()) {
            this.tree.deselectAllColumns();
            jcol.setSelected(true);
            this.tree.fireColumnSelectionChanged(true);
         } else if (this.tree.treeMode) {
            this.tree.fireColumnSelectionChanged(true);
         }
      }

      // Whether the current cell was already selected decides between toggling, single selection
      // and range selection below.
      rnodeFlag = this.tree.isCellSelected(new ComponentSlot(this.tree.getSelectedNode(), this.tree.getSelectedColumn()));
      if (jflags == 0 || jflags != 0 && !rnodeFlag) {
         if ((evt.getModifiers() & 2) > 0) {
            if (rnodeFlag) {
               this.tree.deselectCell(this.tree.getSelectedNode(), this.tree.getSelectedColumn(), true);
            } else {
               this.tree.selectCell(this.tree.getSelectedNode(), this.tree.getSelectedColumn(), true);
            }

            this.tree.fireCellSelectionChanged(true);
         } else if ((evt.getModifiers() & 1) <= 0 || !this.tree.hasStyle(4) && !this.tree.hasStyle(8) || !this.tree.hasStyle(2) || this.tree.focusCell == null) {
            if (!rnodeFlag) {
               this.tree.deselectAllCells();
               this.tree.selectCell(this.tree.getSelectedNode(), this.tree.getSelectedColumn(), true);
               this.tree.focusCell = new ComponentSlot(rnode, jcol);
               this.tree.fireCellSelectionChanged(true);
            } else if (this.tree.treeMode) {
               this.tree.fireCellSelectionChanged(true);
            }
         } else {
            this.tree.selectCellRange(this.tree.focusCell, new ComponentSlot(rnode, jcol));
            this.tree.fireCellSelectionChanged(true);
         }
      }
     }
      // Activation fires for a left double click, or for any single click while the sorted flag is
      // set; row and cell listeners both get the current cell.
      if (evt.getClickCount() == 2 && ClientComponent.isLeftClick(evt) || evt.getClickCount() == 1 && this.tree.isSortedFlag()) {
         this.tree.fireRowActivated(this.tree.getSelectedNode(), true);
         this.tree.fireCellActivated(new ComponentSlot(this.tree.getSelectedNode(), this.tree.getSelectedColumn()), true);
      }

      // Editing starts on a left double click unless interactive editing is already under way,
      // using the pressed column index and element.
      if (evt.getClickCount() == 2 && ClientComponent.isLeftClick(evt) && !this.tree.isInteractiveEditing()) {
         this.tree.startEditing(rnode, colIndex, elem);
      }
   }

   /**
    * Sums the editor widths of all root-floating cells, the width taken by the frozen columns.
    */
   private int getFrozenWidth() {
      SpanTableView jview1 = (SpanTableView)this.tree;
      int frozen = 0;

      for(int i = 0; i < jview1.getCellCount(); ++i) {
         LayoutNode col = jview1.getCell(i);
         if (col.isRootFloating()) {
            frozen += col.getEditor().getBounds().width;
         }
      }

      return frozen;
   }

   /**
    * Places a cell component at its element's bounds; keys that are not Elements are left alone.
    */
   protected void onCellPrepared(Component comp, LayoutNode col, Object key) {
      if (!(key instanceof Element)) {
         return;
      }

      Rectangle rect = this.getGridLayout().getElementBounds((Element)key);
      if (rect != null) {
         if (col.isRootFloating()) {
            // Works on a copy so that shifting x by the panel's own offset leaves the layout's
            // rectangle unchanged and keeps frozen cells put when the panel moves sideways.
            rect = new Rectangle(rect.x, rect.y, rect.width, rect.height);
            rect.x -= this.getLocation().x;
         } else {
            int frozenWidth = this.getFrozenWidth();
            // With embedded components, a scrolling cell is capped to the viewport width left
            // after the frozen columns: viewport 500 and frozen 120 cap it at 380.
            if (this.tree.hasEmbeddedComponents && rect.width > this.tree.getViewport().getWidth() - frozenWidth) {
               rect.width = this.tree.getViewport().getWidth() - frozenWidth;
            }
         }

         comp.setBounds(rect.x, rect.y, rect.width, rect.height);
      }
   }

   /**
    * Forwards a mouse event to a stamped copy of the cell under the pointer. It returns false when
    * no element, no row or an isOnToggle hit is found. IDs are the standard MouseEvent ones: 501
    * pressed, 502 released, 503 moved, 504 entered.
    */
   protected boolean dispatchToCell(MouseEvent evt) {
      TreeNode oldNode = this.pressedNode;
      LayoutNode oldCol = this.pressedColumn;
      // A press clears the tracked cell; a release with no tracked press is dropped.
      if (evt.getID() == 501) {
         this.pressedNode = null;
         this.pressedColumn = null;
      } else if (evt.getID() == 502 && (this.pressedNode == null || this.pressedColumn == null)) {
         return false;
      }

      if (this.tree.getColumnCount() == 0) {
         return false;
      }

      Point location = new Point(evt.getX(), evt.getY());
      Element elem = this.getGridLayout().getElementAt(location);
      if (elem == null) {
         return false;
      }

      TreeNode rndoe = this.nodeAt(location);
      if (rndoe == null) {
         return false;
      }

      int colIndex = this.columnIndexAt(location);
      if (this.isOnToggle(evt, rndoe, colIndex)) {
         return false;
      }

      // Press and move record the cell under the pointer; a release is redirected to the recorded
      // cell even if the pointer has left it.
      if (evt.getID() != 501 && evt.getID() != 503) {
         if (evt.getID() == 502) {
            rndoe = this.pressedNode;
            colIndex = this.tree.indexOfColumn(this.pressedColumn);
         }
      } else {
         this.pressedNode = rndoe;
         this.pressedColumn = this.tree.getColumn(colIndex);
      }

      // Renderers backed by a real component get no forwarded event, yet the hit is still reported
      // as handled.
      CellRenderer renderer = this.tree.findRenderer(elem);
      if (renderer == null) {
         return true;
      } else if (renderer.usesComponent()) {
         return true;
      } else {
         // Otherwise the renderer is stamped for this cell, placed at the cell bounds and its text
         // refreshed before the event is copied to it.
         StyleResolver cell = new StyleResolver(this.tree, rndoe, this.tree.getColumn(colIndex), elem, false);
         Component comp = this.tree.createCellComponent(renderer, cell);
         if (!renderer.usesComponent()) {
            Rectangle rect = this.tree.getCellBounds(cell.getLocalStyle(), cell.getInheritedStyle());
            comp.setLocation(rect.x, rect.y);
            this.updateCellText(cell, renderer, rect);
         }

         // the pointer moved onto another cell: let the new cell see a mouse-entered event first
         if (evt.getID() == 503 && comp.isVisible() && oldNode != null && oldCol != null && (oldNode != this.pressedNode || oldCol != this.pressedColumn)) {
            comp.dispatchEvent(new MouseEvent(comp, 504, evt.getWhen(), evt.getModifiers(), location.x, location.y, evt.getClickCount(), evt.isPopupTrigger()));
         }

         // The copy carries the point after nodeAt shifted its y, and a consume on the copy is
         // passed back to the original.
         InputEvent evt2 = new MouseEvent(comp, evt.getID(), evt.getWhen(), evt.getModifiers(), location.x, location.y, evt.getClickCount(), evt.isPopupTrigger());
         if (comp.isVisible()) {
            comp.dispatchEvent(evt2);
         }

         if (evt2.isConsumed()) {
            evt.consume();
         }

         return true;
      }
   }

   /**
    * Lays out first if invalid, so painting never uses stale cell bounds.
    */
   public void paint(Graphics g) {
      if (!this.isValid()) {
         this.doLayout();
      }

      super.paint(g);
   }

   /**
    * Adds each component-backed cell's component as a child if it is not one already. Focus-node
    * cells go in at the footer pane's child index and frozen cells at their root column's floating
    * panel index; all others are appended.
    */
   public void attachCellComponents() {
      int icnt = 0;
      int count = this.getGridLayout().getCellCount();

      for(int i = 0; i < count; ++i) {
         StyleResolver cell = this.getGridLayout().getCell(i);
         CellRenderer renderer = this.tree.findRenderer(cell.value);
         if (renderer.usesComponent()) {
            Component comp = renderer.getComponent(cell);
            if (comp != null) {
               if (comp.getParent() != this) {
                  if (cell.getLocalStyle() != null && cell.getLocalStyle() == this.tree.focusNode) {
                     this.add(comp, this.indexOfChild(this.footerPane));
                  } else if (cell.inheritedStyle != null && cell.inheritedStyle.isRootFloating()) {
                     LayoutNode col;
                     // Climbs to the top-level column, which owns the floating panel.
                     for(col = cell.inheritedStyle; col.getParent() != null; col = col.getParent()) {
                     }

                     this.add(comp, this.indexOfChild(col.getFloatingPanel()));
                  } else {
                     this.add(comp);
                  }
               }

               // icnt counts every component-backed cell with a component, whether just added or
               // already present, so the fallback index follows cell order.
               if (comp instanceof ClientComponent) {
                  ((ClientComponent)comp).setFallbackIndex(icnt);
               }

               ++icnt;
            }
         }
      }

   }

   /**
    * Paints all cells as stamps with repaints suppressed and interaction off; the finally block
    * restores both even if a renderer throws.
    */
   protected void paintLightweightChildren(Graphics g) {
      this.setRepaintSuppressed(true);
      this.setInteractive(false);

      try {
         Rectangle clip = null;
         Rectangle real = g.getClipBounds();
         TreeNode focusNode = this.tree.getFocusNode();
         if (focusNode != null) {
            this.footerPane.setVisible(true);
            int ih = this.tree.getRowHeight(focusNode);
            // Pins the footer to the viewport bottom: viewport height 300, row height 20 and panel
            // y -100 give 300 - 20 + 100 = 380, so the footer starts at y 381.
            int frm = this.tree.getViewport().getSize().height - ih - this.getLocation().y;
            this.footerPane.reshape(0, frm + 1, this.getSize().width, ih);
         }

         SpanTableView jview1 = (SpanTableView)this.tree;
         int frozen = 0;

         LayoutNode col;
         Rectangle bnds;
         for(int n = 0; n < jview1.getCellCount(); ++n) {
            col = jview1.getCell(n);
            if (col.isRootFloating()) {
               bnds = col.getEditor().getBounds();
               col.getFloatingPanel().setVisible(true);
               // Each frozen column's floating panel spans the full panel height at its editor's
               // x, and the widths add up to the frozen strip.
               col.getFloatingPanel().setBounds(bnds.x, 0, bnds.width, this.getHeight());
               frozen += bnds.width;
            }
         }

         if (frozen > 0) {
            // Non-frozen cells are clipped to start right of the frozen strip, offset by the
            // panel's x, so they never draw under it.
            clip = (new Rectangle(frozen - this.getLocation().x, 0, Integer.MAX_VALUE, Integer.MAX_VALUE)).intersection(real);
         }

         int count = this.getVisibleCellCount();
         int fcount = focusNode == null ? 0 : focusNode.itemCount();

         int j;
         // Ordinary cells are painted first in reverse order, then the last fcount cells with
         // empty set so they paint whatever the clip. With 13 cells and 3 focus cells: 9 down to
         // 0, then 12 down to 10.
         for(j = count - fcount - 1; j >= 0; --j) {
            this.paintCell(j, g, real, clip, false);
         }

         for(j = count - 1; j >= 0 && j >= count - fcount; --j) {
            this.paintCell(j, g, real, clip, true);
         }

         // The editor is painted after every cell so it covers the cell it edits; grid lines come
         // last.
         if (this.tree.editorComponent != null) {
            this.paintChild(g, (Component)this.tree.editorComponent);
         }

         this.drawGridLines(g, this.tree.getGridColor());
      } finally {
         this.setInteractive(true);
         this.setRepaintSuppressed(false);
      }

   }

   /**
    * The y offset sums the heights of every node before this one, stopping at the root: rows of 20
    * and 30 put the third at 50. Width is the whole panel.
    */
   public Rectangle nodeBounds(TreeNode node) {
      Rectangle bounds = new Rectangle(0, 0, 0, 0);
      bounds.height = this.tree.getRowHeight(node);

      for(TreeNode rnode = node.getPreviousNode(); rnode != null && rnode != this.tree.getRootNode(); rnode = rnode.getPreviousNode()) {
         bounds.y += this.tree.getRowHeight(rnode);
      }

      bounds.x = 0;
      bounds.width = this.getWidth();
      return bounds;
   }

   /**
    * Paints one cell from a copy of its layout bounds, so the shifts here never alter the layout.
    * Frozen cells shift by the panel's x; others get the frozen clip, which both branches reset to
    * the real clip.
    */
   private void paintCell(int index, Graphics g, Rectangle real, Rectangle clip, boolean empty) {
      int[] span = this.getCellIndices(index);
      StyleResolver cell = this.getGridLayout().getCell(index);
      Rectangle bnds;
      if (cell.value instanceof Element) {
         Rectangle refBnds = this.getGridLayout().getElementBounds((Element)cell.value);
         bnds = new Rectangle(refBnds.x, refBnds.y, refBnds.width, refBnds.height);
      } else {
         Rectangle refBnds = this.getGridLayout().getComponentBounds((Component)cell.value);
         bnds = new Rectangle(refBnds.x, refBnds.y, refBnds.width, refBnds.height);
      }

      boolean rootFloating = this.tree.getColumn(span[1]).isRootFloating();
      if (rootFloating) {
         bnds.x -= this.getLocation().x;
      } else if (clip != null) {
         g.setClip(clip.x, clip.y, clip.width, clip.height);
      }

      // Cells outside the clip are skipped unless empty forces them.
      if (empty || bnds.intersects(g.getClipBounds())) {
         CellRenderer renderer = this.tree.findRenderer(cell.value);
         Component comp = this.tree.createCellComponent(renderer, cell);
         // A y of Integer.MAX_VALUE is replaced by the footer pane's y.
         if (bnds.y == Integer.MAX_VALUE) {
            bnds.y = this.footerPane.getLocation().y;
         }

         comp.setBounds(bnds.x, bnds.y, bnds.width, bnds.height);
         if (renderer.usesComponent()) {
            this.getClient().getDisplayManager().validateComponent(comp);
         }

         if (comp.isVisible()) {
            this.paintChild(g, comp);
         }

         if (renderer instanceof RichLabel) {
            RichLabel label = (RichLabel)renderer;
            label.putProperty(label.getText());
         }

         Color color = this.tree.getSelectionColor();
         if (color != null) {
            g.setColor(color);
            // Selection-colour lines go above each cell past the first row and below every cell.
            if (span[0] > 0) {
               g.drawLine(bnds.x, bnds.y - 1, bnds.x + bnds.width, bnds.y - 1);
            }

            g.drawLine(bnds.x, bnds.y + bnds.height, bnds.x + bnds.width, bnds.y + bnds.height);
         }

         color = this.tree.getGridColor();
         if (color != null) {
            g.setColor(color);
            Object key = this.getCellValue(span[0], span[1]);
            if (key != null) {
               LayoutSpec constraints = this.getGridLayout().getConstraints(key);
               // The right edge is skipped once the column index plus the constraints' height
               // reaches the column count: with 5 columns, column 3 and height 2 give 3 < 3, so no
               // line.
               if (span[1] < this.tree.getColumnCount() - constraints.height) {
                  g.drawLine(bnds.x + bnds.width, bnds.y - 1, bnds.x + bnds.width, bnds.y + bnds.height);
               }
            }
         }

         if (!rootFloating && clip != null) {
            g.setClip(real.x, real.y, real.width, real.height);
         }
      } else {
         if (!rootFloating && clip != null) {
            g.setClip(real.x, real.y, real.width, real.height);
         }

      }
   }

   /**
    * Counts each top-level row's items, capped at the column count, plus the focus node's: rows of
    * 5, 2 and 4 items in 4 columns give 4 + 2 + 4 = 10.
    */
   public int getVisibleCellCount() {
      int cnt = 0;
      int colCnt = this.tree.getColumnCount();
      TreeNode root = this.tree.getRootNode();

      for(int n = 0; n < root.getChildCount(); ++n) {
         TreeNode node = root.getChild(n);
         cnt += Math.min(colCnt, node.itemCount());
      }

      if (this.tree.getFocusNode() != null) {
         cnt += Math.min(colCnt, this.tree.getFocusNode().itemCount());
      }

      return cnt;
   }

   /**
    * span[0] is the cell's row and span[1] its column, as paintCell reads them.
    */
   public int[] getCellIndices(int itemIndex) {
      Object key = this.getGridLayout().getCell(itemIndex).value;
      return this.getIndicesFor(key);
   }

   /**
    * Any key that is not an Element is cast to Component.
    */
   public int[] getIndicesFor(Object key) {
      return key instanceof Element ? this.getGridLayout().getElementSpan((Element)key) : this.getGridLayout().getComponentSpan((Component)key);
   }

   protected GridTableLayout getGridLayout() {
      return (GridTableLayout)this.getLayout();
   }

   protected void setInteractive(boolean state) {
      this.interactive = state;
   }

   /**
    * A cell's row is the peer of the UI tag handling its element's parent; null when there is no
    * parent or no handler.
    */
   private TreeNode findRowForElement(Element elem) {
      Element parem = elem.getParent();
      if (parem != null) {
         AbstractTagImpl tag = this.getClient().getClientSession().getUiContentHandler().getHandlerForElement(parem);
         if (tag != null) {
            TreeNode rnode = (TreeNode)tag.getPeer();
            return rnode;
         }
      }

      return null;
   }

   /**
    * With no element or no span, the last column index is used.
    */
   private int getColumnIndexOf(Element elem) {
      if (elem == null) {
         return this.tree.getColumnCount() - 1;
      } else {
         int[] cellSpan = this.getGridLayout().getElementSpan(elem);
         return cellSpan == null ? this.tree.getColumnCount() - 1 : cellSpan[1];
      }
   }

   public Object getCellValue(int modelRow, int modelCol) {
      return this.getGridLayout().getCell(modelRow, modelCol);
   }

   /**
    * The row index is the node's position within its parent.
    */
   public Object getCellValueOf(TreeNode rnode, LayoutNode col) {
      return this.getCellValue(rnode.getIndexInParent(), this.tree.indexOfColumn(col));
   }

   public Object getCellValueAt(TreeNode rnode, int colIdx) {
      return this.getCellValue(rnode.getIndexInParent(), colIdx);
   }

   /**
    * With style 4, leaving a cell whose constraints height is not 1 walks in the chosen direction
    * until a column holds a different cell value, crossing the span in one step. If the walk runs
    * out, the base step from the last column visited is returned. Without style 4 or with a null
    * argument, the base step is used.
    */
   protected LayoutNode findAdjacentColumn(LayoutNode col, TreeNode node, boolean next) {
      if (this.tree.hasStyle(4) && node != null && col != null) {
         Object key = this.getCellValueOf(node, col);
         if (this.getGridLayout().getConstraints(key).height == 1) {
            return next ? super.getNextVisibleColumn(col, node) : super.getPreviousVisibleColumn(col, node);
         } else {
            LayoutNode first = col, last = col;

            for(; first != null; first = next ? super.getNextVisibleColumn(first, node) : super.getPreviousVisibleColumn(first, node)) {
               last = first;
               // Cell values are compared by identity.
               if (this.getCellValueOf(node, first) != key) {
                  return first;
               }
            }

            return next ? super.getNextVisibleColumn(last, node) : super.getPreviousVisibleColumn(last, node);
         }
      } else {
         return next ? super.getNextVisibleColumn(col, node) : super.getPreviousVisibleColumn(col, node);
      }
   }

   /**
    * The same walk over rows uses the constraints' width; next moves by getNextNode with the base
    * findNodeAbove, otherwise by getPreviousNode with findNodeBelow.
    */
   protected TreeNode findAdjacentRow(TreeNode node, LayoutNode col, boolean next) {
      if (this.tree.hasStyle(4) && node != null && col != null) {
         Object key = this.getCellValueOf(node, col);
         if (this.getGridLayout().getConstraints(key).width == 1) {
            return next ? super.findNodeAbove(node, col) : super.findNodeBelow(node, col);
         } else {
            TreeNode first = node, last = node;

            for(; first != null; first = next ? first.getNextNode() : first.getPreviousNode()) {
               last = first;
               if (this.getCellValueOf(first, col) != key) {
                  return first;
               }
            }

            return next ? super.findNodeAbove(last, col) : super.findNodeBelow(last, col);
         }
      } else {
         return next ? super.findNodeAbove(node, col) : super.findNodeBelow(node, col);
      }
   }

   /**
    * Draws vertical lines at running width sums starting from -1, so widths 50 and 60 put lines at
    * x 49 and 109; the last column gets no line.
    */
   protected void drawColumnLines(Graphics g, Color color, Rectangle real, int start, int end) {
      if (color != null) {
         g.setColor(color);
         int last = -1;
         int pos = -1;
         int n = this.tree.getColumnCount();

         for(int i = 0; i < n - 1; ++i) {
            LayoutNode dcol = this.tree.getDisplayColumn(i);
            pos += dcol.getEditor().getBounds().width;
            // Floating columns are drawn shifted by the panel's x, then restored so later sums
            // stay in panel coordinates. Other positions left of the clip are skipped, and drawing
            // stops past its right edge.
            if (dcol.isFloating()) {
               pos -= this.getLocation().x;
            } else if (pos < real.x) {
               continue;
            }

            if (pos > real.x + real.width) {
               return;
            }

            // A line is drawn only right of the last one drawn, so a shifted position never
            // repeats or doubles back.
            if (pos > last) {
               g.drawLine(pos, start, pos, end);
               last = pos;
            }

            if (dcol.isFloating()) {
               pos += this.getLocation().x;
            }
         }

      }
   }
}
