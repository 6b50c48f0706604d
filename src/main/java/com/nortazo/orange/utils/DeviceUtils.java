/*
 * Reads device identity and state from Android system APIs: a hashed device id, a display name,
 * brand checks against the XIAOMI and POCO constants, data-directory paths, developer-option
 * status, whether the calling process is the app's main one, and a RAM threshold. The path,
 * process and RAM checks catch their own exceptions and answer empty or false instead of throwing.
 */
package com.nortazo.orange.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.text.WordUtils;

public final class DeviceUtils {

    public static final String XIAOMI = "xiaomi";
    public static final String POCO = "poco";

    public static String getDeviceId(Context context) {
        // ANDROID_ID is run through DataUtils.MD5Hash and uppercased, giving uppercase hex.
        return DataUtils.MD5Hash(
                        Settings.Secure.getString(
                                context.getContentResolver(), Settings.Secure.ANDROID_ID))
                .toUpperCase();
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive: manufacturer "maker" with model "maker x1" gives
        // "Maker X1", and model "X1" also gives "Maker X1".
        if (model.startsWith(manufacturer)) {
            return WordUtils.capitalize(model);
        } else {
            return WordUtils.capitalize(manufacturer) + " " + model;
        }
    }
    public static boolean isXiaomi() {
        return isXiaomiDevices() || isPocoDevices();
    }

    public static boolean isXiaomiDevices() {
        // Matches when the brand or manufacturer equals the constant, ignoring case, or when the
        // lowercased fingerprint contains it anywhere.
        return Build.BRAND.equalsIgnoreCase(XIAOMI)
                || Build.MANUFACTURER.equalsIgnoreCase(XIAOMI)
                || Build.FINGERPRINT.toLowerCase().contains(XIAOMI);
    }

    public static boolean isPocoDevices() {
        return Build.BRAND.equalsIgnoreCase(POCO)
                || Build.MANUFACTURER.equalsIgnoreCase(POCO)
                || Build.FINGERPRINT.toLowerCase().contains(POCO);
    }

    public static String getInternalStorageDataDir(Context context) throws Exception {
        return new File(context.getDataDir(), "").getAbsolutePath();
    }

    public static Optional<String> extractInternalStorageDataDirFromPath(Context context, String path){
        try{
            String packageName = context.getApplicationContext().getPackageName();
            if(path.contains(packageName)) {
                // Keeps the path up to and including the first occurrence of the package name:
                // "/data/user/0/com.example.app/files" gives "/data/user/0/com.example.app". A
                // null path throws inside the try and yields empty.
                return Optional.of(path.substring(0, path.indexOf(packageName) + packageName.length()));
            }
        }catch (Exception e) {
            //ignore
        }
        return Optional.empty();
    }

    public static boolean isDevelopmentSettingsEnabled(Context context) {
        UserManager userManager = (UserManager)context.getSystemService("user");
        // "user" is the UserManager service name; when the global setting is absent, engineering
        // builds count as enabled.
        int settingValue = Settings.Global.getInt(context.getContentResolver(), "development_settings_enabled", Build.TYPE.equals("eng") ? 1 : 0);
        boolean enabled = settingValue != 0;
        // Returns true only when the setting is non-zero and the user has no
        // "no_debugging_features" restriction.
        return !userManager.hasUserRestriction("no_debugging_features") && enabled;
    }

    public static boolean isMainProcess(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            List<ActivityManager.RunningAppProcessInfo> apps = manager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo app : apps) {
                if (app.pid == pid) {
                    // The process whose pid matches this one counts as main only if its name
                    // equals the package name; any other name, no match or an exception gives
                    // false.
                    return context.getPackageName().equals(app.processName);
                }
            }
        } catch (Exception ignore) {
            //ignore
        }
        return false;
    }

    public static boolean hasEnoughRam(Context context) {
        try {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                // The threshold below is inclusive and is checked against total memory, not
                // available memory.
                activityManager.getMemoryInfo(mi);
                // 1.5 GB
                if (mi.totalMem >= 1.610612736E9) {
                    return true;
                }
            }
        } catch (Exception ignore) {
            //ignore
        }
        return false;
    }
}
