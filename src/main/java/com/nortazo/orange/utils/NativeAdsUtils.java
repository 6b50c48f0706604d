/*
 * Picks one of four string resources at random, each with equal chance, and falls back to the
 * application context when no context is passed.
 */
package com.nortazo.orange.utils;

import android.content.Context;

import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;

import java.util.Random;

public final class NativeAdsUtils {
    public static final Random random = new Random();

    private static int randomIdx() {
        return random.nextInt(4);
    }

    public static String randomAdsId(Context mContext) {
        if (mContext == null) {
            mContext = MyApplication.getAppContext();
        }

        // nextInt(4) yields only 0 to 3, so index 0 maps to the first id and the default branch is
        // not reached.
        switch (randomIdx()) {
            case 3:
                return mContext.getResources().getString(R.string.orange_goc_nang_cao4);
            case 2:
                return mContext.getResources().getString(R.string.orange_goc_nang_cao3);
            case 1:
                return mContext.getResources().getString(R.string.orange_goc_nang_cao2);
            case 0:
                return mContext.getResources().getString(R.string.orange_goc_nang_cao1);
            default:
                return mContext.getResources().getString(R.string.orange_goc_nang_cao1);
        }
    }

}
