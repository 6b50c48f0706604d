// Stand-in for Cloud Firestore's FieldValue: sentinels that DocumentReference applies to the
// stored field (an increment, the current time as epoch milliseconds, array union and removal,
// deletion of the field).
package com.google.firebase.firestore;

import java.util.Arrays;

public class FieldValue {
    enum Kind { INCREMENT, SERVER_TIMESTAMP, ARRAY_UNION, ARRAY_REMOVE, DELETE }

    final Kind kind;
    final Object operand;

    private FieldValue(Kind kind, Object operand) {
        this.kind = kind;
        this.operand = operand;
    }

    public static FieldValue increment(long l) {
        return new FieldValue(Kind.INCREMENT, l);
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(Kind.SERVER_TIMESTAMP, null);
    }

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(Kind.ARRAY_UNION, Arrays.asList(elements));
    }

    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(Kind.ARRAY_REMOVE, Arrays.asList(elements));
    }

    public static FieldValue delete() {
        return new FieldValue(Kind.DELETE, null);
    }
}
