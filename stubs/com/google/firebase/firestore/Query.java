// Stand-in for Cloud Firestore's Query: filters, orderBy, limit and startAfter over one collection
// of the in-memory store, with Firestore's rules: a document lacking an orderBy field is left out,
// ties and unordered results go by document id, range filters match values of the operand's type
// only, numbers compare by value across Long and Double, and values of different types order
// null < boolean < number < string < array < map.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Predicate<Map<String, Object>>> filters;
    private final List<String> orderFields;
    private final List<Direction> orderDirections;
    private final long limit;
    private final DocumentSnapshot startAfter;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), -1, null);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Predicate<Map<String, Object>>> filters,
                  List<String> orderFields, List<Direction> orderDirections, long limit, DocumentSnapshot startAfter) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orderFields = orderFields;
        this.orderDirections = orderDirections;
        this.limit = limit;
        this.startAfter = startAfter;
    }

    private Query where(String field, Predicate<Object> test) {
        List<Predicate<Map<String, Object>>> f = new ArrayList<>(filters);
        f.add(doc -> test.test(field(doc, field)));
        return new Query(firestore, collectionPath, f, orderFields, orderDirections, limit, startAfter);
    }

    private Query range(String field, Object value, Predicate<Integer> accept) {
        Object operand = FirebaseFirestore.toStored(value);
        return where(field, v -> v != null && rank(v) == rank(operand) && accept.test(compare(v, operand)));
    }

    public Query whereEqualTo(String field, Object value) {
        Object operand = FirebaseFirestore.toStored(value);
        return where(field, v -> same(v, operand));
    }

    public Query whereNotEqualTo(String field, Object value) {
        Object operand = FirebaseFirestore.toStored(value);
        return where(field, v -> v != null && !same(v, operand));
    }

    public Query whereGreaterThan(String field, Object value) {
        return range(field, value, c -> c > 0);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return range(field, value, c -> c >= 0);
    }



    public Query whereArrayContains(String field, Object value) {
        Object operand = FirebaseFirestore.toStored(value);
        return where(field, v -> v instanceof List && ((List<?>) v).stream().anyMatch(item -> same(item, operand)));
    }

    public Query whereArrayContainsAny(String field, List<?> values) {
        List<Object> operands = operands(values);
        return where(field, v -> v instanceof List && ((List<?>) v).stream().anyMatch(item -> operands.stream().anyMatch(o -> same(item, o))));
    }

    public Query whereIn(String field, List<?> values) {
        List<Object> operands = operands(values);
        return where(field, v -> v != null && operands.stream().anyMatch(o -> same(v, o)));
    }

    private static List<Object> operands(List<?> values) {
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException("A non-empty array is required for 'in' and 'array-contains-any' filters.");
        }
        return (List<Object>) FirebaseFirestore.toStored(values);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<String> fields = new ArrayList<>(orderFields);
        List<Direction> directions = new ArrayList<>(orderDirections);
        fields.add(field);
        directions.add(direction);
        return new Query(firestore, collectionPath, filters, fields, directions, limit, startAfter);
    }

    /**
     * Any limit is accepted here, and a negative one means no limit, while Firestore throws
     * IllegalArgumentException for a limit that is not positive.
     */
    public Query limit(long limit) {
        return new Query(firestore, collectionPath, filters, orderFields, orderDirections, limit, startAfter);
    }

    /** Starts after the given document's place in this query's order. */
    public Query startAfter(DocumentSnapshot snapshot) {
        // A snapshot of a missing document is accepted here and its order fields count as null,
        // while Firestore throws IllegalArgumentException for it.
        return new Query(firestore, collectionPath, filters, orderFields, orderDirections, limit, snapshot);
    }

    /**
     * The returned task is already complete, whereas Firestore's completes asynchronously.
     */
    public Task<QuerySnapshot> get() {
        if (firestore.unavailable != null) return Tasks.forException(firestore.unavailable);
        List<DocumentSnapshot> result = new ArrayList<>();
        synchronized (firestore.lock) {
            for (Map.Entry<String, Map<String, Object>> e : firestore.existingDocs(collectionPath).entrySet()) {
                if (matches(e.getValue())) {
                    result.add(new DocumentSnapshot(e.getKey(), DocumentReference.copy(e.getValue())));
                }
            }
        }
        Comparator<DocumentSnapshot> order = order();
        result.sort(order);
        if (startAfter != null) {
            result.removeIf(doc -> order.compare(doc, startAfter) <= 0);
        }
        if (limit >= 0 && result.size() > limit) {
            result = new ArrayList<>(result.subList(0, (int) limit));
        }
        return Tasks.forResult(new QuerySnapshot(result));
    }

    private boolean matches(Map<String, Object> doc) {
        for (Predicate<Map<String, Object>> f : filters) {
            if (!f.test(doc)) return false;
        }
        for (String field : orderFields) {
            if (field(doc, field) == null && !hasField(doc, field)) return false;
        }
        return true;
    }

    private Comparator<DocumentSnapshot> order() {
        return (a, b) -> {
            for (int i = 0; i < orderFields.size(); i++) {
                int c = compare(a.get(orderFields.get(i)), b.get(orderFields.get(i)));
                if (c != 0) return orderDirections.get(i) == Direction.DESCENDING ? -c : c;
            }
            int c = a.getId().compareTo(b.getId());
            return !orderDirections.isEmpty() && orderDirections.get(orderDirections.size() - 1) == Direction.DESCENDING ? -c : c;
        };
    }

    static Object field(Map<String, Object> data, String path) {
        Object value = data;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map)) return null;
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    private static boolean hasField(Map<String, Object> data, String path) {
        int dot = path.lastIndexOf('.');
        Object parent = dot < 0 ? data : field(data, path.substring(0, dot));
        return parent instanceof Map && ((Map<?, ?>) parent).containsKey(path.substring(dot + 1));
    }

    static boolean same(Object a, Object b) {
        return rank(a) == rank(b) && compare(a, b) == 0;
    }

    static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        if (v instanceof List) return 4;
        return 5;
    }

    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                // Double.compare puts NaN above every number here, while Firestore orders NaN
                // before all other numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                // Strings compare by UTF-16 code unit here, while Firestore orders them by their
                // UTF-8 bytes, so characters outside the Basic Multilingual Plane can sort
                // differently.
                return ((String) a).compareTo((String) b);
            case 4:
                List<?> la = (List<?>) a, lb = (List<?>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            case 5:
                // Unequal maps are ordered by size only here, while Firestore compares maps key by
                // key and then by value.
                return a.equals(b) ? 0 : Integer.compare(((Map<?, ?>) a).size(), ((Map<?, ?>) b).size());
            default:
                return 0;
        }
    }
}
