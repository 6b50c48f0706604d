/*
 * Picks button background drawables. Two methods choose at random among four "hot" variants, one
 * set normal and one light. The third cycles through six product-item variants by index. All of
 * them load through the context's resources with a null theme.
 */
package com.nortazo.orange.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.nortazo.orange.R;

import java.util.Random;

public final class BackgroundButtonHotUtils {

    private static final Random random = new Random();
    private static final int COLOR_SIZE4 = 4;


    /**
     * Returns a value from 1 to colorSize inclusive, because nextInt is zero-based: with colorSize
     * 4, nextInt gives 0..3 and this yields 1..4, matching the switch cases.
     */
    private static int randomIdx(int colorSize) {
        return random.nextInt(colorSize) + 1;
    }

    public static Drawable randomBackgroundId(Context context) {
        int idx = randomIdx(COLOR_SIZE4);
        switch(idx) {
            case 1:
                return context.getResources().getDrawable(R.drawable.background_button_hot1, null);
            case 2:
                return context.getResources().getDrawable(R.drawable.background_button_hot2, null);
            case 3:
                return context.getResources().getDrawable(R.drawable.background_button_hot3, null);
            case 4:
                return context.getResources().getDrawable(R.drawable.background_button_hot4, null);
            // Not reached while COLOR_SIZE4 is 4; a larger size would send every extra value to
            // the first drawable.
            default:
                return context.getResources().getDrawable(R.drawable.background_button_hot1, null);
        }
    }

    public static Drawable randomBackgroundIdLight(Context context) {
        int idx = randomIdx(COLOR_SIZE4);
        switch(idx) {
            case 1:
                return context.getResources().getDrawable(R.drawable.background_button_light_hot1, null);
            case 2:
                return context.getResources().getDrawable(R.drawable.background_button_light_hot2, null);
            case 3:
                return context.getResources().getDrawable(R.drawable.background_button_light_hot3, null);
            case 4:
                return context.getResources().getDrawable(R.drawable.background_button_light_hot4, null);
            default:
                return context.getResources().getDrawable(R.drawable.background_button_light_hot1, null);
        }
    }

    public static Drawable randomBackgroundIdPurchase(Context context, int idx) {
        // Example: idx 7 gives remainder 1 and item2, and idx 12 gives 0 and item1. A negative idx
        // gives a negative remainder in Java, e.g. -1 % 6 is -1, which falls to the default and
        // picks item1.
        int remainder = idx % 6;
        switch(remainder) {
            case 0:
                return context.getResources().getDrawable(R.drawable.background_button_sub_product_item1, null);
            case 1:
                return context.getResources().getDrawable(R.drawable.background_button_sub_product_item2, null);
            case 2:
                return context.getResources().getDrawable(R.drawable.background_button_sub_product_item3, null);
            case 3:
                return context.getResources().getDrawable(R.drawable.background_button_sub_product_item4, null);
            case 4:
                return context.getResources().getDrawable(R.drawable.background_button_sub_product_item5, null);
            case 5:
                return context.getResources().getDrawable(R.drawable.background_button_sub_product_item6, null);
            default:
                return context.getResources().getDrawable(R.drawable.background_button_sub_product_item1, null);
        }
    }
}
