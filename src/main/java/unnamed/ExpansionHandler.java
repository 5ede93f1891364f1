package unnamed;

/**
 * Keeps the selected nodes of a TreeTable2 reachable: a node that arrives selected gets
 * its ancestors expanded.
 */
public class ExpansionHandler {
    protected TreeTable2 table;

    public ExpansionHandler(TreeTable2 table) {
        this.table = table;
    }

    public void onNodeSelected(TreeNode node) {
        for (TreeNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
            parent.setExpanded2(true);
        }
    }
}
