// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Authentication): an e-mail link
// or a Google ID token to sign in with.
package com.google.firebase.auth;

public class AuthCredential {
    final String email;
    final String emailLink;
    final String idToken;

    AuthCredential(String email, String emailLink, String idToken) {
        this.email = email;
        this.emailLink = emailLink;
        this.idToken = idToken;
    }
}
