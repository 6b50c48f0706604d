// Stand-in for Cloud Firestore's FieldValue: sentinels that DocumentReference applies to the
// stored field (an increment, deletion of the field).
package com.google.firebase.firestore;

public class FieldValue {
    enum Kind { INCREMENT, DELETE }

    final Kind kind;
    final Object operand;

    private FieldValue(Kind kind, Object operand) {
        this.kind = kind;
        this.operand = operand;
    }

    public static FieldValue increment(long l) {
        return new FieldValue(Kind.INCREMENT, l);
    }

    public static FieldValue delete() {
        return new FieldValue(Kind.DELETE, null);
    }
}
