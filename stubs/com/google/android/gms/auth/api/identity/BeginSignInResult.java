// Stand-in for com.google.android.gms.auth.api.identity.BeginSignInResult (Google Play services One Tap sign-in).
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public class BeginSignInResult {

    private final PendingIntent pendingIntent;

    BeginSignInResult(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
