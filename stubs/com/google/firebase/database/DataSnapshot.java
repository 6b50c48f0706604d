// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database): a value of
// the tree at one moment; getValue(Class) maps it into the caller's class through gson.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;
    private final boolean ordered;

    DataSnapshot(String key, Object value, boolean ordered) {
        this.key = key;
        this.value = value;
        this.ordered = ordered;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    /** A Map, a List, a String, a Long, a Double, a Boolean, or null. */
    public Object getValue() {
        return FirebaseDatabase.export(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(getValue()), valueType);
    }

    /** In query order for a query's result, else in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (String childKey : keys(value, ordered)) {
            children.add(new DataSnapshot(childKey, ((Map<?, ?>) value).get(childKey), false));
        }
        return children;
    }

    static List<String> keys(Object value, boolean ordered) {
        List<String> keys = new ArrayList<>();
        if (value instanceof Map) {
            for (Object childKey : ((Map<?, ?>) value).keySet()) keys.add((String) childKey);
            if (!ordered) keys.sort(FirebaseDatabase::compareKeys);
        }
        return keys;
    }
}
