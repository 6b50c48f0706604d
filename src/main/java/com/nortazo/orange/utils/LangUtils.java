/*
 * Looks up a string resource by its name at run time, using the activity given to the constructor
 * or, when that is null, the application context.
 */
package com.nortazo.orange.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.nortazo.orange.MyApplication;

public class LangUtils {
    private final Activity currentActivity;

    public LangUtils(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public String getStringResourceByName(String resourceName){
        try {
            Context context = currentActivity != null ? currentActivity : MyApplication.getAppContext();
            if (context == null) {
                return "";
            }

            String packageName = context.getPackageName();
            // getIdentifier returns 0 for an unknown name, so getString throws and the catch
            // returns "". "" is also returned when no context is available at all.
            int resId = context.getApplicationContext().getResources().getIdentifier(resourceName, "string", packageName);

            return context.getString(resId);

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            return "";
        }
    }

}
