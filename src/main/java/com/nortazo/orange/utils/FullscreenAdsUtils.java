/*
 * Decides which full-screen ad, if any, to show, and keeps a per-day count of books opened
 * offline. random gates on the time stored under LAST_SHOW_ADS_TIME and the configured off
 * interval, then picks an ad type by weight from remote settings; the time itself is stored by
 * whoever handles the posted event. The offline counter sits in the state repository under a key
 * ending in today's date, so each day starts at zero, and is checked against a configured daily
 * limit.
 */
package com.nortazo.orange.utils;

import android.util.Log;
import android.widget.Toast;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.ads.FullscreenAdsEnum;
import com.nortazo.orange.model.event.OnSaveLastAdsShowingTimeEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class FullscreenAdsUtils {
    /**
     * The first call, with no time stored yet, posts the event that records one and returns none,
     * so no ad shows until a time exists and the interval has passed. For example last shown at
     * 1,000,000 ms, now 1,200,000 and an interval of 300,000 gives 200,000 < 300,000 and none. Any
     * failure, such as missing settings or an unknown ad name, also yields none.
     */
    public static FullscreenAdsEnum random() {
        try {
            StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            if (repository.isExists("LAST_SHOW_ADS_TIME")) {
                Long lastShowAdsTime = Long.valueOf(repository.getValueById("LAST_SHOW_ADS_TIME"));
                Long currentTime = System.currentTimeMillis();
                Double adsOffInterVal = ConfigCacheService.getSettingAdsOffIntervalMillis();
                if ((currentTime - lastShowAdsTime) < adsOffInterVal.longValue()) {
                    return FullscreenAdsEnum.none;
                }

                // adsType and randomPercentage are parallel lists: the index drawn from the
                // weights picks the ad type at the same position, and the weights are truncated to
                // whole numbers.
                Map adsConfig = (Map) ConfigCacheService.getSettingValue("SETTING_FULLSCREEN_ADS_NEW_VERSION");
                List<String> adsTypes = (List<String>) adsConfig.get("adsType");
                List<Double> randomPercentage = (List<Double>) adsConfig.get("randomPercentage");

                List<FullscreenAdsEnum> adsList = adsTypes.stream().map(x -> FullscreenAdsEnum.valueOf(x)).collect(Collectors.toList());
                List<Integer> randomPercentageList = randomPercentage.stream().map(x -> x.intValue()).collect(Collectors.toList());
                int index = RandomUtils.randomPercentage(randomPercentageList.toArray(new Integer[]{}));
                // An index of -1 from the draw maps to no ad.
                if (index == -1) {
                    return FullscreenAdsEnum.none;
                }
                return adsList.get(index);
            } else {
                // update to LAST_SHOW_ADS_TIME
                EventBusUtils.post(new OnSaveLastAdsShowingTimeEvent());
            }
            return FullscreenAdsEnum.none;
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return FullscreenAdsEnum.none;
    }

    public static int countOfOpenedBookOnOfflineMode() {
        try {
            // The date suffix gives a fresh key each day, so an earlier day's count is never read;
            // with no entry the count is 0.
            String appState = "COUNT_OF_OPENED_BOOK_IN_OFFLINE_MODE_BY_DAY_" + DateTimeUtils.formatTime(System.currentTimeMillis(), Const.YYYYMMDD);
            StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            if (repository.isExists(appState)) {
                return Integer.parseInt(repository.getValueById(appState));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return 0;
    }

    public static void increaseCountOfOpenedBookOnOfflineMode() {
        try {
            // Reads the stored value, adds one and saves it back, starting from 0 on a new day.
            String appState = "COUNT_OF_OPENED_BOOK_IN_OFFLINE_MODE_BY_DAY_" + DateTimeUtils.formatTime(System.currentTimeMillis(), Const.YYYYMMDD);
            Integer currentTimes = 0;
            StateRepository repository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            if (repository.isExists(appState)) {
                currentTimes = Integer.parseInt(repository.getValueById(appState));
            }
            currentTimes = currentTimes + 1;
            RealmState state = new RealmState(appState, currentTimes.toString());
            repository.save(state);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static boolean isExceedLimitOpenedOffline() {
        try {
            int currentTimes = countOfOpenedBookOnOfflineMode();
            Double maxTimes = ConfigCacheService.getSettingLimitCountOfOpenedBookInOfflineModeOneDay();
            // The limit counts as reached when equal: with a limit of 3, a stored count of 3
            // returns true. Failures return false.
            if (currentTimes >= maxTimes.intValue()) {
                return true;
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return false;
    }

    public static void showWarningAdsToast() {
        try {
            LangUtils lang = new LangUtils(MainActivity.mainActivityInstance);
            String msgText = lang.getStringResourceByName("title_warn_ads_offline");
            // The limit goes into the localized message format as a Double.
            msgText = String.format(msgText, ConfigCacheService.getSettingLimitCountOfOpenedBookInOfflineModeOneDay());
            EventBusUtils.post(OnShowToastEvent.fromMsg(msgText, CuteToast.INFO, Toast.LENGTH_LONG));
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
