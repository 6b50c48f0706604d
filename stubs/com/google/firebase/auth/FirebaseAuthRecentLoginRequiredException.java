// Stand-in for com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException (Firebase
// Authentication): deleting an account whose last sign-in is not recent.
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {
    public FirebaseAuthRecentLoginRequiredException(String errorCode, String message) {
        super(errorCode, message);
    }
}
