/*
 * Starts a new alpha animation on a view that goes from fully opaque to 0.8 opacity, and logs and
 * swallows any exception, such as one from a null view.
 */
package com.nortazo.orange.utils;

import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

public class AlphaAnimationUtils {

    private static AlphaAnimation getAlphaAnimation() {
        return new AlphaAnimation(1.0f, 0.8f);
    }

    public static void start(View view) {
        try {
            view.startAnimation(getAlphaAnimation());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
