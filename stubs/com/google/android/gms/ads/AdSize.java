// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK): a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private final int width;

    private AdSize(int width) {
        this.width = width;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width);
    }

    public int getWidth() {
        return width;
    }
}
