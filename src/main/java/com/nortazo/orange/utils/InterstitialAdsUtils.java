/*
 * Shows one interstitial ad picked at random from a list of ad-unit string resources, and tells
 * listeners the ad flow has ended by posting OnShowRewardAdsDoneEvent with the caller's extra and
 * metaData through EventBusUtils. randomShowAds decides whether to skip ads, handles offline mode,
 * shows a progress dialog and starts an asynchronous load. The load and full-screen callbacks then
 * choose which events to post. postHandleShowAds runs once the user dismisses a shown ad.
 */
package com.nortazo.orange.utils;

import android.app.Activity;
import android.util.Log;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.event.OnDeleteHasReadingBookEvent;
import com.nortazo.orange.model.event.OnIncreaseCountOfOpenedBookOfflineModeEvent;
import com.nortazo.orange.model.event.OnSaveLastAdsShowingTimeEvent;
import com.nortazo.orange.model.event.OnShowRewardAdsDoneEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.receiver.network.NetworkChangeReceiver;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.rejowan.cutetoast.CuteToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.collections4.MapUtils;

public final class InterstitialAdsUtils {
    /**
     * Ad-unit ids are held as string resource ids and resolved to text only at load time;
     * randomIdx draws uniformly over this list, so adding an entry widens the draw.
     */
    public static final List<Integer> adsIds = Arrays.asList(R.string.orange_trung_gian, R.string.orange_trung_gian2,
            R.string.orange_trung_gian3, R.string.orange_trung_gian4);

    public static final Random random = new Random();

    /**
     * Returns 0 to size - 1, for example 0 to 3 for the four entries.
     */
    private static int randomIdx() {
        return random.nextInt(adsIds.size());
    }

    /**
     * Shows a randomly chosen interstitial ad.
     *
     * @param activity Activity used to load the ad.
     * @param extra    Data post to SHOW_REWARD_ADS_DONE event.
     * @param metaData Data post to SHOW_REWARD_ADS_DONE event.
     */
    public static void randomShowAds(final Activity activity, final Map<String, String> extra, Map<String, Object> metaData) {
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) || SubscriptionPlanService.hasRegistered()) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extra, metaData));
                return;
            }

            // Read before the load starts, so the failure callback uses the value from call time.
            boolean bypassLoadErrorAds = ConfigCacheService.getInstance().getSettingEnableBypassLoadErrorAds();
            final int idx = randomIdx();
            final Integer adsId = idx < adsIds.size() ? adsIds.get(idx) : adsIds.get(0);
            final AdRequest adRequest = AdViewUtils.defaultAdRequest();

            // Offline: over the limit of books opened offline, a warning toast is shown and the
            // method returns without posting the done event or showing the dialog. Under the
            // limit, an info toast is posted, the offline count is raised, and loading still goes
            // ahead.
            if (NetworkChangeReceiver.isNoInternet()) {
                if (FullscreenAdsUtils.isExceedLimitOpenedOffline()) {
                    FullscreenAdsUtils.showWarningAdsToast();
                    return;
                }
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_warn_ads_offline_skip", CuteToast.INFO, 1));
                EventBusUtils.post(new OnIncreaseCountOfOpenedBookOfflineModeEvent());
            }

            RewardAdsProgressDialogUtils.showDialog(activity);
            InterstitialAd.load(activity, activity.getResources().getString(adsId), adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Both branches post the done event; with the bypass setting on, the
                            // last ad showing time is also saved, as if an ad had been shown.
                            if (bypassLoadErrorAds) {
                                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extra, metaData));
                                EventBusUtils.post(new OnSaveLastAdsShowingTimeEvent());
                            } else {
                                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extra, metaData));
                            }
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            // The callback is set before show() so that dismissal and show failure
                            // are both observed.
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    postHandleShowAds(extra, metaData);
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    EventBusUtils.post(new OnShowRewardAdsDoneEvent(extra, metaData));
                                }
                            });
                            // The ad is shown on the static main activity instance, not on the
                            // activity passed in.
                            interstitialAd.show(MainActivity.mainActivityInstance);
                        }
                    });
        } catch (Exception e) {
            // An exception still ends the flow for listeners by posting the done event.
            EventBusUtils.post(new OnShowRewardAdsDoneEvent(extra, metaData));
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The done event and OnDeleteHasReadingBookEvent are posted only when extra holds a BOOK_ID
     * value; the last ad showing time is saved either way. A null extra map makes
     * MapUtils.getString return null.
     */
    private static void postHandleShowAds(Map<String, String> extra, Map<String, Object> metaData) {
        try {
            if (MapUtils.getString(extra, "BOOK_ID") != null) {
                String bookId = MapUtils.getString(extra, "BOOK_ID");
                EventBusUtils.post(new OnDeleteHasReadingBookEvent(bookId));
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extra, metaData));
            }
            EventBusUtils.post(new OnSaveLastAdsShowingTimeEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }


}
