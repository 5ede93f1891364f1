/*
 * A node in a tree of layout nodes that carries column display settings: a fixed width or a width
 * derived from a unit and a factor, position, layout row and column, span, gap, order, selection
 * mode, renderer, editor and visibility. Parent and child links are kept together by addChild and
 * removeChild, which also copy or clear the container reference. Changes to order, selection mode
 * and width are reported through the fireChange methods inherited from BaseElement, while
 * visibility, selection, editor and size changes call the container to refresh, repaint or
 * re-register the node. Floating nodes own a hidden ClientComponent panel created at construction.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Font;

public class LayoutNode extends BaseElement implements ElementAttributes
{
    /**
     * -1 means no fixed width, so measureWidth falls back to percentWidth and widthUnit.
     */
    private int width = -1;
    protected float percentWidth = -1;
    /**
     * 1 and 2 scale font metrics, 3 scales the container width, and -1 means no derived width.
     */
    protected int widthUnit = -1;
    private boolean enabled = true;
    /**
     * Defaults to the String class, resolved once through the static class$ cache.
     */
    private Class valueClass = (LayoutNode.class$java$lang$String == null) ? (LayoutNode.class$java$lang$String = class$("java.lang.String")) : LayoutNode.class$java$lang$String;
    private ActionComponent editor = null;
    private boolean locked = false;
    private boolean shown = true;
    private int posX = -1;
    private int posY = -1;
    private int layoutRow = -1;
    private int layoutColumn = -1;
    private boolean floating = false;
    private int selectionMode;
    private LayoutNode parent;
    private NodeVector children;
    private int order;
    private SelectableItems renderer;
    private String rendererName;
    private int gap;
    private int span;
    private boolean selected2;
    /**
     * Created only for floating nodes; null for all others.
     */
    private ClientComponent floatingPanel;
    static Class class$java$lang$String;
    
    public LayoutNode(final ClientContext clientContext) {
        this(false, clientContext);
    }
    
    public void setSpan(final int span) {
        this.span = span;
    }
    
    public int getSpan() {
        return this.span;
    }
    
    public void update() {
        this.detachAnchors();
    }
    
    /**
     * A floating node gets its panel created here, already hidden.
     */
    public LayoutNode(final boolean floating, final ClientContext clientContext) {
        super(clientContext);
        this.selectionMode = 1;
        this.children = new NodeVector();
        this.order = -1;
        this.rendererName = null;
        this.gap = 0;
        this.span = 1;
        this.selected2 = false;
        this.floating = floating;
        if (this.floating) {
            this.floatingPanel = new ClientComponent(clientContext);
            this.floatingPanel.setVisible(false);
        }
    }
    
    /**
     * The child takes the container this node has at the moment of the call.
     */
    public void addChild(final LayoutNode layoutNode) {
        this.children.addElement(layoutNode);
        layoutNode.setContainer(this.getContainer());
        layoutNode.parent = this;
    }
    
    public void removeChild(final LayoutNode layoutNode) {
        this.children.removeElement(layoutNode);
        layoutNode.setContainer(null);
        layoutNode.parent = null;
    }
    
    public LayoutNode getParent() {
        return this.parent;
    }
    
    public NodeVector getChildren() {
        return this.children;
    }
    
    public int getChildCount() {
        return this.getChildren().size();
    }
    
    public LayoutNode getChild(final int index) {
        return (LayoutNode)this.getChildren().elementAt(index);
    }
    
    /**
     * A node with no leaves still counts as one line.
     */
    public int getLineCount() {
        return Math.max(1, this.getChildren().countLeaves());
    }
    
    // sum of the spans of all ancestors
    public int getOffset2() {
        // Recurses to the root, which contributes 0: with a parent of span 3 under a root of span
        // 2 the result is 3 + 2 = 5.
        final LayoutNode parentNode = this.getParent();
        if (parentNode == null) {
            return 0;
        }
        return parentNode.getSpan() + parentNode.getOffset2();
    }
    
    public void setGap(final int gap) {
        this.gap = gap;
    }
    
    public int getGap() {
        return this.gap;
    }
    
    public void setLayoutColumn(final int layoutColumn) {
        this.layoutColumn = layoutColumn;
    }
    
    public void setLayoutRow(final int layoutRow) {
        this.layoutRow = layoutRow;
    }
    
    public int getLayoutRow() {
        return this.layoutRow;
    }
    
    public int getLayoutColumn() {
        return this.layoutColumn;
    }
    
    public boolean isSelected2() {
        return this.selected2;
    }
    
    /**
     * With a container, selecting registers this node as its type-ahead column and deselecting
     * unregisters it; without one only the flag changes.
     */
    public void setSelected2(final boolean selected2) {
        this.selected2 = selected2;
        if (this.getContainer() != null) {
            if (selected2) {
                this.getContainer().setTypeAheadColumn(this);
            }
            else {
                this.getContainer().clearTypeAheadColumn(this);
            }
        }
    }
    
    public void setPosX(final int posX) {
        this.posX = posX;
    }
    
    public void setPosY(final int posY) {
        this.posY = posY;
    }
    
    public int getPosX() {
        return this.posX;
    }
    
    public int getPosY() {
        return this.posY;
    }
    
    public ClientComponent getFloatingPanel() {
        return this.floatingPanel;
    }
    
    public void setShown(final boolean shown) {
        // Returning early on no change avoids a needless full refresh and repaint.
        if (this.shown == shown) {
            return;
        }
        this.shown = shown;
        if (this.getContainer() != null) {
            this.getContainer().refreshAll();
            this.getContainer().repaint();
        }
    }
    
    public boolean isFloating() {
        return this.floating;
    }
    
    public boolean isRootFloating() {
        if (this.parent != null) {
            // Only the root's floating flag counts; flags on intermediate nodes are ignored.
            return this.parent.isRootFloating();
        }
        return this.floating;
    }
    
    public void setOrder(final int order) {
        final int order2 = this.order;
        this.order = order;
        // Fires even when the new order equals the old one.
        this.fireChange(LayoutNode.ORDER, new Integer(order2), new Integer(this.order));
    }
    
    public int getOrder() {
        return this.order;
    }
    
    public boolean hasContent() {
        if (!this.shown) {
            return false;
        }
        // A node has content only while it and every ancestor are shown.
        if (this.parent != null) {
            return this.parent.hasContent();
        }
        return true;
    }
    
    public void setSelectionMode(final int mode, final boolean flag) {
        if (this.selectionMode == mode) {
            return;
        }
        // The container can veto the change; a vetoed change leaves the mode as is and fires
        // nothing.
        if (this.getContainer() != null && !this.getContainer().canReorderColumn(this, mode)) {
            return;
        }
        final int selectionMode = this.selectionMode;
        this.selectionMode = mode;
        // The caller's flag is passed through as the last option; the other option is always
        // false.
        this.fireChangeWithOptions(LayoutNode.SELECTION_MODE, new Integer(selectionMode), new Integer(this.selectionMode), false, flag);
    }
    
    public int getSelectionMode() {
        return this.selectionMode;
    }
    
    public void setWidth(final int width) {
        if (this.width == width) {
            return;
        }
        // The old value reported is the measured width, which may come from a unit, e.g. factor
        // 0.5 with unit 3 in a 400-wide container reports 200.
        final int measureWidth = this.measureWidth(this.getContainer());
        this.width = width;
        // A fixed width clears any unit-based width so the two never apply at once.
        this.percentWidth = -1.0f;
        this.widthUnit = -1;
        this.fireChange("width", new Integer(measureWidth), new Integer(this.width));
    }
    
    public int getWidth() {
        return this.width;
    }
    
    public void setPercentWidth(final float percentWidth, final int widthUnit) {
        if (this.percentWidth != percentWidth || this.widthUnit != widthUnit) {
            final int measureWidth = this.measureWidth(this.getContainer());
            this.percentWidth = percentWidth;
            this.widthUnit = widthUnit;
            // Clearing the fixed width lets the new factor and unit take effect; the fired new
            // value is measured after the change, -1 without a container.
            this.width = -1;
            this.fireChange("width", new Integer(measureWidth), new Integer(this.measureWidth(this.getContainer())));
        }
    }
    
    public boolean hasExplicitSize() {
        return this.width != -1 || this.widthUnit != -1;
    }
    
    // an explicit width wins; otherwise the width is derived from the unit and the container
    public int measureWidth(final TreeTable2 component) {
        if (this.width != -1) {
            return this.width;
        }
        // Stays -1 when there is no component or the unit is not 1, 2 or 3.
        int measured = -1;
        if (component != null) {
            switch (this.widthUnit) {
                case 1: {
                    final Font font = component.getFont();
                    // Passes the factor, the container font and its metrics to FontMetricsHelper
                    // for the ascent-scaled value.
                    measured = FontMetricsHelper.getInstance().getAscentScaled(this.percentWidth, font, component.getFontMetrics(font));
                    break;
                }
                case 2: {
                    final Font font2 = component.getFont();
                    measured = FontMetricsHelper.getInstance().getDescentScaled(this.percentWidth, font2, component.getFontMetrics(font2));
                    break;
                }
                case 3: {
                    // Example: a 400-wide container with factor 0.25 gives Math.round(100.0) =
                    // 100.
                    measured = Math.round(component.getSize().width * this.percentWidth);
                    break;
                }
            }
        }
        return measured;
    }
    
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    public void setValueClass(final Class valueClass) {
        this.valueClass = valueClass;
    }
    
    public Class getValueClass() {
        return this.valueClass;
    }
    
    public ActionComponent getEditor() {
        return this.editor;
    }
    
    public void setEditor(final ActionComponent editor) {
        // The editor is stored even when null; only a non-null editor is made non-focusable and
        // reattached to the container.
        if ((this.editor = editor) == null) {
            return;
        }
        editor.setFocusable(false);
        if (this.getContainer() != null) {
            this.getContainer().reattachColumn(this);
        }
    }
    
    public void setLocked(final boolean locked) {
        this.locked = locked;
    }
    
    public boolean isLocked() {
        return this.locked;
    }
    
    public void setRenderer(final SelectableItems selectableItems) {
        // A renderer set this way has no name.
        this.setNamedRenderer(null, selectableItems);
    }
    
    public void setNamedRenderer(final String rendererName, final SelectableItems renderer) {
        this.rendererName = rendererName;
        this.renderer = renderer;
    }
    
    public String getRendererName() {
        return this.rendererName;
    }
    
    public SelectableItems getRenderer() {
        return this.renderer;
    }
    
    public void onChanged() {
        // Repaints only; a size change needs onSizeChanged, which recomputes via refreshAll.
        if (this.getContainer() != null) {
            this.getContainer().repaint();
        }
    }
    
    public void onSizeChanged() {
        if (this.getContainer() != null) {
            this.getContainer().refreshAll();
        }
    }
    
    /**
     * Turns a missing class into NoClassDefFoundError, so a failed lookup is reported as an Error
     * rather than a checked exception.
     */
    static Class class$(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
