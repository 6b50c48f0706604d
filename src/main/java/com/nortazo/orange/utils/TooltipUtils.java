/*
 * Shows a cancelable tooltip anchored to a view, styled with the app's tooltip background and
 * light primary text colors and dismissed on click.
 */
package com.nortazo.orange.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.tooltip.Tooltip;

public final class TooltipUtils {

    /**
     * A null context falls back to the application context for resolving the colors; any exception
     * is logged and not rethrown, so callers never see it.
     */
    public static void show(Context context, View view, String text) {
        try {
            if (context == null) {
                context = MyApplication.getAppContext();
            }
            final int backgroundColor = context.getResources().getColor(R.color.colorSearchTooltip, null);
            final int textColor = context.getResources().getColor(R.color.colorTextPrimaryLight, null);
            new Tooltip.Builder(view)
                    .setText(text)
                    .setTextColor(textColor)
                    .setBackgroundColor(backgroundColor)
                    .setCornerRadius(16f)
                    .setPadding(14f)
                    .setCancelable(true)
                    .setDismissOnClick(true)
                    .show();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

}
