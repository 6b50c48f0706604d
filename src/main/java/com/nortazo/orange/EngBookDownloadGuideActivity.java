/*
 * Shows an English book download guide as a vertical list of remote images, with the URL pattern
 * and image count read from ConfigCacheService settings. onCreate hides the action bar, inflates
 * the shared guide layout and calls init. init wires the close button, sets a localized title and
 * then fills the guide container. It adds one ImageView per index and has Glide load the pattern
 * formatted with that index; if either setting is missing the container is hidden instead.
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

public class EngBookDownloadGuideActivity extends NoInternetBarActivity {

    private Activity activity;
    private FloatingActionButton btnClose;
    private TextView txtTitle;

    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout supplies its own title and close button, so the action bar is hidden.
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
                AlphaAnimationUtils.start(v);
                EngBookDownloadGuideActivity.this.finish();
            }
        });
        // The title is looked up by resource name through a LangUtils built on MainActivity's
        // static instance rather than on this activity.
        txtTitle.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_download_guide"));
        LinearLayout layoutGuide = this.activity.findViewById(R.id.layoutGuide);
        Double imageSize = null;
        // The URL setting is a format pattern that receives the image index, and it must be stored
        // as a String for this cast to succeed.
        String imgUrl = ConfigCacheService.hasSettingKey("SETTING_ENG_BOOK_DOWNLOAD_GUIDE_IMAGE_URL") ? (String) ConfigCacheService.getSettingValue("SETTING_ENG_BOOK_DOWNLOAD_GUIDE_IMAGE_URL") : null;
        if (ConfigCacheService.hasSettingKey("SETTING_ENG_BOOK_DOWNLOAD_GUIDE_IMAGE_SIZE")) {
            // The count is stored as a Double and truncated in the loop, so 3.0 gives three images
            // and 2.7 gives two.
            imageSize = (Double) ConfigCacheService.getSettingValue("SETTING_ENG_BOOK_DOWNLOAD_GUIDE_IMAGE_SIZE");
        }

        if (imgUrl != null && imageSize != null) {
            layoutGuide.setVisibility(View.VISIBLE);
            // Indices run from 1 to the count inclusive; a count of zero or less adds nothing but
            // leaves the container visible.
            for (int i = 1; i <= imageSize.intValue(); i++) {
                ImageView imageView = new ImageView(activity);
                // width
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // The margins are 10dp on the left, top and right with none at the bottom, so
                // stacked images are separated by one 10dp gap.
                lp.setMargins(UIUtils.dpiToPixel(activity, 10), UIUtils.dpiToPixel(activity, 10),
                        UIUtils.dpiToPixel(activity, 10), 0);
                imageView.setLayoutParams(lp);
                // bitmapHeight
                imageView.setAdjustViewBounds(true);
                // image load
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                layoutGuide.addView(imageView);
                // Formatting "guide_%d.png" with i = 2 loads "guide_2.png", and default_image
                // replaces a failed load; the application context ties the request to the
                // application rather than to this activity.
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
            // Runs the inherited doOnChangeHomeCover once every image view has been added and its
            // load queued.
            doOnChangeHomeCover();
        } else {
            layoutGuide.setVisibility(View.GONE);
        }
    }
}
