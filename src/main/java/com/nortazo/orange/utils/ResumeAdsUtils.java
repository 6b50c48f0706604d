/*
 * Decides on a background thread whether an interstitial ad should be requested when the app
 * resumes. It asks for one by posting an event instead of showing it. Three conditions must all
 * hold: the remote setting is enabled, a lock state key exists, and the stored last-shown time is
 * older than the configured interval. When they do, the stored time is reset to now.
 */
package com.nortazo.orange.utils;

import android.content.Context;
import android.util.Log;

import com.nortazo.orange.Const;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.event.OnShowInterstitialAdsEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.ui.common.EventBusUtils;

public final class ResumeAdsUtils {

    public static void checkShowAds(final Context context) {
        // Repository and config reads run off the caller's thread. Any failure, including a
        // non-Boolean setting value or an unparsable timestamp, is logged and nothing is posted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (context == null) {
                        return;
                    }

                    boolean enableShowingAdsWhenResumeApp = ConfigCacheService.hasSettingKey("SETTING_ENABLE_ADS_RESUME_APP")
                            ? (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_ADS_RESUME_APP")
                            : false;

                    if (!enableShowingAdsWhenResumeApp) {
                        return;
                    }

                    StateRepository stateRepo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    // The lock key only has to exist; its value is not read.
                    if (!stateRepo.isExists("SHOW_ADS_WHEN_RESUME_LOCK")) {
                        return;
                    }

                    long now = System.currentTimeMillis();

                    // Nothing is posted or saved while no last-shown time is stored, so this fires
                    // only once that key exists. The interval is
                    // RESUME_ADS_SHOWING_INTERVAL_IN_MINUTES times Const._1_MINUTES.
                    if (stateRepo.isExists("LAST_SHOW_ADS_WHEN_RESUME_TIME") && now - Long.parseLong(stateRepo.getValueById("LAST_SHOW_ADS_WHEN_RESUME_TIME")) > (Const.RESUME_ADS_SHOWING_INTERVAL_IN_MINUTES * Const._1_MINUTES)) {
                        EventBusUtils.post(new OnShowInterstitialAdsEvent());
                        stateRepo.save(new RealmState("LAST_SHOW_ADS_WHEN_RESUME_TIME", String.valueOf(now)));
                    }

                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }
}
