package unnamed;

import java.awt.Image;

/**
 * Image observer of a TreeTable body for its toggle icons (leaf, expanded, collapsed):
 * widens the toggle area when an icon's size arrives and repaints when its pixels do.
 * Synchronizes on the tree's lock.
 */
class TreeLock implements TreeEntryObserver {
    private final TreeTable body;
    private final Object lock;

    TreeLock(TreeTable body, Object lock) {
        this.body = body;
        this.lock = lock;
    }

    public Object getTreeLock() {
        return lock;
    }

    public void entrySizeAvailable(int width, int height) {
        synchronized (body.toggleSize) {
            body.toggleSize.width = Math.max(body.toggleSize.width, width);
            body.toggleSize.height = Math.max(body.toggleSize.height, height);
        }
        body.notifyLayoutChanged();
        body.repaint();
    }

    public void entryImageUpdated() {
        body.repaint();
    }

    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        if ((infoflags & (WIDTH | HEIGHT)) == (WIDTH | HEIGHT)) {
            entrySizeAvailable(width, height);
        }
        if ((infoflags & (ALLBITS | FRAMEBITS)) != 0) {
            entryImageUpdated();
        }
        return (infoflags & (ALLBITS | ABORT | ERROR)) == 0;
    }
}
