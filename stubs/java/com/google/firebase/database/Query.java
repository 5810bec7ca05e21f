// Stand-in for firebase-database (not served here): a location with an optional order
// (orderByChild), filter (equalTo) and window (limitToLast); listeners attach here.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private final String orderByChild;
    private final boolean hasEqualTo;
    private final Object equalTo;
    private final int limitToLast;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, boolean hasEqualTo, Object equalTo,
          int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.hasEqualTo = hasEqualTo;
        this.equalTo = equalTo;
        this.limitToLast = limitToLast;
    }

    public Query orderByChild(String path) {
        // Each orderByChild call replaces any earlier order here and takes any path. The real
        // Query throws IllegalArgumentException on a second orderBy call and on reserved paths
        // such as $key.
        return new Query(database, this.path, path, hasEqualTo, equalTo, limitToLast);
    }

    public Query equalTo(String value) {
        // A second equalTo replaces the first here. The real Query throws when a start or end
        // point was already set.
        return new Query(database, path, orderByChild, true, value, limitToLast);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        // A later limitToLast replaces an earlier limit here. The real Query throws if a limit was
        // already set.
        return new Query(database, path, orderByChild, hasEqualTo, equalTo, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(this, null, listener, false);
        return listener;
    }

    /** What this query sees now: the data is in this process, so the Task is already complete. */
    public Task<DataSnapshot> get() {
        return Tasks.forResult(new DataSnapshot(key(), database.read(this)));
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(this, listener);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    boolean sameAs(Query other) {
        return path.equals(other.path) && Objects.equals(orderByChild, other.orderByChild)
                && hasEqualTo == other.hasEqualTo && Objects.equals(equalTo, other.equalTo)
                && limitToLast == other.limitToLast;
    }

    /** A copy of what this query sees in the tree: the children in query order, or null. */
    Object result(Object root) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        if (!(node instanceof Map)) return node;
        @SuppressWarnings("unchecked")
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (orderByChild != null) {
            entries.sort((a, b) -> {
                int c = compareValues(childValue(a.getValue()), childValue(b.getValue()));
                return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
            });
        }
        Map<String, Object> out = orderByChild == null && !hasEqualTo && limitToLast == 0
                ? new TreeMap<String, Object>(FirebaseDatabase.KEY_ORDER) : new LinkedHashMap<String, Object>();
        int skip = limitToLast == 0 ? 0 : Math.max(0, count(entries) - limitToLast);
        for (Map.Entry<String, Object> e : entries) {
            if (!matches(e) || skip-- > 0) continue;
            out.put(e.getKey(), copy(e.getValue()));
        }
        return out.isEmpty() ? null : out;
    }

    private int count(List<Map.Entry<String, Object>> entries) {
        int n = 0;
        for (Map.Entry<String, Object> e : entries) if (matches(e)) n++;
        return n;
    }

    private boolean matches(Map.Entry<String, Object> e) {
        if (!hasEqualTo) return true;
        if (orderByChild == null) return e.getKey().equals(equalTo);
        return compareValues(childValue(e.getValue()), equalTo) == 0;
    }

    private Object childValue(Object node) {
        for (String key : orderByChild.split("/")) {
            if (key.isEmpty()) continue;
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Firebase's value order: null, false, true, numbers, strings, then objects. */
    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> out = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            out.put(e.getKey(), copy(e.getValue()));
        }
        return out;
    }
}
