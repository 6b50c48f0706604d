// Stand-in for com.google.android.ump.UserMessagingPlatform (Google User Messaging Platform): no
// consent is required here, so no form is shown and ads may be requested.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation();
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
