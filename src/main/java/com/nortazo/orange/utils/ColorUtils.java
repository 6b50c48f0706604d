/*
 * Scales an ARGB color's red, green and blue channels by a factor, keeping alpha and capping each
 * channel at 255: red 230 at factor 1.2 gives 276, which is capped to 255.
 */
package com.nortazo.orange.utils;

import android.graphics.Color;

public final class ColorUtils {
    public static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }
}
