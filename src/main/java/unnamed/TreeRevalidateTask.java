package unnamed;

/**
 * Run on the UI queue after a TreeTable body was added to a displayable hierarchy: lays
 * out and repaints it.
 */
class TreeRevalidateTask implements Runnable {
    private final TreeTable body;

    TreeRevalidateTask(TreeTable body) {
        this.body = body;
    }

    public void run() {
        body.notifyLayoutChanged();
        body.repaint();
    }
}
