// Stand-in for com.google.firebase.database.DatabaseException (Firebase Realtime Database): a bad
// key or value, or a failed write.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
