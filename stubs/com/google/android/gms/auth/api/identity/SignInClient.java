// Stand-in for com.google.android.gms.auth.api.identity.SignInClient (Google Play services One Tap
// sign-in): the sign-in service is not rebuilt. It offers the Google account named by the setting
// orange.google.account; its ID token is that e-mail address, unsigned. With no setting, no
// credential is found.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SignInClient {

    public static final String ACTION_ONE_TAP = "com.google.android.gms.auth.api.identity.BEGIN_SIGN_IN";
    static final String EXTRA_ID_TOKEN = "googleIdToken";

    private final Activity activity;

    SignInClient(Activity activity) {
        this.activity = activity;
    }

    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        String account = System.getProperty("orange.google.account");
        if (account == null || account.isEmpty() || !request.googleIdTokenSupported) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "Cannot find a matching credential.")));
        }
        Intent chooser = new Intent(ACTION_ONE_TAP).setPackage(activity.getPackageName()).putExtra(EXTRA_ID_TOKEN, account);
        return Tasks.forResult(new BeginSignInResult(
                PendingIntent.getActivity(activity, 0, chooser, PendingIntent.FLAG_IMMUTABLE)));
    }

    /** Reads the credential that the One Tap screen handed back; none means the user closed it. */
    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            throw new ApiException(new Status(CommonStatusCodes.CANCELED, "The user closed the sign-in"));
        }
        return new SignInCredential(idToken);
    }
}
