// Stand-in for com.google.firebase.database.MutableData (Firebase Realtime Database): the value a
// transaction reads and replaces.
package com.google.firebase.database;

public class MutableData {
    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
