/*
 * Mouse callbacks pass the raw MouseEvent with the row node, the column layout node and the cell
 * value. Cell edits report the old value and type at start, and both values and an aborted flag at
 * completion.
 */
package unnamed;

import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Receives the selection, activation, sort and edit notifications of a TreeTable2
 * (registered with TreeTable2.addTableListener).
 */
public interface ActivationListener {
    void onRowSelectionChanged(TreeTable2 table, boolean added);

    void onCellSelectionChanged(TreeTable2 table, boolean added);

    void onColumnSelectionChanged(TreeTable2 table, boolean added);

    void onCellMouseDown(MouseEvent me, TreeTable2 table, TreeNode row, LayoutNode column, Object value);

    void onCellMouseUp(MouseEvent me, TreeTable2 table, TreeNode row, LayoutNode column, Object value);

    void onCellClicked(MouseEvent me, TreeTable2 table, TreeNode row, LayoutNode column, Object value);

    void onRowActivated(TreeTable2 table, TreeNode row, boolean pressed);

    void onAfterSort(TreeTable2 table);

    /** Returns false to veto sorting by the given column. */
    boolean onColumnSorted(TreeTable2 table, LayoutNode column);

    /**
     * The vector gives the column order after the user reorders columns.
     */
    void onColumnsReordered(TreeTable2 table, Vector order);

    /**
     * Unlike the other cell callbacks, this one receives the column as an int index rather than a
     * LayoutNode.
     */
    void onCellActivated(TreeTable2 table, TreeNode row, int column, boolean added);

    void onCellEditStart(TreeTable2 table, TreeNode row, LayoutNode column, String oldValue, String type);

    void onCellEditComplete(TreeTable2 table, TreeNode row, LayoutNode column, String oldValue, String newValue,
            boolean aborted);

    void onCellEdited(TreeTable2 table, TreeNode row, LayoutNode column, String newValue);
}
