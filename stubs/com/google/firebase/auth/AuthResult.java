// Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication).
package com.google.firebase.auth;

/**
 * Only the user is kept, without Firebase's credential or additional user info.
 */
public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
