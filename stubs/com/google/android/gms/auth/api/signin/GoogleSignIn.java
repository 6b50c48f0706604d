// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Play services sign-in):
// the sign-in service is not rebuilt. The Google account of this machine is the one named by the
// setting orange.google.account (an e-mail address); with no setting, there is none and sign-in
// fails. That account counts as signed in to the app until signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {

    static final String EXTRA_ACCOUNT = "googleSignInAccount";

    /** The e-mail of the account signed in to this app, or null. */
    static String signedIn = deviceAccount();

    static String deviceAccount() {
        String account = System.getProperty("orange.google.account");
        return account == null || account.isEmpty() ? null : account;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    /** Reads the account that the sign-in screen handed back; none means the user backed out. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "No Google account chosen")));
        }
        signedIn = email;
        return Tasks.forResult(new GoogleSignInAccount(email));
    }
}
