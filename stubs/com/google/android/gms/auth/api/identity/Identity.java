// Stand-in for com.google.android.gms.auth.api.identity.Identity (Google Play services One Tap
// sign-in): see SignInClient.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public class Identity {

    public static SignInClient getSignInClient(Activity activity) {
        return new SignInClient(activity);
    }
}
