// Stand-in for rejowan's CuteToast (not served here): a toast with the given text and length, on
// a rounded background whose colour and icon tell the type apart.
package com.rejowan.cutetoast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class CuteToast {

    public static final int NORMAL = 0;
    public static final int SUCCESS = 1;
    public static final int ERROR = 2;
    public static final int WARN = 3;
    public static final int INFO = 4;
    public static final int DELETE = 5;
    public static final int SAVE = 6;
    public static final int HAPPY = 7;
    public static final int SAD = 8;

    private static final int[] COLORS = {0xFF424242, 0xFF2E7D32, 0xFFC62828, 0xFFEF6C00, 0xFF1565C0,
            0xFFAD1457, 0xFF00695C, 0xFFF9A825, 0xFF546E7A};
    /**
     * Platform drawables, where the library draws its own icon for each type.
     */
    private static final int[] ICONS = {android.R.drawable.ic_dialog_info, android.R.drawable.checkbox_on_background,
            android.R.drawable.ic_delete, android.R.drawable.ic_dialog_alert, android.R.drawable.ic_dialog_info,
            android.R.drawable.ic_menu_delete, android.R.drawable.ic_menu_save, android.R.drawable.star_on,
            android.R.drawable.ic_lock_idle_alarm};

    public static Toast ct(Context context, String message, int length, int type, boolean withIcon) {
        Toast toast = Toast.makeText(context, message, length);
        int t = type >= 0 && type < COLORS.length ? type : NORMAL;
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(COLORS[t]);
        background.setCornerRadius(24 * density);
        layout.setBackground(background);
        if (withIcon) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(ICONS[t]);
            icon.setPadding(0, 0, pad, 0);
            layout.addView(icon);
        }
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setText(message);
        layout.addView(text);
        toast.setView(layout);
        return toast;
    }
}
