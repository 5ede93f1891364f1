/*
 * Declares two callbacks, one before and one after a notification.
 */
package unnamed;

public interface NotificationObserver {
    public void beforeNotification();
    public void afterNotification();
}
