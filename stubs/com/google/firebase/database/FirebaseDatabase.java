// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database, which
// is not served here): one JSON tree in memory, shared by every database URL, loaded from and
// saved to the JSON file that the system property orange.firebase.database.file names (with none
// it starts empty and lives in memory). Listener callbacks run on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    public static final String FILE_PROPERTY = "orange.firebase.database.file";
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static FirebaseDatabase instance;

    private final File file;
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;

    private FirebaseDatabase(String fileName) {
        file = fileName == null ? null : new File(fileName);
        if (file != null && file.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                root = normalize(GSON.fromJson(reader, Object.class), null);
            } catch (IOException e) {
                throw new DatabaseException("Cannot read " + file + ": " + e.getMessage());
            }
        }
    }

    /** Every URL names the same tree. */
    public static synchronized FirebaseDatabase getInstance(String url) {
        if (instance == null) {
            // The url is never read, so each call returns this single instance, whereas Firebase
            // keeps a separate instance for each database URL.
            instance = new FirebaseDatabase(System.getProperty(FILE_PROPERTY));
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Writes each value at its path as one update and saves the tree; null, or the error that left the tree as it was. */
    synchronized DatabaseError write(Map<List<String>, Object> values) {
        Object before = root;
        try {
            for (Map.Entry<List<String>, Object> entry : values.entrySet()) {
                root = put(root, entry.getKey(), 0, normalize(entry.getValue(), read(entry.getKey())));
            }
            save();
        } catch (IOException | RuntimeException e) {
            root = before;
            return DatabaseError.fromException(e);
        }
        for (Registration registration : registrations) {
            registration.update();
        }
        return null;
    }

    void transact(DatabaseReference ref, Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        Object result;
        synchronized (this) {
            MutableData data = new MutableData(export(read(ref.path)));
            try {
                // The handler runs exactly once here, on the stored value and under the lock;
                // Firebase may call doTransaction several times, the first time possibly with a
                // cached or null value, and runs it again when the server value differs.
                if (handler.doTransaction(data).success) {
                    error = write(Collections.singletonMap(ref.path, data.getValue()));
                    committed = error == null;
                }
            } catch (RuntimeException e) {
                error = DatabaseError.fromException(e);
            }
            result = read(ref.path);
        }
        DatabaseError finalError = error;
        boolean finalCommitted = committed;
        post(() -> handler.onComplete(finalError, finalCommitted, new DataSnapshot(ref.key(), result, false)));
    }

    synchronized void listen(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
        Registration registration = new Registration(query, valueListener, childListener);
        registrations.add(registration);
        registration.update();
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private void save() throws IOException {
        if (file == null) return;
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            GSON.toJson(root == null ? new LinkedHashMap<>() : root, writer);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> map = node instanceof Map ? new LinkedHashMap<>((Map<String, Object>) node) : new LinkedHashMap<>();
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    static List<String> parsePath(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(checkKey(key));
        }
        return keys;
    }

    private static String checkKey(String key) {
        // ASCII control characters pass this check here, though Firebase also rejects keys that
        // contain characters 0-31 or 127.
        if (key.isEmpty() || key.matches(".*[.#$\\[\\]/].*")) {
            throw new DatabaseException("Invalid key: " + key + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
        }
        return key;
    }

    /** The tree's form of a value: maps of non-empty children, lists as index keys, whole numbers as Long, objects through gson. */
    static Object normalize(Object value, Object current) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
                return ((Number) value).longValue();
            }
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0e18) return (long) d;
            return d;
        }
        if (value instanceof Map && ((Map<?, ?>) value).containsKey(".sv")) {
            return ServerValue.resolve(((Map<?, ?>) value).get(".sv"), current);
        }
        if (value instanceof Map || value instanceof List) {
            Map<String, Object> out = new LinkedHashMap<>();
            if (value instanceof List) {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    Object child = normalize(list.get(i), current instanceof Map ? ((Map<?, ?>) current).get(String.valueOf(i)) : null);
                    if (child != null) out.put(String.valueOf(i), child);
                }
            } else {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    String key = checkKey(String.valueOf(entry.getKey()));
                    Object child = normalize(entry.getValue(), current instanceof Map ? ((Map<?, ?>) current).get(key) : null);
                    if (child != null) out.put(key, child);
                }
            }
            return out.isEmpty() ? null : out;
        }
        // Other objects go through gson, which reads every non-transient field, private ones
        // included, and ignores getters; Firebase's own mapper reads public fields and getters and
        // honours @Exclude and @PropertyName, so such classes can store different fields here.
        return normalize(GSON.fromJson(GSON.toJson(value), Object.class), current);
    }

    /** A copy for callers: maps whose keys are mostly the indexes 0..n become lists, as Firebase returns them. */
    @SuppressWarnings("unchecked")
    static Object export(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> map = (Map<String, Object>) value;
        int max = -1;
        for (String key : map.keySet()) {
            max = key.matches("0|[1-9][0-9]{0,8}") && max > -2 ? Math.max(max, Integer.parseInt(key)) : -2;
        }
        if (max >= 0 && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                list.set(Integer.parseInt(entry.getKey()), export(entry.getValue()));
            }
            return list;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.put(entry.getKey(), export(entry.getValue()));
        }
        return out;
    }

    /** Key order: keys that are 32-bit integers first, by number, then the others as strings. */
    static int compareKeys(String a, String b) {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return x.equals(y) ? a.compareTo(b) : Integer.compare(x, y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    }

    private static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long n = Long.parseLong(key);
        return n == (int) n ? (int) n : null;
    }

    /** Value order: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    /** One listener on one query; update() runs after each write, under the tree's lock. */
    private final class Registration {
        private final Query query;
        private final ValueEventListener valueListener;
        private final ChildEventListener childListener;
        private boolean fired;
        private Object last;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        /**
         * No listener here ever receives onChildMoved or onCancelled; Firebase calls onChildMoved
         * when a child's place in an ordered query changes.
         */
        void update() {
            Object now = query.view(read(query.path));
            if (valueListener != null) {
                if (!fired || !Objects.equals(now, last)) {
                    DataSnapshot snapshot = new DataSnapshot(query.key(), now, query.isOrdered());
                    post(() -> valueListener.onDataChange(snapshot));
                }
            } else {
                Map<?, ?> before = last instanceof Map ? (Map<?, ?>) last : Collections.emptyMap();
                Map<?, ?> after = now instanceof Map ? (Map<?, ?>) now : Collections.emptyMap();
                for (Map.Entry<?, ?> entry : before.entrySet()) {
                    if (!after.containsKey(entry.getKey())) {
                        DataSnapshot snapshot = new DataSnapshot((String) entry.getKey(), entry.getValue(), false);
                        post(() -> childListener.onChildRemoved(snapshot));
                    }
                }
                String previous = null;
                for (String key : DataSnapshot.keys(now, query.isOrdered())) {
                    DataSnapshot snapshot = new DataSnapshot(key, after.get(key), false);
                    String previousKey = previous;
                    if (!before.containsKey(key)) {
                        post(() -> childListener.onChildAdded(snapshot, previousKey));
                    } else if (!after.get(key).equals(before.get(key))) {
                        post(() -> childListener.onChildChanged(snapshot, previousKey));
                    }
                    previous = key;
                }
            }
            fired = true;
            last = now;
        }
    }
}
