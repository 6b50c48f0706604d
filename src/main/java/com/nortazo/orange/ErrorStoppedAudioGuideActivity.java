/*
 * Shows a guide for audio that stopped on an error as a column of remote images, driven by two
 * ConfigCacheService settings: a URL pattern and an image count. onCreate hides the action bar,
 * inflates the shared guide layout and calls init. init attaches the close handler, sets a
 * localized title and adds one full-width ImageView per index, each loaded through Glide. When
 * either setting is absent the guide container is hidden and nothing is loaded.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ErrorStoppedAudioGuideActivity extends NoInternetBarActivity {

    /**
     * This holds the activity itself; init finds views through it, while the init parameter of the
     * same name, also this instance, is the context for new image views.
     */
    private Activity activity;
    private FloatingActionButton btnClose;
    private TextView txtTitle;

    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_guide);
        activity = this;
        init(this, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        btnClose = this.activity.findViewById(R.id.btnClose);
        txtTitle = this.activity.findViewById(R.id.txtTitle);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's alpha animation starts before finish is called.
                AlphaAnimationUtils.start(v);
                ErrorStoppedAudioGuideActivity.this.finish();
            }
        });
        txtTitle.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_common_error_audio_pause_title"));
        LinearLayout layoutGuide = this.activity.findViewById(R.id.layoutGuide);
        Double imageSize = null;
        // The URL is used as a format string, with the loop index as its only argument.
        String imgUrl = ConfigCacheService.hasSettingKey("SETTING_ERROR_STOPPED_AUDIO_GUIDE_IMAGE_URL") ? (String) ConfigCacheService.getSettingValue("SETTING_ERROR_STOPPED_AUDIO_GUIDE_IMAGE_URL") : null;
        if (ConfigCacheService.hasSettingKey("SETTING_ERROR_STOPPED_AUDIO_GUIDE_IMAGE_SIZE")) {
            // The count must be stored as a Double for this cast, and it is truncated by intValue,
            // so 4.9 yields four images.
            imageSize = (Double) ConfigCacheService.getSettingValue("SETTING_ERROR_STOPPED_AUDIO_GUIDE_IMAGE_SIZE");
        }

        // Both the pattern and the count must be present before any view is built.
        if (imgUrl != null && imageSize != null) {
            layoutGuide.setVisibility(View.VISIBLE);
            // The loop is 1-based and inclusive, so a count of 3 loads indices 1, 2 and 3 in that
            // order, top to bottom.
            for (int i = 1; i <= imageSize.intValue(); i++) {
                ImageView imageView = new ImageView(activity);
                // width
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                lp.setMargins(UIUtils.dpiToPixel(activity, 10), UIUtils.dpiToPixel(activity, 10),
                        UIUtils.dpiToPixel(activity, 10), 0);
                // With WRAP_CONTENT height, adjustViewBounds lets each image take the height that
                // keeps its aspect ratio at full width, and FIT_START pins it to the top left.
                imageView.setLayoutParams(lp);
                // bitmapHeight
                imageView.setAdjustViewBounds(true);
                // image load
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                layoutGuide.addView(imageView);
                // For a pattern "img_%d.jpg" and i = 1 the request is "img_1.jpg"; the error and
                // fallback drawables show default_image instead of an empty view.
                Glide.with(
                        this.activity.getApplicationContext()
                ).load(
                        String.format(
                                imgUrl, i
                        )
                ).error(
                        R.drawable.default_image
                ).fallback(
                        R.drawable.default_image
                ).into(
                        imageView
                );
            }
            doOnChangeHomeCover();
        } else {
            // Hiding the container keeps the screen to its title and close button when the guide
            // is not configured.
            layoutGuide.setVisibility(View.GONE);
        }
    }
}
