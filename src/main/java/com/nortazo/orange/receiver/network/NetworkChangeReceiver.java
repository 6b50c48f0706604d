package com.nortazo.orange.receiver.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.nortazo.orange.model.event.OnNoInternetEvent;
import com.nortazo.orange.ui.common.EventBusUtils;

/**
 * Follows connectivity as ConnectivityManager reports it and tells the screens through
 * OnNoInternetEvent, which carries whether there is no internet.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public static boolean hasInternet = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        hasInternet = checkInternet(context);
        EventBusUtils.post(new OnNoInternetEvent(!hasInternet));
    }

    public static boolean isNoInternet() {
        return !hasInternet;
    }

    public static boolean checkInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
