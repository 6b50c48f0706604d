/*
 * Shows localized message dialogs and keeps at most one on screen through a shared static
 * reference. Each new dialog dismisses the previous one, and dismissAll closes the current one.
 * The message text is looked up by resource name through LangUtils on the main activity instance,
 * not the passed context. The no-internet message is never shown as a dialog; it is posted as an
 * event on the event bus instead.
 */
package com.nortazo.orange.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.event.OnNoInternetEvent;
import com.nortazo.orange.ui.common.EventBusUtils;

public final class AppDialog {

    /**
     * Always the most recently shown dialog; it is replaced on each showDialog and not cleared
     * after dismissal.
     */
    private static AlertDialog alertDialog;

    public static void showDialog(Context context, String msgId, boolean enabledCancel, DialogInterface.OnDismissListener dismissListener) {
        try {
            // Returns before alertDialog is touched, so a dialog already open stays visible.
            if ("title_error_no_internet".equals(msgId)) {
                EventBusUtils.post(new OnNoInternetEvent(Boolean.FALSE));
                return;
            }
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                    .setMessage(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(msgId))
                    .setCancelable(enabledCancel)
                    .show();
            alertDialog.show();
            if (dismissListener != null) {
                alertDialog.setOnDismissListener(dismissListener);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static void showDialog(Context context, String msgId, DialogInterface.OnDismissListener dismissListener) {
        showDialog(context, msgId, true, dismissListener);
    }

    public static void showDialog(Context context, String msgId) {
        showDialog(context, msgId, null);
    }

    public static void dismissAll() {
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
