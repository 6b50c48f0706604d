/*
 * Collects screen, layout and navigation-bar helpers. Screen sizes come from the default display;
 * span and item counts depend on the isTablet resource flag and landscape orientation;
 * navigation-bar height comes from root window insets with a system dimen fallback, enlarged by a
 * percentage on tablets. Gesture navigation is detected from secure and global settings. The
 * scroll helpers tell, once a list is idle, whether the last visible item has passed a fraction of
 * its batch.
 */
package com.nortazo.orange.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;

import java.lang.reflect.Method;

public final class UIUtils {

    // the ratio percent when tablet in book-snap-screen mode
    public static final int NAVIGATION_TABLET_IN_SNAP_PADDING_RATIO_PERCENT = 26;
    // the ratio percent when tablet
    private static final int NAVIGATION_TABLET_PADDING_RATIO_PERCENT = 20;

    /**
     * Uses the app-visible metrics from getMetrics, while getRealScreenHeight uses getRealSize
     * instead.
     */
    public static int getScreenWidth(final Activity activity) {
        final DisplayMetrics display = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(display);
        return display.widthPixels;
    }

    public static int getScreenHeight(final Activity activity) {
        final DisplayMetrics display = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(display);
        return display.heightPixels;
    }

    /**
     * True only when both views are shown and their on-screen visible rectangles overlap;
     * intersect also shrinks screen to the overlap, which is not used afterwards.
     */
    public static boolean isVisible(View view, View otherView) {
        if (view == null || otherView == null || !view.isShown() || !otherView.isShown()) {
            return false;
        }
        final Rect screen = new Rect();
        view.getGlobalVisibleRect(screen);
        final Rect target = new Rect();
        otherView.getGlobalVisibleRect(target);
        return screen.intersect(target);
    }

    /**
     * Zero width with a weight lets the parent LinearLayout share horizontal space by weight; the
     * vertical variant below zeroes the height instead.
     */
    public static LinearLayout.LayoutParams createWeightHorizontalLayout(float weight) {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
    }

    public static LinearLayout.LayoutParams createWeightVerticalLayout(float weight) {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight);
    }

    /**
     * The result is truncated; for example 16dp at density 3 gives 48 pixels.
     */
    public static int dpiToPixel(final Context context, int dip) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, displayMetrics);
    }

    public static boolean isLandscape(final Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Reads the isTablet boolean resource, so the answer depends on which resource set the system
     * selects.
     */
    public static boolean isTablet(final Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Two columns only on a tablet or in landscape and only for the four listed book types; any
     * other type, a null book or any exception gives 1.
     */
    public static int calcSpanCountToc(final Context context, final Book book) {
        try {
            final boolean isTablet = isTablet(context);
            final boolean isLandscape = isLandscape(context);

            if (isTablet || isLandscape) {
                if (BookType.story_epub.equals(book.getBookType())
                        || BookType.comic.equals(book.getBookType())
                        || BookType.audio.equals(book.getBookType())
                        || BookType.summary_epub.equals(book.getBookType()))
                    return 2;
            }
        } catch (Exception e) {
        }
        return 1;// default value
    }

    /**
     * Four columns on a tablet or in landscape, two otherwise or when anything throws.
     */
    public static int calcSpanCountPurchase(final Context context) {
        try {
            final boolean isTablet = isTablet(context);
            final boolean isLandscape = isLandscape(context);

            if (isTablet || isLandscape) {
                return 4;
            }
        } catch (Exception e) {
        }
        return 2;// default value
    }

    public static int calcSpanCountCategoryFilter(final Context context) {
        try {
            final boolean isTablet = isTablet(context);
            final boolean isLandscape = isLandscape(context);

            if (isTablet || isLandscape) {
                return 4;
            }
            return 2;
        } catch (Exception e) {
            return 2;
        }
    }

    /**
     * Only tablets get 2; orientation plays no part here.
     */
    public static int calcSpanCountDownloaded(final Context context) {
        try {
            final boolean isTablet = isTablet(context);
            if (isTablet) {
                return 2;
            }
        } catch (Exception e) {
        }
        return 1;
    }

    /**
     * Tablet landscape 8, tablet portrait 5, phone landscape 6, phone portrait 3; there is no try
     * here, so a resource failure propagates to the caller.
     */
    public static int calcNumOfItemsFavourite(final Context context) {
        final boolean isTablet = isTablet(context);
        final boolean isLandscape = isLandscape(context);
        if (isTablet) {
            if (isLandscape) return 8;
            else return 5;
        } else {
            if (isLandscape) return 6;
            else return 3;
        }
    }

    public static float getNavigationBarHeight(Context context, View decorView) {
        return getNavigationBarHeight(context, decorView, NAVIGATION_TABLET_PADDING_RATIO_PERCENT);
    }

    /**
     * Landscape phones get the fixed dimension; otherwise the inset height, plus the ratio only on
     * tablets, e.g. with 20 and a 40px bar, 40 plus 20 times 40 over 100 gives 48.
     */
    public static float getNavigationBarHeight(Context context, View decorView, int navigationTabletRatioPercent) {
        // when is phone at landscape, no need calc exactly, just take the fixed dimension
        boolean isPhoneAndLandscape = !isTablet(context) && isLandscape(context);
        if (isPhoneAndLandscape) {
            return context.getResources().getDimension(R.dimen.navigation_bar_height_landscape);
        }
        float navbarHeight = getNavigationBarHeight(decorView);
        // add padding-bottom
        if (isTablet(context))
            navbarHeight += navigationTabletRatioPercent * navbarHeight * 1.f / 100;
        return navbarHeight;
    }

    /**
     * On API 30 and above prefers the navigation-bar inset and falls back to system bars when it
     * is 0; below that uses the stable bottom inset. If insets are unavailable, the platform
     * navigation_bar_height dimen is used, and 0 when that is missing.
     */
    public static int getNavigationBarHeight(View view) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        if (insets != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                if (bottomInset == 0) {
                    bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                }
                return bottomInset;
            } else {
                WindowInsets rootWindowInsets = view.getRootWindowInsets();
                if (rootWindowInsets != null) {
                    return rootWindowInsets.getStableInsetBottom();
                }
            }
        }
        int resourceId = view.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return view.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public static float getNavigationBarHeightXiaomi(Context context) {
        return context.getResources().getDimension(R.dimen.navigation_bar_height_xiaomi);
    }

    /**
     * On API 30 and above any nonzero navigation-bar inset counts and missing insets give false;
     * on older versions a device lacking either a permanent menu key or a back key is taken to
     * have a bar.
     */
    public static boolean hasNavigationBar(View decorView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = decorView.getRootWindowInsets();
            if (insets != null) {
                return !insets.getInsets(WindowInsets.Type.navigationBars()).equals(Insets.NONE);
            }
            return false;
        } else {
            boolean hasMenuKey = ViewConfiguration.get(decorView.getContext()).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            return !hasMenuKey || !hasBackKey;
        }
    }

    /**
     * True if either the regular setting or the fallback setting reports gesture mode.
     */
    public static boolean isGestureNavigation(Context context) {
        boolean regular = isGestureNavigationRegular(context);
        // fallback for Samsung devices that keep the gesture setting elsewhere
        boolean samsung = isGestureNavigationSamsungFallback(context);

        return regular || samsung;
    }

    /**
     * Reads the secure navigation_mode setting only on Android 10 and above, treating value 2 as
     * gesture mode; a missing setting gives false.
     */
    public static boolean isGestureNavigationRegular(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                final int regularMode = Settings.Secure.getInt(context.getContentResolver(), "navigation_mode");
                if (regularMode == 2)
                    return true;
            } catch (Settings.SettingNotFoundException e) {
            }
        }
        return false;
    }

    /**
     * The first setting that exists decides: the hint setting is tried before the disabled
     * setting, a value of 0 gives true, and when neither exists the result is false.
     */
    public static boolean isGestureNavigationSamsungFallback(Context context) {
        try {
            final int regularHintSetting = Settings.Global.getInt(context.getContentResolver(), "navigation_bar_gesture_hint");
            return regularHintSetting == 0;
        } catch (final Settings.SettingNotFoundException e) {
            /* No-ops, try the next setting */
        }

        try {
            final int regularHintSetting = Settings.Global.getInt(context.getContentResolver(), "navigation_bar_gesture_disabled");
            return regularHintSetting == 0;
        } catch (final Settings.SettingNotFoundException e) {
            /* No-ops, default to false */
        }

        return false;
    }

    /**
     * Reads the system property qemu.hw.mainkeys through reflection; any failure is logged and
     * null is returned.
     */
    private static String getNavBarOverride() {
        String navBarOverride = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            final Method get = c.getDeclaredMethod("get", String.class);
            get.setAccessible(true);
            navBarOverride = (String) get.invoke(c, "qemu.hw.mainkeys");
        } catch (Exception e) {
            Log.e("ORANGE", "getNavBarOverride error", e);
        }
        return navBarOverride;
    }

    /**
     * Full display height including system decorations; 0 when the window service is unavailable.
     */
    public static int getRealScreenHeight(final Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getRealSize(size);
        }
        return size.y;
    }

    /**
     * App-visible display height from getMetrics; 0 when the window service is unavailable.
     */
    public static int getScreenHeight(final Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        }
        return metrics.heightPixels;
    }

    /**
     * Looks up the platform status_bar_height dimen through the application context; a null
     * context or a missing resource gives 0.
     */
    public static int getStatusBarHeight(final Context context) {
        if (context != null) {
            final Context appContext = context.getApplicationContext();
            int resourceId = appContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return appContext.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    /**
     * Screen height minus status bar; for example 2340 minus 80 gives 2260.
     */
    public static int getScreenShowHeight(Context context) {
        return UIUtils.getScreenHeight(context) - UIUtils.getStatusBarHeight(context);
    }

    /**
     * Reads the integer system property ro.miui.notch by reflection with default 0; only 1 gives
     * true, and any reflection failure is printed and gives false.
     */
    private static boolean hasNotchXiaoMi(Activity context) {
        int result;
        try {
            @SuppressLint("PrivateApi") Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("getInt", String.class, int.class);
            result = (int) get.invoke(c, "ro.miui.notch", 0);
            return result == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks only once scrolling is idle, comparing the last visible position's offset within its
     * batch to 60 percent of batchSize in integer math: batchSize 20 gives 12, so position 33 with
     * offset 13 is true and 32 is not. A non-linear layout manager or batchSize 0 throws and gives
     * false, and no visible item (-1) gives false.
     */
    public static boolean hasScrollOverSixPerTenListView(RecyclerView recyclerView, int scrollState, int batchSize) {
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            try {
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

                if (lastVisibleItem % batchSize > (batchSize * 6 / 10)) {
                    return true;
                }

            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Same check at 90 percent: batchSize 20 gives 18, so only offset 19 within each batch returns
     * true.
     */
    public static boolean hasScrollOverNinePerTenListView(RecyclerView recyclerView, int scrollState, int batchSize) {
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            try {
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

                if (lastVisibleItem % batchSize > (batchSize * 9 / 10)) {
                    return true;
                }

            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Same check at half: batchSize 20 gives 10, so offsets 11 to 19 within each batch return
     * true.
     */
    public static boolean hasScrollOverHalfListView(RecyclerView recyclerView, int scrollState, int batchSize) {
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            try {
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

                if (lastVisibleItem % batchSize > (batchSize / 2)) {
                    return true;
                }

            } catch (Exception e) {
            }
        }
        return false;
    }
}
