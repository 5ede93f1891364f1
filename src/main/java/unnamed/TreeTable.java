/*
 * Paints a tree-structured table row by row and turns key and mouse input into selection,
 * expansion, editing and drag actions on the TreeTable2 it wraps. The table keeps no rows of its
 * own: row heights, columns, renderers, selection sets and style flags all come from the tree.
 * paintNodes walks the expanded nodes depth-first, placing one renderer component per cell and
 * painting it as a child; with justCalculating set, the same walk lays out embedded cell
 * components without drawing. Hit testing (nodeAt, columnIndexAt, isOnToggle) works positions out
 * again from the same row heights and column widths, so painting and hit testing must share the
 * 20-pixel-per-level indent and the toggle size. An optional focus node is painted as a footer row
 * pinned to the bottom of the viewport.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.Vector;

/**
 * The constructor registers the table as key listener on the tree, so key presses on the tree
 * reach keyPressed as well as those on this component.
 */
public class TreeTable extends ClientComponent implements KeyListener {

    /**
     * Built around the tree's own lock; updateRendererSize passes it to getIconWidth and
     * getIconHeight when it measures toggle icons.
     */
    private TreeLock treeLock;
    protected TreeTable2 tree;
    /**
     * Set by the first press that runs the selection logic, and cleared when the mouse enters the
     * table or hovers onto another cell; while it is set, later clicks of a multi-click run skip
     * that logic in handlePress.
     */
    private boolean dragging;
    /**
     * When true, word-wrapped RichLabel cells make paintNodes store a computed height on their
     * node; the constructor turns it on from the adjustRowHeightEnable launch parameter.
     */
    private boolean reversed;
    /**
     * Hidden child that updateFooter shows and stretches over the pinned focus-node row.
     */
    ClientComponent footerPane;
    /**
     * Largest width and height among all toggle icons set so far. It only grows, and it sets both
     * the icon slot that follows the indent and the width of the toggle hit area.
     */
    protected Dimension toggleSize;
    /**
     * Table-wide icons for leaf, collapsed and expanded nodes, used when a node has no leading,
     * trailing or center content of its own (see rendererFor).
     */
    private ImageResource leafRenderer, collapsedRenderer, expandedRenderer;
    /**
     * Interactive node under a press; while it is non-null, mouse drags create or move a
     * DragOutline for it. handleRelease clears it.
     */
    protected TreeNode pendingNode;
    /**
     * Cell under the last press or hover, set by dispatchToCell and cleared on press and on mouse
     * exit; releases are routed to this cell, and the tree's cell click, down and up events fire
     * for it.
     */
    protected TreeNode pressedNode;
    protected LayoutNode pressedColumn;

    TreeTable(ClientContext context, TreeTable2 con) {
        super(context);
        dragging = false;
        reversed = false;
        toggleSize = new Dimension(0, 0);
        pendingNode = null;
        tree = con;
        tree.addKeyListener(this);
        footerPane = new ClientComponent(context);
        footerPane.setVisible(false);
        add(footerPane);
        treeLock = new TreeLock(this, tree.getTreeLock());
        // Any parameter value other than the exact string "true" leaves reversed off.
        if("true".equals(context.getClientSession().getParameter(LaunchConfigKeys.adjustRowHeightEnable)))
            setReversed(true);
    }

    /**
     * Revalidation is queued on the client's UI update queue instead of running inline, so it runs
     * after addNotify has finished.
     */
    public void addNotify() {
        super.addNotify();
        getClient().getUiUpdateQueue().invokeLater(new TreeRevalidateTask(this));
    }

    public boolean getReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    protected void paintEditorBackground(Graphics g) {
    }

    protected void onCellPrepared(Component comp, LayoutNode element, Object value) {
    }

    /**
     * Returns the cached size while the component is still valid. Otherwise it rebuilds the size
     * under the tree lock: height is totalHeight of the root plus, when a focus node exists,
     * totalHeight of that node; width is the sum of every column's preferred width. Example: if
     * the root reports height 0, three collapsed rows of 20 and a footer row of 20 give a height
     * of 80.
     */
    public Dimension getPreferredSize() {
        if (cachedPreferredSize != null && isValid())
            return cachedPreferredSize;
        synchronized (getTreeLock()) {
            cachedPreferredSize = new Dimension(0, 0);
            // Row heights are recalculated first so the sums below use current values.
            tree.recalculateAllRowDimensions();
            cachedPreferredSize.height += totalHeight(tree.getRootNode());
            if (tree.getFocusNode() != null)
                cachedPreferredSize.height += totalHeight(tree.getFocusNode());
            for (int i = 0; i < tree.getColumnCount(); i++) {
                LayoutNode col = tree.getColumn(i);
                cachedPreferredSize.width += tree.getColumnPreferredWidth(col, false);
            }

            return cachedPreferredSize;
        }
    }

    /**
     * When the tree reports its layout is stale, the selected node is scrolled into view before
     * the normal layout runs.
     */
    public void doLayout() {
        if (!tree.isLayoutCurrent())
            tree.scrollToSelectedNode();
        super.doLayout();
    }

    /**
     * Recursive height of a node and its visible descendants. A node without content adds nothing
     * and hides its subtree, and a collapsed node adds only its own row. Example: an expanded node
     * of height 20 with two collapsed children of 18 returns 56.
     */
    protected int totalHeight(TreeNode node) {
        if (!node.hasContent())
            return 0;
        int height = tree.getRowHeight(node);
        if (!node.isExpanded2())
            return height;
        for (int i = 0; i < node.getChildCount(); i++)
            height += totalHeight(node.getChild(i));

        return height;
    }

    /**
     * Draws one vertical line at the right edge of each column except the last, between startY and
     * endY, within the x range of bounds. nextColumnX starts at -1, so each line falls on the
     * column's last pixel: widths 100 and 120 give lines at x 99 and 219. Floating columns are
     * measured with this component's x location subtracted, and the location is added back
     * afterwards. Lines left of bounds are skipped, the first line right of it ends the loop, and
     * currentX stops a line being drawn at the same or an earlier x.
     */
    protected void drawColumnLines(Graphics g, Color color, Rectangle bounds, int startY, int endY) {
        if (color == null)
            return;
        g.setColor(color);
        int currentX = -1;
        int nextColumnX = -1;
        int columnCount = tree.getColumnCount();
        for (int col = 0; col < columnCount - 1; col++) {
            LayoutNode column = tree.getDisplayColumn(col);
            nextColumnX += tree.getColumnPreferredWidth(column, true);
            if (column.isFloating())
                nextColumnX -= getLocation().x;
            else
            if (nextColumnX < bounds.x)
                continue;
            if (nextColumnX > bounds.x + bounds.width)
                return;
            if (nextColumnX > currentX) {
                g.drawLine(nextColumnX, startY, nextColumnX, endY);
                currentX = nextColumnX;
            }
            if (column.isFloating())
                nextColumnX += getLocation().x;
        }

    }

    /**
     * Column lines run from the clip top down to the bottom of the last visible row, clamped to
     * the clip, so the empty space below the rows gets none unless fillBackground is set; a second
     * run then covers that space down to the clip bottom minus the footer row height. GridPanel
     * instances skip the first run.
     */
    protected void drawGridLines(Graphics g, Color color) {
        if (color == null)
            return;
        Rectangle clip = g.getClipBounds();
        int currentY = clip.y;
        int clipEndY = clip.y + clip.height;
        TreeNode rootNode = tree.getRootNode();
        TreeNode lastVisible = rootNode.getLastVisibleDescendant();
        TreeNode focusNode = tree.getFocusNode();
        // The focus node is painted as the footer, so when it is also the last visible row the
        // grid stops at the row before it.
        if (lastVisible == focusNode) 
			lastVisible = lastVisible.getPreviousNode();
		int footerHeight = 0;
        if (focusNode != null && focusNode.hasContent()) {
            Rectangle focusRowBounds = tree.getRowBounds(focusNode);
            footerHeight = focusRowBounds.height;
            int focusY = tree.getViewport().getSize().height - focusRowBounds.height - getLocation().y;
        }
        int nextY;
        // When the root is the last visible node there are no rows, and the fill run starts at the
        // clip top.
        if (lastVisible != rootNode) {
            Rectangle bounds = tree.getRowBounds(lastVisible);
            nextY = Math.min(bounds.y + bounds.height - 1, clipEndY);
            if (!(this instanceof GridPanel))
                drawColumnLines(g, color, clip, currentY, nextY);
        } else
            nextY = clip.y;
        if (tree.fillBackground && nextY + footerHeight < clip.y + clip.height)

            drawColumnLines(g, color, clip, nextY, (clip.y + clip.height) - footerHeight);

    }

    /**
     * Depth-first walk that places and, unless justCalculating is set, paints every visible cell
     * of currentNode, then recurses into its children while moving offset.y down by each row
     * height; the same offset object is shared by the whole walk. Returns the number of rows
     * walked, not counting the root. colored alternates per row: each child is called with its
     * negation, and after a child subtree with an odd row count the flag is flipped so that the
     * next sibling still alternates. The flag reaches the node only through setLaidOut. row is the
     * index of this call's first row.
     */
    int paintNodes(Graphics g, TreeNode currentNode, Point offset, boolean colored, boolean justCalculating, int row) {
        boolean gridVisible = ((TreeTable2) tree).gridVisible;
        int totalRowCount = 0;
        if (!currentNode.hasContent())
            return 0;
        TreeNode renderRoot = null;
        Rectangle paintClip;
        // In calculation mode there is no Graphics clip, so the whole layout bounds act as the
        // clip.
        if (justCalculating) {
            paintClip = new Rectangle(0, 0, layoutBounds.width, layoutBounds.height);
        } else {
            paintClip = g.getClipBounds();
        }
        int rowHeight = tree.getRowHeight(currentNode);
        currentNode.setLaidOut(colored);
        int columnCount = tree.getColumnCount();
        // Columns are handled right to left: currentX starts at the component's right edge, and
        // each column's width is subtracted before the column is drawn. Widths 100, 120 and 80 in
        // a 300-wide table put the columns at x 0, 100 and 220.
        int currentX = getWidth();
        // Rows that end above the clip top are not drawn, but they still move offset.y down below.
        if (currentNode != tree.getRootNode() && offset.y + rowHeight >= paintClip.y) {
            // Each level indents the first visible column by 20 pixels; isOnToggle and handlePress
            // use the same factor.
            int indentWidth = currentNode.getLevel() * 20;
            StyleResolver resolver = new StyleResolver(tree, null, null, null, false);
            boolean useSpecialPaintLogic = true;
            // In calculation mode a node without embedded components needs no layout, so its
            // column loop is skipped.
            if (justCalculating && !currentNode.hasComponents())
                useSpecialPaintLogic = false;
            // Width of the leading run of floating columns, used below to keep an edited cell
            // within the viewport.
            int floatingColumnsWidth = 0;
            for (int i = 0; i < columnCount; i++) {
                LayoutNode column = tree.getDisplayColumn(i);
                if (!column.isFloating())
                    break;
                floatingColumnsWidth += column.getWidth();
            }

            // First display column with content; it carries the indent, the toggle icon, the
            // connector lines and the row background. If no column has content, the variable ends
            // on the last column and the index stays 0.
            int firstVisibleColumnIndex = 0;
            LayoutNode firstVisibleColumn = null;
            for (int i = 0; i < columnCount; i++) {
                firstVisibleColumn = tree.getDisplayColumn(i);
                if (firstVisibleColumn.hasContent()) {
                    firstVisibleColumnIndex = i;
                    break;
                }
            }

            for (int col = columnCount - 1; col >= 0; col--) {
                if (!useSpecialPaintLogic)
                    break;
                LayoutNode column = tree.getDisplayColumn(col);
                int columnWidth = tree.getColumnPreferredWidth(column, true);
                currentX -= columnWidth;
                // A floating column is shifted by this component's x location and its floating
                // panel is shown there; the skip and finish paths below add the location back
                // before moving on to the next column.
                if (column.isFloating()) {
                    currentX -= getLocation().x;
                    if (!justCalculating) {
                        column.getFloatingPanel().setVisible(true);
                        column.getFloatingPanel().setBounds(currentX, 0, columnWidth, getHeight());
                    }
                }
                // A column that lies wholly left of the clip ends the loop, since the remaining
                // columns lie to its left; with embedded components the loop carries on instead,
                // so their components still get laid out.
                if (currentX + columnWidth < paintClip.x) {
                    if (tree.hasEmbeddedComponents) {
                        if (column.isFloating())
                            currentX += getLocation().x;
                        continue;
                    }
                    break;
                }
                // Columns right of the clip are skipped, but the loop keeps moving left.
                if (currentX > paintClip.x + paintClip.width) {
                    if (column.isFloating())
                        currentX += getLocation().x;
                    continue;
                }
                // Renderers and items are looked up by model index, while positions follow display
                // order.
                int modelColumn = tree.indexOfColumn(column);
                CellRenderer renderer = tree.getRenderer(currentNode, modelColumn);
                if (renderer == null)
                    continue;
                Object value = currentNode.getItem(modelColumn);
                // The row background is filled once per row, across the first visible column only,
                // unless the resolved paint is Style.LOCK.
                if (col == firstVisibleColumnIndex && !justCalculating) {
                    Object backgroundPaint = tree.resolveBackgroundPaint();
                    if (backgroundPaint != null && backgroundPaint != Style.LOCK)
                        ClientComponent.paintBackgroundFill(g, currentX, offset.y, columnWidth - 1, rowHeight - 1, new int[]{
                                0, 0, 0, 0
                        }, backgroundPaint);
                }
                int offsetAdjust = 0;
                // When the first column floats, the limits for connectors and the icon are widened
                // by the table's horizontal offset.
                if (firstVisibleColumn.isFloating())
                    offsetAdjust = Math.abs(getLocation().x);
                // connector lines from the node to its parent
                if (tree.getBackgroundColor() != null && col == firstVisibleColumnIndex && !justCalculating) {
                    g.setColor(tree.getBackgroundColor());
                    TreeNode parent = currentNode.getParent();
                    if (parent != null && parent != tree.getRootNode()) {
                        ImageResource rowRenderer = rendererFor(currentNode);
                        int rightLineWidth = 0;
                        if (rowRenderer != null)
                            rightLineWidth = rowRenderer.getIconWidth(this);
                        int toggleHeight = toggleSize.height;
                        int rendererWidth = tree.getColumnPreferredWidth(firstVisibleColumn, true);
                        // Horizontal connector: it runs from the parent's toggle centre, 20 pixels
                        // left of this node's indent, to just past this node's icon slot, and
                        // stops at the first column's right edge plus offsetAdjust. Example:
                        // currentX 0, level 2, toggle width 16 and an icon 16 wide give a line
                        // from x 28 to 39.
                        int lineStartX = currentX + indentWidth - rightLineWidth + toggleSize.width - 1;
                        int centerLineX = currentX + indentWidth - 20 + toggleSize.width / 2;
                        int verticalMin = Math.min(lineStartX, centerLineX);
                        int verticalMax = Math.min(Math.max(lineStartX, centerLineX), rendererWidth + offsetAdjust);
                        // With the grid on, the line sits at the toggle's vertical centre instead
                        // of the row's.
                        if (gridVisible) {
                            if (verticalMin <= rendererWidth + offsetAdjust)
                                g.drawLine(verticalMin, offset.y + toggleHeight / 2, verticalMax, offset.y + toggleHeight / 2);
                        } else if (verticalMin <= rendererWidth + offsetAdjust)
                            g.drawLine(verticalMin, offset.y + rowHeight / 2, verticalMax, offset.y + rowHeight / 2);
                        // Vertical connector: from this row's centre up to just below the parent's
                        // toggle, using parent bounds worked out by nodeBounds.
                        Rectangle parentBounds = nodeBounds(parent);
                        int parentRowHeight = tree.getRowHeight(parent);
                        int verticalLineX = currentX + indentWidth - 20 + toggleSize.width / 2;
                        if (gridVisible) {
                            if (verticalLineX <= rendererWidth + offsetAdjust)
                                g.drawLine(verticalLineX, offset.y + toggleHeight / 2, verticalLineX, parentBounds.y + 1 + toggleHeight);
                        } else if (verticalLineX <= rendererWidth + offsetAdjust)
                            g.drawLine(verticalLineX, offset.y + rowHeight / 2, verticalLineX, parentBounds.y + parentRowHeight / 2 + 1 + toggleSize.height / 2);
                    }
                }
                // The first column gives up the indent and the toggle slot. With level 2 and
                // toggle width 16, a 150-wide column draws its cell at x+56 with width 94.
                if (col == firstVisibleColumnIndex) {
                    int rendererX = currentX + indentWidth;
                    columnWidth -= indentWidth;
                    ImageResource renderer2 = rendererFor(currentNode);
                    if (renderer2 != null) {
                        int icoX = rendererX;
                        // The icon is centred vertically in the row, or aligned to the top when
                        // the grid is on, and it is painted only if its centre lies inside the
                        // first column.
                        int icoY = offset.y + (rowHeight - toggleSize.height) / 2;
                        if (gridVisible)
                            icoY = offset.y;
                        if (!justCalculating
                                && icoX + toggleSize.width / 2 <= tree.getColumnPreferredWidth(firstVisibleColumn,
                                true) + offsetAdjust)
                            renderer2.paintIcon(g, icoX, icoY, this);
                    }
                    currentX += indentWidth + toggleSize.width;
                    columnWidth -= toggleSize.width;
                }
                // Calculation mode lays out only cells whose item is itself a Component.
                if (justCalculating && !(value instanceof Component)) {
                    if (column.isFloating())
                        currentX += getLocation().x;
                    continue;
                }
                // One resolver serves the whole row; its fields are set again before each renderer
                // call.
                resolver.localStyle = currentNode;
                resolver.inheritedStyle = column;
                resolver.value = value;
                resolver.useParentValue = colored;
                Component comp = renderer.getComponent(resolver);
				// For component renderers, the node's listening on the component is suspended
				// while the component is configured, bounded and painted, and restored after
				// paintChild.
				if (renderer.usesComponent())
                    resolver.localStyle.unlistenComponent(comp);
                tree.createCellComponent(renderer, resolver);
                boolean isBeingEdited = false;
                // The cell being edited is drawn with the tree's editor component in place of the
                // renderer's component.
                if (tree.editorComponent != null && !justCalculating && (new ComponentSlot(currentNode, column)).equals(tree.editCell)) {
                    isBeingEdited = true;
                    comp = (Component) tree.editorComponent;
                }
                // With embedded components, an edited cell wider than the visible area beside the
                // floating columns is narrowed to fit that area.
                if (isBeingEdited && tree.hasEmbeddedComponents && columnWidth > tree.getViewport().getWidth() - floatingColumnsWidth)
                    columnWidth = tree.getViewport().getWidth() - floatingColumnsWidth;
                // The component is one pixel short in width and height, which leaves the column's
                // last pixel for the grid line and the row's last pixel for the selection-colour
                // line.
                comp.setBounds(currentX, offset.y, columnWidth - 1, rowHeight - 1);
                if (renderer.usesComponent() || isBeingEdited) {
                    if (!justCalculating) {
                        getClient().getDisplayManager().validateComponent(comp);
                    }
                    if (comp instanceof ClientComponent && (justCalculating || isBeingEdited))
                        ((ClientComponent) comp).setFallbackIndex(row * columnCount + col);
                }
                if (!justCalculating)
                    if (comp.isVisible())
                        paintChild(g, comp);
                if (renderer.usesComponent())
                    resolver.localStyle.listenComponent(comp);
                if (column.isFloating())
                    currentX += getLocation().x;
                // For word-wrapped rich labels with reversed on, the node's height becomes the
                // first of the fixed width, the priority and the default row height that is larger
                // than the text height, or else the text height. Example: text height 30, fixed
                // width 0, priority 0 and default 18 give 30; a fixed width of 40 gives 40.
                if (renderer instanceof RichLabel) {
                    RichLabel renderTarget = (RichLabel) renderer;
                    renderTarget.putProperty(renderTarget.getText());
                    int ti = ((RichLabel) renderer).getTextHeight();
                    int fw = tree.getFixedWidth2();
                    int bestif = resolver.localStyle.getPriority();
                    int dif = tree.getDefaultRowHeight(currentNode);
                    if (renderTarget.isWordWrap() && getReversed()) {
                        int best = 0;
                        if (fw > ti)
                            best = fw;
                        else if (bestif > ti)
                            best = bestif;
                        else if (dif > ti)
                            best = dif;
                        else
                            best = ti;
                        currentNode.setHeight(best);
                    }
                }
            }

            // A line in the selection colour is drawn along the row's bottom pixel row, across the
            // clip width.
            if (tree.getSelectionColor() != null) {
                if (!justCalculating) {
                    g.setColor(tree.getSelectionColor());
                    g.drawLine(paintClip.x, offset.y + rowHeight - 1, paintClip.x + paintClip.width,
                            offset.y + rowHeight - 1);
                }
            }
        }
        // The root has no row, so it neither moves the offset nor counts.
        if (currentNode != tree.getRootNode()) {
            offset.y += rowHeight;
            totalRowCount++;
        }
        // Once the walk is past the clip bottom it stops, and the count returned covers only the
        // rows visited.
        if (offset.y > paintClip.y + paintClip.height)
            return totalRowCount;
        if (currentNode.isExpanded2()) {
            for (int i = 0; i < currentNode.getChildCount(); i++) {
                int innerRows = paintNodes(g, currentNode.getChild(i), offset, !colored, justCalculating,
                        row + totalRowCount);
                totalRowCount += innerRows;
                // A subtree with an odd row count flips the flag, so the next sibling's row gets
                // the opposite colour of the row above it.
                if (innerRows % 2 == 1)
                    colored = !colored;
                // The walk stops once it is more than half a row past the clip bottom, measured
                // with this node's row height.
                if (offset.y - rowHeight / 2 > paintClip.y + paintClip.height)
                    return totalRowCount;
            }

            return totalRowCount;
        } else {
            return totalRowCount;
        }
    }

    /**
     * Focus may move freely when no dirty check is asked for; otherwise the controller decides,
     * called with null arguments.
     */
    private boolean confirmFocusChange(boolean checkForDirty) {
        if (!checkForDirty)
            return true;
        else
            return !getClientController().isFocusRejected(null, null);
    }

    /**
     * Handles left and right moves. The selected node, or the first row when none is selected, is
     * expanded on a forward move and collapsed on a backward one. Unless bit 0x10 of styleFlags is
     * set, focus then moves to the next or previous display column with content. Past the last or
     * first column it wraps to the next or previous row at its first or last display column, which
     * needs headerVisible and bit 4 of styleFlags. Returns true only when the selection moved.
     */
    private boolean moveHorizontalFocus(boolean forward, Component originator) {
        boolean checkDirty = false;
        // Moves started from any component other than the tree must pass the controller's focus
        // check first.
        if (!tree.equals(originator))
            checkDirty = true;
        TreeNode selectedNode = tree.getSelectedNode();
        if (selectedNode == null) {
            selectedNode = tree.getRootNode().getNextNode();
            tree.setSelectedNode(selectedNode);
        }
        if (selectedNode == null)
            return false;
        selectedNode.setExpanded2(forward);
        if ((tree.styleFlags & 0x10) != 0)
            return false;
        LayoutNode targetColumn = null;
        LayoutNode selectedColumn = tree.getSelectedColumn();
        if (selectedColumn != null)
            if (forward)
                targetColumn = getNextVisibleColumn(selectedColumn, selectedNode);
            else
                targetColumn = getPreviousVisibleColumn(selectedColumn, selectedNode);
        if (targetColumn != null) {
            if (!confirmFocusChange(checkDirty))
                return false;
            tree.setSelectedColumn(targetColumn);
        } else {
            TreeNode targetNode = selectedNode == null ? tree.getRootNode() : selectedNode;
            TreeNode targetNode2;
            if (forward)
                targetNode2 = targetNode.getNextNode();
            else
                targetNode2 = targetNode.getPreviousNode();
            if (!((TreeTable2) tree).headerVisible || targetNode2 == null || targetNode2 == tree.getRootNode())
                return false;
            if ((tree.styleFlags & 4) == 0)
                return false;
            if (!confirmFocusChange(checkDirty))
                return false;
            tree.setSelectedNode(targetNode2);
            if (forward)
                tree.setSelectedColumn(tree.getDisplayColumn(0));
            else
                tree.setSelectedColumn(tree.getDisplayColumn(tree.getColumnCount() - 1));
        }
        return true;
    }

    /**
     * Handles up and down moves; bit 8 of styleFlags blocks them. With no selection, the first or
     * last visible row is selected. Past the first or last row, when the footer is visible and bit
     * 4 is set, focus moves to the next or previous column and wraps to the first or last row.
     * Returns false when nothing moved, and the arrow handlers then consume the key.
     */
    protected boolean moveVerticalFocus(boolean isFocusedDown, Component iniComp) {
        boolean mustCheckDirty = false;
        // Here only events from a TreeTable2 skip the dirty check, while moveHorizontalFocus tests
        // identity with this tree.
        if (!(iniComp instanceof TreeTable2))
            mustCheckDirty = true;
        TreeNode selectedNode = tree.getSelectedNode();
        LayoutNode selectedColumn = tree.getSelectedColumn();
        if ((tree.styleFlags & 8) != 0)
            return false;
        if (selectedNode == null) {
            if (!confirmFocusChange(mustCheckDirty))
                return false;
            tree.setSelectedNode(isFocusedDown ? tree.getRootNode().getNextNode() : tree.getRootNode().getLastVisibleDescendant());
            return true;
        }
        TreeNode targetNode = isFocusedDown ? findNodeBelow(selectedNode, selectedColumn) : findNodeAbove(selectedNode, selectedColumn);
        if (targetNode == null || targetNode == tree.getRootNode()) {
            if (!tree.footerVisible || (tree.styleFlags & 4) == 0)
                return false;
            LayoutNode targetColumn = null;
            if (selectedColumn != null)
                if (isFocusedDown)
                    targetColumn = getNextVisibleColumn(selectedColumn, selectedNode);
                else
                    targetColumn = getPreviousVisibleColumn(selectedColumn, selectedNode);
            if (targetColumn == null)
                return false;
            if (!confirmFocusChange(mustCheckDirty))
                return false;
            tree.setSelectedColumn(targetColumn);
            tree.setSelectedNode(isFocusedDown ? tree.getRootNode().getNextNode() : tree.getRootNode().getLastVisibleDescendant());
        } else {
            if (!confirmFocusChange(mustCheckDirty))
                return false;
            tree.setSelectedNode(targetNode);
        }
        return true;
    }

    /**
     * Paint order matters: rows first, then the footer row over them, then the column lines on
     * top. Repaint suppression is on for the whole pass.
     */
    protected void paintLightweightChildren(Graphics g) {
        setRepaintSuppressed(true);
        paintNodes(g, tree.getRootNode(), new Point(0, 0), true, false, 0);
        updateFooter(g);
        drawGridLines(g, tree.getGridColor());
        setRepaintSuppressed(false);
    }

    /**
     * Pins the focus node's row to the bottom of the viewport. With a viewport 400 high, a row of
     * 20 and this component at y -100, the row is placed at y 480 in this component, which is the
     * last 20 visible pixels.
     */
    private void updateFooter(Graphics g) {
        TreeNode focusNode = tree.getFocusNode();
        if (focusNode == null)
            return;
        footerPane.setVisible(true);
        int rowHeight = tree.getRowHeight(focusNode);
        int rowY = tree.getViewport().getSize().height - rowHeight - getLocation().y;
        footerPane.reshape(0, rowY, getSize().width, rowHeight);
        paintFooterNode(g);
    }

    private void paintFooterNode(Graphics g) {
        TreeNode focusNode = tree.getFocusNode();
        if (focusNode == null)
            return;
        int rowHeight = tree.getRowHeight(focusNode);
        int rowY = tree.getViewport().getSize().height - rowHeight - getLocation().y;
        // The footer row is painted uncoloured with row index 0; paintNodes also walks its
        // expanded children below it.
        paintNodes(g, focusNode, new Point(0, rowY), false, false, 0);
        if (tree.getSelectionColor() != null) {
            g.setColor(tree.getSelectionColor());
            // A line in the selection colour is drawn one pixel above the footer.
            Rectangle clip = g.getClipBounds();
            g.drawLine(clip.x, rowY - 1, clip.x + clip.width, rowY - 1);
        }
    }

    /**
     * Copies to the client clipboard under the tree lock. With style 16, each selected row becomes
     * one line of tab-separated text from its content columns; otherwise, with style 4, each
     * selected cell becomes one line. Blank text is not copied, so a whitespace-only result leaves
     * the clipboard as it was.
     */
    private void copySelection() {
        synchronized (getTreeLock()) {
            if (tree.getColumnCount() <= 0)
                return;
            StringBuffer strBuf = new StringBuffer();
            if (tree.hasStyle(16)) {
                Vector selNodes = tree.getSelectedNodes();
                for (int i = 0; i < selNodes.size(); i++) {
                    if (i > 0)
                        strBuf.append("\n");
                    TreeNode n = (TreeNode) selNodes.elementAt(i);
					// The first content column is appended with nothing before it, and each later
					// one is preceded by a tab.
					String prefix = "".intern();
                    for (int col = 0; col < tree.getColumnCount(); col++) {
                        LayoutNode c = tree.getDisplayColumn(col);
                        if (!c.hasContent())
                            continue;
                        strBuf.append(prefix);
                        if (prefix == "".intern())
                            prefix = "\t";
                        strBuf.append(tree.getCellText(n, c));
                    }

                }

            } else {
                if (tree.hasStyle(4)) {
                    Vector selCells = tree.getSelectedCells();
                    for (int i = 0; i < selCells.size(); i++) {
                        if (i > 0)
                            strBuf.append("\n");
                        ComponentSlot cc = (ComponentSlot) selCells.elementAt(i);
                        strBuf.append(tree.getCellText(cc.container, cc.slot));
                    }

                }
            }
            String result = strBuf.toString();
            if (result.trim().length() > 0)
                getClient().getClipboard().setContents(result);
        }
    }

    /**
     * Events already consumed are ignored. Each key moves the tree's selectedNode or
     * selectedColumn, and the block after the switch then brings row, column and cell selection
     * into line by comparing with the values captured here. Paths that return early skip both that
     * block and super.keyPressed.
     */
    public void keyPressed(KeyEvent e) {
		TreeNode selectedNode;
        if (e.isConsumed())
            return;
        selectedNode = tree.getSelectedNode();
        LayoutNode selectedColumn = tree.getSelectedColumn();
        switch (e.getKeyCode()) {
            // Tab moves between cells only while column selection is active and no Ctrl, Alt or
            // Meta is held; Shift+Tab moves backwards. The event is consumed only if focus
            // actually moved, so otherwise normal focus traversal goes on.
            case KeyEvent.VK_TAB:
                if (tree.isColumnSelectionActive() && !e.isControlDown() && !e.isAltDown() && !e.isMetaDown()) {
                    tree.refreshSelectionState();
                    if (moveHorizontalFocus(!e.isShiftDown(), (Component) e.getSource())) {
                        tree.requestFocus();
                        e.consume();
                    }
                }
                break;
            // While interactive editing is on, Enter moves down and Shift+Enter moves up; then the
            // selected row and cell are activated. The key is consumed only when sortedFlag is
            // set.
            case KeyEvent.VK_ENTER:
                if (tree.isInteractiveEditing()) {
                    tree.refreshSelectionState();
                    if (moveVerticalFocus(!e.isShiftDown(), (Component) e.getSource()))
                        tree.requestFocus();
                }
                if (selectedNode != null) {
                    tree.fireRowActivated(selectedNode, true);
                    tree.fireCellActivated(new ComponentSlot(selectedNode, tree.getSelectedColumn()), true);
                }
                if (tree.sortedFlag)
                    e.consume();
                break;
            // Home, End, Page Up and Page Down leave combo boxes and other trees alone. When
            // raised from a selectable item, the controller may reject the focus change, which
            // ends handling.
            case KeyEvent.VK_HOME:
                if ((e.getSource() instanceof ComboBox)
                        || (e.getSource() instanceof TreeTable2 && !e.getSource().equals(tree)))
                    break;
                if (e.getSource() instanceof SelectableItems && getClientController().isFocusRejected(null, e))
                    return;
                tree.setSelectedNode(tree.getRootNode().getNextNode());
                if (e.getSource() instanceof SelectableItems) {
                    tree.refreshSelectionState();
                    tree.requestFocus();
                }
                break;
            case KeyEvent.VK_END:
                if ((e.getSource() instanceof ComboBox)
                        || (e.getSource() instanceof TreeTable2 && !e.getSource().equals(tree)))
                    break;
                if (e.getSource() instanceof SelectableItems && getClientController().isFocusRejected(null, e))
                    return;
                tree.setSelectedNode(tree.getRootNode().getLastVisibleDescendant());
                if (e.getSource() instanceof SelectableItems) {
                    tree.refreshSelectionState();
                    tree.requestFocus();
                }
                break;
            // Page Up selects the row one scroll-bar block above the top of the selected row; a
            // point above the first row resolves to the first row in nodeAt.
            case KeyEvent.VK_PAGE_UP: {
                if ((e.getSource() instanceof ComboBox)
                        || (e.getSource() instanceof TreeTable2 && !e.getSource().equals(tree)))
                    break;
                if (e.getSource() instanceof SelectableItems && getClientController().isFocusRejected(null, e))
                    return;
                if (selectedNode == null) {
                    tree.setSelectedNode(tree.getRootNode().getNextNode());
                } else {
                    int mv = tree.getVerticalScrollBar().getBlockIncrement();
                    Rectangle bnd = nodeBounds(selectedNode);
                    bnd.y -= mv;
                    TreeNode nd = nodeAt(new Point(bnd.x, bnd.y));
                    if (nd == null)
                        tree.setSelectedNode(tree.getRootNode().getNextNode());
                    else
                        tree.setSelectedNode(nd);
                }
                if (e.getSource() instanceof SelectableItems) {
                    tree.refreshSelectionState();
                    tree.requestFocus();
                }
                break;
            }
            // Page Down does the same one block down; a point below the last row finds nothing,
            // and the last visible row is selected.
            case KeyEvent.VK_PAGE_DOWN: {
                if ((e.getSource() instanceof ComboBox)
                        || (e.getSource() instanceof TreeTable2 && !e.getSource().equals(tree)))
                    break;
                if (e.getSource() instanceof SelectableItems && getClientController().isFocusRejected(null, e))
                    return;
                if (selectedNode == null) {
                    tree.setSelectedNode(tree.getRootNode().getNextNode());
                } else {
                    int mv = tree.getVerticalScrollBar().getBlockIncrement();
                    Rectangle bnd = nodeBounds(selectedNode);
                    bnd.y += mv;
                    TreeNode nd = nodeAt(new Point(bnd.x, bnd.y));
                    if (nd == null)
                        tree.setSelectedNode(tree.getRootNode().getLastVisibleDescendant());
                    else
                        tree.setSelectedNode(nd);
                }
                if (e.getSource() instanceof SelectableItems) {
                    tree.refreshSelectionState();
                    tree.requestFocus();
                }
                break;
            }
            // Left and Right from a selectable item navigate only while row selection is active;
            // focus returns to the tree when the move started elsewhere.
            case KeyEvent.VK_LEFT:
                if(e.getSource() instanceof SelectableItems && !tree.isRowSelectionActive())
                    break;
                if (moveHorizontalFocus(false, (Component) e.getSource()) && e.getSource() != tree)
                    tree.requestFocus();
                break;
            case KeyEvent.VK_RIGHT:
                if(e.getSource() instanceof SelectableItems && !tree.isRowSelectionActive())
                    break;

                if (moveHorizontalFocus(true, (Component) e.getSource()) && e.getSource() != tree)
                    tree.requestFocus();
                break;
            // Up and Down ignore other trees and combo boxes. A move that fails consumes the key,
            // and focus is then not pulled back to the tree.
            case KeyEvent.VK_UP:
                if (e.getSource() != tree && (e.getSource() instanceof ComboBox || e.getSource() instanceof TreeTable2))
                    break;
                if (!moveVerticalFocus(false, (Component) e.getSource()))
                    e.consume();
                if (e.getSource() instanceof SelectableItems) {
                    tree.refreshSelectionState();
                    if (!e.isConsumed())
                        tree.requestFocus();
                }
                break;
            case KeyEvent.VK_DOWN:
                if (e.getSource() != tree && (e.getSource() instanceof ComboBox || e.getSource() instanceof TreeTable2))
                    break;
                if (!moveVerticalFocus(true, (Component) e.getSource()))
                    e.consume();
                if (e.getSource() instanceof SelectableItems) {
                    tree.refreshSelectionState();
                    if (!e.isConsumed())
                        tree.requestFocus();
                }
                break;
            // F2 inside a selectable item flips selectionActive while interactive editing is on.
            case KeyEvent.VK_F2:
                if (tree.isInteractiveEditing() && e.getSource() instanceof SelectableItems)
                    tree.updateSelectionFlag(!tree.selectionActive);
                break;
            // Ctrl+C copies unless it was typed into a selectable item; C without Ctrl falls
            // through to the key search below.
            case KeyEvent.VK_C:
                if (e.isControlDown() && !(e.getSource() instanceof SelectableItems)) {
                    copySelection();
                    break;
                }
            default:
                // Any other key looks for a node matching the key and selects it together with the
                // first column.
                TreeNode searchNode = tree.findNodeByKey(e);
                if (searchNode != null) {
                    tree.setSelectedNode(searchNode);
                    tree.setSelectedColumn(tree.getColumn(0));
                }
                break;
        }
        // Shift with a navigation key, under style 2 together with style 8 or 4, extends the cell
        // range from focusCell to the new cell. Otherwise a changed row either extends the row
        // range from anchorNode (with Shift) or becomes the only selected row and the new anchor,
        // and a changed column becomes the only selected column. Either change resets cell
        // selection to the single new focus cell.
        if ((e.getModifiers() & InputEvent.SHIFT_MASK) > 0 && (e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_LEFT
                || e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_PAGE_UP
                || e.getKeyCode() == KeyEvent.VK_PAGE_DOWN || e.getKeyCode() == KeyEvent.VK_HOME
                || e.getKeyCode() == KeyEvent.VK_END) && tree.hasStyle(2)
                && (tree.hasStyle(8) || tree.hasStyle(4))) {
            tree.selectCellRange(tree.focusCell, new ComponentSlot(tree.getSelectedNode(), tree.getSelectedColumn()));
            tree.fireColumnSelectionChanged(true);
            tree.fireCellSelectionChanged(true);
        } else
        if (selectedNode != tree.getSelectedNode()) {
            if (tree.getSelectedNode() != null && selectedNode != tree.getSelectedNode()) {
                if ((e.getModifiers() & InputEvent.SHIFT_MASK) > 0) {
                    tree.selectNodeRange(tree.anchorNode, tree.getSelectedNode());
                    tree.fireRowSelectionChanged(true);
                } else {
                    tree.anchorNode = tree.getSelectedNode();
                    tree.deselectAllNodes();
                    tree.setSelectedNode(tree.anchorNode);
                    if (tree.anchorNode != null)
                        tree.anchorNode.setSelected(true);
                    tree.fireRowSelectionChanged(true);
                }
            }
            tree.deselectAllCells();
            tree.focusCell = new ComponentSlot(tree.getSelectedNode(), tree.getSelectedColumn());
            tree.selectCell(tree.getSelectedNode(), tree.getSelectedColumn(), true);
            tree.fireCellSelectionChanged(true);
        } else if (selectedColumn != tree.getSelectedColumn()) {
            if (tree.getSelectedColumn() != null && selectedColumn != tree.getSelectedColumn()) {
                tree.deselectAllColumns();
                tree.getSelectedColumn().setSelected2(true);
                tree.fireColumnSelectionChanged(true);
            }
            tree.deselectAllCells();
            tree.focusCell = new ComponentSlot(tree.getSelectedNode(), tree.getSelectedColumn());
            tree.selectCell(tree.getSelectedNode(), tree.getSelectedColumn(), true);
            tree.fireCellSelectionChanged(true);
        }
        super.keyPressed(e);
    }

    /**
     * Overridable; here it returns the tree's next node and ignores the column.
     */
    protected TreeNode findNodeBelow(TreeNode node, LayoutNode currentColumn) {
        return node.getNextNode();
    }

    protected TreeNode findNodeAbove(TreeNode node, LayoutNode currentColumn) {
        return node.getPreviousNode();
    }

    /**
     * Scans display positions after the current column's model index and returns the first column
     * with content, or null; with no current column the scan starts at 0.
     */
    protected LayoutNode getNextVisibleColumn(LayoutNode currentColumn, TreeNode node) {
        int selColPos = 0;
        if (currentColumn != null)
            selColPos = tree.indexOfColumn(currentColumn) + 1;
        for (int i = selColPos; i < tree.getColumnCount(); i++) {
            LayoutNode column = tree.getDisplayColumn(i);
            if (column.hasContent())
                return column;
        }

        return null;
    }

    /**
     * Mirror of getNextVisibleColumn, scanning down towards position 0.
     */
    protected LayoutNode getPreviousVisibleColumn(LayoutNode currentColumn, TreeNode node) {
        int selColPos = 0;
        if (currentColumn != null)
            selColPos = tree.indexOfColumn(currentColumn) - 1;
        for (int i = selColPos; i >= 0; i--) {
            LayoutNode column = tree.getDisplayColumn(i);
            if (column.hasContent())
                return column;
        }

        return null;
    }

    public void keyTyped(KeyEvent e) {
        super.keyTyped(e);
    }

    public void keyReleased(KeyEvent e) {
        super.keyReleased(e);
    }

    /**
     * On a press in the editor component, modifier mask 4 (InputEvent.META_MASK, equal to
     * BUTTON3_MASK) sets selectionActive; if that changes it while row selection is active,
     * editing restarts on the selected cell.
     */
    public void mousePressed(MouseEvent me) {
        if (me.getSource() == tree.editorComponent) {
			boolean wantShift = 0 != (me.getModifiers() & 4);
            if (wantShift != tree.selectionActive) {
                tree.updateSelectionFlag(wantShift);
                if (tree.isRowSelectionActive())
                    tree.startEditing(tree.getSelectedNode(), tree.indexOfColumn(tree.getSelectedColumn()));
            }
        }
        super.mousePressed(me);
    }

    /**
     * While sortedFlag is set, the row under the mouse becomes the selected node, including null
     * when the mouse is over no row.
     */
    public void mouseMoved(MouseEvent me) {
        if (tree.isSortedFlag()) {
            TreeNode underMouse = nodeAt(me.getPoint());
            tree.setSelectedNode(underMouse);
            tree.notifySelectionChanged();
            repaint();
        }
        super.mouseMoved(me);
    }

    /**
     * In an inactive dialog or editor overlay only releases are handled: the cell gets the event,
     * then the drop or selection logic of handleRelease runs, and the superclass gets a copy with
     * x and y of -1 unless the event is a popup trigger. Otherwise an enabled table sends clicks,
     * presses and releases to the cell first and fires the tree's cell events for pressedNode and
     * pressedColumn; the press and release logic runs only if the cell did not consume the event.
     * The superclass gets the event only when no cell took it.
     */
    protected void processMouseEvent(MouseEvent me) {
        if ((isInInactiveDialog() || isEditorOverlay()) && me.getID() != MouseEvent.MOUSE_EXITED) {
            if (me.getID() == MouseEvent.MOUSE_RELEASED) {
                boolean ret2 = dispatchToCell(me);
                if (!me.isConsumed())
                    handleRelease(me);
                MouseEvent outgoingEvent = me;
                if (!me.isPopupTrigger())
                    outgoingEvent = new MouseEvent(this, me.getID(), me.getWhen(), me.getModifiers(), -1, -1, me.getClickCount(),
                            me.isPopupTrigger());
                if (!ret2)
                    super.processMouseEvent(outgoingEvent);
            }
        } else {
            boolean ret = false;
            if (isEnabled())
                switch (me.getID()) {
                    case MouseEvent.MOUSE_CLICKED:
                        ret = dispatchToCell(me);
                        if (pressedNode != null && pressedColumn != null)
                            tree.fireCellClicked(me, pressedNode, pressedColumn, pressedNode.getItem(tree.indexOfColumn(pressedColumn)));
                        break;
                    case MouseEvent.MOUSE_PRESSED:
                        ret = dispatchToCell(me);
                        if (pressedNode != null && pressedColumn != null)
                            tree.fireCellMouseDown(me, pressedNode, pressedColumn, pressedNode.getItem(tree.indexOfColumn(pressedColumn)));
                        if (!me.isConsumed())
                            handlePress(me);
                        break;
                    case MouseEvent.MOUSE_RELEASED:
                        ret = dispatchToCell(me);
                        if (pressedNode != null && pressedColumn != null)
                            tree.fireCellMouseUp(me, pressedNode, pressedColumn, pressedNode.getItem(tree.indexOfColumn(pressedColumn)));
                        if (!me.isConsumed())
                            handleRelease(me);
                        break;
                    case MouseEvent.MOUSE_ENTERED:
                        // Entering the table resets dragging so that the next press runs the
                        // selection logic.
                        dragging = false;
                        break;
                    case MouseEvent.MOUSE_EXITED:
                        pressedColumn = null;
                        pressedNode = null;
                        break;
                }
            if (!ret)
                super.processMouseEvent(me);
        }
    }

    /**
     * Motion is ignored in inactive dialogs. Moves go to the hovered cell and then to mouseMoved;
     * drags go to handleDrag. The superclass gets the event only when neither of these claimed it.
     */
    protected void processMouseMotionEvent(MouseEvent me) {
        if (isInInactiveDialog()) {
            return;
        }
        boolean dispatchOK = false;
        switch (me.getID()) {
            case MouseEvent.MOUSE_MOVED:
                dispatchOK = dispatchToCell(me);
                if (!me.isConsumed())
                    mouseMoved(me);
                break;
            case MouseEvent.MOUSE_DRAGGED:
                dispatchOK = handleDrag(me);
                break;
        }
        if (!dispatchOK)
            super.processMouseMotionEvent(me);
    }

    /**
     * Returns a drag outline for the row at (x, y) when that row is a drag source, sized to the
     * row and placed at its screen position; otherwise returns null.
     */
    public DragOutline getHitTarget(int x, int y) {
        TreeNode clickedNode = nodeAt(new Point(x, y));
        if (clickedNode != null && clickedNode.isDragSource()) {
            Rectangle bounds = nodeBounds(clickedNode);
			DragOutline dragOutline = DragOutline.createOutline(this, clickedNode, new Point(x, y), false,
                    findEnclosingPanel(), new Dimension(bounds.width, bounds.height), new Point(
                            getLocationOnScreen().x + bounds.x, getLocationOnScreen().y + bounds.y), -1,
                    null);

            return dragOutline;
        } else {
            return null;
        }
    }

    /**
     * Works in two modes. With a pending node, the first drag selects that node if needed and
     * builds a DragOutline over the selected nodes, and later drags move the existing outline
     * relative to the node's bounds. Without one, when getFixedRowHeight returns 1, mask 4 is not
     * held and bit 2 of styleFlags is set, the drag extends the row and cell ranges from
     * anchorNode and focusCell to the cell under the mouse. Returns true only in the first mode,
     * which keeps the event from the superclass.
     */
    private boolean handleDrag(MouseEvent me) {
        boolean retVal = false;
        if (pendingNode != null) {
            DragOutline dragHandler = getDragHandler();
            if (dragHandler == null) {
                if (!pendingNode.isSelected()) {
                    pendingNode.setSelectedWithOptions(!pendingNode.isSelected(), false);
                    tree.fireRowSelectionChanged(true);
                }
                Rectangle bounds = nodeBounds(pendingNode);
                DragOutline dragOutline = DragOutline.createOutline(this, pendingNode, new Point(me.getX() - bounds.x,
                        me.getY() - bounds.y), true, findEnclosingPanel(), new Dimension(bounds.width, bounds.height),
                        new Point(getLocationOnScreen().x + bounds.x, getLocationOnScreen().y + bounds.y), -1,
                        tree.selectedNodes);

                dragOutline.onMouseDrag(me);
            } else {
                Rectangle bounds;
                bounds = nodeBounds(pendingNode);
                dragHandler.moveDrag(me.getX() - bounds.x, me.getY() - bounds.y);
            }
            retVal = true;
        } else if (tree.getFixedRowHeight() == 1) {
            boolean flag1 = (me.getModifiers() & 4) > 0;
            boolean flag2 = (me.getModifiers() & 3) == 0;
            if (!flag1 && (tree.styleFlags & 2) != 0) {
                LayoutNode selectedColumn = tree.selectedColumn;
                TreeNode clickedNode = nodeAt(me.getPoint());
                if (clickedNode != null) {
                    int clickedCIndex = columnIndexAt(me.getPoint());
                    LayoutNode clickedColumn = tree.getColumn(clickedCIndex);
                    if (selectedColumn != null && tree.anchorNode != null) {
                        tree.selectNodeRange(tree.anchorNode, clickedNode);
                        tree.fireRowSelectionChanged(true);
                        tree.selectCellRange(tree.focusCell, new ComponentSlot(clickedNode, clickedColumn));
                        tree.fireColumnSelectionChanged(true);
                        tree.setSelectedNode(clickedNode);
                        tree.setSelectedColumn(clickedColumn);
                        if ((tree.hasStyle(4) || tree.hasStyle(8))
                                && tree.hasStyle(2)) {
                            tree.selectCellRange(tree.focusCell, new ComponentSlot(clickedNode, clickedColumn));
                            tree.fireCellSelectionChanged(true);
                        }
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * On release, an active drag is dropped. Otherwise a plain click on an already-selected row
     * within a multi-row selection narrows the selection to that row unless the tree accepts the
     * node. When getFixedRowHeight returns -1 or 0 the same narrowing applies to columns and
     * cells; when it returns 1, ranges are extended as in handleDrag. A release with no pressed
     * row calls selectLastExpanded. The pending drag node is cleared on every path.
     */
    private void handleRelease(MouseEvent e) {
        DragOutline dragHandler = getDragHandler();
        if (dragHandler != null)
            dragHandler.drop(e);
        else {
            TreeNode pressedNode = this.pressedNode;
            if (pressedNode != null) {
				boolean flag = (e.getModifiers() & 4) > 0;
                // (modifiers & 3) == 0 means neither SHIFT_MASK (1) nor CTRL_MASK (2) is held.
                boolean flag1 = (e.getModifiers() & 3) == 0;
                if (!flag && (tree.styleFlags & 2) != 0) {
                    if (pressedNode.isSelected() && flag1 && tree.selectedNodes.size() > 1 && !tree.acceptsNode(pressedNode)) {
                        tree.deselectAllNodes();
                        pressedNode.setSelected(true);
                        tree.setSelectedNode(pressedNode);
                        tree.fireRowSelectionChanged(true);
                    }
                    LayoutNode selectedColumn = tree.selectedColumn;
                    int fixedRowHeight = tree.getFixedRowHeight();
                    if (fixedRowHeight == -1 || fixedRowHeight == 0) {
                        if (selectedColumn != null) {
                            if (selectedColumn.isSelected() && flag1 && tree.selectedColumns.size() > 1) {
                                tree.deselectAllColumns();
                                selectedColumn.setSelected2(true);
                                tree.fireColumnSelectionChanged(true);
                            }
                            ComponentSlot selectedCell = new ComponentSlot(pressedNode, selectedColumn);
                            if (tree.isCellSelected(selectedCell) && flag1 && tree.selectedCells.size() > 1) {
                                tree.deselectAllCells();
                                tree.selectCell(pressedNode, selectedColumn, true);
                                tree.fireCellSelectionChanged(true);
                            }
                        }
                    } else if (fixedRowHeight == 1) {
                        TreeNode clickedNode = nodeAt(e.getPoint());
                        if (clickedNode != null) {
                            int clickedCIndex = columnIndexAt(e.getPoint());
                            LayoutNode clickedColumn = tree.getColumn(clickedCIndex);
                            if (selectedColumn != null && flag1 && tree.anchorNode != null) {
                                tree.selectNodeRange(tree.anchorNode, clickedNode);
                                tree.fireRowSelectionChanged(true);
                                tree.selectCellRange(tree.focusCell, new ComponentSlot(clickedNode, clickedColumn));
                                tree.fireColumnSelectionChanged(true);
                                tree.setSelectedNode(clickedNode);
                                tree.setSelectedColumn(clickedColumn);
                                if ((tree.hasStyle(4) || tree.hasStyle(8))
                                        && tree.hasStyle(2)) {
                                    tree.selectCellRange(tree.focusCell, new ComponentSlot(clickedNode, clickedColumn));
                                    tree.fireCellSelectionChanged(true);
                                }
                            }
                        }
                    }
                }
            } else {
                tree.selectLastExpanded();
            }
        }
        clearPendingNode();
    }

    public void clearPendingNode() {
        pendingNode = null;
    }

    /**
     * Runs after the cell has had its chance at the press. A press over no row clears the selected
     * node. A hit on the toggle expands or collapses a node with children on a left click, and
     * other presses inside the indent do nothing; any other press updates row, column and cell
     * selection and may activate the row or start editing.
     */
    protected void handlePress(MouseEvent e) {
        if (tree.getColumnCount() == 0) {
            return;
        }
        TreeNode pressNode = nodeAt(e.getPoint());
        if (pressNode == null) {
            tree.setSelectedNode(null);
            return;
        }
        // Only the first interactive node pressed becomes the drag candidate, and it stays until
        // it is cleared, as handleRelease does.
        if (pendingNode == null && pressNode.isInteractive()) {
            pendingNode = pressNode;
        }
        if (isOnToggle(e, pressNode, columnIndexAt(e.getPoint()))) {
            if (pressNode.getChildCount() > 0 && ClientComponent.isLeftClick(e)) {
                pressNode.setExpanded2(!pressNode.isExpanded2());
            }
        } else {
            // A left double-click starts editing unless interactive editing is on; in that mode a
            // press on an already-selected cell starts it instead (see below).
            boolean doubleClickOnText = e.getClickCount() == 2 && ClientComponent.isLeftClick(e) && !tree.isInteractiveEditing() ? true : false;
            int nodeLevel = pressNode.getLevel();
            // Presses inside the indentation, left of the node's level times 20 pixels, are
            // ignored; a level-3 node ignores x below 60.
            if (e.getPoint().x < nodeLevel * 20) {
                return;
            }
            int columnIndex = columnIndexAt(e.getPoint());
            LayoutNode clickColumn = tree.getColumn(columnIndex);
            // While dragging is set, later clicks of a multi-click sequence skip the selection
            // updates.
            if (!dragging || e.getClickCount() == 1) {
                dragging = true;
                // Selection updates run unless mask 4 (META_MASK/BUTTON3_MASK) is held over a row
                // that is already selected, in which case the press keeps the selection.
                boolean shiftDown = (e.getModifiers() & 4) > 0;
                if (!shiftDown || shiftDown && !pressNode.isSelected()) {
                    // Without Shift (mask 1), the press sets the anchor row and the focus cell for
                    // later range selection.
                    if ((e.getModifiers() & 1) == 0) {
                        tree.anchorNode = pressNode;
                        tree.focusCell = new ComponentSlot(pressNode, clickColumn);
                    }
                    // Ctrl (mask 2) toggles the row, or only adds it when sortedFlag is set; Shift
                    // selects the range from the anchor; a plain press makes the row the only
                    // selection, or fires again in tree mode when it already is.
                    if ((e.getModifiers() & 2) > 0) {
                        if (!tree.sortedFlag) {
                            pressNode.setSelectedWithOptions(!pressNode.isSelected(), false);
                            tree.fireRowSelectionChanged(true);
                        } else {
                            pressNode.setSelected(true);
                            tree.fireRowSelectionChanged(true);
                        }
                    } else if ((e.getModifiers() & 1) > 0) {
                        tree.selectNodeRange(tree.anchorNode, pressNode);
                        tree.fireRowSelectionChanged(true);
                        tree.selectCellRange(tree.focusCell, new ComponentSlot(pressNode, clickColumn));
                        tree.fireColumnSelectionChanged(true);
                    } else {
                        if (!pressNode.isSelected()) {
                            tree.deselectAllNodes();
                            pressNode.setSelected(true);
                            tree.fireRowSelectionChanged(true);
                        } else if (tree.treeMode && tree.selectedNodes.size() == 1) {
                            tree.fireRowSelectionChanged(true);
                        }
                    }
                }
                tree.setSelectedNode(pressNode);
                tree.setSelectedColumn(clickColumn);
                // The clicked column follows the same rules: Ctrl toggles it, and a plain press
                // makes it the only selected column.
                if (clickColumn != null)
                    if (!shiftDown || shiftDown && !clickColumn.isSelected()) {
                        if ((e.getModifiers() & 2) > 0) {
                            clickColumn.setSelected2(!clickColumn.isSelected());
                            tree.fireColumnSelectionChanged(true);
                        } else if (!clickColumn.isSelected()) {
                            tree.deselectAllColumns();
                            clickColumn.setSelected2(true);
                            tree.fireColumnSelectionChanged(true);
                        } else if (tree.treeMode)
                            tree.fireColumnSelectionChanged(true);
                    }
                // Cell selection: Ctrl toggles the cell; Shift under style 2 with style 4 or 8
                // extends from focusCell; a plain press on an unselected cell makes it the only
                // selected cell and the new focus cell.
                boolean isCellSelected = tree.isCellSelected(new ComponentSlot(tree.getSelectedNode(), tree.getSelectedColumn()));
                if (!shiftDown || shiftDown && !isCellSelected) {
                    if ((e.getModifiers() & 2) > 0) {
                        if (isCellSelected) {
                            tree.deselectCell(tree.getSelectedNode(), tree.getSelectedColumn(), true);
                        } else {
                            tree.selectCell(tree.getSelectedNode(), tree.getSelectedColumn(), true);
                        }
                        tree.fireCellSelectionChanged(true);
                    } else if ((e.getModifiers() & 1) > 0 && (tree.hasStyle(4)
                            || tree.hasStyle(8))
                            && tree.hasStyle(2) && tree.focusCell != null) {
                        tree.selectCellRange(tree.focusCell, new ComponentSlot(pressNode, clickColumn));
                        tree.fireCellSelectionChanged(true);
                    } else if (!isCellSelected) {
                        tree.deselectAllCells();
                        tree.selectCell(tree.getSelectedNode(), tree.getSelectedColumn(), true);
                        tree.focusCell = new ComponentSlot(pressNode, clickColumn);
                        tree.fireCellSelectionChanged(true);
                    } else
                        if (tree.treeMode) {
                        tree.fireCellSelectionChanged(true);
                    }
                }
                if (isCellSelected && tree.isInteractiveEditing()) {
                    doubleClickOnText = true;
                }
            }
            // A left double-click, or any single click when sortedFlag is set, activates the
            // selected row and cell.
            if (e.getClickCount() == 2 && ClientComponent.isLeftClick(e) || e.getClickCount() == 1 && tree.isSortedFlag()) {
                tree.fireRowActivated(tree.getSelectedNode(), true);
                tree.fireCellActivated(new ComponentSlot(tree.getSelectedNode(), tree.getSelectedColumn()), true);
            }

            if (doubleClickOnText) {
                tree.startEditing(pressNode, columnIndex);
            }
        }
    }

    /**
     * True when the press falls in the toggle slot of the first content column: x from level*20 to
     * level*20 plus the toggle width, both ends included. Level 2 with a 16-wide toggle hits at x
     * 40 to 56. A leaf has a zero-wide slot when no leaf icon is set. With embedded components, x
     * is shifted by this component's location.
     */
    protected boolean isOnToggle(MouseEvent me, TreeNode node, int columnAt) {
		int firstVisibleColumn = 0;
        Object vis = null;
        for (int i = 0; i < tree.getColumnCount(); i++) {
            LayoutNode c2 = tree.getDisplayColumn(i);
            if (!c2.hasContent())
                continue;
            firstVisibleColumn = tree.indexOfColumn(c2);
            break;
        }

        if (columnAt != firstVisibleColumn)
            return false;
        int iLevel = node.getLevel();
        int rendSize = toggleSize.width;
        int ptX = me.getPoint().x;
        if (tree.hasEmbeddedComponents)
            ptX += getLocation().x;
        if (node.getChildCount() == 0 && leafRenderer == null)
            rendSize = 0;
        if (ptX >= iLevel * 20 && ptX <= (iLevel * 20) + rendSize)
            return true;
        else
            return false;
    }

    /**
     * Routes a mouse event to the renderer component of the cell under it. A press resets the
     * pressed cell, and a release with no pressed cell is refused. Toggle hits and points over no
     * row return false so that the table's own logic runs. A release goes to the pressed cell, not
     * the one under the mouse. Returns true, claiming the event, when the cell has no renderer or
     * uses a real component; otherwise it returns true after dispatching a copy of the event in
     * table coordinates and passing any consumption back.
     */
    protected boolean dispatchToCell(MouseEvent me) {
        TreeNode previousPNode = pressedNode;
        LayoutNode previousPColumn = pressedColumn;
        if (me.getID() == MouseEvent.MOUSE_PRESSED) {
            pressedNode = null;
            pressedColumn = null;
        } else if (me.getID() == MouseEvent.MOUSE_RELEASED && (pressedNode == null || pressedColumn == null)) {
            return false;
        }
        if (tree.getColumnCount() == 0) {
            return false;
        }
        Point mousePoint = new Point(me.getX(), me.getY());
        TreeNode pNode = nodeAt(mousePoint);
        if (pNode == null) {
            return false;
        }
        int columnIndex = columnIndexAt(mousePoint);
        if (isOnToggle(me, pNode, columnIndex)) {
            return false;
        }
        if (me.getID() == MouseEvent.MOUSE_PRESSED || me.getID() == MouseEvent.MOUSE_MOVED) {
            pressedNode = pNode;
            pressedColumn = tree.getColumn(columnIndex);
        } else if (me.getID() == MouseEvent.MOUSE_RELEASED) {
            pNode = pressedNode;
            columnIndex = tree.indexOfColumn(pressedColumn);
        }
        CellRenderer renderer = tree.getRenderer(pNode, columnIndex);
        if (renderer == null) {
            return true;
        }
        if (renderer.usesComponent()) {
            return true;
        }
        Object value = pNode.getItem(columnIndex);
        StyleResolver resolver = new StyleResolver(tree, pNode, tree.getColumn(columnIndex), value, false);
        Component comp = tree.createCellComponent(renderer, resolver);
        if (!renderer.usesComponent()) {
            Rectangle bounds = tree.getCellBounds(resolver.getLocalStyle(), resolver.getInheritedStyle());
            comp.setLocation(bounds.x, bounds.y);
            updateCellText(resolver, renderer, bounds);
        }
        // When the hover moves to a different cell, dragging is reset and the new cell first gets
        // a synthetic MOUSE_ENTERED.
        if (me.getID() == MouseEvent.MOUSE_MOVED && comp.isVisible() && previousPNode != null && previousPColumn != null && (previousPNode != pressedNode || previousPColumn != pressedColumn)) {

            dragging = false;
            comp.dispatchEvent(new MouseEvent(comp, MouseEvent.MOUSE_ENTERED, me.getWhen(), me.getModifiers(),
                    mousePoint.x, mousePoint.y, me.getClickCount(), me.isPopupTrigger()));
        }
        InputEvent mTarget = new MouseEvent(comp, me.getID(), me.getWhen(), me.getModifiers(), mousePoint.x,
                mousePoint.y, me.getClickCount(), me.isPopupTrigger());

        if (comp.isVisible()) {
            comp.dispatchEvent(mTarget);
        }
        if (mTarget.isConsumed())
            me.consume();
        return true;
    }

    /**
     * A cell editor counts as truncatable only while it has no CSS class and either its own tab
     * index is 1, or the tree's is 1 and the editor's is -1.
     */
    public boolean isTruncatable(ElementCellEditor cellEditor) {
        int treeTableTabIndex = tree.getTabIndex();
        int cellEditorTabIndex = cellEditor.getTabIndex();
        if (cellEditor.getCssClass() == null) {
            if (cellEditorTabIndex == 1 || treeTableTabIndex == 1 && cellEditorTabIndex == -1)
                return true;
        }
        return false;
    }

    /**
     * For an editor renderer, compares the text width stored in its properties map under the text
     * itself with the cell width. In display mode 1, for model column 0 of a table that is not a
     * SpanTableView, the collapsed icon width and 20 pixels per level are added. When the text is
     * wider, the text is set as CSS class and the column's right anchor as context menu; otherwise
     * both are cleared. Example: a stored width of 100 at level 2 becomes 140 plus the icon,
     * against a 120-wide cell, so it is marked.
     */
    public void updateCellText(StyleResolver resolver, CellRenderer renderer, Rectangle bounds) {
		CellRenderer r = renderer;
        if (r instanceof ElementCellEditor) {
			ElementCellEditor cRenderer = (ElementCellEditor) r;
            if (isTruncatable(cRenderer)) {
				int cellWidth = bounds.width;
                int stringLength = 0;
				String currentText = cRenderer.getText();
                if ((currentText != null) || !"".equals(currentText)) {
                    Map sProperties = cRenderer.getProperties();
                    if (sProperties != null && sProperties.get(currentText) != null) {
                        stringLength = Integer.parseInt(sProperties.get(currentText).toString());
                        if (!(tree instanceof SpanTableView) && tree.getDisplayMode() == 1 && tree.indexOfColumn(pressedColumn) == 0) {
                            stringLength += collapsedRenderer.getIconWidth(cRenderer);
                            int level = resolver.getLocalStyle().getLevel();
                            int levelVal = level * 20;
                            if (level > 0 && levelVal > 0) {
                                stringLength = stringLength + levelVal;
                            }
                        }
                    }
                    if (stringLength > cellWidth) {
                        cRenderer.setCssClass(currentText);
                        cRenderer.setContextMenu(resolver.getInheritedStyle().getRightAnchor());
                    } else {
                        cRenderer.setCssClass(null);
                        cRenderer.setContextMenu(null);
                    }
                }
            }
        }
    }

    /**
     * Finds the row at a point in table coordinates; the search changes the point's y in place.
     */
    protected TreeNode nodeAt(Point p) {
        return findNodeAt(p, tree.getRootNode());
    }

    /**
     * Revalidates the row found at the component's location.
     */
    public void refreshNodeAt(Component c) {
        TreeNode nd = nodeAt(c.getLocation());
        if (nd != null) {
            nd.revalidate();
        }
    }

    /**
     * Walks display columns, subtracting each width from p.x until the point falls inside one, and
     * returns that column's model index; points past the last column map to the last model index.
     * p.x is changed in place. Floating columns are tested with this component's x location added.
     */
    protected int columnIndexAt(Point p) {
        for (int col = 0; col < tree.getColumnCount(); col++) {
            LayoutNode column = tree.getDisplayColumn(col);
            if (column.isFloating())
                p.x += getLocation().x;
            if (p.x < tree.getColumnPreferredWidth(column, true))
                return tree.indexOfColumn(column);
            p.x -= tree.getColumnPreferredWidth(column, true);
            if (column.isFloating())
                p.x -= getLocation().x;
        }

        return tree.getColumnCount() - 1;
    }

    /**
     * Subtracts each visible row's height from p.y in depth-first order until p.y falls within a
     * row; rows without content and the children of collapsed nodes are skipped. A negative y
     * therefore lands on the first row. Example: rows of 20, 20 and 30 with y 45 give the third
     * row.
     */
    private TreeNode findNodeAt(Point p, TreeNode node) {
        if (!node.hasContent()) {
            return null;
        }
        if (node != tree.getRootNode()) {
            if (p.y < tree.getRowHeight(node))
                return node;
            p.y -= tree.getRowHeight(node);
        }
        if (node.isExpanded2()) {
            for (int i = 0; i < node.getChildCount(); i++) {
                TreeNode nd = findNodeAt(p, node.getChild(i));
                if (nd != null)
                    return nd;
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Grows toggleSize to cover the new icon and never shrinks it, so replacing a large icon with
     * a smaller one keeps the larger slot; layout and repaint follow even when the icon is null.
     */
    protected void updateRendererSize(ImageResource renderer) {
		int maxW, maxH;
		if (renderer != null) {
			synchronized (toggleSize) {
				maxW = Math.max(toggleSize.width, renderer.getIconWidth(treeLock));
				toggleSize.width = maxW;
				maxH = Math.max(toggleSize.height, renderer.getIconHeight(treeLock));
				toggleSize.height = maxH;
			}
		}
		notifyLayoutChanged();
		repaint();
	}

    public void setLeafRenderer(ImageResource renderer) {
        leafRenderer = renderer;
		updateRendererSize(renderer);
    }

    public void setExpandedRenderer(ImageResource renderer) {
        expandedRenderer = renderer;
		updateRendererSize(renderer);
	}

    public void setCollapsedRenderer(ImageResource renderer) {
        collapsedRenderer = renderer;
		updateRendererSize(renderer);
	}

    /**
     * A node's own icons take precedence over the table's: leading content for leaves, center
     * content when expanded, trailing content when collapsed.
     */
    private ImageResource rendererFor(TreeNode node) {
        if (node.getChildCount() <= 0) {
            return node.getLeadingContent() == null ? leafRenderer : node.getLeadingContent();
        }
        if (node.isExpanded2()) {
            return node.getCenterContent() == null ? expandedRenderer : node.getCenterContent();
        }
        return node.getTrailingContent() == null ? collapsedRenderer : node.getTrailingContent();
    }

    /**
     * Row rectangle found by adding up the heights of all nodes before this one in getPreviousNode
     * order, stopping at the root; x is 0 and the width spans the table. The cost grows with the
     * number of rows above.
     */
    public Rectangle nodeBounds(TreeNode node) {
        Rectangle ret = new Rectangle(0, 0, 0, 0);
        ret.height = tree.getRowHeight(node);
        TreeNode tmp = node;
        do {
            tmp = tmp.getPreviousNode();
            if (tmp == null || tmp == tree.getRootNode())
                break;
            ret.y += tree.getRowHeight(tmp);
        } while (true);
        ret.x = 0;
        ret.width = getWidth();
        return ret;
    }

    /**
     * Finds the display column and adds up the widths before it, with floating columns measured
     * against this component's x location. With inVisibleRect, a non-floating column whose left
     * edge lies under the floating area shrinks to width 1, and one that, together with the
     * floating columns, is wider than the viewport is moved left by the floating width.
     */
    public Rectangle columnBounds(LayoutNode testColumn, boolean inVisibleRect) {
        Rectangle ret = new Rectangle(0, 0, 0, 0);
        ret.width = tree.getColumnPreferredWidth(testColumn, true);
		int floatingWidth = 0;
        int col = 0;
        do {
            LayoutNode column = tree.getDisplayColumn(col);
            int width = tree.getColumnPreferredWidth(column, true);
            if (column.isRootFloating()) {
                ret.x -= getLocation().x;
                floatingWidth += width;
            }
            if (testColumn == column)
                break;
            ret.x += width;
            if (column.isRootFloating())
                ret.x += getLocation().x;
            col++;
        } while (true);
        if (!testColumn.isRootFloating() && inVisibleRect) {
            int colWidth = tree.getColumnPreferredWidth(testColumn, true);
            if (ret.x + getLocation().x < floatingWidth) {
                ret.x -= floatingWidth;
                ret.width = 1;
            } else if (colWidth + floatingWidth > tree.getViewport().getSize().width)
                ret.x -= floatingWidth;
        }
        ret.y = 0;
        ret.height = getHeight();
        return ret;
    }

}
