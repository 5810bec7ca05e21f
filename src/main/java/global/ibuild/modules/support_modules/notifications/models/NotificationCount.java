/*
 * A plain holder for a single integer notification count.
 */
package global.ibuild.modules.support_modules.notifications.models;

public class NotificationCount {
    private int notifications;

    public int getNotifications() {
        return notifications;
    }

    public void setNotifications(int notifications) {
        this.notifications = notifications;
    }
}
