// Stand-in for Cloud Firestore's DocumentReference: reads and writes one document of the
// in-memory store of FirebaseFirestore. Tasks come back already completed.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.FirebaseDatabase;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return collectionPath + "/" + id;
    }


    public Task<DocumentSnapshot> get() {
        if (firestore.unavailable != null) return Tasks.forException(firestore.unavailable);
        synchronized (firestore.lock) {
            Map<String, Object> data = firestore.existingDocs(collectionPath).get(id);
            return Tasks.forResult(new DocumentSnapshot(id, data == null ? null : copy(data)));
        }
    }

    /** Replaces the whole document. */
    public Task<Void> set(Object data) {
        return write(data, false);
    }

    /** With SetOptions.merge() the given fields are merged into the document, created if missing. */
    public Task<Void> set(Object data, SetOptions options) {
        return write(data, options.merge);
    }

    /** Updates fields of an existing document; "a.b" names a nested field. */
    public Task<Void> update(Map<String, Object> data) {
        if (firestore.unavailable != null) return Tasks.forException(firestore.unavailable);
        synchronized (firestore.lock) {
            Map<String, Object> doc = firestore.existingDocs(collectionPath).get(id);
            if (doc == null) {
                return Tasks.forException(new FirebaseFirestoreException("No document to update: " + getPath(),
                        FirebaseFirestoreException.Code.NOT_FOUND));
            }
            for (Map.Entry<String, Object> e : data.entrySet()) {
                String[] parts = e.getKey().split("\\.");
                Map<String, Object> target = doc;
                for (int i = 0; i < parts.length - 1; i++) {
                    Object child = target.get(parts[i]);
                    if (!(child instanceof Map)) {
                        child = new LinkedHashMap<String, Object>();
                        target.put(parts[i], child);
                    }
                    target = (Map<String, Object>) child;
                }
                apply(target, parts[parts.length - 1], FirebaseFirestore.toStored(e.getValue()));
            }
            firestore.save();
            return Tasks.forResult(null);
        }
    }

    public Task<Void> update(String field, Object value) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        return update(data);
    }

    public Task<Void> delete() {
        if (firestore.unavailable != null) return Tasks.forException(firestore.unavailable);
        synchronized (firestore.lock) {
            firestore.existingDocs(collectionPath).remove(id);
            firestore.save();
            return Tasks.forResult(null);
        }
    }

    private Task<Void> write(Object data, boolean merge) {
        if (firestore.unavailable != null) return Tasks.forException(firestore.unavailable);
        synchronized (firestore.lock) {
            Map<String, Map<String, Object>> docs = firestore.docs(collectionPath);
            Map<String, Object> doc = merge && docs.containsKey(id) ? docs.get(id) : new LinkedHashMap<>();
            mergeInto(doc, (Map<String, Object>) FirebaseFirestore.toStored(data), merge);
            docs.put(id, doc);
            firestore.save();
            mirrorProfile(doc);
            return Tasks.forResult(null);
        }
    }

    /**
     * The server's part: a user's profile is mirrored to the Realtime Database's update_profiles,
     * where the app follows profile changes and reads the times of the last name and photo change.
     */
    private void mirrorProfile(Map<String, Object> doc) {
        if ("user_profiles".equals(collectionPath)) {
            FirebaseDatabase.getInstance(null).getReference().child("update_profiles").child(id).setValue(copy(doc));
        }
    }

    /** Writes the fields into target; with deep, maps merge into the maps already there. */
    private static void mergeInto(Map<String, Object> target, Map<String, Object> fields, boolean deep) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            Object value = e.getValue();
            Object current = target.get(e.getKey());
            if (deep && value instanceof Map && current instanceof Map) {
                mergeInto((Map<String, Object>) current, (Map<String, Object>) value, true);
            } else {
                apply(target, e.getKey(), value);
            }
        }
    }

    /** Puts a value, or applies a FieldValue to what the field holds. */
    private static void apply(Map<String, Object> target, String field, Object value) {
        if (value instanceof Map) {
            Map<String, Object> child = new LinkedHashMap<>();
            mergeInto(child, (Map<String, Object>) value, false);
            target.put(field, child);
            return;
        }
        if (!(value instanceof FieldValue)) {
            target.put(field, value);
            return;
        }
        FieldValue fv = (FieldValue) value;
        Object current = target.get(field);
        switch (fv.kind) {
            // A delete inside a plain set() only leaves the field out here; Firestore rejects
            // FieldValue.delete() in a set() without merge.
            case DELETE:
                target.remove(field);
                break;
            case INCREMENT:
                Number by = (Number) fv.operand;
                Number base = current instanceof Number ? (Number) current : 0L;
                if (base instanceof Long && by instanceof Long) {
                    target.put(field, base.longValue() + by.longValue());
                } else {
                    target.put(field, base.doubleValue() + by.doubleValue());
                }
                break;
        }
    }

    static Map<String, Object> copy(Map<String, Object> data) {
        return (Map<String, Object>) FirebaseFirestore.fromJson(FirebaseFirestore.GSON.toJsonTree(data));
    }
}
