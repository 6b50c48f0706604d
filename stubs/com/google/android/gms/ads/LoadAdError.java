// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK): the error every ad
// load reports here, a network error, as when offline.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError extends AdError {

    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** Reports the failure to the callback on the main thread, as the SDK does. */
    public static void postOffline(AdLoadCallback<?> callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NETWORK_ERROR, "Network error: no ad server here")));
    }
}
