/*
 * Displays a guide for a text-to-speech voice error as stacked images fetched by Glide from a URL
 * pattern and a count held in ConfigCacheService. onCreate hides the action bar, sets the shared
 * guide layout and calls init, which binds the close button and a localized title. init then
 * appends one ImageView per index to the guide container and loads the pattern formatted with that
 * index into it. If either setting is absent, the container is set to GONE.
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

public class ErrorTtsGuideActivity extends NoInternetBarActivity {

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
        // Closing runs the alpha animation on the button and then finishes this activity.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                ErrorTtsGuideActivity.this.finish();
            }
        });
        // The title key is resolved by name through LangUtils on MainActivity's static instance.
        txtTitle.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_common_error_tts_voice_error_title"));
        LinearLayout layoutGuide = this.activity.findViewById(R.id.layoutGuide);
        Double imageSize = null;
        // A missing key leaves imgUrl null, which later selects the hidden branch.
        String imgUrl = ConfigCacheService.hasSettingKey("SETTING_ERROR_TTS_GUIDE_IMAGE_URL") ? (String) ConfigCacheService.getSettingValue("SETTING_ERROR_TTS_GUIDE_IMAGE_URL") : null;
        if (ConfigCacheService.hasSettingKey("SETTING_ERROR_TTS_GUIDE_IMAGE_SIZE")) {
            // Only the integer part of this Double is used, so 2.0 means two images and 0.5 means
            // none.
            imageSize = (Double) ConfigCacheService.getSettingValue("SETTING_ERROR_TTS_GUIDE_IMAGE_SIZE");
        }

        // If either setting is absent, no request is made and the guide collapses.
        if (imgUrl != null && imageSize != null) {
            layoutGuide.setVisibility(View.VISIBLE);
            for (int i = 1; i <= imageSize.intValue(); i++) {
                ImageView imageView = new ImageView(activity);
                // width
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // Converting through dpiToPixel keeps the 10dp left, top and right spacing
                // constant across screen densities.
                lp.setMargins(UIUtils.dpiToPixel(activity, 10), UIUtils.dpiToPixel(activity, 10),
                        UIUtils.dpiToPixel(activity, 10), 0);
                imageView.setLayoutParams(lp);
                // bitmapHeight
                imageView.setAdjustViewBounds(true);
                // image load
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                // Each view is added before its load starts, so the images appear in index order
                // even when downloads finish out of order.
                layoutGuide.addView(imageView);
                // The index fills the pattern's format specifier, so "tts_%d.png" with i = 3
                // fetches "tts_3.png"; on failure default_image is shown.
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
            // Called after the loop and only on the configured path, never when the guide is
            // hidden.
            doOnChangeHomeCover();
        } else {
            layoutGuide.setVisibility(View.GONE);
        }
    }
}
