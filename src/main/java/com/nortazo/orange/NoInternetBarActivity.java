/*
 * Base activity that other screens extend to get a no-internet bar, edge-to-edge window setup and
 * a configurable home background. On each resume it re-reads the network state into the bar, lets
 * the window draw without layout limits and light-coloured system bars in day mode, and pads the
 * main container above the navigation bar. While the screen is between onStart and onStop it is
 * registered on the event bus, so each OnNoInternetEvent re-runs the same bar check. Subclasses
 * call doOnChangeHomeCover after setContentView; it reads the saved background setting and fills
 * the layout with a blurred last book cover, a custom image, or a colour or gradient. The setters
 * tune these steps and only take effect if called before the step that reads them, and the UI
 * steps catch and log their own exceptions so a failing step does not stop the screen.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.nortazo.orange.model.BackgroundImageType;
import com.nortazo.orange.model.BackgroundSetting;
import com.nortazo.orange.model.BackgroundSettingDefaultHolder;
import com.nortazo.orange.model.BackgroundType;
import com.nortazo.orange.model.event.OnNoInternetEvent;
import com.nortazo.orange.receiver.network.NetworkChangeReceiver;
import com.nortazo.orange.receiver.network.NoInternetBarUtils;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ThemeService;
import com.nortazo.orange.ui.activity.bookdetail.BookQuickViewBottomDialogService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.BitmapUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.UINavBottomUtils;
import com.google.gson.reflect.TypeToken;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * adjustMarginBottom below is the override required by IResizableNavigationBar, so callers holding
 * that interface can re-run the bottom padding.
 */
public class NoInternetBarActivity extends AppCompatActivity implements IResizableNavigationBar {
    /**
     * Set to this in onCreate; the background methods and their worker-thread Runnables use it for
     * findViewById and runOnUiThread.
     */
    private Activity currentActivity;

    /**
     * When true and night mode is off, setFullscreen asks for dark icons on the status bar (and on
     * the navigation bar on API 26 to 29).
     */
    private boolean adjustLightStatusBar = true;
    /**
     * When false, adjustMarginBottom does nothing, so a subclass whose layout handles the bottom
     * inset itself can turn it off.
     */
    private boolean adjustMarginBottom = true;
    /**
     * URL of the cover last handed to the loader. doAutoChangeHomeCover skips a reload when the
     * stored URL equals it; it is set before the download starts, so a download that yields no
     * bitmap is not retried until the stored URL changes.
     */
    public String lastCacheCoverUrl = null;
    /**
     * Second argument of BlurTransformation (radius 25): the factor the bitmap is scaled down by
     * before blurring, so 1 blurs at full size and larger values blur a smaller copy.
     */
    private int blurTransformationSampling = 1;
    /**
     * Alpha for the cover view in book-cover mode, used directly in the 0 to 1 range, unlike the
     * custom-image alpha, which is stored as a percentage.
     */
    private float bookCoverAlpha = 0.4f;
    /**
     * When true, each onResume closes the shared book quick-view bottom dialog.
     */
    private boolean checkBookQuickView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field so the anonymous Runnables in the background methods can reach the
        // activity.
        currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Events are not received while stopped because onStop unregisters, so the network state
        // is re-read on every resume; false keeps the cooldown that NoInternetBarUtils applies.
        checkInternet(false);

        // Re-applied on each resume, because the light-bar flags are only set here and not when
        // the activity is created.
        setFullscreen();

        // Runs after setFullscreen, so the padding is computed once the window has been allowed to
        // draw without layout limits.
        adjustMarginBottom();

        // Only subclasses that enabled checkBookQuickView close the quick-view dialog when they
        // come back to the foreground.
        if (checkBookQuickView) {
            BookQuickViewBottomDialogService.getInstance().dismiss();
        }
    }

    private void setFullscreen() {
        try {
            // FLAG_LAYOUT_NO_LIMITS lets the window lay out beyond the screen decorations; the
            // bottom padding from adjustMarginBottom keeps the content clear of the navigation
            // bar.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            // Only in day mode: light bars with dark icons; in night mode the system default is
            // left alone.
            if (adjustLightStatusBar && !ThemeService.getInstance().getNightMode())
            {

                // API 30 and up uses WindowInsetsController, and only the status bar appearance
                // bit is changed there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController windowInsetsController =
                            getWindow().getInsetsController();

                    windowInsetsController.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // API 26 to 29 also set the light navigation bar flag, which exists only from
                    // API 26. setSystemUiVisibility replaces the whole flag set, so any other
                    // visibility flags are cleared.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
                else
                {
                    // Below API 26 only the status bar flag is set; it has an effect only from API
                    // 23.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        } catch(Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void adjustMarginBottom() {
        try {
            if (adjustMarginBottom) {
                // The layout set by the subclass must contain R.id.mainContainer, the view whose
                // bottom is adjusted against the window's root view.
                View rootView = findViewById(android.R.id.content).getRootView();
                View mainContainer = findViewById(R.id.mainContainer);
                UINavBottomUtils.adjustBottomLegacy(currentActivity, rootView, mainContainer);
            }
        } catch(Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    public void setAdjustLightStatusBar(boolean adjustLightStatusBar) {
        this.adjustLightStatusBar = adjustLightStatusBar;
    }

    public void setAdjustMarginBottom(boolean adjustMarginBottom) {
        this.adjustMarginBottom = adjustMarginBottom;
    }

    public void setBlurTransformationSampling(int blurTransformationSampling) {
        this.blurTransformationSampling = blurTransformationSampling;
    }

    public void setBookCoverAlpha(float bookCoverAlpha) {
        this.bookCoverAlpha = bookCoverAlpha;
    }

    public void setCheckBookQuickView(boolean checkBookQuickView) {
        this.checkBookQuickView = checkBookQuickView;
    }

    /**
     * Delivered on the main thread because checkInternet changes the bar view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNoInternetEvent event) {
        checkInternet(false);
    }

    /**
     * Reads the static network flag and has NoInternetBarUtils show or hide R.id.noInternetBar.
     * Both callers here pass false for ignoreCooldown.
     */
    protected void checkInternet(boolean ignoreCooldown) {
        try {
            boolean isNoInternet = NetworkChangeReceiver.isNoInternet();
            NoInternetBarUtils.toggleNoInternetBar(this, findViewById(R.id.noInternetBar), isNoInternet, ignoreCooldown);

        } catch(Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so OnNoInternetEvent is only handled
        // while the activity is visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Chooses the background path from the saved setting. It starts from the built-in default, and
     * a JSON value saved under SETTING_BACKGROUND replaces it. For example, type image with image
     * type book_cover goes to doAutoChangeHomeCover, type image with any other image type goes to
     * doChangeBackgroundCustomImage, and every non-image type goes to doChangeBackgroundColor.
     */
    protected void doOnChangeHomeCover() {
        try {
            BackgroundSetting backgroundSetting = BackgroundSettingDefaultHolder.getDefault();
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            if (stateRepository.isExists("SETTING_BACKGROUND")) {
                String backgroundSettingJson = stateRepository.getValueById("SETTING_BACKGROUND");
                backgroundSetting = JsonUtils.jsonToObject(backgroundSettingJson,
                        new TypeToken<BackgroundSetting>() {});
            }

            if (BackgroundType.image == backgroundSetting.getBackgroundType()) {
                if (BackgroundImageType.book_cover == backgroundSetting.getBackgroundImageType()) {
                    doAutoChangeHomeCover();
                } else {
                    doChangeBackgroundCustomImage(backgroundSetting);
                }
            } else {
                doChangeBackgroundColor(backgroundSetting);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Fills layoutBackground with a colour or gradient, hides the cover image view, and shows the
     * dark overlay only in night mode.
     */
    private void doChangeBackgroundColor(BackgroundSetting backgroundSetting) {
        try {
            LinearLayout layoutBackground = currentActivity.findViewById(R.id.layoutBackground);

            // For random_color the colour fields of the setting object are overwritten from the
            // default holder before being read below.
            if (BackgroundImageType.random_color == backgroundSetting.getBackgroundImageType()) {
                BackgroundSettingDefaultHolder.fillColorsFromDefault(backgroundSetting);
            }

            if (backgroundSetting.isColorGradient()) {
                // Gradient mode uses four colours, spread from the top-left to the bottom-right
                // corner.
                int[] colors = {backgroundSetting.getColor1(), backgroundSetting.getColor2(),
                        backgroundSetting.getColor3(), backgroundSetting.getColor4()};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
                float[] radii = new float[8];
                for (int i = 0; i < radii.length; i++) {
                    radii[i] = 30;
                }
                gradientDrawable.setCornerRadii(radii);
                gradientDrawable.setCornerRadius(0f);
                layoutBackground.setBackground(gradientDrawable);
            } else {
                // A single colour is passed twice, because GradientDrawable takes a colour array;
                // two equal stops give a flat fill.
                int[] colors = {backgroundSetting.getColor1(), backgroundSetting.getColor1()};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
                layoutBackground.setBackground(gradientDrawable);
            }

            // colorAlpha is stored as a percentage, so 60 becomes 0.6f.
            layoutBackground.setAlpha(backgroundSetting.getColorAlpha() / 100f);

            layoutBackground.setVisibility(View.VISIBLE);

            try {
                ImageView imgCoverHighlight = currentActivity.findViewById(R.id.imgCoverHighlight);
                // The cover view is hidden so that only the colour layer shows. This has its own
                // try block, so a layout without the view still keeps the colour.
                imgCoverHighlight.setVisibility(View.GONE);
            } catch (Exception es) {
                Log.w("ORANGE", "Unexpected error: " + es.getMessage(), es);
            }

            try {
                View layoutBackgroundDarkOverlay = currentActivity.findViewById(R.id.layoutBackgroundDarkOverlay);
                // The dark overlay is shown only in night mode and hidden otherwise.
                if (ThemeService.getInstance().getNightMode()) {
                    layoutBackgroundDarkOverlay.setVisibility(View.VISIBLE);
                } else {
                    layoutBackgroundDarkOverlay.setVisibility(View.GONE);
                }
            } catch (Exception es) {
                Log.w("ORANGE", "Unexpected error: " + es.getMessage(), es);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Shows the user's image in imgCoverHighlight and hides the colour layer. The bitmap is
     * fetched off the UI thread and then handed to Glide on the UI thread.
     */
    private void doChangeBackgroundCustomImage(BackgroundSetting backgroundSetting) {
        try {
            ImageView imgCoverHighlight = currentActivity.findViewById(R.id.imgCoverHighlight);
            imgCoverHighlight.setVisibility(View.VISIBLE);

            // customImageAlpha is a percentage: 40 becomes 0.4f.
            imgCoverHighlight.setAlpha(backgroundSetting.getCustomImageAlpha() / 100f);

            try {
                LinearLayout layoutBackground = currentActivity.findViewById(R.id.layoutBackground);
                layoutBackground.setVisibility(View.GONE);
            } catch (Exception ex) {
                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            }

            // A new thread per call fetches the bitmap from the URL, since network access is not
            // allowed on the main thread. If the result is null, the view keeps what it already
            // showed.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Bitmap bitmap = BitmapUtils.getBitmapFromUrl(backgroundSetting.getImageUri());
                        if (bitmap != null) {
                            // Glide and the view must be touched on the UI thread, so the decoded
                            // bitmap is posted back.
                            currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Blur is optional here, with radius 25 and the sampling
                                        // from blurTransformationSampling.
                                        if (backgroundSetting.isCustomImageBlur()) {
                                            Glide.with(currentActivity.getApplicationContext())
                                                    .load(bitmap)
                                                    .transform(new BlurTransformation(25, blurTransformationSampling))
                                                    .apply(GlideConst.defaultRequestOptions())
                                                    .error(R.drawable.default_image)
                                                    .fallback(R.drawable.default_image)
                                                    .into(imgCoverHighlight);
                                        } else {
                                            Glide.with(currentActivity.getApplicationContext())
                                                    .load(bitmap)
                                                    .apply(GlideConst.defaultRequestOptions())
                                                    .error(R.drawable.default_image)
                                                    .fallback(R.drawable.default_image)
                                                    .into(imgCoverHighlight);
                                        }

                                    } catch (Exception ex) {
                                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();

        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Shows the last saved book cover (key LAST_COVER_IMAGE_URL), always blurred, at
     * bookCoverAlpha, and hides the colour layer.
     */
    private void doAutoChangeHomeCover() {
        try {

            ImageView imgCoverHighlight = currentActivity.findViewById(R.id.imgCoverHighlight);
            imgCoverHighlight.setVisibility(View.VISIBLE);

            // The alpha is applied on every call, even when the image itself is not reloaded, so a
            // subclass's setBookCoverAlpha takes effect each time.
            imgCoverHighlight.setAlpha(bookCoverAlpha);

            try {
                LinearLayout layoutBackground = currentActivity.findViewById(R.id.layoutBackground);
                layoutBackground.setVisibility(View.GONE);
            } catch (Exception ex) {
                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            }

            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String cacheCoverUrl = null;
            if (stateRepository.isExists("LAST_COVER_IMAGE_URL")) {
                cacheCoverUrl = stateRepository.getValueById("LAST_COVER_IMAGE_URL");
            }

            // Only reload when the cached cover differs from the one already shown
            if (cacheCoverUrl != null && (lastCacheCoverUrl == null || !cacheCoverUrl.equals(lastCacheCoverUrl))) {
                lastCacheCoverUrl = cacheCoverUrl;
                // An effectively final copy is needed for capture by the anonymous Runnable.
                String cover = cacheCoverUrl;
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Bitmap bitmap = BitmapUtils.getBitmapFromUrl(cover);
                            if (bitmap != null) {
                                currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Unlike the custom-image path, this path always
                                            // applies BlurTransformation.
                                            Glide.with(currentActivity.getApplicationContext())
                                                    .load(bitmap)
                                                    .transform(new BlurTransformation(25, blurTransformationSampling))
                                                    .apply(GlideConst.defaultRequestOptions())
                                                    .error(R.drawable.default_image)
                                                    .fallback(R.drawable.default_image)
                                                    .into(imgCoverHighlight);
                                        } catch (Exception ex) {
                                            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                        }
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                }).start();
            }

        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
