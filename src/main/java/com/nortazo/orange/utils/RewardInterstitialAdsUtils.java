package com.nortazo.orange.utils;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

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
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.rejowan.cutetoast.CuteToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.MapUtils;

public final class RewardInterstitialAdsUtils {

    /**
     * Ad unit string resources to choose from; with a single entry every request uses it.
     */
    public static final List<Integer> adsIds = Arrays.asList(
            R.string.orange_xen_ke_tang_thuong
    );
    /**
     * Shared generator used only by randomIdx.
     */
    public static final Random random = new Random();
    /**
     * Keys are the per-call UUIDs made in randomShowAds; an entry is written with true only by the
     * reward listener and read when the ad is dismissed, and a concurrent map lets ad callbacks
     * touch it.
     */
    public static Map<String, Boolean> earnedRewardCache = new ConcurrentHashMap<>();

    /**
     * Returns an index from 0 to size-1; nextInt throws if adsIds were empty.
     */
    private static int randomIdx() {
        return random.nextInt(adsIds.size());
    }

    /**
     * meta is only passed through into each done event, while extras also feeds postHandleShowAds
     * with its BOOK_ID entry.
     */
    public static void randomShowAds(Activity activity, final Map<String, String> extras,
                                     final Map<String, Object> meta) {
        try {
            // check copyright before show ads
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }

            // no ads for registered members
            if (SubscriptionPlanService.hasRegistered()) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }

            // whether a load error still counts as a shown ad
            final boolean bypassLoadErrorAds = ConfigCacheService.getInstance().getSettingEnableBypassLoadErrorAds();

            // random adsId for show
            final int adsIdIdx = randomIdx();
            // Guards the index against the list size and falls back to the first entry; with one
            // entry the index is always 0.
            final int adsId = adsIdIdx < adsIds.size() ? adsIds.get(adsIdIdx) : adsIds.get(0);

            final AdRequest adRequest = AdViewUtils.defaultAdRequest();
            // A fresh key per call ties this call's reward flag to its own dismissal callback, so
            // a reward from another call cannot unlock this one.
            final String internalRequestKey = UUID.randomUUID().toString();

            // warn if an ads for offline
            if (NetworkChangeReceiver.isNoInternet()) {
                // check over limit
                if (FullscreenAdsUtils.isExceedLimitOpenedOffline()) {
                    // Past the offline limit no done event is posted and nothing is loaded, so the
                    // caller's action does not go on.
                    FullscreenAdsUtils.showWarningAdsToast();
                    return;
                }
                // toast warn ads offline
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_warn_ads_offline_skip",
                        CuteToast.INFO, Toast.LENGTH_LONG));
                // increase count opened book
                EventBusUtils.post(new OnIncreaseCountOfOpenedBookOfflineModeEvent());
            }

            // Shown before the asynchronous load starts, while the ad is being fetched.
            RewardAdsProgressDialogUtils.showDialog(activity);
            // request load reward interstitial ads
            RewardedInterstitialAd.load(activity, activity.getResources().getString(adsId),
                    adRequest, new RewardedInterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // A load failure always posts the done event so a missing ad does not
                            // block the action; with the bypass setting on it also posts the
                            // save-time event, so the failure is recorded like a shown ad.
                            if (bypassLoadErrorAds) {
                                // re-post request
                                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                                // save last ads showing time
                                EventBusUtils.post(new OnSaveLastAdsShowingTimeEvent());
                                return;
                            }
                            // re-post request
                            EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                        }

                        @Override
                        public void onAdLoaded(RewardedInterstitialAd ad) {
                            // Set before show so that both dismissal and a show failure reach this
                            // callback.
                            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Dismissing without an earned reward posts nothing, so the
                                    // action stays blocked; containsKey is checked first so
                                    // unboxing get never meets null.
                                    if (earnedRewardCache.containsKey(internalRequestKey)
                                            && earnedRewardCache.get(internalRequestKey)) {
                                        // view ads is fully completed & get reward
                                        EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                                        // save last ads showing time
                                        EventBusUtils.post(new OnSaveLastAdsShowingTimeEvent());
                                    }
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(final AdError adError) {
                                    // re-post request
                                    EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                                }
                            });

                            // The dismissal callback relies on this listener having stored the
                            // flag for internalRequestKey before dismissal.
                            ad.show(activity, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(final RewardItem rewardItem) {
                                    int rewardAmount = rewardItem.getAmount();
                                    String rewardType = rewardItem.getType();

                                    // remember user earned reward when dismiss fully-completed ads
                                    earnedRewardCache.put(internalRequestKey, true);
                                    // handle the book attached to the request
                                    postHandleShowAds(extras);
                                }
                            });
                        }
                    });
        } catch (Exception e) {
            // A failure anywhere in setup still releases the caller with the done event, then is
            // logged.
            EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * MapUtils.getString gives null for a null map or a missing BOOK_ID key, and then nothing is
     * posted; other errors are only logged.
     */
    private static void postHandleShowAds(final Map<String, String> extras) {
        try {
            // book id present in extras
            String bookId = MapUtils.getString(extras, "BOOK_ID");
            if (bookId != null) {
                EventBusUtils.post(new OnDeleteHasReadingBookEvent(bookId));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

}
