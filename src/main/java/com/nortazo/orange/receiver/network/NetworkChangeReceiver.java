/*
 * On each broadcast, asks ConnectivityManager for the active network, caches the answer in a
 * static flag and posts it on the event bus. Other code can read the cached flag through
 * isNoInternet, or poll afresh with checkInternet.
 */
package com.nortazo.orange.receiver.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nortazo.orange.model.event.OnNoInternetEvent;
import com.nortazo.orange.ui.common.EventBusUtils;

/**
 * Follows connectivity as ConnectivityManager reports it and tells the screens through
 * OnNoInternetEvent, which carries whether there is no internet.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Starts true, so isNoInternet reports false until the first broadcast arrives.
     */
    public static boolean hasInternet = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The flag is written before the event is posted, so a subscriber that reads isNoInternet
        // sees the new state.
        hasInternet = checkInternet(context);
        EventBusUtils.post(new OnNoInternetEvent(!hasInternet));
    }

    public static boolean isNoInternet() {
        return !hasInternet;
    }

    public static boolean checkInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service is treated as no internet.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
