// Stand-in for com.google.android.gms.auth.api.identity.SignInCredential (Google Play services One Tap sign-in).
package com.google.android.gms.auth.api.identity;

public class SignInCredential {

    private final String googleIdToken;

    SignInCredential(String googleIdToken) {
        this.googleIdToken = googleIdToken;
    }

    public String getGoogleIdToken() {
        return googleIdToken;
    }
}
