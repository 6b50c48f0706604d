// Stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase Authentication): the ID token
// names the account, as a JWT whose payload holds email (and name, picture) or as the e-mail
// address itself; it is not verified.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(null, null, idToken);
    }
}
