package com.nortazo.orange.service;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nortazo.orange.model.event.OnPushUpdateUserDeviceEvent;
import com.nortazo.orange.ui.common.EventBusUtils;

/**
 * What the app loads once at start, before its main screen is built.
 */
public class AppConfigService {

    /**
     * Loads the settings into ConfigCacheService on a new thread, then sends an empty message to
     * whenDone, also when the load failed, so that the screen is built with the defaults. The
     * realtime profile and comment listeners start once the settings are known. A user still
     * signed in from an earlier run then gets what a sign-in starts: the subscription check, the
     * device record and, at 3, 4 and 5 s, the userdata, notification and reading-progress
     * listeners.
     */
    public static void loadWhenStartup(final Activity activity, final Handler whenDone) {
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConfigCacheService.init();
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
                whenDone.sendEmptyMessage(0);
                try {
                    RealtimeProfileListenerService profileListener = new RealtimeProfileListenerService(context);
                    profileListener.runCheck();
                    profileListener.checkAndCreateUserProfile();
                    new RealtimeCommentListenerService(context).runCheck();
                    if (UserService.getInstance().isSignedIn()) {
                        startForSignedInUser(activity, context);
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    private static void startForSignedInUser(final Activity activity, final Context context) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            try {
                SubscriptionPlanService.getInstance(activity).runCheck();
                EventBusUtils.post(new OnPushUpdateUserDeviceEvent());
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        });
        mainHandler.postDelayed(() -> RealtimeUserdataStatusListenerService.getInstance().runCheck(context), 3000L);
        mainHandler.postDelayed(() -> RealtimeNotificationStatusListenerService.getInstance().runCheck(context), 4000L);
        mainHandler.postDelayed(() -> RealtimeReadingProgressListenerService.getInstance().runCheck(context), 5000L);
    }
}
