/*
 * Tracks whether the configuration orientation changed between successive checkAndSet calls,
 * keeping the last seen orientation in static fields so isRotating reports the latest check.
 */
package com.nortazo.orange.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public final class UIOrientationUtils {

    private static int prevOrientation;
    private static boolean rotating;

    public static void checkAndSet(Context context) {
        if (context == null) {
            return;
        }
        try {
            final Resources resources = context.getResources();
            final int currentOrientation = resources.getConfiguration().orientation;
            // An orientation of 0 means no earlier check, so the first call never reports
            // rotating; portrait then landscape sets true, and a second landscape call sets it
            // back to false.
            if (prevOrientation != 0 && prevOrientation != currentOrientation) {
                rotating = true;
            } else {
                rotating = false;
            }
            prevOrientation = currentOrientation;
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static boolean isRotating() {
        return rotating;
    }

}
