// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK): the ad service is not
// rebuilt; initialization completes at once, and every ad load reports a failure, as offline.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }
}
