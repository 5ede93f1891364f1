package unnamed;

/**
 * Told when a node of a TreeTable2 is expanded or collapsed (registered with
 * TreeTable2.addExpandListener).
 */
public interface ExpandListener {
    void onExpand(TreeTable2 table, TreeNode node);

    void onCollapse(TreeTable2 table, TreeNode node);

    /** The node is expanded for the first time. */
    void onFirstExpand(TreeTable2 table, TreeNode node);
}
