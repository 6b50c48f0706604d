/*
 * Holds one shared loading dialog. Showing it closes any previous dialog, opens a non-cancelable
 * spinner and schedules a dismissal two seconds later on the main thread.
 */
package com.nortazo.orange.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nortazo.orange.R;

import dmax.dialog.SpotsDialog;

public final class RewardAdsProgressDialogUtils {
    private static AlertDialog progressDialog;

    public static void showDialog(Context context) {
        try {
            // Only one dialog is kept in the static field, so the old one is closed before being
            // replaced.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new SpotsDialog(context, R.style.CustomLoadingAds);
            progressDialog.setCancelable(false);
            progressDialog.show();

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> RewardAdsProgressDialogUtils.dismiss(), 2000);

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Closes the current dialog if there is one but does not clear the field.
     */
    public static void dismiss() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

}
