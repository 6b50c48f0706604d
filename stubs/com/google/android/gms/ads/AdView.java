// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK): a banner that stays
// empty, as its load fails offline.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** No ad server here: the banner shows nothing, and no listener was set to hear the failure. */
    public void loadAd(AdRequest adRequest) {
        removeAllViews();
    }
}
