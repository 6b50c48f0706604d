/*
 * Shows a settings screen of on/off switches, each stored under its own key and mirrored into
 * HomeSettingService, plus a localized title, a close row and an optional bottom banner. init runs
 * all setup inside one try, so a failure in an early step such as loadAds skips every later step
 * and is only logged. Each switch goes through checkSettingItem, which reads the stored value or
 * seeds it from a default, shows it, and then listens for changes. A change is written to the
 * state repository first and then passed to the matching HomeSettingService setter.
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

public class HomeSettingActivity extends NoInternetBarActivity {
    public String lastCacheCoverUrl = null;
    /**
     * Assigned in onCreate before init runs; loadAds reads it to build the banner.
     */
    private Activity activity;

    private LinearLayout layoutClose;

    private TextView txtTitle;

    private Switch btnEnableQuickView;
    private Switch btnEnableLargeFile;
    private Switch btnEnableNotifySyncReadingProgress;
    private Switch btnHome1;
    private Switch btnHome2;
    private Switch btnHome3;
    private Switch btnHome4;
    private Switch btnHome5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide(); //隐藏标题栏
        setContentView(R.layout.activity_home_setting);

        activity = this;

        init(this, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        try {

            loadAds(activity);

            layoutClose = activity.findViewById(R.id.layoutClose);
            txtTitle = activity.findViewById(R.id.txtTitle);

            // The title is fetched by resource name through LangUtils on the static MainActivity
            // instance rather than on this screen.
            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
            final String title = langUtils.getStringResourceByName("title_data_and_action");
            txtTitle.setText(title);

            layoutClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    finish();
                }
            });

            initQuickView(activity);
            initLargeFile(activity);
            initNotifySyncReadingProgress(activity);
            initSetting(activity);

            setBookCoverAlpha(0.15f);
            doOnChangeHomeCover();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void initQuickView(Activity activity) {
        btnEnableQuickView = activity.findViewById(R.id.btnEnableQuickView);
        checkSettingItem(btnEnableQuickView, "HOME_SETTING_QUICK_VIEW");
    }

    private void initLargeFile(Activity activity) {
        btnEnableLargeFile = activity.findViewById(R.id.btnEnableLargeFile);
        checkSettingItem(btnEnableLargeFile, "HOME_SETTING_LARGE_FILE");
    }

    private void initNotifySyncReadingProgress(Activity activity) {
        btnEnableNotifySyncReadingProgress = activity.findViewById(R.id.btnEnableNotifySyncReadingProgress);
        checkSettingItem(btnEnableNotifySyncReadingProgress, "HOME_SETTING_NOTIFY_SYNC_READING_PROGRESS");
    }

    private void initSetting(Activity activity) {
        btnHome1 = activity.findViewById(R.id.btnHome1);
        btnHome2 = activity.findViewById(R.id.btnHome2);
        btnHome3 = activity.findViewById(R.id.btnHome3);
        btnHome4 = activity.findViewById(R.id.btnHome4);
        btnHome5 = activity.findViewById(R.id.btnHome5);

        checkSettingItem(btnHome1, "HOME_SETTING_HOME1");
        checkSettingItem(btnHome2, "HOME_SETTING_HOME2");
        checkSettingItem(btnHome3, "HOME_SETTING_HOME3");
        checkSettingItem(btnHome4, "HOME_SETTING_HOME4");
        checkSettingItem(btnHome5, "HOME_SETTING_HOME5");
    }

    /**
     * Public and static so other code can bind a switch to a key. A stored value is parsed with
     * Boolean.valueOf, so only "true" in any letter case reads as on, and any other string reads
     * as off. When nothing is stored, the HomeSettingService default is used and saved at once, so
     * the next open reads from storage.
     */
    public static void checkSettingItem(Switch sw, String cacheKey) {
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        Boolean savedValue = false;
        if (stateRepository.isExists(cacheKey)) {
            savedValue = Boolean.valueOf(stateRepository.getValueById(cacheKey));
        } else {
            savedValue = HomeSettingService.getInstance().getDefaultValueByKey(cacheKey);
            stateRepository.save(new RealmState(cacheKey, savedValue.toString()));
        }
        // The checked state is set before the listener is attached, so loading the saved value
        // does not trigger a save or a service update.
        sw.setChecked(savedValue);

        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    // Storage is written before the service is told. If either step throws, the
                    // exception is logged and the switch keeps its new visual state.
                    stateRepository.save(new RealmState(cacheKey, String.valueOf(isChecked)));
                    updateHomeSettingService(cacheKey, isChecked);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Maps each of the eight keys used on this screen to its setter. Any other key is ignored
     * here, though checkSettingItem still stores it.
     */
    private static void updateHomeSettingService(String cacheKey, boolean isChecked) {
        switch (cacheKey) {
            case "HOME_SETTING_HOME1":
                HomeSettingService.setEnableHome1(isChecked);
                break;
            case "HOME_SETTING_HOME2":
                HomeSettingService.setEnableHome2(isChecked);
                break;
            case "HOME_SETTING_HOME3":
                HomeSettingService.setEnableHome3(isChecked);
                break;
            case "HOME_SETTING_HOME4":
                HomeSettingService.setEnableHome4(isChecked);
                break;
            case "HOME_SETTING_HOME5":
                HomeSettingService.setEnableHome5(isChecked);
                break;
            case "HOME_SETTING_QUICK_VIEW":
                HomeSettingService.setEnableQuickView(isChecked);
                break;
            case "HOME_SETTING_LARGE_FILE":
                HomeSettingService.setEnableLargeFile(isChecked);
                break;
            case "HOME_SETTING_NOTIFY_SYNC_READING_PROGRESS":
                HomeSettingService.setEnableNotifySyncReadingProgress(isChecked);
                break;
        }
    }

    /**
     * Same ad logic as the guide screen: skipped when isFilterCopyright is true, hidden for
     * registered subscribers, and otherwise a banner is set up in the bottom frame using
     * this.activity.
     */
    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        if (SubscriptionPlanService.hasRegistered()) {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        } else {
            FrameLayout adContainerBottom = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this.activity, adContainerBottom, R.string.orange_book_related_bottom);
            bannerAdsInstance.setup();
        }
    }

}
