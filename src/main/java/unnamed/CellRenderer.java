package unnamed;

import java.awt.Component;

/**
 * Renders and edits the value of a table cell; registered per value class with
 * TreeTable2.registerRenderer.
 */
public interface CellRenderer {
    /** Sets the selected state of the cell described by the resolver. */
    void setSelected(boolean selected, StyleResolver resolver);

    /** The value the column is sorted by. */
    Object getSortValue(StyleResolver resolver);

    /** Writes an edited value back. */
    void applyValue(Object value, Object oldValue, StyleResolver resolver);

    /** Sets the editing state of the cell described by the resolver. */
    void setEditing(boolean editing, StyleResolver resolver);

    boolean isEditable(StyleResolver resolver);

    /** The component that paints (or is) the cell. */
    Component getComponent(StyleResolver resolver);

    /** The cell text. */
    String getText(StyleResolver resolver);

    /** True when the cell's component is a real child of the body view rather than a stamp. */
    boolean usesComponent();
}
