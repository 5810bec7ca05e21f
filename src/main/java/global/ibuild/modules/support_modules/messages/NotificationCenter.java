/*
 * Keeps one shared registry that maps each event id to the objects wanting it; screens join with
 * addObserver and leave with removeObserver, both synchronized on the single instance.
 */
package global.ibuild.modules.support_modules.messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screens register here, by event id, for events of the legacy chat.
 */
public class NotificationCenter {

    private static final NotificationCenter INSTANCE = new NotificationCenter();
    private final Map<Integer, List<Object>> observers = new HashMap<>();

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, Object... args);
    }

    public static NotificationCenter getInstance() {
        return INSTANCE;
    }

    public synchronized void addObserver(Object observer, int id) {
        List<Object> list = observers.get(id);
        if (list == null) observers.put(id, list = new ArrayList<>());
        // Adding the same observer twice for one id keeps a single entry.
        if (!list.contains(observer)) list.add(observer);
    }

    public synchronized void removeObserver(Object observer, int id) {
        List<Object> list = observers.get(id);
        // Removing from an id that was never registered does nothing.
        if (list != null) list.remove(observer);
    }
}
