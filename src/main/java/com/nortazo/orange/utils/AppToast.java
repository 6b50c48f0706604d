/*
 * Shows CuteToast messages and keeps at most one at a time: each call cancels the toast held in
 * the shared static field before creating and showing the next. showDialog resolves a string
 * resource name through LangUtils on the main activity instance, while showDialogByMsg shows the
 * given text unchanged. Both use the short duration by default.
 */
package com.nortazo.orange.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.nortazo.orange.MainActivity;
import com.rejowan.cutetoast.CuteToast;

public final class AppToast {

    private static Toast toast;

    public static void showDialog(Context context, String msgId, int type) {
        showDialog(context, msgId, type, Toast.LENGTH_SHORT);
    }

    public static void showDialog(Context context, String msgId, int type, int duration) {
        // A null context shows nothing and leaves any current toast in place; showDialogByMsg has
        // no such check.
        if (context != null) {
            try {
                if (toast != null) {
                    toast.cancel();
                }
                toast = CuteToast.ct(context, new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(msgId), duration, type, true);
                toast.show();
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        }
    }

    public static void showDialogByMsg(Context context, String msg, int type) {
        showDialogByMsg(context, msg, type, Toast.LENGTH_SHORT);
    }

    public static void showDialogByMsg(Context context, String msg, int type, int duration) {
        try {
            if (toast != null) {
                toast.cancel();
            }
            toast = CuteToast.ct(context, msg, duration, type, true);
            toast.show();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
