// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database): the queries that
// this app builds (orderByChild, startAt, endAt, limitToFirst), read once or listened to.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private String orderBy;
    private Object start;
    private Object end;
    private int first = -1;

    Query(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(db, path);
        query.orderBy = orderBy;
        query.start = start;
        query.end = end;
        query.first = first;
        return query;
    }

    /**
     * A second orderBy call replaces the first here, where Firebase throws
     * IllegalArgumentException.
     */
    public Query orderByChild(String childPath) {
        Query query = copy();
        query.orderBy = childPath;
        return query;
    }

    /**
     * Calling startAt again replaces the bound here; Firebase throws on a second startAt.
     */
    public Query startAt(double value) {
        Query query = copy();
        query.start = value;
        return query;
    }

    public Query startAt(String value) {
        Query query = copy();
        query.start = value;
        return query;
    }

    public Query endAt(String value) {
        Query query = copy();
        query.end = value;
        return query;
    }

    /**
     * Zero is accepted here and gives an empty result, and a negative limit means no limit;
     * Firebase throws for any limit that is not positive.
     */
    public Query limitToFirst(int limit) {
        Query query = copy();
        query.first = limit;
        return query;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public Task<DataSnapshot> get() {
        return Tasks.forResult(new DataSnapshot(key(), view(db.read(path)), isOrdered()));
    }

    /** Called on the main looper with the current value, then after each change. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, null);
        return listener;
    }

    /** Called on the main looper with each current child, then for each child added, changed or removed. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(this, null, listener);
        return listener;
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    boolean isOrdered() {
        return orderBy != null || start != null || end != null || first >= 0;
    }

    /** The node itself, or, for an ordered query, its chosen children in query order. */
    @SuppressWarnings("unchecked")
    Object view(Object node) {
        if (!isOrdered()) return node;
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        Comparator<Map.Entry<String, Object>> byKey = (a, b) -> FirebaseDatabase.compareKeys(a.getKey(), b.getKey());
        children.sort(orderBy == null ? byKey
                : ((Comparator<Map.Entry<String, Object>>) (a, b) -> FirebaseDatabase.compareValues(sortValue(a), sortValue(b))).thenComparing(byKey));
        children.removeIf(child -> start != null && FirebaseDatabase.compareValues(sortValue(child), start) < 0
                || end != null && FirebaseDatabase.compareValues(sortValue(child), end) > 0);
        if (first >= 0 && children.size() > first) children = children.subList(0, first);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) out.put(child.getKey(), child.getValue());
        return out.isEmpty() ? null : out;
    }

    private Object sortValue(Map.Entry<String, Object> child) {
        if (orderBy == null) return child.getKey();
        Object value = child.getValue();
        for (String key : FirebaseDatabase.parsePath(orderBy)) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }
}
