/*
 * Keeps the main container clear of the navigation bar through its bottom margin. The two legacy
 * methods post to the decor view so insets are read after it is attached, then add a one-shot
 * global-layout listener that, on portrait phones whose shown screen height exceeds the container
 * area, swaps in a fixed alternate navigation-bar height. adjustBottomInBookSnapLegacy sets no
 * margin itself and stores its result in the shared static marginBottom instead. adjustBottom
 * reacts to each window-insets dispatch and sizes the margin with calcPaddingBottom.
 */
package com.nortazo.orange.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Optional;

public final class UINavBottomUtils {

    /**
     * Empty until adjustBottomInBookSnapLegacy's posted runnable runs; then holds the snap-mode
     * bottom margin in pixels, which its layout listener may replace with the fixed alternate
     * height.
     */
    public static Optional<Integer> marginBottom = Optional.empty();

    /**
     * mainContainer's layout params must be FrameLayout.LayoutParams; otherwise the cast throws,
     * is only logged, and the margin stays as it was.
     */
    public static void adjustBottomLegacy(final Context context, final View decorView, final View mainContainer) {
        try {
            // post work runnable
            decorView.post(() -> {
                try {
                    // Tablets get the inset enlarged by 20 percent and landscape phones get a
                    // fixed dimension, as worked out in UIUtils.getNavigationBarHeight.
                    final float navbarHeight = UIUtils.getNavigationBarHeight(context, decorView);
                    // cast first
                    ((FrameLayout.LayoutParams) mainContainer.getLayoutParams()).setMargins(0, 0, 0, (int) navbarHeight);

                    // try set new padding when layout redraw + re-calc
                    mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Runs on the next layout pass and removes itself first, so later
                            // passes do not redo it. The fixed height applies only on portrait
                            // phones whose shown height exceeds the container height minus the
                            // status bar and whose container already has bottom padding; for
                            // example shown 2200 against 2300 minus 80 is 2220, so the first
                            // margin stays.
                            try {
                                // prevent duplicate called
                                mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                // adjustment for Xiaomi devices
                                if (!UIUtils.isTablet(context) && !UIUtils.isLandscape(context)
                                        && UIUtils.getScreenShowHeight(context) > (mainContainer.getHeight() - UIUtils.getStatusBarHeight(context))
                                        && mainContainer.getPaddingBottom() > 0) {
                                    final float navbarHeight = UIUtils.getNavigationBarHeightXiaomi(context);
                                    // re-set padding bottom
                                    ((FrameLayout.LayoutParams) mainContainer.getLayoutParams()).setMargins(0, 0, 0, (int) navbarHeight);
                                }
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static void adjustBottomInBookSnapLegacy(final Context context, final View decorView, final View mainContainer) {
        try {
            // post work runnable
            decorView.post(() -> {
                // Uses the 26 percent tablet ratio instead of 20; for example a 48px bar becomes
                // 48 plus 12.48, which is 60.48 and is stored as 60.
                try {
                    // set navbar padding=NAVIGATION_TABLET_IN_SNAP_PADDING_RATIO_PERCENT only for snapped screen
                    marginBottom = Optional.of((int) UIUtils.getNavigationBarHeight(context, decorView,
                            UIUtils.NAVIGATION_TABLET_IN_SNAP_PADDING_RATIO_PERCENT));

                    // try set new padding when layout redraw + re-calc
                    mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                // prevent duplicate called
                                mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                // adjustment for Xiaomi devices
                                if (!UIUtils.isTablet(context) && !UIUtils.isLandscape(context)) {
                                    final int screenShowHeight = UIUtils.getScreenShowHeight(context);
                                    // Unlike adjustBottomLegacy, the container height here is
                                    // reduced by both the status bar and the navigation bar before
                                    // the comparison.
                                    final int navBarHeight = UIUtils.getNavigationBarHeight(decorView);
                                    // xiaomi phone
                                    if (screenShowHeight > (mainContainer.getHeight() - UIUtils.getStatusBarHeight(context) - navBarHeight) &&
                                            mainContainer.getPaddingBottom() > 0) {
                                        final float navbarHeight = UIUtils.getNavigationBarHeightXiaomi(context);
                                        // marginBottom is present here because it was set before
                                        // this listener was added; both sides are compared as
                                        // truncated ints.
                                        if (marginBottom.get() != (int) navbarHeight) {
                                            // re-set padding bottom
                                            marginBottom = Optional.of((int) navbarHeight);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Replaces any earlier insets listener on decorView and reruns on every insets dispatch, so
     * the margin follows later changes to the navigation-bar inset.
     */
    public static void adjustBottom(final Context context, View decorView, final View mainContainer) {
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, insets) -> {
            try {
                int paddingBottom = calcPaddingBottom(insets, decorView);
                ((FrameLayout.LayoutParams) mainContainer.getLayoutParams()).setMargins(0, 0, 0, paddingBottom);
                // return the not-consumed WindowInsets
                return insets;
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                return insets;
            }
        });
    }

    /**
     * The inset is in pixels and the dp value is truncated before the check; at density 2.75,
     * 132px is 48dp and is kept, while 8px is about 2.9dp, truncated to 2, and gives 0.
     */
    public static int calcPaddingBottom(WindowInsetsCompat insets, final View decorView) {
        int px = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;

        // convert px to dp; insets below 5dp count as no navbar
        float dp = px / decorView.getResources().getDisplayMetrics().density;
        return (int) dp >= 5 ? px : 0;
    }

}
