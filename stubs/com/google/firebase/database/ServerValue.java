// Stand-in for com.google.firebase.database.ServerValue (Firebase Realtime Database): values that
// the tree works out when they are written.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    /** Written, adds delta to the number stored there (to 0 when there is none). */
    public static Object increment(long delta) {
        return Collections.singletonMap(".sv", Collections.singletonMap("increment", delta));
    }

    static Object resolve(Object serverValue, Object current) {
        Object delta = serverValue instanceof Map ? ((Map<?, ?>) serverValue).get("increment") : null;
        if (!(delta instanceof Number)) throw new DatabaseException("Unknown server value: " + serverValue);
        Number base = current instanceof Number ? (Number) current : 0L;
        if (base instanceof Long && FirebaseDatabase.normalize(delta, null) instanceof Long) {
            return base.longValue() + ((Number) delta).longValue();
        }
        return FirebaseDatabase.normalize(base.doubleValue() + ((Number) delta).doubleValue(), null);
    }
}
