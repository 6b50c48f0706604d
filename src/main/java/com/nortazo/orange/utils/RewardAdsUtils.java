/*
 * Runs a rewarded-ad gate in front of an action. The caller is released by an
 * OnShowRewardAdsDoneEvent carrying its extras and configsMap. When isFilterCopyright holds for
 * the app version, or hasRegistered is true, the caller passes at once. Otherwise one of four ad
 * unit ids is picked at random, offline use is counted or refused, a loading dialog is shown, and
 * a rewarded ad is loaded and shown. earnedRewardCache links the reward callback to the later
 * dismiss callback through a per-request UUID.
 */
package com.nortazo.orange.utils;

import android.app.Activity;
import android.util.Log;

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
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.rejowan.cutetoast.CuteToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.MapUtils;

public final class RewardAdsUtils {
    /**
     * Resource ids of the ad unit strings; randomIdx picks an index into this list.
     */
    public static final List<Integer> adsIds = Arrays.asList(R.string.orange_tang_tuong, R.string.orange_tang_tuong2, R.string.orange_tang_tuong3, R.string.orange_tang_tuong4);

    public static final Random random = new Random();

    /**
     * Shared across requests; marks each request key whose user earned the reward.
     */
    public static Map<String, Boolean> earnedRewardCache = new ConcurrentHashMap<>();

    private static int randomIdx() {
        int centerIdx = random.nextInt(adsIds.size());
        return centerIdx;
    }

    /**
     * Every path ends with the done event except two: offline use past the limit, which only shows
     * a warning toast, and an ad dismissed without the reward being earned.
     */
    public static void randomShowAds(Activity current, Map<String, String> extras, Map<String, Object> configsMap) {
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, configsMap));
                return;
            }

            if(SubscriptionPlanService.hasRegistered()) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, configsMap));
                return;
            }

            ConfigCacheService.getInstance();
            boolean bypassLoadErrorAds = ConfigCacheService.getSettingEnableBypassLoadErrorAds();
            final Activity activity = current;
            Integer centerAdsIdIndex = randomIdx();
            Integer centerAdsId = centerAdsIdIndex < adsIds.size() ? adsIds.get(centerAdsIdIndex) : adsIds.get(0);
            AdRequest adRequest = AdViewUtils.defaultAdRequest();
            // Made fresh for each call, so a reward earned in one request cannot release another
            // request's dismiss.
            final String internalRequestKey = UUID.randomUUID().toString();

            // When offline, the call either stops with a warning because the offline open limit is
            // exceeded, or shows an info toast, raises the offline counter and still goes on to
            // load.
            if (NetworkChangeReceiver.isNoInternet()) {
                if (FullscreenAdsUtils.isExceedLimitOpenedOffline()) {
                    FullscreenAdsUtils.showWarningAdsToast();
                    return;

                } else {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_warn_ads_offline_skip", CuteToast.INFO, 1));
                    EventBusUtils.post(new OnIncreaseCountOfOpenedBookOfflineModeEvent());
                }
            }

            // The dialog closes itself after two seconds, whether or not the ad has loaded.
            RewardAdsProgressDialogUtils.showDialog(current);

            RewardedAd.load(activity, activity.getResources().getString(centerAdsId), adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            // Handle the error.
                            if (bypassLoadErrorAds) {
                                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, configsMap));
                                EventBusUtils.post(new OnSaveLastAdsShowingTimeEvent());

                            } else {
                                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, configsMap));
                            }
                        }

                        @Override
                        public void onAdLoaded(final RewardedAd rewardedAd) {
                            // The callbacks are attached before show so they are in place when the
                            // ad appears.
                            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Continue only if the user earned the reward
                                    if (earnedRewardCache.containsKey(internalRequestKey) && earnedRewardCache.get(internalRequestKey)) {
                                        EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, configsMap));
                                        EventBusUtils.post(new OnSaveLastAdsShowingTimeEvent());
                                    }
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    // A show failure lets the caller proceed without saving a
                                    // showing time.
                                    EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, configsMap));
                                }
                            });

                            rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(RewardItem rewardItem) {
                                    rewardItem.getAmount();
                                    rewardItem.getType();

                                    // Recorded under the request key, which the dismiss callback
                                    // reads to decide whether to release the caller.
                                    earnedRewardCache.put(internalRequestKey, true);

                                    postHandleShowAds(extras);
                                }
                            });
                        }
                    }
            );

        } catch (Exception e) {
            // Any exception still releases the caller with the done event before logging.
            EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, configsMap));

            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * When the extras hold a BOOK_ID, posts OnDeleteHasReadingBookEvent for that id; without one,
     * nothing happens.
     */
    private static void postHandleShowAds(Map<String, String> extras) {
        try {
            if (MapUtils.getString(extras, "BOOK_ID") != null) {
                String bookId = MapUtils.getString(extras, "BOOK_ID");
                EventBusUtils.post(new OnDeleteHasReadingBookEvent(bookId));
                return;
            }


        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
