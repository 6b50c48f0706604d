package com.nortazo.orange.receiver.network;

import android.content.Context;
import android.view.View;

/**
 * Shows the no-internet bar while there is no connection and hides it when one comes back. So
 * that a flapping connection doesn't make it blink, the bar changes at most once in
 * COOLDOWN_MILLIS unless the caller ignores the cooldown; a change held back is applied when
 * the cooldown ends, with the state of that moment.
 */
public class NoInternetBarUtils {

    private static final long COOLDOWN_MILLIS = 2000L;

    private static long lastToggleTime = 0L;

    public static void toggleNoInternetBar(Context context, View noInternetBar, boolean isNoInternet, boolean ignoreCooldown) {
        if (noInternetBar == null) {
            return;
        }
        int visibility = isNoInternet ? View.VISIBLE : View.GONE;
        if (noInternetBar.getVisibility() == visibility) {
            return;
        }
        long waited = System.currentTimeMillis() - lastToggleTime;
        if (!ignoreCooldown && waited < COOLDOWN_MILLIS) {
            noInternetBar.postDelayed(() -> toggleNoInternetBar(context, noInternetBar, NetworkChangeReceiver.isNoInternet(), true), COOLDOWN_MILLIS - waited);
            return;
        }
        lastToggleTime = System.currentTimeMillis();
        noInternetBar.setVisibility(visibility);
    }
}
