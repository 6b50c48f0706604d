// Stand-in for com.google.firebase.database.Transaction (Firebase Realtime Database): the handler
// and result of DatabaseReference.runTransaction.
package com.google.firebase.database;

public class Transaction {

    public static Result success(MutableData data) {
        return new Result(true);
    }

    public static Result abort() {
        return new Result(false);
    }

    public static class Result {
        final boolean success;

        private Result(boolean success) {
            this.success = success;
        }
    }

    public interface Handler {
        Result doTransaction(MutableData currentData);

        /** Called on the main looper. */
        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }
}
