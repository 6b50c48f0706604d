/*
 * Builds the settings screen: onCreate inflates the layout, stores this activity and its decor
 * view, and init wires each row in turn. Each check method picks the row's visibility from
 * ConfigCacheService flags, often hiding it when isFilterCopyright holds for the running version,
 * and attaches a click listener that usually starts another activity. The block ads, backup and
 * book request rows first need a signed-in Firebase user and otherwise send the user to
 * LoginActivity. Errors are logged under one tag or shown as toasts posted through EventBusUtils
 * instead of being thrown. onResume refreshes the rows that depend on sign-in and schedules a
 * delayed new-version banner check, while account deletion arrives as an OnConfirmDeleteUserEvent
 * and runs on a worker thread.
 */
package com.nortazo.orange.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.nortazo.orange.Const;
import com.nortazo.orange.HomeGuideActivity;
import com.nortazo.orange.HomeSettingActivity;
import com.nortazo.orange.LoginActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.NoInternetBarActivity;
import com.nortazo.orange.PrivacySettingActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.SettingLanguageActivity;
import com.nortazo.orange.StorageActivity;
import com.nortazo.orange.WebViewActivity;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.dynamiclinks.PathEnum;
import com.nortazo.orange.model.event.OnConfirmDeleteUserEvent;
import com.nortazo.orange.model.event.OnDeleteCommentsByUserEvent;
import com.nortazo.orange.model.event.OnLogoutSuccessEvent;
import com.nortazo.orange.model.event.OnReLoginEvent;
import com.nortazo.orange.model.event.OnRestartMainActivityEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.backgroundsetting.BackgroundSettingActivity;
import com.nortazo.orange.ui.activity.backup.BackupActivity;
import com.nortazo.orange.ui.activity.requestbook.RequestBookActivity;
import com.nortazo.orange.ui.activity.subscriptionplan.SubscriptionPlanActivity;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.DeviceUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.rejowan.cutetoast.CuteToast;
import com.tooltip.OnClickListener;
import com.tooltip.Tooltip;

import dmax.dialog.SpotsDialog;

import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends NoInternetBarActivity {

    /**
     * Shared log tag for every Log.w and Log.i call in this class, so warnings from all rows and
     * background threads can be filtered together.
     */
    private static final String TAG = "ORANGE";

    private LinearLayout layoutClose;

    private LinearLayout layoutHomeSetting;
    private LinearLayout layoutPrivacySetting;
    private LinearLayout layoutBackgroundSetting;
    private Switch btnNightMode;
    private CardView layoutBlockAds;
    private FloatingActionButton btnFbMessenger;
    private FloatingActionButton btnTiktok;

    private LinearLayout layoutBackupRestore;

    private LinearLayout layoutShare;
    private LinearLayout layoutReview;
    private LinearLayout layoutRequest;
    private LinearLayout layoutLanguage;
    private LinearLayout layoutGuide;
    private LinearLayout layoutPolicy;
    private LinearLayout layoutTermsOfUse;
    private LinearLayout layoutCleanStorage;
    private TextView txtAppVersion;

    /**
     * Set to this in onCreate before init runs; row listeners, askRatings, openChPlay and the
     * deletion thread all read it, so it must be assigned before any of them can run.
     */
    private Activity activity;
    /**
     * Decor view captured in onCreate; the version banner, version tooltip and home-setting
     * tooltip look up their views through it from posted callbacks instead of through the activity
     * parameter.
     */
    private View root;
    /**
     * Replaced with a new dialog on each share tap; the share worker thread dismisses whatever
     * this field holds when it finishes, in its finally block.
     */
    private AlertDialog progressDialog;

    private SettingViewModel viewModel;
    public  static final int            REQUEST_CODE_IMAGE_PICKER = 102;

    public String lastCacheCoverUrl = null;

    //================================================================================
    // login
    //================================================================================
    private FirebaseUser currentUser;
    /**
     * Assigned only in checkLogin; showLoginResult and onMessageEvent call getCurrentUser on it,
     * so checkLogin has to run (through init) before onResume or a deletion event uses it.
     */
    private FirebaseAuth firebaseAuth;
    private LinearLayout layoutDeleteAccount;
    public  static final int            CONFIRM                = 0;
    public  static final int            CANCEL                 = 1;
    private Gson gson = new Gson();
    //================================================================================
    // tooltips
    //================================================================================
    private static Tooltip                oldVersionTooltip;
    /**
     * Static, so once the user taps the old-version tooltip it stays suppressed for every later
     * instance of this screen until the process ends; checkOldVersion returns early while it is
     * true.
     */
    private static boolean                oldVersionTooltipDismiss;
    /**
     * Static handle to the home-setting hint tooltip, checked with isShowing so a second tooltip
     * is not stacked on one that is already visible.
     */
    private static Tooltip                customHomeTooltip;
    /**
     * Static flag set when the home hint tooltip is tapped; unlike the stored
     * HAS_READ_CUSTOM_HOME_HINT state, it lasts only for the current process.
     */
    private static boolean                customHomeTooltipDismiss;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_setting);
        // activity and root must be set before init, because the listeners it attaches and the
        // later version and tooltip methods read these fields rather than parameters.
        activity = this;
        root = getWindow().getDecorView();
        init(activity, savedInstanceState);
    }

    /**
     * Runs each row setup once, in layout order. Every check method except checkLogin catches its
     * own exceptions, so a missing view or bad config value for one row leaves the remaining rows
     * wired; an exception in checkLogin leaves this method and onCreate.
     */
    private void init(Activity activity, Bundle savedInstanceState) {

        txtAppVersion = activity.findViewById(R.id.txtAppVersion);

        activity.getPackageManager();

        try {

            // Flags 0 requests only basic package data; NameNotFoundException is caught and
            // logged, leaving the version text as inflated.
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String versionName = info.versionName;
            // The prefix comes from a string resource looked up by name through LangUtils built on
            // the main activity instance; with prefix "Version" and versionName "1.2.3" the label
            // reads "Version 1.2.3".
            String versionPrefix = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_version");
            txtAppVersion.setText(versionPrefix + " " + versionName);

        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }

        /*
        Variable Get ID
        ============================================================================================
         */
        txtAppVersion = activity.findViewById(R.id.txtAppVersion);
        layoutClose = activity.findViewById(R.id.layoutClose);

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                // The close row only finishes this activity; no settings are saved here because
                // each row persists its own change when it is used.
                finish();
            }
        });

        checkNightMode(activity);
        checkBlockAds(activity);

        checkHomeSetting(activity);

        checkPrivacySetting(activity);
        checkBackgroundSetting(activity);

        checkBackupRestore(activity);
        checkLanguage(activity);

        checkSupport(activity);
        checkTiktok(activity);

        checkReview(activity);
        checkShare(activity);
        checkRequest(activity);
        checkGuide(activity);
        checkPrivacyPolicy(activity);
        checkTermsOfUse(activity);
        checkCleanStorage(activity);

        checkLogin(activity);
    }

    /**
     * Night mode is stored as the string form of a Boolean under NIGHT_MODE in StateRepository.
     * When the key is missing, "false" is written so later reads find it, and Boolean.valueOf
     * turns any stored value other than a case-insensitive "true" into false.
     */
    private void checkNightMode(Activity activity) {
        try {
            btnNightMode = activity.findViewById(R.id.btnNightMode);
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            Boolean nightMode = false;
            if (stateRepository.isExists("NIGHT_MODE")) {
                nightMode = Boolean.valueOf(stateRepository.getValueById("NIGHT_MODE"));
            } else {
                stateRepository.save(new RealmState("NIGHT_MODE", nightMode.toString()));
            }
            // The checked state is set before the listener is attached, so restoring the saved
            // value does not trigger a save, a toast or a restart.
            btnNightMode.setChecked(nightMode);

            btnNightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    try {
                        Boolean nightMode = b;
                        // A toggle saves the new value, posts an info toast, then posts
                        // OnRestartMainActivityEvent 2000 ms later on the main looper; toggling
                        // twice inside that window schedules two restart events.
                        stateRepository.save(new RealmState("NIGHT_MODE", nightMode.toString()));
                        EventBusUtils.post(new OnShowToastEvent("title_restart_when_change_night_mode", CuteToast.INFO));
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> EventBusUtils.post(new OnRestartMainActivityEvent()), 2000);

                    } catch (Exception ex) {
                        Log.w(TAG, "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkBlockAds(Activity activity) {
        try {
            layoutBlockAds = activity.findViewById(R.id.layoutBlockAds);
            if (ConfigCacheService.getSettingEnableBlockAds()) {
                if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                    if(ConfigCacheService.getSettingEnableBlockAdsInReview()) {
                        layoutBlockAds.setVisibility(View.VISIBLE);
                    } else {
                        layoutBlockAds.setVisibility(View.GONE);
                    }
                } else {
                    layoutBlockAds.setVisibility(View.VISIBLE);
                }
            } else {
                // With no threshold key, Integer.MAX_VALUE keeps the comparison below false unless
                // the version code reaches that maximum, so the row stays hidden.
                Integer forceEnableBlockAdsFromVersionCode = Integer.MAX_VALUE;
                if(ConfigCacheService.hasSettingKey("SETTING_FORCE_ENABLE_BLOCK_ADS_VERSION_CODE")) {
                    // The setting is cast to String and parsed; a non-numeric value throws
                    // NumberFormatException, which the outer catch logs, leaving the row at its
                    // inflated visibility and without a click listener.
                    forceEnableBlockAdsFromVersionCode = Integer.parseInt((String) ConfigCacheService.getSettingValue("SETTING_FORCE_ENABLE_BLOCK_ADS_VERSION_CODE"));
                }

                if(AppUtils.getVersionCode() >= forceEnableBlockAdsFromVersionCode) {
                    if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                        if(ConfigCacheService.getSettingEnableBlockAdsInReview()) {
                            layoutBlockAds.setVisibility(View.VISIBLE);
                        } else {
                            layoutBlockAds.setVisibility(View.GONE);
                        }
                    } else {
                        layoutBlockAds.setVisibility(View.VISIBLE);
                    }
                } else {
                    layoutBlockAds.setVisibility(View.GONE);
                }
            }

            layoutBlockAds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    // The user is read from FirebaseAuth at tap time, not from the cached field,
                    // so signing in after this screen opened is honoured without rebuilding the
                    // row.
                    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (currentUser == null) {
                        try {
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                            Bundle bnd = new Bundle();
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtras(bnd);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                        }
                        // After the sign-in prompt the tap ends here, so SubscriptionPlanActivity
                        // is only opened for a signed-in user.
                        return;
                    }

                    try {
                        Bundle bnd = new Bundle();
                        Intent intent = new Intent(activity, SubscriptionPlanActivity.class);
                        intent.putExtras(bnd);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        return;
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkHomeSetting(Activity activity) {
        try {
            layoutHomeSetting = activity.findViewById(R.id.layoutHomeSetting);
            if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                layoutHomeSetting.setVisibility(View.GONE);
            } else {
                layoutHomeSetting.setVisibility(View.VISIBLE);
            }
            layoutHomeSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        Bundle bnd = new Bundle();
                        Intent intent = new Intent(activity, HomeSettingActivity.class);
                        intent.putExtras(bnd);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        return;
                    }
                }
            });

        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkPrivacySetting(Activity activity) {
        try {
            layoutPrivacySetting = activity.findViewById(R.id.layoutPrivacySetting);
            if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                layoutPrivacySetting.setVisibility(View.GONE);
            } else {
                layoutPrivacySetting.setVisibility(View.VISIBLE);
            }
            layoutPrivacySetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        Bundle bnd = new Bundle();
                        Intent intent = new Intent(activity, PrivacySettingActivity.class);
                        intent.putExtras(bnd);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        return;
                    }
                }
            });

        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkBackgroundSetting(Activity activity) {
        try {
            layoutBackgroundSetting = activity.findViewById(R.id.layoutBackgroundSetting);
            // This row has no visibility rule and is always wired.
            layoutBackgroundSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        Bundle bnd = new Bundle();
                        Intent intent = new Intent(activity, BackgroundSettingActivity.class);
                        intent.putExtras(bnd);
                        activity.startActivity(intent);
                        // Saved after the activity starts; HAS_READ_CUSTOM_HOME_HINT is the key
                        // showCustomHomeTooltip checks for existence, so opening background
                        // settings also ends the custom-home hint. If startActivity throws, the
                        // flag is not saved and an error toast is posted instead.
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        stateRepository.save(new RealmState("HAS_READ_CUSTOM_HOME_HINT", Boolean.TRUE.toString()));
                    } catch (Exception e) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        return;
                    }
                }
            });

        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkBackupRestore(Activity activity) {
        try {
            layoutBackupRestore = activity.findViewById(R.id.layoutBackupRestore);
            if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                layoutBackupRestore.setVisibility(View.GONE);
            } else {
                layoutBackupRestore.setVisibility(View.VISIBLE);
            }
            layoutBackupRestore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                    if(currentUser == null) {
                        try {
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                            Bundle bnd = new Bundle();
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtras(bnd);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                        }
                        return;
                    }
                    try {
                        Bundle bnd = new Bundle();
                        Intent intent = new Intent(activity, BackupActivity.class);
                        intent.putExtras(bnd);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        return;
                    }
                }
            });

        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkLanguage(Activity activity) {
        try {
            // Visibility depends only on DeviceUtils.isXiaomi; no config flag is read for this
            // row.
            layoutLanguage = activity.findViewById(R.id.layoutLanguage);

            if (DeviceUtils.isXiaomi()) {
                layoutLanguage.setVisibility(View.GONE);        //Ẩn setting language if xiaomi device <=> ko cho user đổi language
            } else {
                layoutLanguage.setVisibility(View.VISIBLE);
            }

            layoutLanguage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        Bundle bnd = new Bundle();
                        Intent intent = new Intent(activity, SettingLanguageActivity.class);
                        intent.putExtras(bnd);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        return;
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Also called from onResume, so the support button follows sign-in changes made on other
     * screens; calling setOnClickListener again replaces the earlier listener instead of adding a
     * second one.
     */
    private void checkSupport(Activity activity) {
        try {
            btnFbMessenger = activity.findViewById(R.id.btnFbMessenger);
            if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                btnFbMessenger.setVisibility(View.GONE);
            } else {
                // Sign-in here is read through UserService, not FirebaseAuth as in the other gated
                // rows.
                if (UserService.getInstance().getCurrentUser() == null) {
                    btnFbMessenger.setVisibility(View.GONE);
                } else {
                    btnFbMessenger.setVisibility(View.VISIBLE);
                }
            }

            btnFbMessenger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        // The support id is read at tap time. A missing key or a null value gives
                        // the error toast; a non-String value throws ClassCastException, and a
                        // device with nothing to handle the deep link throws
                        // ActivityNotFoundException, and both reach the catch below and show the
                        // same toast.
                        String supportFbMessengerId = null;
                        if(ConfigCacheService.hasSettingKey("SETTING_SUPPORT_FB_MESSENGER_ID")) {
                            supportFbMessengerId = (String) ConfigCacheService.getSettingValue("SETTING_SUPPORT_FB_MESSENGER_ID");
                        }
                        if (supportFbMessengerId == null) {
                            EventBusUtils.post(new OnShowToastEvent("title_setting_open_fb_messenger_error", CuteToast.ERROR));
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://messaging/" + supportFbMessengerId));
                        startActivity(intent);

                    } catch (Exception e) {
                        Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                        EventBusUtils.post(new OnShowToastEvent("title_setting_open_fb_messenger_error", CuteToast.ERROR));
                        return;
                    }
                }
            });

        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkTiktok(Activity activity) {
        try {
            btnTiktok = activity.findViewById(R.id.btnTiktok);
            if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                btnTiktok.setVisibility(View.GONE);
            } else {
                btnTiktok.setVisibility(View.VISIBLE);
            }

            btnTiktok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        // Same pattern as the support button: the id from config is appended to a
                        // fixed web address, and any failure, including no app to open it, ends in
                        // the same error toast.
                        String supportTiktokId = null;
                        if(ConfigCacheService.hasSettingKey("SETTING_SUPPORT_TIKTOK_ID")) {
                            supportTiktokId = (String) ConfigCacheService.getSettingValue("SETTING_SUPPORT_TIKTOK_ID");
                        }
                        if (supportTiktokId == null) {
                            EventBusUtils.post(new OnShowToastEvent("title_setting_open_tiktok_error", CuteToast.ERROR));
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tiktok.com/" + supportTiktokId));
                        startActivity(intent);

                    } catch (Exception e) {
                        Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                        EventBusUtils.post(new OnShowToastEvent("title_setting_open_tiktok_error", CuteToast.ERROR));
                        return;
                    }
                }
            });

        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkReview(Activity activity) {
        try {
            layoutReview = activity.findViewById(R.id.layoutReview);

            if (ConfigCacheService.getSettingEnableReview()) {
                layoutReview.setVisibility(View.VISIBLE);
            } else {
                layoutReview.setVisibility(View.GONE);
            }

            layoutReview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    SettingActivity.this.askRatings();
                }
            });

        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Uses the Play In-App Review API: requestReviewFlow fetches a ReviewInfo, then
     * launchReviewFlow shows the dialog. The start time is taken before the request, so the 2000
     * ms check covers both steps; for example, finishing at 900 ms opens the store page, while a
     * dialog the user spends 5 seconds on does not. A failed request shows a warning toast and
     * does not fall back to the store.
     */
    private void askRatings() {
        long start = System.currentTimeMillis();
        ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                // This listener runs whether the launch task succeeded or failed; only elapsed
                // time is checked, not the task result.
                flow.addOnCompleteListener(finalTask -> {
                    Log.i(TAG, "Review done!");
                    // A flow that finishes almost instantly likely showed no dialog, so open the store page instead
                    if (System.currentTimeMillis() - start < 2000) {
                        openChPlay();
                    }
                });
            } else {
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_open_chplay", CuteToast.WARN));
            }
        });
    }

    /**
     * Tries the web store listing first and falls back to the market scheme only on
     * ActivityNotFoundException; a failure of the fallback, or any other exception, is logged and
     * nothing is shown to the user.
     */
    private void openChPlay() {
        try {
            String appPackageName = activity.getPackageName();
            try {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + appPackageName)));
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            return;
        }
    }

    private void checkShare(Activity activity) {
        try {
            layoutShare = activity.findViewById(R.id.layoutShare);
            if (ConfigCacheService.getSettingEnableShare()) {
                layoutShare.setVisibility(View.VISIBLE);
            } else {
                layoutShare.setVisibility(View.GONE);
            }
            layoutShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        // The waiting dialog cannot be cancelled, so it stays up until the worker
                        // thread dismisses it in its finally block, whether sharing succeeded or
                        // not.
                        progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // The shared link is the links base string resource joined
                                    // with "/" and the enum constant name, so a base of "X" gives
                                    // "X/invite".
                                    Uri dynamicLinkUri = Uri.parse(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("cloudflare_links_uri") + "/" + PathEnum.invite.name());
                                    String shareSubject = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name");
                                    String shareTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name_description");
                                    Intent sendLinkIntent = new Intent();
                                    sendLinkIntent.setAction(Intent.ACTION_SEND);
                                    sendLinkIntent.setType("text/plain");
                                    sendLinkIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                                    // Share text layout: app name, blank line, app description,
                                    // blank line, link; the app name is also sent as the subject,
                                    // and the chooser uses a fixed title rather than a resource.
                                    String shareBody = shareSubject + "\n\n" + shareTitle + "\n\n" + dynamicLinkUri;
                                    sendLinkIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                    try {
                                        startActivity(Intent.createChooser(sendLinkIntent, "Chia sẻ"));
                                    } catch (ActivityNotFoundException e) {
                                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                                } finally {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                        thread.start();
                    } catch (Exception ex) {
                        // This catch only covers creating the dialog and starting the thread;
                        // failures inside the thread are logged there and no toast is shown.
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                        return;
                    }
                }
            });

        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkRequest(Activity activity) {
        try {
            layoutRequest = activity.findViewById(R.id.layoutRequest);
            // Visibility follows only the request flag; a tap uses the same sign-in gate as the
            // block ads row before opening RequestBookActivity.
            if (ConfigCacheService.getSettingEnableRequest()) {
                layoutRequest.setVisibility(View.VISIBLE);
            } else {
                layoutRequest.setVisibility(View.GONE);
            }
            layoutRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (currentUser == null) {
                        try {
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                            Bundle bnd = new Bundle();
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtras(bnd);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                        }
                        return;
                    }

                    try {
                        Bundle bnd = new Bundle();
                        Intent intent = new Intent(activity, RequestBookActivity.class);
                        intent.putExtras(bnd);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        return;
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkGuide(Activity activity) {
        try {
            layoutGuide = activity.findViewById(R.id.layoutGuide);
            if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                layoutGuide.setVisibility(View.GONE);
            } else {
                if (ConfigCacheService.getSettingEnableGuide()) {
                    layoutGuide.setVisibility(View.VISIBLE);
                } else {
                    layoutGuide.setVisibility(View.GONE);
                }
            }
            layoutGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        Bundle bnd = new Bundle();
                        Intent intent = new Intent(activity, HomeGuideActivity.class);
                        intent.putExtras(bnd);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        return;
                    }
                }
            });

        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkPrivacyPolicy(Activity activity) {
        try {
            layoutPolicy = activity.findViewById(R.id.layoutPolicy);
            if (ConfigCacheService.getSettingEnablePolicy() && StringUtils.isNotBlank(ConfigCacheService.getSettingEnablePolicyUrl())) {
                layoutPolicy.setVisibility(View.VISIBLE);
            } else {
                layoutPolicy.setVisibility(View.GONE);
            }
            layoutPolicy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        Bundle bnd = new Bundle();
                        // The URL is read again at tap time and passed to WebViewActivity under
                        // the "url" key, so a config refresh after the screen opened is picked up.
                        bnd.putString("url", ConfigCacheService.getSettingEnablePolicyUrl());
                        Intent intent = new Intent(activity, WebViewActivity.class);
                        intent.putExtras(bnd);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        return;
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkTermsOfUse(Activity activity) {
        try {
            layoutTermsOfUse = activity.findViewById(R.id.layoutTermsOfUse);
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())
            || !ConfigCacheService.getSettingEnableTermsOfUse()
            || StringUtils.isBlank(ConfigCacheService.getSettingTermsOfUseUrl())) {
                layoutTermsOfUse.setVisibility(View.GONE);
            } else {
                layoutTermsOfUse.setVisibility(View.VISIBLE);
            }
            layoutTermsOfUse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        Bundle bnd = new Bundle();
                        bnd.putString("url", ConfigCacheService.getSettingTermsOfUseUrl());
                        Intent intent = new Intent(activity, WebViewActivity.class);
                        intent.putExtras(bnd);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                        return;
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkCleanStorage(Activity activity) {
        try {
            layoutCleanStorage = activity.findViewById(R.id.layoutCleanStorage);
            // Same precedence as the guide row: the filter hides the row first, then the
            // clean-storage flag decides.
            if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                layoutCleanStorage.setVisibility(View.GONE);
            } else {
                if (ConfigCacheService.getSettingEnableCleanStorage()) {
                    layoutCleanStorage.setVisibility(View.VISIBLE);
                } else {
                    layoutCleanStorage.setVisibility(View.GONE);
                }
            }
            layoutCleanStorage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        Bundle bundle = new Bundle();
                        // SettingActivity.this.activity is the same object as the activity
                        // parameter, since onCreate passes the field to init.
                        Intent intent = new Intent(SettingActivity.this.activity, StorageActivity.class);
                        intent.putExtras(bundle);
                        SettingActivity.this.activity.startActivity(intent);
                    } catch (Exception e) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    //================================================================================
    // login
    //================================================================================
    private void checkLogin(Activity activity) {
        // Unlike the other row setups this has no try block, and it is the only place firebaseAuth
        // is assigned, which showLoginResult and onMessageEvent depend on.
        layoutDeleteAccount = activity.findViewById(R.id.layoutDeleteAccount);
        firebaseAuth = FirebaseAuth.getInstance();
        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        layoutDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                // The dialog is non-cancelable and tagged "deleteAccountDialog"; the actual
                // deletion is done in onMessageEvent when an OnConfirmDeleteUserEvent arrives.
                DeleteAccountDialog dialog = new DeleteAccountDialog(activity);
                dialog.setCancelable(false);
                dialog.show(((FragmentActivity) activity).getSupportFragmentManager(),"deleteAccountDialog");
            }
        });

        // Sets the initial visibility of the delete account row from the current sign-in state.
        showLoginResult();
    }

    // Called on the main thread when the account deletion is confirmed
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnConfirmDeleteUserEvent event){
        try {
            // The user is re-read at event time; if nobody is signed in the event is ignored with
            // no toast.
            currentUser = firebaseAuth.getCurrentUser();
            if (currentUser != null) {
                // The deletion runs on a new thread because Tasks.await blocks and throws
                // IllegalStateException when called on the main thread.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The uid is captured before deletion because currentUser is set to
                            // null afterwards, and it is still needed for
                            // OnDeleteCommentsByUserEvent.
                            String userUid = currentUser.getUid();

                            Task task = currentUser.delete();
                            Tasks.await(task);
                            currentUser = null;
                            // Events, the row refresh and the success toast are moved back to the
                            // UI thread, because showLoginResult changes view visibility.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EventBusUtils.post(new OnLogoutSuccessEvent());
                                    EventBusUtils.post(new OnDeleteCommentsByUserEvent(userUid));
                                    showLoginResult();

                                    EventBusUtils.post(new OnShowToastEvent("title_setting_delete_account_success", CuteToast.SAD));
                                }
                            });
                        } catch (Exception e) {
                            // Firebase wraps the task failure in ExecutionException, so the
                            // recent-login case is found by searching the message for the
                            // exception class name; only that case posts OnReLoginEvent, and every
                            // failure is logged.
                            if(e instanceof ExecutionException && e.getMessage().contains("com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException")) {
                                EventBusUtils.post(new OnReLoginEvent());
                            }
                            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                });

                thread.start();
            }

        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Refreshes the cached currentUser as well as the row, so later code reading the field sees
     * the same sign-in state that the row shows.
     */
    private void showLoginResult() {
        currentUser = firebaseAuth.getCurrentUser();
        if (currentUser != null) {
            layoutDeleteAccount.setVisibility(View.VISIBLE);
        } else {
            layoutDeleteAccount.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-run on every resume so returning from LoginActivity or an account change updates the
        // delete row and the support button.
        this.showLoginResult();
        this.checkSupport(activity);
        this.setBookCoverAlpha(0.15f);
        this.doOnChangeHomeCover();

        this.checkShowNewVersion();
    }

    private void checkShowOldVersionHint() {
        if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    try {
                        TextView txtAppVersion = root.findViewById(R.id.txtAppVersion);
                        if (UIUtils.isVisible(root, txtAppVersion)) {
                            checkOldVersion();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                    }
                }, 0);
            }
        }, 2000, 4000);
    }

    private void checkOldVersion() {
        try {
            // Nothing happens unless the running version is older than the configured newest one,
            // and the tooltip is built only when none is showing and the user has not tapped it
            // before.
            if(ConfigCacheService.isOldVersion(AppUtils.getVersion())) {
                Optional newestVersion = ConfigCacheService.getNewestVersion();

                View btnVersion = root.findViewById(R.id.txtAppVersion);
                if (UIUtils.isVisible(root, btnVersion)) {
                    if (oldVersionTooltip == null || !oldVersionTooltip.isShowing()) {
                        if (oldVersionTooltipDismiss) {
                            return;
                        }

                        // Resources are taken from the main activity instance when it exists and
                        // from the application context otherwise.
                        Context context = MainActivity.mainActivityInstance;
                        if (context == null) {
                            context = MyApplication.getAppContext();
                        }

                        int backgroundColor = context.getResources().getColor(R.color.colorSearchNewestVersion, null);
                        int textColor = context.getResources().getColor(R.color.colorTextPrimaryLight, null);
                        // The newest version fills the resource's format argument, or an empty
                        // string when the Optional is empty; a format of "Update to %s" with "2.0"
                        // reads "Update to 2.0".
                        String text = String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tooltip_old_version"), newestVersion.isPresent() ? newestVersion.get() : "");
                        oldVersionTooltip = new Tooltip.Builder(btnVersion)
                                .setText(text)
                                .setTextColor(textColor)
                                .setBackgroundColor(backgroundColor)
                                .setCornerRadius(16f)
                                .setPadding(14f)
                                .setCancelable(true)
                                .setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(Tooltip tooltip) {
                                        try {
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            // openChPlay is posted to the main looper, and the
                                            // finally block marks the tooltip as dismissed and
                                            // hides it even if posting fails.
                                            handler.postDelayed(() -> openChPlay(), 0);
                                        } catch (Exception e) {
                                            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                                        } finally {
                                            oldVersionTooltipDismiss = true;
                                            oldVersionTooltip.dismiss();
                                        }

                                    }
                                })
                                .show();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }

    }

    /**
     * Posts checkNewVersion 2000 ms later on the main looper and catches its exceptions there, so
     * a failure only logs.
     */
    private void checkShowNewVersion() {
        if(ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            try {
                checkNewVersion();
            } catch (Exception e) {
                Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
            }
        }, 2000);
    }

    private void checkNewVersion() {
        try {
            LinearLayout layoutNewVersion = root.findViewById(R.id.layoutNewVersion);

            // When the running version is not old, the banner is hidden and no listener is set, so
            // a banner shown on an earlier resume disappears once the app is up to date.
            if(!ConfigCacheService.isOldVersion(AppUtils.getVersion())) {
                layoutNewVersion.setVisibility(View.GONE);
                return;
            }

            Optional newestVersion = ConfigCacheService.getNewestVersion();
            layoutNewVersion.setVisibility(View.VISIBLE);
            TextView txtNewVersion = root.findViewById(R.id.txtNewVersion);
            // Same formatting rule as the tooltip: the newest version, or "" when the Optional is
            // empty, fills the install-new-version resource string.
            txtNewVersion.setText(String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tooltip_install_new_version_"), newestVersion.isPresent() ? newestVersion.get() : ""));

            // Set again on each check, which replaces the previous listener; a tap opens the store
            // listing through openChPlay.
            layoutNewVersion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> openChPlay(), 0);
                    } catch (Exception e) {
                        Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });

        } catch (Exception e) {
            Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkShowCustomHomeHint() {
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    try {
                        LinearLayout homeSettingBtn = root.findViewById(R.id.layoutHomeSetting);
                        if (UIUtils.isVisible(root, homeSettingBtn)) {
                            showCustomHomeTooltip();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                    }
                }, 0);
            }
        }, 2000, 1000);
    }

    private void showCustomHomeTooltip() {
        // Builds a tooltip only when none is showing and it has not been tapped in this process;
        // the stored state checks below then decide whether it appears at all.
        if (customHomeTooltip == null || !customHomeTooltip.isShowing()) {
            if (customHomeTooltipDismiss){
                return;
            }

            View homeSettingBtn = root.findViewById(R.id.layoutHomeSetting);

            Context context = MainActivity.mainActivityInstance;
            if (context == null) {
                context = MyApplication.getAppContext();
            }

            int backgroundColor = context.getResources().getColor(R.color.colorSearchTooltip, null);
            int textColor = context.getResources().getColor(R.color.colorTextPrimaryLight, null);
            String text = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_home_setting_hint_tooltip");

            final StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            // The first-seen time is stored once, before the HAS_READ check, so the display window
            // starts the first time this point is reached, even if the hint is never shown.
            if(!stateRepository.isExists("READ_CUSTOM_HOME_HINT_FIRST_TIME")) {
                stateRepository.save(new RealmState("READ_CUSTOM_HOME_HINT_FIRST_TIME", String.valueOf(System.currentTimeMillis())));
            }

            // Existence alone counts: either tapping this tooltip or opening background settings
            // writes this key and stops the hint for good.
            if(stateRepository.isExists("HAS_READ_CUSTOM_HOME_HINT")) {
                return;
            }

            long now = System.currentTimeMillis();
            // The key was just ensured above, so this normally parses the stored millisecond time;
            // a non-numeric value throws NumberFormatException, caught by the timer callback that
            // called this method.
            long firstSeen = stateRepository.isExists("READ_CUSTOM_HOME_HINT_FIRST_TIME") ? Long.parseLong(stateRepository.getValueById("READ_CUSTOM_HOME_HINT_FIRST_TIME")) : now;
            long distance = now - firstSeen;

            // The distance is in milliseconds and is compared against ONE_DAY times
            // READ_CUSTOM_HOME_HINT_MAX_DAYS; with a window of 3 days, a first-seen time 4 days
            // ago exceeds it and the hint stays hidden, while 2 days ago still shows it.
            if(distance > Const.ONE_DAY * Const.READ_CUSTOM_HOME_HINT_MAX_DAYS) {
                return;
            }

            customHomeTooltip = new Tooltip.Builder(homeSettingBtn)
                    .setText(text)
                    .setTextColor(textColor)
                    .setBackgroundColor(backgroundColor)
                    .setCornerRadius(16f)
                    .setPadding(14f)
                    .setCancelable(true)
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(Tooltip tooltip) {
                            try {
                                stateRepository.save(new RealmState("HAS_READ_CUSTOM_HOME_HINT", Boolean.TRUE.toString()));       //Đánh dấu là đã hiển thị custom home hint
                            } catch (Exception e) {
                                Log.w(TAG, "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Set in finally so the hint stops for this process even when
                                // saving the read flag fails; only a successful save stops it
                                // after a restart.
                                customHomeTooltipDismiss = true;
                                customHomeTooltip.dismiss();
                            }
                        }
                    })
                    .show();
        }
    }

}
