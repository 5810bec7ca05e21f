package global.ibuild.modules.support_modules.notifications.models;

/**
 * The unread-count answer as Gson reads it: {"data": {"notifications": n}}.
 */
public class UnReadNotificationsResponseModel {
    private NotificationCount data;

    public NotificationCount getData() {
        return data;
    }

    /**
     * The number of unread notifications; 0 when the answer carried no count.
     */
    public int getCount() {
        return data == null ? 0 : data.getNotifications();
    }
}
