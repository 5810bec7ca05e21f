// Stand-in for firebase-database (not served here): the Realtime Database kept in this process.
// The data is one tree of sorted maps; writes apply at once and every listener whose query result
// changed hears it on the main looper, as the real client reports local writes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    /** Firebase's key order: keys that are 32-bit integers first, by value; then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = intKey(a);
        Integer y = intKey(b);
        if (x != null && y != null) return Integer.compare(x, y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** Inner nodes are TreeMaps in KEY_ORDER; leaves are String, Long, Double or Boolean. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** The data lives in this process, so there is no connection to drop: reads and writes go on. */
    public void goOffline() {
    }

    public void goOnline() {
    }

    /** Applies all the writes together (a null value removes), then tells the listeners. */
    void write(Map<List<String>, Object> updates) {
        Map<List<String>, Object> trees = new LinkedHashMap<>();
        for (Map.Entry<List<String>, Object> e : updates.entrySet()) {
            trees.put(e.getKey(), CustomClassMapper.serialize(e.getValue()));
        }
        synchronized (this) {
            for (Map.Entry<List<String>, Object> e : trees.entrySet()) {
                root = put(root, e.getKey(), 0, e.getValue());
            }
            for (final Registration r : registrations) {
                final Object before = r.last;
                final Object now = r.query.result(root);
                if (Objects.equals(before, now)) continue;
                r.last = now;
                post(() -> r.deliver(before, now));
            }
        }
    }

    synchronized void listen(Query query, ValueEventListener valueListener, ChildEventListener childListener,
                             boolean once) {
        final Registration r = new Registration(query, valueListener, childListener);
        r.last = query.result(root);
        if (!once) registrations.add(r);
        final Object now = r.last;
        post(() -> r.deliver(null, now));
    }

    synchronized Object read(Query query) {
        return query.result(root);
    }

    synchronized void unlisten(Query query, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if ((r.valueListener == listener || r.childListener == listener) && r.query.sameAs(query)) {
                r.active = false;
                registrations.remove(i);
            }
        }
    }

    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        @SuppressWarnings("unchecked")
        TreeMap<String, Object> map = node instanceof TreeMap ? (TreeMap<String, Object>) node
                : new TreeMap<String, Object>(KEY_ORDER);
        String key = path.get(i);
        Object child = put(map.get(key), path, i + 1, value);
        if (child == null) map.remove(key);
        else map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static Integer intKey(String s) {
        if (!s.matches("-?(0|[1-9][0-9]{0,9})") || s.equals("-0")) return null;
        long v = Long.parseLong(s);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        /** The query result last handed out, to compare the next one with. */
        Object last;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        /** Runs on the main looper: the whole value, or the children added, changed and removed. */
        void deliver(Object before, Object now) {
            if (!active) return;
            if (valueListener != null) {
                valueListener.onDataChange(new DataSnapshot(query.key(), now));
                return;
            }
            Map<String, Object> old = children(before);
            Map<String, Object> current = children(now);
            for (Map.Entry<String, Object> e : old.entrySet()) {
                if (active && !current.containsKey(e.getKey())) {
                    childListener.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue()));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> e : current.entrySet()) {
                DataSnapshot child = new DataSnapshot(e.getKey(), e.getValue());
                if (!active) return;
                if (!old.containsKey(e.getKey())) childListener.onChildAdded(child, previous);
                else if (!old.get(e.getKey()).equals(e.getValue())) childListener.onChildChanged(child, previous);
                previous = e.getKey();
            }
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> children(Object node) {
            return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
        }
    }
}
