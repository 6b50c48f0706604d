// Stand-in for com.google.firebase.auth.EmailAuthProvider (Firebase Authentication).
package com.google.firebase.auth;

/**
 * Password credentials, which Firebase also offers, are not provided.
 */
public class EmailAuthProvider {

    public static AuthCredential getCredentialWithLink(String email, String emailLink) {
        return new AuthCredential(email, emailLink, null);
    }
}
