/*
 * Works out how a table cell is drawn from three sources in order: the cell's local style, then
 * the inherited style, then the table component. resolveValue and resolveColor give selected cells
 * the selection settings first, then fall back to the caller's value, the two styles and the
 * table. The int and String resolvers treat -1 or null as "not given" and walk the same chain.
 * convertValue parses cell text into the class that the inherited style declares.
 */
package unnamed;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.BigInteger;

public class StyleResolver {
  /**
   * When true, the row-level value or the focus colour is tried before the table's final default.
   */
  public boolean useParentValue = false;

  public TreeTable2 component;
  public TreeNode localStyle;
  public LayoutNode inheritedStyle;
  public Object value;

  /**
   * Class objects cached on first use by convertValue and compared by identity with the inherited
   * style's value class.
   */
  static Class stringClass;
  static Class bigDecimalClass;
  static Class bigIntegerClass;
  static Class longClass;
  static Class doubleClass;

  public StyleResolver(TreeTable2 component, TreeNode localStyle, LayoutNode inheritedStyle, Object value, boolean useParentValue) {
    this.component = component;
    this.localStyle = localStyle;
    this.inheritedStyle = inheritedStyle;
    this.value = value;
    this.useParentValue = useParentValue;
  }

  public boolean isUseParentValue() {
    return this.useParentValue;
  }

  public TreeTable2 getComponent() {
    return this.component;
  }

  public TreeNode getLocalStyle() {
    return this.localStyle;
  }

  public LayoutNode getInheritedStyle() {
    return this.inheritedStyle;
  }

  public Object getValue() {
    return this.value;
  }

  /**
   * Returns the first non-null value from this order: for selected cells, the local extra,
   * inherited extra and table user object; then preferred, the local value, the inherited value,
   * and the row value if useParentValue is set; and last, the table's background paint.
   */
  public Object resolveValue(Object preferred) {
    TreeTable2 table = this.getComponent();
    // Selected cells take the selection value first; if none is set, the normal lookup follows.
    if (this.getLocalStyle().isSelected() && (!table.isSortedFlag() || table.getSelectedNode() == this.getLocalStyle()) || this.getInheritedStyle().isSelected() || table.isSortedFlag() && table.getSelectedNode() == this.getLocalStyle() || table.isCellSelected(new ComponentSlot(this.getLocalStyle(), this.getInheritedStyle()))) {
      if (this.getLocalStyle().getExtra() != null) {
        return this.getLocalStyle().getExtra();
      }
      if (this.getInheritedStyle().getExtra() != null) {
        return this.getInheritedStyle().getExtra();
      }
      if (table.getUserObject() != null) {
        return table.getUserObject();
      }
    }

    if (preferred != null) {
      return preferred;
    }
    if (this.getLocalStyle().getValue() != null) {
      return this.getLocalStyle().getValue();
    }
    if (this.getInheritedStyle().getValue() != null) {
      return this.getInheritedStyle().getValue();
    }
    if (this.isUseParentValue() && table.getRowValue() != null) {
      return table.getRowValue();
    }
    return table.resolveBackgroundPaint();
  }

  /**
   * Colour version of resolveValue. Selection colours come from the styles' background colours and
   * the table's getForegroundColor2. Normal colours come from preferred, the styles' text colours,
   * the focus colour when useParentValue is set, and last the table foreground.
   */
  public Color resolveColor(Color preferred) {
    TreeTable2 table = this.getComponent();
    // Selected cells take the selection colour first; if none is set, the normal lookup follows.
    if (this.getLocalStyle().isSelected() && (!table.isSortedFlag() || table.getSelectedNode() == this.getLocalStyle()) || this.getInheritedStyle().isSelected() || table.isSortedFlag() && table.getSelectedNode() == this.getLocalStyle() || table.isCellSelected(new ComponentSlot(this.getLocalStyle(), this.getInheritedStyle()))) {
      if (this.getLocalStyle().getBackgroundColor() != null) {
        return this.getLocalStyle().getBackgroundColor();
      }
      if (this.getInheritedStyle().getBackgroundColor() != null) {
        return this.getInheritedStyle().getBackgroundColor();
      }
      if (table.getForegroundColor2() != null) {
        return table.getForegroundColor2();
      }
    }

    if (preferred != null) {
      return preferred;
    }
    if (this.getLocalStyle().getTextColor() != null) {
      return this.getLocalStyle().getTextColor();
    }
    if (this.getInheritedStyle().getTextColor() != null) {
      return this.getInheritedStyle().getTextColor();
    }
    if (this.isUseParentValue() && table.getFocusColor() != null) {
      return table.getFocusColor();
    }
    return table.getForeground();
  }

  /**
   * Any value other than -1 is returned unchanged. For -1 the method tries the local fixed size,
   * the local relative size, the inherited fixed and relative sizes, the table's font size, and
   * then a ratio of the parent font; for example, -1 with a local fixed size of 12 gives 12.
   */
  public int resolveSize(int size) {
    int result = size;
    if (size == -1) {
      if (this.getLocalStyle().getFixedSize() != -1) {
        result = this.getLocalStyle().getFixedSize();
      } else if (this.getLocalStyle().hasRelativeSize()) {
        result = this.getLocalStyle().calculateSize(this.getComponent());
      } else if (this.getInheritedStyle().getFixedSize() != -1) {
        result = this.getInheritedStyle().getFixedSize();
      } else if (this.getInheritedStyle().hasRelativeSize()) {
        result = this.getInheritedStyle().calculateSize(this.getComponent());
      } else if (this.getComponent().getFontSize() != -1) {
        result = this.getComponent().getFontSize();
      } else if (this.getComponent().hasFontSizeRatio()) {
        // Requires the component to have a parent, because the ratio is applied to the parent's
        // font.
        result = this.getComponent().computeFontSizeFromRatio(this.getComponent().getParent().getFont());
      } else {
        result = -1;
      }
    }

    return result;
  }

  /**
   * A non-null name is returned unchanged. For null the method tries the local label, the
   * inherited label and then the table's font family, and returns null if none of them is set.
   */
  public String resolveName(String name) {
    String result = name;
    if (name == null) {
      if (this.getLocalStyle().getLabel() != null) {
        result = this.getLocalStyle().getLabel();
      } else if (this.getInheritedStyle().getLabel() != null) {
        result = this.getInheritedStyle().getLabel();
      } else if (this.getComponent().getFontFamily() != null) {
        result = this.getComponent().getFontFamily();
      } else {
        result = null;
      }
    }

    return result;
  }

  /**
   * Same -1 fallback over local padding, inherited padding and the table's font bold mode; for
   * example, -1 with local padding -1 and inherited padding 4 gives 4.
   */
  public int resolveIndex(int index) {
    int result = index;
    if (index == -1) {
      if (this.getLocalStyle().getPadding() != -1) {
        result = this.getLocalStyle().getPadding();
      } else if (this.getInheritedStyle().getPadding() != -1) {
        result = this.getInheritedStyle().getPadding();
      } else if (this.getComponent().getFontBoldMode() != -1) {
        result = this.getComponent().getFontBoldMode();
      } else {
        result = -1;
      }
    }

    return result;
  }

  /**
   * Same -1 fallback over the two styles' offsets and then the table's decoration mode.
   */
  public int resolveAlignment(int alignment) {
    int result = alignment;
    if (alignment == -1) {
      if (this.getLocalStyle().getOffset() != -1) {
        result = this.getLocalStyle().getOffset();
      } else if (this.getInheritedStyle().getOffset() != -1) {
        result = this.getInheritedStyle().getOffset();
      } else if (this.getComponent().getDecorationMode() != -1) {
        result = this.getComponent().getDecorationMode();
      } else {
        result = -1;
      }
    }

    return result;
  }

  /**
   * Same -1 fallback over the two styles' margins and then the table's font italic mode.
   */
  public int resolveSpacing(int spacing) {
    int result = spacing;
    if (spacing == -1) {
      if (this.getLocalStyle().getMargin() != -1) {
        result = this.getLocalStyle().getMargin();
      } else if (this.getInheritedStyle().getMargin() != -1) {
        result = this.getInheritedStyle().getMargin();
      } else if (this.getComponent().getFontItalicMode() != -1) {
        result = this.getComponent().getFontItalicMode();
      } else {
        result = -1;
      }
    }

    return result;
  }

  /**
   * Null input is treated as empty text. Empty or unparsable text yields a sentinel:
   * Double.MIN_VALUE for BigDecimal and Double, and Long.MIN_VALUE for BigInteger and Long; for
   * example, "abc" with a Long class gives Long.MIN_VALUE. A class not listed here gets the text
   * back.
   */
  public Object convertValue(String input) {
    Class valueClass = this.getInheritedStyle().getValueClass();
    String text = input;
    if (input == null) {
      text = "";
    }

    boolean empty = text.length() == 0;
    // Each comparison loads and caches its Class on first use, so later calls compare by identity
    // without looking the class up again.
    if (valueClass == (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)) {
      return text;
    } else if (valueClass == (bigDecimalClass == null ? (bigDecimalClass = classForName("java.math.BigDecimal")) : bigDecimalClass)) {
      if (empty) {
        // new BigDecimal(double) keeps the exact binary value of Double.MIN_VALUE, the smallest
        // positive double, so the sentinel is not zero.
        return new BigDecimal(Double.MIN_VALUE);
      } else {
        try {
          return new BigDecimal(text);
        } catch (NumberFormatException e) {
          return new BigDecimal(Double.MIN_VALUE);
        }
      }
    } else if (valueClass == (bigIntegerClass == null ? (bigIntegerClass = classForName("java.math.BigInteger")) : bigIntegerClass)) {
      if (empty) {
        return new BigInteger(String.valueOf(Long.MIN_VALUE));
      } else {
        try {
          return new BigInteger(text);
        } catch (NumberFormatException e) {
          return new BigInteger(String.valueOf(Long.MIN_VALUE));
        }
      }
    } else if (valueClass == (longClass == null ? (longClass = classForName("java.lang.Long")) : longClass)) {
      if (empty) {
        return new Long(Long.MIN_VALUE);
      } else {
        try {
          return new Long(text);
        } catch (NumberFormatException e) {
          return new Long(Long.MIN_VALUE);
        }
      }
    } else if (valueClass == (doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass)) {
      if (empty) {
        return new Double(Double.MIN_VALUE);
      } else {
        try {
          return new Double(text);
        } catch (NumberFormatException e) {
          return new Double(Double.MIN_VALUE);
        }
      }
    } else {
      return text;
    }
  }

  /**
   * Turns a missing class into NoClassDefFoundError, an Error, so callers need not handle a
   * checked exception.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
