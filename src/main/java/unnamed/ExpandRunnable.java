package unnamed;

/**
 * Run on the UI queue after a node of a TreeTable2 was expanded: brings the selected node
 * back into view once the rows have been laid out again.
 */
class ExpandRunnable implements Runnable {
    private final TreeTable2 table;

    ExpandRunnable(TreeTable2 table) {
        this.table = table;
    }

    public void run() {
        table.scrollToSelectedNode();
    }
}
