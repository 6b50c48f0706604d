/*
 * Collects device, build and display properties into an ordered string map for reporting. Four try
 * blocks fill it in turn. A failure in one group is logged at debug level, earlier entries stay in
 * place and the later groups still run.
 */
package com.nortazo.orange.utils;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nortazo.orange.MyApplication;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DeviceInfoUtils {
    /** Returns all available property of the Android device. */
    public static Map<String, String> getDetails() {
        // LinkedHashMap keeps keys in insertion order, so the output follows the order below.
        Map<String, String> details = new LinkedHashMap<>();

        try {
            // System.getProperty can return null, and that null is stored as the value.
            details.put("OS version", System.getProperty("os.version"));
            details.put("Device", Build.DEVICE);
            details.put("Model", Build.MODEL);
            details.put("Product", Build.PRODUCT);
        } catch (Exception e) {
            Log.d("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }

        // Version Info.
        try {
            details.put("VERSION.RELEASE", Build.VERSION.RELEASE);
            details.put("VERSION.SDK.NUMBER", String.valueOf(Build.VERSION.SDK_INT));

            details.put("BOARD", Build.BOARD);
            details.put("BOOTLOADER", Build.BOOTLOADER);
            details.put("BRAND", Build.BRAND);
            details.put("DISPLAY", Build.DISPLAY);
            details.put("HARDWARE", Build.HARDWARE);
            details.put("HOST", Build.HOST);
            details.put("ID", Build.ID);
            details.put("MANUFACTURER", Build.MANUFACTURER);
            // Keys are case-sensitive, so "MODEL" and "PRODUCT" are separate entries from "Model"
            // and "Product" above, with the same values.
            details.put("MODEL", Build.MODEL);
            details.put("PRODUCT", Build.PRODUCT);
            details.put("SERIAL", Build.SERIAL);
            details.put("TAGS", Build.TAGS);
            details.put("TIME", String.valueOf(Build.TIME));
            details.put("TYPE", Build.TYPE);

            details.put("UNKNOWN", Build.UNKNOWN);
            // USER is always stored as an empty string and is not read from Build.
            details.put("USER", "");
        } catch (Exception e) {
            Log.d("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }

        try {
            // Needs MyApplication.getAppContext() to return a Context; otherwise this group is
            // skipped.
            details.put(
                    "ScreenWidth",
                    String.valueOf(MyApplication.getAppContext().getResources().getDisplayMetrics().widthPixels));
            details.put(
                    "ScreenHeight",
                    String.valueOf(
                            MyApplication.getAppContext().getResources().getDisplayMetrics().heightPixels));
        } catch (Exception e) {
            Log.d("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }

        try {
            DisplayMetrics displayMetrics =
                    MyApplication.getAppContext().getResources().getDisplayMetrics();
            // DENSITY_DEFAULT is 160, so a density factor of 2.75 gives 440 dpi; the int cast
            // truncates any fraction.
            int densityDpi = (int) (displayMetrics.density * DisplayMetrics.DENSITY_DEFAULT);
            details.put("Density", String.valueOf(displayMetrics.density));
            details.put("DensityDpi", String.valueOf(densityDpi));
        } catch (Exception e) {
            Log.d("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }

        return details;
    }
}
