// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database): a path
// in the tree that FirebaseDatabase keeps, with the writes that this app makes.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    /** pathString may hold several keys, as in "a/b". */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.parsePath(pathString));
        return new DatabaseReference(db, childPath);
    }

    /** Replaces the value here; null removes it. */
    public Task<Void> setValue(Object value) {
        return done(db.write(Collections.singletonMap(path, value)));
    }

    /** Sets each child, named by a key or a relative path, in one write; other children stay. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(child(entry.getKey()).path, entry.getValue());
        }
        return done(db.write(values));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        DatabaseError error = db.write(Collections.singletonMap(path, null));
        FirebaseDatabase.post(() -> listener.onComplete(error, this));
    }

    /** Runs the handler once on the current value, under the tree's lock, so no other write comes between. */
    public void runTransaction(Transaction.Handler handler) {
        db.transact(this, handler);
    }

    private static Task<Void> done(DatabaseError error) {
        return error == null ? Tasks.forResult(null) : Tasks.forException(error.toException());
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
