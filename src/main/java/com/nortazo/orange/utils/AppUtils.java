/*
 * Caches the app's version name, version code and first install time from the package manager in
 * static fields. loadVersion must run before the getters, which otherwise return an empty name and
 * zeros. If the lookup fails, the error is logged and the previous values stay.
 */
package com.nortazo.orange.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

public final class AppUtils {

    private static String versionName = "";
    private static int versionCode;
    private static long firstInstallTime;

    public static void loadVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            firstInstallTime = packageInfo.firstInstallTime;
        } catch (Exception e) {
            Log.w("com.nortazo.orangeE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static String getVersion() {
        return versionName;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static long getFirstInstallTime() {
        return firstInstallTime;
    }
}
