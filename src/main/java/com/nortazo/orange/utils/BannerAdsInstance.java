/*
 * Loads an adaptive AdMob banner into a container. The constructor fixes the ad unit id, taking it
 * either from the given string resource or at random from four home banner ids. setup puts a new
 * AdView into the emptied container and waits for the first layout pass with a positive width,
 * then schedules loadBanner 100 ms later. loadBanner sizes the banner from the container or window
 * width and may request it as collapsible. The layout flag is never reset, so only the first setup
 * call on an instance leads to a load.
 */
package com.nortazo.orange.utils;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.ads.CollapsibleAdsEnum;
import com.nortazo.orange.model.ads.CollapsibleType;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class BannerAdsInstance {

    private Activity activity;
    private AdView adView;
    private FrameLayout adContainerView;
    /**
     * Set when the first usable layout is seen, so an instance schedules at most one load.
     */
    private boolean initialLayoutComplete = false;
    private String adUnitId;
    private boolean collapsible = false;
    /**
     * Sent through name() as the value of the "collapsible" extra, and used only when collapsible
     * is on; bottom unless a constructor sets it.
     */
    private CollapsibleType collapsibleType = CollapsibleType.bottom;

    public final static List<Integer> adsIds = Arrays.asList(
            R.string.orange_home_banner1,
            R.string.orange_home_banner2,
            R.string.orange_home_banner3,
            R.string.orange_home_banner4
    );
    public final static Random random = new Random();

    /**
     * An index from 0 to 3 into adsIds, used only by the constructor that takes no ad id.
     */
    private static int randomIdx() {
        return random.nextInt(adsIds.size());
    }

    public BannerAdsInstance(Activity activity, FrameLayout adContainerView, int adsId) {
        this.activity = activity;
        this.adContainerView = adContainerView;
        // adsId is a string resource id whose text is the ad unit id.
        this.adUnitId = activity.getResources().getString(adsId);
    }

    public BannerAdsInstance(Activity activity, FrameLayout adContainerView, int adsId, boolean collapsible) {
        this.activity = activity;
        this.adContainerView = adContainerView;
        this.collapsible = collapsible;
        this.adUnitId = activity.getResources().getString(adsId);
    }

    public BannerAdsInstance(Activity activity, FrameLayout adContainerView, int adsId, boolean collapsible, CollapsibleType collapsibleType) {
        this.activity = activity;
        this.adContainerView = adContainerView;
        this.collapsible = collapsible;
        this.collapsibleType = collapsibleType;
        this.adUnitId = activity.getResources().getString(adsId);
    }

    public BannerAdsInstance(Activity activity, FrameLayout adContainerView, boolean collapsible) {
        this.activity = activity;
        this.adContainerView = adContainerView;
        this.collapsible = collapsible;
        int idx = randomIdx();
        this.adUnitId = activity.getResources().getString(adsIds.get(idx));
    }

    public void setup() {
        try {
            this.adView = new AdView(this.activity);
            this.adContainerView.removeAllViews();
            this.adContainerView.addView(adView);
            this.adContainerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                int adWidth = adContainerView.getWidth();
                                int adHeight = adContainerView.getHeight();
                                // Layout passes can arrive before the container is measured; a
                                // zero width returns early and leaves the listener registered
                                // until a positive width appears.
                                if (initialLayoutComplete || adWidth <= 0) {
                                    return;
                                }
                                initialLayoutComplete = true;
                                // Removing the listener together with setting the flag means later
                                // layout changes never trigger another load.
                                adContainerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                // The delayed call runs on the UI thread through the container's
                                // handler, so the activity may have closed by the time loadBanner
                                // runs.
                                adContainerView.postDelayed(() -> loadBanner(), 100);
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void loadBanner() {
        try {
            // Skips the load when the activity is gone or closing, which can happen during the 100
            // ms delay.
            if (this.activity == null || this.activity.isDestroyed() || this.activity.isFinishing()) {
                Log.w("ORANGE","Activity is not valid. Skipping ad load.");
                return;
            }
            adView.setAdUnitId(this.adUnitId);
            AdSize adSize = getAdSize(this.activity);
            adView.setAdSize(adSize);
            Map<String, String> extrasMap = new HashMap<>();
            // Collapsible extras are added only when collapsible was requested, the banner is at
            // least 320 dp wide and CollapsibleAdsUtils.random() returns collapsible. The UUID
            // gives each such request its own id.
            if (collapsible && adSize.getWidth() >= 320 && CollapsibleAdsEnum.collapsible.equals(CollapsibleAdsUtils.random())) {
                extrasMap.put("collapsible", collapsibleType.name());
                extrasMap.put("collapsible_request_id", UUID.randomUUID().toString());
            }
            AdRequest adRequest = AdViewUtils.defaultAdRequest(extrasMap);
            adView.loadAd(adRequest);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Takes the width in pixels from the container once it is measured. Otherwise it uses the
     * window bounds on Android 11 and later, or UIUtils.getScreenWidth on older versions. Dividing
     * by the density gives dp, e.g. 1080 px at density 2.75 gives 392 dp. A non-positive density
     * counts as 1, and a null activity falls back to MainActivity.mainActivityInstance.
     */
    private AdSize getAdSize(Activity activity) {
        activity = activity == null ? MainActivity.mainActivityInstance : activity;
        float adWidthPixels = this.adContainerView != null && this.adContainerView.getWidth() > 0 ?
                this.adContainerView.getWidth() : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                activity.getWindowManager().getCurrentWindowMetrics().getBounds().width() :
                UIUtils.getScreenWidth(activity));
        float density = activity.getResources().getDisplayMetrics().density;
        if (density <= 0) {
            density = 1;
        }
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }


}
