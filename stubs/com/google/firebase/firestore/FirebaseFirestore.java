// Stand-in for Cloud Firestore's FirebaseFirestore (com.google.firebase:firebase-firestore), which
// no reachable registry serves. Documents live in memory; they are loaded from and saved to the
// JSON file named by the system property orange.firebase.firestore.file, of the form
// {"collection": {"docId": {fields}}}.
// Without the property the store starts empty and is not saved. A file that can't be read makes
// every read and write fail with UNAVAILABLE, as an unreachable backend does. All access holds
// one lock.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    public static final String FILE_PROPERTY = "orange.firebase.firestore.file";
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static FirebaseFirestore instance;

    final Object lock = new Object();
    /** Collection path, then document id, then fields. */
    private final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();
    private final String file;
    /** Set when the data file can't be read; every task then fails with it. */
    final FirebaseFirestoreException unavailable;

    private FirebaseFirestore(String file) {
        this.file = file;
        FirebaseFirestoreException failure = null;
        if (file != null && new File(file).isFile()) {
            try (Reader reader = Files.newBufferedReader(new File(file).toPath(), StandardCharsets.UTF_8)) {
                JsonElement root = JsonParser.parseReader(reader);
                if (root.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> c : root.getAsJsonObject().entrySet()) {
                        Map<String, Map<String, Object>> docs = docs(c.getKey());
                        for (Map.Entry<String, JsonElement> d : c.getValue().getAsJsonObject().entrySet()) {
                            docs.put(d.getKey(), (Map<String, Object>) fromJson(d.getValue()));
                        }
                    }
                }
            } catch (Exception e) {
                collections.clear();
                failure = new FirebaseFirestoreException("Cannot read " + file + ": " + e.getMessage(),
                        FirebaseFirestoreException.Code.UNAVAILABLE);
            }
        }
        unavailable = failure;
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore(System.getProperty(FILE_PROPERTY));
        }
        return instance;
    }

    /** Drops this instance; the next getInstance starts over from the data file. */
    public Task<Void> terminate() {
        synchronized (FirebaseFirestore.class) {
            if (instance == this) instance = null;
        }
        return Tasks.forResult(null);
    }

    /** The store has no local cache apart from the data itself, so nothing is cleared. */
    public Task<Void> clearPersistence() {
        return Tasks.forResult(null);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    Map<String, Map<String, Object>> docs(String path) {
        return collections.computeIfAbsent(path, k -> new LinkedHashMap<>());
    }

    /** The documents of a collection for reading, without creating it. */
    Map<String, Map<String, Object>> existingDocs(String path) {
        return collections.getOrDefault(path, new LinkedHashMap<>());
    }

    static String newId() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return sb.toString();
    }

    /** Writes every collection to the data file; called with the lock held after each write. */
    void save() {
        if (file == null) return;
        try (Writer writer = Files.newBufferedWriter(new File(file).toPath(), StandardCharsets.UTF_8)) {
            new GsonBuilder().serializeNulls().setPrettyPrinting().create().toJson(collections, writer);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    /** A stored value: null, Boolean, Long, Double, String, List or Map, as the JSON file holds them. */
    static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) e).entrySet()) {
                map.put(entry.getKey(), fromJson(entry.getValue()));
            }
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : (JsonArray) e) list.add(fromJson(item));
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        double d = p.getAsDouble();
        if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0e15) return p.getAsLong();
        return d;
    }

    /** Converts what a caller writes (a bean, a map, a list, a scalar) into a stored value. */
    static Object toStored(Object value) {
        if (value instanceof FieldValue) return value;
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), toStored(e.getValue()));
            }
            return map;
        }
        return fromJson(GSON.toJsonTree(value));
    }
}
