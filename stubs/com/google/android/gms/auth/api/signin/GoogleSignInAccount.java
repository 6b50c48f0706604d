// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Play services sign-in).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * Keeps only an e-mail, unlike the real account.
 */
public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
