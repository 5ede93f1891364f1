/*
 * Renders table-style cells with one reused widget. getComponent resets every visual property,
 * copies text and resolved styles from the given StyleResolver, and picks a context menu by trying
 * the local style's anchor, then the inherited style's, then the component's handler. It remembers
 * that resolver and menu source for showContextMenuAt. applyValue writes an edited value back into
 * the DOM element behind the local style while holding the document's synchronization object.
 * Painting callbacks are empty, and getParent is the scroll pane's view, not the AWT parent.
 */
package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;

public class ContainerWidget extends RadioButton implements CellRenderer, AttributeNames {
  private Container parentContainer;

  /**
   * Reapplied on every getComponent call, so a cell never inherits border widths left over from
   * the previous cell.
   */
  private static final int[] borderInsets = new int[]{2, 2, 4, 2};

  /**
   * The object whose anchor or handler supplied the current menu; it is null when none of the
   * three sources had one.
   */
  private Object contextSource = null;
  /**
   * The resolver from the last getComponent call; showContextMenuAt dereferences it, so
   * getComponent must have run first.
   */
  private StyleResolver pendingContext = null;

  public ContainerWidget(ClientContext client) {
    super(client);
  }

  public void setSelected(boolean enable, StyleResolver context) {
  }


  public Object getSortValue(StyleResolver context) {
    String initialText = (String) context.getValue();
    return context.convertValue(initialText);
  }

  public void applyValue(Object value, Object oldValue, StyleResolver styleResolver) {
    // the edited text is the child of the local style's element at the
    // position of the inherited style within its owner
    TreeNode parent = styleResolver.localStyle;
    LayoutNode child = styleResolver.inheritedStyle;
    // The inherited style's column index within its container is also the child position replaced
    // in the element.
    int index = child.getContainer().indexOfColumn(child);
    Element elem =
      getClient().getClientSession().getUiContentHandler()
        .getHandlerForPeer(parent).getElement();
    Document doc = elem.getOwnerDocument();

    // Escaping and replacement happen under the document's lock, so other DOM users never see them
    // half done.
    synchronized (doc.getDomSynchronizationObject()) {
      String new_val = String.valueOf(value);
      // escape the text before it is stored
      new_val = getClient().getClientSession().getUiContentHandler().getResolverRegistry().escapeString(
        new_val);

      elem.replaceChildAt(index, new_val);
    }

  }

  public void setEditing(boolean focused, StyleResolver styleResolver) {
  }

  public boolean isEditable(StyleResolver styleResolver) {
    return styleResolver.getInheritedStyle().isLocked();
  }

  // CellRenderer interface
  public Component getComponent(StyleResolver styleResolver) {
    // The AWT tree lock keeps this shared instance from being reconfigured while the component
    // hierarchy is in use elsewhere.
    synchronized (getTreeLock()) {
      ScrollPane scrollPane = styleResolver.getComponent();

      try {
        // Balanced by the pop in finally, so the pushed state is undone even if configuration
        // throws.
        ThreadBasedSynchronizer.pushSynchronizationState(false);

        // Stays on through the reset and restyling below and is switched off only after every
        // resolved value is set.
        setUpdateSuppressed(true);

        setFocusHandler(null);

        // Stored for getParent and getLocationOnScreen, which position this widget relative to the
        // viewport's view.
        setParentContainer((Container)scrollPane.getViewport().getView());

        reset();

        clearSelection();

        setFixedWidth(-1); // unset fixed width
        setFixedHeight(-1); // unset fixed height
        setFontSizePx(-1); // unset font size

        setBackgroundTiler(null);
        setBackgroundPaint(null);

        setEnabled(true);

        setFocusable(false);
        setForeground(null);
        setFontFamily(null);
        setFontBoldMode(-1);
        setTextAlignMode(-1);
        setFontItalicMode(-1);
        setDecorationMode(-1);

        setSelected(false, false);

        // Defaults are restored before the cell's own styles are resolved.
        getBorderHelper().setWidths(borderInsets);
        getBorderHelper().setMargins(BorderPainter.defaultMargins);
        getBorderHelper().setColors(BorderPainter.defaultColors);
        getBorderHelper().setStyles(BorderPainter.defaultStyles);

        setTextSilently((String) styleResolver.getValue());

        setDragEnabled(false);
        setSelectable(false);

        // Each resolve call receives the value just reset above as its input, so unset styles
        // start from the defaults.
        setBackgroundPaint(styleResolver.resolveValue(
          getBackgroundPaint()));

        setForeground(styleResolver.resolveColor(
          getForegroundColor()));

        setFontBoldMode(styleResolver.resolveIndex(
          fontBoldMode));

        setFontItalicMode(styleResolver.resolveSpacing(
          fontItalicMode));

        setDecorationMode(styleResolver.resolveAlignment(
          decorationMode));

        setFontSizePx(styleResolver.resolveSize(
          fontSizePx));

        setFontFamily(styleResolver.resolveName(
          fontFamily));


        setUpdateSuppressed(false);

        // determine context anchor information
        contextSource = null;
        // The local style is tried first; contextSource is updated before each fallback so it
        // always names the source tried last.
        setFocusHandler(styleResolver.getLocalStyle().getLeftAnchor());

        contextSource = styleResolver.getLocalStyle();

        if (getFocusHandler() == null) {
          contextSource = styleResolver.getInheritedStyle();
          setFocusHandler(styleResolver.getInheritedStyle().getLeftAnchor());

          if (getFocusHandler() == null) {
            // as a catch all, use the Component context as a default
            contextSource = styleResolver.getComponent();
            setFocusHandler(styleResolver.getComponent().getFocusHandler());

            if (getFocusHandler() == null) {
              // no context menu is shown for this component
            }
          }
        }
        pendingContext = styleResolver;
        commitEdit();
      } finally {
        ThreadBasedSynchronizer.popSynchronizationState(false);
      }
    }
    return this;
  }

  /**
   * The event is dispatched with the value, both styles and the component before the null check,
   * so it fires even when no menu is shown.
   */
  protected void showContextMenuAt(Point point) {
    // contextSource, as set in the getRendererComponent() method,
    // identifies the context the menu is shown for.
    BaseMenu menu = getFocusHandler();
    Object[] sources = new Object[4];
    sources[0] = pendingContext.getValue();
    sources[1] = pendingContext.getInheritedStyle();
    sources[2] = pendingContext.getLocalStyle();
    sources[3] = pendingContext.getComponent();

    pendingContext.getComponent().dispatchEvent(menu,
      contextSource,
      sources);
    if (menu == null) {
      return;
    }
    menu.setMenuContext(contextSource);
    menu.showAt(this, point.x, point.y);
    menu.requestFocus();
  }

  public Point getLocationOnScreen() {
    // With the parent at (100, 50) on screen and layout bounds at (10, 20), the result is (110,
    // 70).
    Point p1 = parentContainer.getLocationOnScreen();
    p1.x += ((ClientComponent) this).layoutBounds.x;
    p1.y += ((ClientComponent) this).layoutBounds.y;

    return p1;
  }

  public void notifyLayoutChanged() {
    // we don't want to receive this callback, so override it
  }

  // does nothing
  public void repaint(long delay, int x, int y, int w, int h) {
  }

  // does nothing
  public void repaint() {
  }

  public void setParentContainer(Container parentContainer) {
    this.parentContainer = parentContainer;
  }

  /**
   * Returns the container set in getComponent.
   */
  public Container getParent() {
    return parentContainer;
  }

  public String getText(StyleResolver styleResolver) {
    return (String) styleResolver.getValue();
  }

  public boolean usesComponent() {
    return false;
  }
}
