package unnamed;

/**
 * Run once a ScrollPanel has been added to a displayable hierarchy: tells its scroll
 * listeners, so that the scroll bars take up the current view position and size.
 */
class ScrollRefresher implements Runnable {
    private final ScrollPanel panel;

    ScrollRefresher(ScrollPanel panel) {
        this.panel = panel;
    }

    public void run() {
        panel.fireScrollEvent();
    }
}
