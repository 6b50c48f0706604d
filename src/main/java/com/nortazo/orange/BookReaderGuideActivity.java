/*
 * Shows a guide screen with a close button and a vertical list of guide images. The image URL
 * pattern and the image count come from cached settings, and the list is hidden when either
 * setting is missing.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class BookReaderGuideActivity extends NoInternetBarActivity {

    private Activity activity;
    private FloatingActionButton btnClose;

    public  String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_guide);
        activity = this;

        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        btnClose = activity.findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });
        LinearLayout layoutGuide = activity.findViewById(R.id.layoutGuide);
        String guideImageUrl = ConfigCacheService.hasSettingKey("SETTING_GUIDE_IMAGE_URL") ? (String) ConfigCacheService.getSettingValue("SETTING_GUIDE_IMAGE_URL") : null;
        Double guideImageSize = ConfigCacheService.hasSettingKey("SETTING_GUIDE_IMAGE_SIZE") ? (Double) ConfigCacheService.getSettingValue("SETTING_GUIDE_IMAGE_SIZE") : null;
        // Both settings must exist: a URL with no count, or a count with no URL, hides the whole
        // guide list.
        if(null == guideImageUrl || null == guideImageSize) {
            layoutGuide.setVisibility(View.GONE);
        } else {
            layoutGuide.setVisibility(View.VISIBLE);
            // The count is stored as a Double and truncated. Images are numbered from 1, so a size
            // of 3.0 loads images 1, 2 and 3.
            for(int i = 1; i <= guideImageSize.intValue(); i++) {
                ImageView imageView = new ImageView(activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(UIUtils.dpiToPixel(this.activity, 10),UIUtils.dpiToPixel(this.activity, 10),UIUtils.dpiToPixel(this.activity, 10),0);
                imageView.setLayoutParams(layoutParams);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                layoutGuide.addView(imageView);
                // The URL setting is a format pattern that receives the image index, and a failed
                // or null load shows the default image.
                Glide.with(this.activity.getApplicationContext()).load(String.format(guideImageUrl, i)).error(R.drawable.default_image).fallback(R.drawable.default_image).into(imageView);
            }

            // This is reached only when the guide list is shown.
            doOnChangeHomeCover();
        }
    }

}
