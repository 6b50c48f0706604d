/*
 * Privacy settings screen with one switch, for sharing search keywords. onCreate sets the layout,
 * then init loads the bottom banner ad, sets the localized title, wires the close button, binds
 * the switch and applies the home background with a dimmer cover. checkSettingItem is static and
 * reusable for any boolean key. It reads the stored value as text, or seeds it from
 * HomeSettingService's default on first use. Each later toggle is written back to StateRepository
 * and forwarded to HomeSettingService.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.HomeSettingService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.LangUtils;

public class PrivacySettingActivity extends NoInternetBarActivity {

    private Activity activity;

    private TextView txtTitle;
    private LinearLayout layoutClose;

    private Switch btnEnableSharingSearchKeyword;

    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_privacy_setting);

        activity = this;

        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        try {
            // The ad block goes first; if it throws, the catch below skips the rest of init,
            // including the title, close button and switch.
            loadAds(activity);

            layoutClose = activity.findViewById(R.id.layoutClose);

            txtTitle = activity.findViewById(R.id.txtTitle);
            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
            // The title is looked up by resource name through LangUtils instead of a compiled
            // string id.
            String title = langUtils.getStringResourceByName("title_privacy_setting");
            txtTitle.setText(title);

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);

                    finish();
                }
            });

            initSharingKeyword(activity);

            // Must come before doOnChangeHomeCover, which reads the alpha; 0.15 makes the blurred
            // cover fainter than the base default of 0.4.
            setBookCoverAlpha(0.15f);
            doOnChangeHomeCover();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void initSharingKeyword(Activity activity) {
        btnEnableSharingSearchKeyword = activity.findViewById(R.id.btnEnableSharingSearchKeyword);

        checkSettingItem(btnEnableSharingSearchKeyword, "HOME_SETTING_SHARING_SEARCH_KEYWORD");
    }

    /**
     * Binds a switch to a boolean stored as text under cacheKey. The stored value is applied
     * first, then the listener that persists changes.
     */
    public static void checkSettingItem(Switch fieldSwitch, String cacheKey) {
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

        Boolean savedValue = false;
        if (stateRepository.isExists(cacheKey)) {
            String fieldValue = stateRepository.getValueById(cacheKey);
            // Boolean.valueOf gives true only for "true" in any case; any other stored text,
            // including null, reads as false.
            savedValue = Boolean.valueOf(fieldValue);
        } else {
            // On first use the default is saved right away, so later calls take the stored branch
            // and keep the same value.
            savedValue = HomeSettingService.getInstance().getDefaultValueByKey(cacheKey);
            stateRepository.save(new RealmState(cacheKey, savedValue.toString()));
        }

        fieldSwitch.setChecked(savedValue);

        // The listener is attached after setChecked, so applying the stored value does not trigger
        // a redundant save.
        fieldSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    // Writes to the repository created in this call of checkSettingItem, captured
                    // by the listener.
                    stateRepository.save(new RealmState(cacheKey, Boolean.valueOf(isChecked).toString()));

                    updateHomeSettingService(cacheKey, isChecked);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    private static void updateHomeSettingService(String cacheKey, boolean isChecked) {
        // Only the sharing key is forwarded to HomeSettingService; any other key is only
        // persisted.
        switch (cacheKey) {
            case "HOME_SETTING_SHARING_SEARCH_KEYWORD":
                HomeSettingService.setEnableSharingSearchKeyword(isChecked);
                break;
        }
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        // If user already registered, no need to use ads
        if (SubscriptionPlanService.hasRegistered())
        {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);

            return;
        }

        FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
        // This uses the activity field, which onCreate assigns before init runs, so it is the same
        // object as the parameter.
        BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this.activity, adViewContainerBottom, R.string.orange_book_related_bottom);
        bannerAdsInstance.setup();
    }
}
