/*
 * Boots process-wide services when the application process starts, then acts as the central
 * EventBus subscriber that turns app-wide events into local state changes, remote pushes and UI
 * actions. onCreate stores the instance and the application context in static fields, which every
 * handler later reads through getAppContext, and spreads further setup over the main looper
 * between 100 ms and 10 s. Handlers are delivered on the main thread; most move blocking work to a
 * new Thread and log any exception rather than rethrow it. Many handlers post follow-up events
 * that another handler in this class consumes, for example purchase save then acknowledge, or
 * backup upload then save then success or failure.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.bumptech.glide.Glide;
import com.nortazo.orange.fileserver.AudioWebServer;
import com.nortazo.orange.flutter.FlutterEngineService;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.CommentType;
import com.nortazo.orange.model.ErrorLog;
import com.nortazo.orange.model.FileExt;
import com.nortazo.orange.model.MessageUtils;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.RealmAcknowledgePurchase;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.RealmSuggestionBook;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.Review;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserBackup;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.model.UserRestore;
import com.nortazo.orange.model.UserToken;
import com.nortazo.orange.model.ads.FullscreenAdsEnum;
import com.nortazo.orange.model.event.OnAddBlockedUserEvent;
import com.nortazo.orange.model.event.OnAddBookmarkCommentEvent;
import com.nortazo.orange.model.event.OnAddBookmarkCommentLogEvent;
import com.nortazo.orange.model.event.OnAddChildCommentStarEvent;
import com.nortazo.orange.model.event.OnAddCommentStarEvent;
import com.nortazo.orange.model.event.OnAddFavouriteBookEvent;
import com.nortazo.orange.model.event.OnAddFavouriteCollectionLogEvent;
import com.nortazo.orange.model.event.OnAddFavouriteCommentEvent;
import com.nortazo.orange.model.event.OnAddFavouriteCommentLogEvent;
import com.nortazo.orange.model.event.OnAddFcmTokenEvent;
import com.nortazo.orange.model.event.OnAddReplyCommentLogEvent;
import com.nortazo.orange.model.event.OnAskShowRewardAdsEvent;
import com.nortazo.orange.model.event.OnBackupFailedEvent;
import com.nortazo.orange.model.event.OnBackupShowNotificationEvent;
import com.nortazo.orange.model.event.OnBackupSuccessfulEvent;
import com.nortazo.orange.model.event.OnBillingPurchaseErrorEvent;
import com.nortazo.orange.model.event.OnBillingResultErrorEvent;
import com.nortazo.orange.model.event.OnCancelBackupScheduleEvent;
import com.nortazo.orange.model.event.OnCancelDownloadFileEvent;
import com.nortazo.orange.model.event.OnChangeFavouriteBookReadingStatusEvent;
import com.nortazo.orange.model.event.OnCleanAllCommunityEvent;
import com.nortazo.orange.model.event.OnCleanMyselfCommunityEvent;
import com.nortazo.orange.model.event.OnClearNotificationCacheEvent;
import com.nortazo.orange.model.event.OnCreateBackupScheduleEvent;
import com.nortazo.orange.model.event.OnCreatedCollectionEvent;
import com.nortazo.orange.model.event.OnDeleteBlockedUserEvent;
import com.nortazo.orange.model.event.OnDeleteBookDownloadingFileEvent;
import com.nortazo.orange.model.event.OnDeleteBookFavouriteEvent;
import com.nortazo.orange.model.event.OnDeleteBookmarkCommentEvent;
import com.nortazo.orange.model.event.OnDeleteCommentEvent;
import com.nortazo.orange.model.event.OnDeleteCommentsByUserEvent;
import com.nortazo.orange.model.event.OnDeleteErrorReportEvent;
import com.nortazo.orange.model.event.OnDeleteFavouriteCommentEvent;
import com.nortazo.orange.model.event.OnDeleteFilesEvent;
import com.nortazo.orange.model.event.OnDeleteHasReadingBookEvent;
import com.nortazo.orange.model.event.OnDeleteOneReadBookEvent;
import com.nortazo.orange.model.event.OnDeleteOneReadBookWithDataEvent;
import com.nortazo.orange.model.event.OnDeletedCollectionEvent;
import com.nortazo.orange.model.event.OnDetectLowMemoryEvent;
import com.nortazo.orange.model.event.OnDoAcknowledgePurchaseEvent;
import com.nortazo.orange.model.event.OnDoRestoreEvent;
import com.nortazo.orange.model.event.OnDownloadingFileShowNotificationEvent;
import com.nortazo.orange.model.event.OnExitAppEvent;
import com.nortazo.orange.model.event.OnFetchAndUpdateLastReadBookEvent;
import com.nortazo.orange.model.event.OnFetchRecentBookEvent;
import com.nortazo.orange.model.event.OnFinishSaveReadingProgressRealtimeEvent;
import com.nortazo.orange.model.event.OnIncreaseCountOfOpenedBookOfflineModeEvent;
import com.nortazo.orange.model.event.OnInitSaveReadingProgressRealtimeEvent;
import com.nortazo.orange.model.event.OnInitSubscriptionProductsEvent;
import com.nortazo.orange.model.event.OnLoginSuccessEvent;
import com.nortazo.orange.model.event.OnLogoutSuccessEvent;
import com.nortazo.orange.model.event.OnNewCommentEvent;
import com.nortazo.orange.model.event.OnNewDownloadingFileEvent;
import com.nortazo.orange.model.event.OnNewErrorReportEvent;
import com.nortazo.orange.model.event.OnNewRealtimeCommentEvent;
import com.nortazo.orange.model.event.OnNewSignInEmailEvent;
import com.nortazo.orange.model.event.OnNextDownloadingFileEvent;
import com.nortazo.orange.model.event.OnOpenBookFailedEvent;
import com.nortazo.orange.model.event.OnOpenNotificationEvent;
import com.nortazo.orange.model.event.OnOpenQuoteEvent;
import com.nortazo.orange.model.event.OnPurchasesUpdatedEvent;
import com.nortazo.orange.model.event.OnPushUpdateUserDeviceEvent;
import com.nortazo.orange.model.event.OnQueryPurchaseStateEvent;
import com.nortazo.orange.model.event.OnReceiveDataNotificationEvent;
import com.nortazo.orange.model.event.OnReloadBillingServiceEvent;
import com.nortazo.orange.model.event.OnRequestLoginGoogleDriveSilentEvent;
import com.nortazo.orange.model.event.OnRestartMainActivityEvent;
import com.nortazo.orange.model.event.OnRestartR23HelperEvent;
import com.nortazo.orange.model.event.OnRestartR23ServerEvent;
import com.nortazo.orange.model.event.OnRestoreFailedEvent;
import com.nortazo.orange.model.event.OnRestoreSuccessfulEvent;
import com.nortazo.orange.model.event.OnSaveAcknowledgePurchaseEvent;
import com.nortazo.orange.model.event.OnSaveErrorLogEvent;
import com.nortazo.orange.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.orange.model.event.OnSaveFavouriteSubjectEvent;
import com.nortazo.orange.model.event.OnSaveFcmTokenEvent;
import com.nortazo.orange.model.event.OnSaveLastAdsShowingTimeEvent;
import com.nortazo.orange.model.event.OnSavePurchaseHistoryEvent;
import com.nortazo.orange.model.event.OnSaveSuggestionBookEvent;
import com.nortazo.orange.model.event.OnSaveUserBackupEvent;
import com.nortazo.orange.model.event.OnSaveUserRestoreEvent;
import com.nortazo.orange.model.event.OnShowInterstitialAdsEvent;
import com.nortazo.orange.model.event.OnShowRewardAdsDoneEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnSubscriptionPlanRequiredEvent;
import com.nortazo.orange.model.event.OnSyncBlockedlistStatusRealtimeEvent;
import com.nortazo.orange.model.event.OnSyncBookshelfStatusRealtimeEvent;
import com.nortazo.orange.model.event.OnSyncFavouriteCollectionStatusRealtimeEvent;
import com.nortazo.orange.model.event.OnSyncFavouriteQuotationStatusRealtimeEvent;
import com.nortazo.orange.model.event.OnSyncMyCollectionStatusRealtimeEvent;
import com.nortazo.orange.model.event.OnSyncMyCommentBookmarkStatusRealtimeEvent;
import com.nortazo.orange.model.event.OnSyncMyCommentStatusRealtimeEvent;
import com.nortazo.orange.model.event.OnSyncMyUserdetailStatusRealtimeEvent;
import com.nortazo.orange.model.event.OnTranslateEvent;
import com.nortazo.orange.model.event.OnUpdateActivityLogToReadEvent;
import com.nortazo.orange.model.event.OnUpdateCollectionEvent;
import com.nortazo.orange.model.event.OnUpdateCommentCountEvent;
import com.nortazo.orange.model.event.OnUpdateCommentEvent;
import com.nortazo.orange.model.event.OnUpdateDownloadSizeEvent;
import com.nortazo.orange.model.event.OnUpdateLastReadBookDataEvent;
import com.nortazo.orange.model.event.OnUpdateNotificationStatusEvent;
import com.nortazo.orange.model.event.OnUpdateNotificationStatusReadAllEvent;
import com.nortazo.orange.model.event.OnUpdateNotificationStatusReadAllForSystemEvent;
import com.nortazo.orange.model.event.OnUpdateQuoteEvent;
import com.nortazo.orange.model.event.OnUpdateRemoteConfigEvent;
import com.nortazo.orange.model.event.OnUpdateReviewEvent;
import com.nortazo.orange.model.event.OnUploadUserBackupEvent;
import com.nortazo.orange.model.event.realmtime.OnDeleteAllRealtimeReadingProgressEvent;
import com.nortazo.orange.model.event.realmtime.OnDeleteRealtimeReadingProgressEvent;
import com.nortazo.orange.model.fcm.FcmTopic;
import com.nortazo.orange.model.realtime.ActivityLog;
import com.nortazo.orange.model.realtime.ActivityLogType;
import com.nortazo.orange.model.realtime.NotificationStatus;
import com.nortazo.orange.model.realtime.NotificationStatusTypeEnum;
import com.nortazo.orange.model.realtime.Platform;
import com.nortazo.orange.model.realtime.ReadingProgress;
import com.nortazo.orange.model.realtime.UserDevice;
import com.nortazo.orange.model.realtime.UserdataStatus;
import com.nortazo.orange.model.realtime.UserdataStatusActionEnum;
import com.nortazo.orange.model.subscriptionplan.AcknowledgePurchaseLocalState;
import com.nortazo.orange.r23.R23Helper;
import com.nortazo.orange.r23.R23ServerHolder;
import com.nortazo.orange.receiver.network.NetworkChangeReceiver;
import com.nortazo.orange.repository.AcknowledgePurchaseRepository;
import com.nortazo.orange.repository.DownloadingFileRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.repository.SuggestionBookRepository;
import com.nortazo.orange.service.BillingService;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.DownloadFileWorker;
import com.nortazo.orange.service.DownloadFileWorkerService;
import com.nortazo.orange.service.FavouriteCategoryService;
import com.nortazo.orange.service.FavouriteSubjectService;
import com.nortazo.orange.service.HomeSettingService;
import com.nortazo.orange.service.IFirebaseRealtimeService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.LangService;
import com.nortazo.orange.service.MyFirebaseDataBackgroundHandler;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.NotificationStatusService;
import com.nortazo.orange.service.OpenBookService;
import com.nortazo.orange.service.PortfolioService;
import com.nortazo.orange.service.RealtimeNotificationStatusListenerService;
import com.nortazo.orange.service.RealtimeReadingProgressListenerService;
import com.nortazo.orange.service.RealtimeServiceFactory;
import com.nortazo.orange.service.RealtimeUserdataStatusListenerService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.ThemeService;
import com.nortazo.orange.service.UserBlockListService;
import com.nortazo.orange.service.UserCacheService;
import com.nortazo.orange.service.UserProfileService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.backup.BackupActivity;
import com.nortazo.orange.ui.activity.backup.BackupWorker;
import com.nortazo.orange.ui.activity.backup.BackupWorkerService;
import com.nortazo.orange.ui.activity.backup.DriveServiceHelper;
import com.nortazo.orange.ui.activity.bookdetail.comment.QuoteDialog;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.home.all.AllFragment;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppToast;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.DeviceInfoUtils;
import com.nortazo.orange.utils.DeviceUtils;
import com.nortazo.orange.utils.FileCacheUtils;
import com.nortazo.orange.utils.FilenameUtils;
import com.nortazo.orange.utils.FullscreenAdsUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.RewardAdsProgressDialogUtils;
import com.nortazo.orange.utils.ZipManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.readium.r2.testapp.bookshelf.BookUtils;
import org.readium.r2.testapp.domain.OnCreateQuoteR23Event;

public class MyApplication extends Application {

    /**
     * Set at the start of onCreate; setupWebView reads it, so that method must not run before the
     * application is created.
     */
    public static MyApplication myApplicationInstance;
    /**
     * Kept static so unregisterReceiver removes the same receiver instance that registerReceiver
     * added.
     */
    private static NetworkChangeReceiver networkChangeReceiver;

    /**
     * The application context captured in onCreate; it is null until then, so code calling
     * getAppContext earlier gets null.
     */
    private static Context myContext;

    /**
     * Created in the constructor, started on port 5000 in onCreate and stopped in onTerminate.
     */
    private AudioWebServer androidWebServer;
    private static final Random adsRandom = new Random();

    /**
     * Returns the context saved in onCreate; handlers and delayed tasks go through this instead of
     * holding their own context.
     */
    public static Context getAppContext() {
        return MyApplication.myContext;
    }

    /**
     * Only builds the server object; nothing listens until onCreate calls start.
     */
    public MyApplication() {
        androidWebServer = new AudioWebServer();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The activity tracker is initialized first so it observes every activity, including the
        // first one; the reading-progress handler later asks it for the current activity.
        MyActivityTracker.init(this);
        // The static instance and context are assigned before any service starts, because services
        // and delayed tasks below read them through getAppContext or myApplicationInstance.
        MyApplication.myApplicationInstance = this;
        MyApplication.myContext = getApplicationContext();
        // Theme, home settings and language are set up synchronously, before any activity is
        // created.
        ThemeService.getInstance().initNightMode(MyApplication.myContext);
        HomeSettingService.getInstance().init(MyApplication.myContext);
        LangService.getInstance().initLang(MyApplication.myContext);

        //init google ads
        initAds();
        // Firebase is initialized here, before the R23 server and the event bus registration; the
        // token request inside it runs 2000 ms later.
        initFirebaseFcm();

        // Starts the R23 server holder with the application; onTerminate calls its counterpart.
        R23ServerHolder.getInstance().onCreate(this);

        // Registration has to happen before the delayed tasks below post their events, for example
        // the silent Drive sign-in request at 7 s, or no subscriber in this class would receive
        // them.
        EventBusUtils.register(this);
        registerReceiver();

        // The audio server listens on port 5000; if it fails to start, the exception is logged and
        // startup continues without it.
        try {
            androidWebServer.start(5000);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }

        //delay init
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Runs 100 ms after onCreate posts it. The whole delayed schedule on the main looper
            // is: 100 ms block list and portfolio, 500 ms download worker init, 1000 ms billing,
            // 2000 ms pending download cancel and FCM token, 5000 ms Flutter engine, 7000 ms
            // silent Drive sign-in, and 10000 ms the dev-mode check and local purchase
            // acknowledgement.
            UserBlockListService.getInstance().init();
            PortfolioService.getInstance().init();
        }, 100);

        // Billing starts one second after launch; the login and logout handlers later reinitialize
        // it through OnReloadBillingServiceEvent.
        new Handler(Looper.getMainLooper()).postDelayed(() -> BillingService.getInstance().init(MyApplication.getAppContext()), 1000);

        // The download worker service is initialized at 500 ms so that cancelPendingTask, queued
        // for 2000 ms, finds it ready; swapping the two delays would cancel before init.
        new Handler(Looper.getMainLooper()).postDelayed(() -> DownloadFileWorkerService.getInstance().init(MyApplication.getAppContext()), 500);
        new Handler(Looper.getMainLooper()).postDelayed(() -> DownloadFileWorkerService.getInstance().cancelPendingTask(), 2000);

        // The Flutter engine is started last among the services, 5 s after launch, with the stored
        // application context.
        new Handler(Looper.getMainLooper()).postDelayed(() -> FlutterEngineService.getInstance().init(MyApplication.myContext), 5000L);

        // The silent sign-in request is handled by this class, which runs it on a background
        // thread. The two 10 s tasks after it check developer settings and retry purchase
        // acknowledgements left waiting.
        new Handler(Looper.getMainLooper()).postDelayed(() -> EventBusUtils.post(new OnRequestLoginGoogleDriveSilentEvent()), 7000L);

        //check and exit when dev mode
        new Handler(Looper.getMainLooper()).postDelayed(() -> MyApplication.this.checkDevMode(), 10000L);

        //try ack purchase on local
        new Handler(Looper.getMainLooper()).postDelayed(() -> MyApplication.this.checkAndAckLocalPurchase(), 10000L);

        // Writes the ads-on-resume lock and its timestamp on a background thread each time the
        // process starts; onTerminate removes them.
        this.createLockShowAdsWhenResume();

        //prepare audio intro
        FileCacheUtils.prepareAudioIntro(MyApplication.getAppContext());
        MyApplication.this.turnOffStrictMode();
    }

    /**
     * Posting to a handler lets onCreate return before the Mobile Ads SDK is initialized; the
     * Handler binds to the main looper because onCreate runs there. The WebView data directory is
     * configured first, since that must happen before any WebView is used in this process.
     */
    private void initAds() {
        new Handler().post(() -> {
            try {
                MyApplication.setupWebView();
                // Initialize the Google Mobile Ads SDK on the main thread.
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    // The initialization result is ignored; nothing in this class waits on this
                    // callback.
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * On API 28 and later, a process whose name differs from the package name, such as a secondary
     * process named after the package with a colon suffix, gets its own WebView data directory
     * suffix, because the platform does not let two processes share one directory. The main
     * process keeps the default directory. Any exception, including a null myApplicationInstance,
     * is logged and ignored.
     */
    public static void setupWebView() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Application.getProcessName is a static method that only exists from API 28,
                // which is why it sits inside the version check.
                String processName = getProcessName();
                String myPackageName = MyApplication.myApplicationInstance.getPackageName();
                if (!myPackageName.equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Undoes onCreate: R23 server, event bus, receiver, web server and ads lock. Android does not
     * call onTerminate when it kills a process on a real device, so this cleanup cannot be counted
     * on there.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        R23ServerHolder.getInstance().onTerminate();

        // After unregistering, events posted by still-running background threads no longer reach
        // these handlers.
        EventBusUtils.unregister(this);
        unregisterReceiver();

        //stop web server
        try {
            androidWebServer.stop();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }

        this.clearLockShowAdsWhenResume();
    }

    /**
     * Frees Glide's in-memory image cache when the system reports low memory; disk caches are
     * untouched.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            Glide.get(this).clearMemory();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Passes the trim level straight to Glide, which decides how much of its memory cache to
     * release for that level.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            Glide.get(this).trimMemory(level);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Listens at runtime for Wi-Fi state and connectivity broadcasts. The receiver is stored in
     * the static field before registration, so if registering throws, the field is still set and
     * the later unregister call just logs the resulting exception.
     */
    private void registerReceiver() {
        try {
            MyApplication.networkChangeReceiver = new NetworkChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
            intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            this.registerReceiver(MyApplication.networkChangeReceiver, intentFilter);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The null check covers a process where registerReceiver never got as far as creating the
     * receiver.
     */
    private void unregisterReceiver() {
        try {
            if (MyApplication.networkChangeReceiver != null) {
                this.unregisterReceiver(MyApplication.networkChangeReceiver);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Initializes Firebase synchronously, then after 2000 ms requests the FCM token and subscribes
     * to the shared topic. Failures in either phase are logged and do not stop startup.
     */
    private void initFirebaseFcm() {
        try {
            FirebaseApp.initializeApp(this);

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    // Get token
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    // On failure no event is posted, so any token stored under
                                    // LAST_FCM_TOKEN by an earlier run stays in place.
                                    if (!task.isSuccessful()) {
                                        Log.w("ORANGE", "Fetching FCM registration token failed", task.getException());
                                        return;
                                    }

                                    // Get new FCM registration token
                                    String token = task.getResult();
                                    // Handled in this class, which stores the token under
                                    // LAST_FCM_TOKEN; OnAddFcmTokenEvent falls back to that stored
                                    // value when it is given a blank token.
                                    EventBusUtils.post(new OnSaveFcmTokenEvent(token));
                                    Log.d("ORANGE", "FCM TOKEN received");
                                }
                            });

                    // Subscribe to topic
                    FirebaseMessaging.getInstance().subscribeToTopic(FcmTopic.all.name());
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }, 2000);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Exits only when the remote config flag is on and developer settings are enabled on the
     * device. The user first sees a toast, and OnExitAppEvent ends the process 8 s later, about 18
     * s after launch.
     */
    private void checkDevMode() {
        try {
            if (ConfigCacheService.getSettingEnableVerifyDevMode() && DeviceUtils.isDevelopmentSettingsEnabled(MyApplication.getAppContext())) {
                EventBusUtils.post(new OnShowToastEvent("title_exit_when_dev_mode", CuteToast.ERROR));
                new Handler(Looper.getMainLooper()).postDelayed(() -> EventBusUtils.post(new OnExitAppEvent()), 8000L);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * A new FavouriteCategoryService is built for each event, so no service state carries over
     * between saves.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveFavouriteCategoryEvent event) {
        FavouriteCategoryService favouriteCategoryService = new FavouriteCategoryService();
        favouriteCategoryService.saveFavouriteCategory(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveFavouriteSubjectEvent event) {
        FavouriteSubjectService favouriteSubjectService = new FavouriteSubjectService();
        favouriteSubjectService.saveFavouriteSubject(event);
    }

    /**
     * Removes the cached file of a book that failed to open so the next attempt downloads it
     * again; a blank or null path is skipped. openBookQuote posts this only for books that are not
     * offline.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenBookFailedEvent event) {
        if (StringUtils.isNotBlank(event.getFilePath())) {
            FileCacheUtils.deleteFile(event.getFilePath());
        }
    }

    /**
     * Deletes each listed path in order; a null or empty list does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteFilesEvent event) {
        if (!CollectionUtils.isEmpty(event.getFilePaths())) {
            for (String path : event.getFilePaths()) {
                FileCacheUtils.deleteFile(path);
            }
        }
    }

    /**
     * Removes the top and recent related-data caches for user collections and the private
     * collection count. The enum is appended in its string form, so the keys start with
     * LAST_DATA_RELATED_TOP_ or LAST_DATA_RELATED_RECENT_ followed by that form.
     */
    private void deleteUserCollectionCache() {
        try {
            StateRepository stateRepository = new StateRepository(this.getApplicationContext());
            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_TOP_" + RelatedTypeEnum.USER_COLLECTION);
            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_RECENT_" + RelatedTypeEnum.USER_COLLECTION);
            stateRepository.deleteBeginsWith("LAST_DATA_USER_COLLECTION_COUNT_PRIVATE");
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Clears every cached chart entry whose key starts with LAST_DATA_RELATED_top_day_, so the
     * next chart load fetches again.
     */
    private void deleteChartCache() {
        try {
            StateRepository stateRepository = new StateRepository(this.getApplicationContext());
            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_top_day_");
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Create, update and delete of a collection all take the same two steps: drop the local
     * collection caches, then publish a MY_COLLECTION userdata status so the change is recorded
     * for the signed-in user's other devices.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateCollectionEvent event) {
        this.deleteUserCollectionCache();
        EventBusUtils.post(new OnSyncMyCollectionStatusRealtimeEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCreatedCollectionEvent event) {
        this.deleteUserCollectionCache();
        EventBusUtils.post(new OnSyncMyCollectionStatusRealtimeEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeletedCollectionEvent event) {
        this.deleteUserCollectionCache();
        EventBusUtils.post(new OnSyncMyCollectionStatusRealtimeEvent());
    }

    /**
     * Marks the book as favourited with a HAD_FAVOURITE_BOOK_<id> flag set to "true", which the
     * favourite-delete handler removes again. It then drops the chart cache and the user favourite
     * caches and publishes a BOOKSHELF status change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddFavouriteBookEvent event) {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String hasFavouriteKey = "HAD_FAVOURITE_BOOK_" + event.getBookId();
            stateRepository.save(new RealmState(hasFavouriteKey, Boolean.TRUE.toString()));
            //delete chart cache
            this.deleteChartCache();
            // The logout cache clear is reused here because it deletes the
            // LAST_DATA_USER_FAVOURITE prefixes, so favourite lists reload with the new book.
            this.clearUserCacheDataAfterLogout();
            EventBusUtils.post(new OnSyncBookshelfStatusRealtimeEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Records the suggested book id and drops the cached suggestion list so it is built again on
     * next display; the cache clear is given the main activity as its context.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveSuggestionBookEvent event) {
        try {
            SuggestionBookRepository suggestionBookRepository = new SuggestionBookRepository(MyApplication.getAppContext().getApplicationContext());
            suggestionBookRepository.save(new RealmSuggestionBook(event.getBookId()));
            BookCacheService.getInstance().clearCacheData(MainActivity.mainActivityInstance, "LAST_DATA_SUGGESTION");
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Keeps a most-recent-first list of read books under LAST_DATA_READING_BOOK and stores the
     * latest book id separately. The book is removed if present, matched by equals, and reinserted
     * at index 0, then the list is cut to Const.PAGE_SIZE_20 entries. Example: cache [A, B, C]
     * with event B becomes [B, A, C]; with N equal to that constant, a list that reaches N + 1
     * entries loses its last, oldest book.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateLastReadBookDataEvent event) {
        try {
            //save last read
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            stateRepository.save(new RealmState("LAST_DATA_READING_BOOK_ID", event.getBook().getId()));

            Page<Book> page = BookCacheService.getInstance().loadCacheData(MyApplication.getAppContext(),
                    "LAST_DATA_READING_BOOK",
                    new TypeToken<List<Book>>() {
                    });
            // A missing cache yields an empty list, so the first book read produces a one-element
            // list.
            List<Book> books = page == null ? new ArrayList<>() : page.getRows();
            if (books.contains(event.getBook())) {
                books.remove(event.getBook());
            }
            books.add(0, event.getBook());
            // subList returns a view of the first entries; the save below serializes that view, so
            // the dropped tail is not stored.
            books = books.size() > Const.PAGE_SIZE_20 ? books.subList(0, Const.PAGE_SIZE_20) : books;

            BookCacheService.getInstance().saveCacheData(MyApplication.getAppContext(), "LAST_DATA_READING_BOOK", books);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Removes a book from the recently-read list by id and resets
     * AllFragment.lastTimeContinuousReading to 0. When nothing remains, the cache key is cleared
     * instead of an empty list being stored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteOneReadBookEvent event) {
        try {
            AllFragment.lastTimeContinuousReading = 0;

            Page<Book> page = BookCacheService.getInstance().loadCacheData(MyApplication.getAppContext(),
                    "LAST_DATA_READING_BOOK",
                    new TypeToken<List<Book>>() {
                    });
            List<Book> books = page == null ? new ArrayList<>() : page.getRows();
            // Matching by id removes every entry with that id, even when the list holds
            // duplicates.
            books.removeIf(book -> book.getId().equals(event.getBookId()));

            if (CollectionUtils.isEmpty(books)) {
                BookCacheService.getInstance().clearCacheData(MyApplication.getAppContext(), "LAST_DATA_READING_BOOK");
            } else {
                //save data to cache
                BookCacheService.getInstance().saveCacheData(MyApplication.getAppContext(), "LAST_DATA_READING_BOOK", books);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Removes the given book, matched by equals rather than by id, and saves only if it was in the
     * list. A list emptied this way is saved as empty, not cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteOneReadBookWithDataEvent event) {
        try {
            Page<Book> page = BookCacheService.getInstance().loadCacheData(MyApplication.getAppContext(),
                    "LAST_DATA_READING_BOOK",
                    new TypeToken<List<Book>>() {
                    });
            List<Book> books = page == null ? new ArrayList<>() : page.getRows();
            if (books.contains(event.getBook())) {
                books.remove(event.getBook());
                //save data to cache
                BookCacheService.getInstance().saveCacheData(MyApplication.getAppContext(), "LAST_DATA_READING_BOOK", books);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Each opened notification gets its own LAST_NOTIFICATION_READ_FLAG_<id> flag set to "true".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenNotificationEvent event) {
        try {
            //save last read
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            stateRepository.save(new RealmState("LAST_NOTIFICATION_READ_FLAG_" + event.getNotification().getId(), Boolean.TRUE.toString()));
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the cache key from the notification type: type SYSTEM gives
     * LAST_NOTIFICATION_DATA_SYSTEM, while a null type gives LAST_NOTIFICATION_DATA_ with a
     * trailing underscore, which every typed key begins with.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnClearNotificationCacheEvent event) {
        try {
            String prefix = "LAST_NOTIFICATION_DATA";
            if (event.getType() != null) {
                prefix += "_" + event.getType().name();
            } else {
                prefix += "_";
            }
            BookCacheService.getInstance().clearCacheData(MainActivity.mainActivityInstance, prefix);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Re-creates the R23 helper against the main activity; openBookQuote posts this when opening a
     * book fails with code 2.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRestartR23HelperEvent event) {
        try {
            R23Helper.getInstance().onCreate(MainActivity.mainActivityInstance);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Runs off the main thread because both remote deletes block. Comments are deleted before
     * reviews inside one try block, so if the comment delete throws, that user's reviews are left
     * in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteCommentsByUserEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    newsSearchService.deleteCommentsByUser(event.getUserId());
                    newsSearchService.deleteReviewsByUser(event.getUserId());
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Although this method already runs on the main thread, the dialog is posted again to the main
     * looper, so it is shown after the current event dispatch finishes. The event's activity must
     * be a FragmentActivity; otherwise the cast throws, the exception is logged and no dialog
     * appears.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAskShowRewardAdsEvent event) {
        try {
            //show ads dialog
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The ads type, book id and chapter configure the bottom dialog; extras
                        // and meta are carried through so OnShowRewardAdsDoneEvent can later open
                        // a quote.
                        RewardAdsBottomDialog rewardAdsBottomDialog = new RewardAdsBottomDialog(event.getActivity(),
                                event.getAdsType(), event.getBookId(), event.getChapter());
                        rewardAdsBottomDialog.setAdsExtras(event.getExtras());
                        rewardAdsBottomDialog.setAdsMeta(event.getMeta());
                        rewardAdsBottomDialog.show(((FragmentActivity) event.getActivity()).getSupportFragmentManager(), "rewardAdsDialog");
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Shows an interstitial from the main activity on a later main-looper turn, passing on the
     * extras and meta that describe what to open afterwards.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowInterstitialAdsEvent event) {
        try {
            //show interstitial ads
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        MainActivity.mainActivityInstance.showInterstitial(MainActivity.mainActivityInstance, event.getExtras(), event.getMeta());
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Deletes the HAS_READING flag that openBookQuote writes. The key has no separator, so book 42
     * maps to HAS_READING42; both places must build it the same way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteHasReadingBookEvent event) {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String key = "HAS_READING" + event.getBookId();
            if (stateRepository.isExists(key)) {
                stateRepository.delete(key);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Runs the sign-in follow-ups in a fixed order. Billing is reloaded and the nav icon updated
     * at once, the sign-in kind is stored on a background thread, the subscription is checked and
     * the profile is added after 2 s. Block list and portfolio reload, user caches are cleared,
     * and the three realtime listeners start at 3, 4 and 5 s so they do not all start together.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLoginSuccessEvent event) {
        try {
            //reload billing service
            EventBusUtils.post(new OnReloadBillingServiceEvent());
            //update account icon
            MainActivity.mainActivityInstance.updateNavAccountIcon();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        // Stored as the string "true" or "false".
                        stateRepository.save(new RealmState("IS_SIGNIN_EMAIL", Boolean.valueOf(event.isSignInEmail()).toString()));
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();

            // Runs the subscription plan check right after login, with the service obtained for
            // the main activity.
            SubscriptionPlanService.getInstance(MainActivity.mainActivityInstance).runCheck();
            //update last user profile
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    UserProfileService.getInstance().addUserProfile();
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }, 2000);

            // Email sign-in restarts the app: a toast appears 5 s after login and
            // OnRestartMainActivityEvent fires 5 s after that, 10 s in total. The restart ends the
            // process, so background work not finished by then is lost.
            if (event.isSignInEmail()) {
                // message & reload
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        EventBusUtils.post(new OnShowToastEvent("title_restart_when_login_email", CuteToast.INFO));
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            EventBusUtils.post(new OnRestartMainActivityEvent());
                        }, 5000L);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }, 5000L);
            }

            //reload block list
            UserBlockListService.getInstance().init();
            // Block list and portfolio are reloaded for the user who just signed in.
            PortfolioService.getInstance().init();

            //clear user cache data
            this.clearUserCacheDataAfterLogin();

            //run check userdata status in background
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Each realtime listener check is given the application context rather than an
                // activity.
                RealtimeUserdataStatusListenerService.getInstance().runCheck(MyApplication.getAppContext().getApplicationContext());
            }, 3000L);

            //run check notification status in background
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                RealtimeNotificationStatusListenerService.getInstance().runCheck(MyApplication.getAppContext().getApplicationContext());
            }, 4000L);

            //run check reading progress listener in background
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                RealtimeReadingProgressListenerService.getInstance().runCheck(MyApplication.getAppContext().getApplicationContext());
            }, 5000L);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Tears down user state: the registered subscription product is reset and the billing
     * connection stopped before the reload event starts a new one. Then per-user keys, backup
     * scheduling, user caches and notification counts are cleared and the badge is set to zero.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        try {
            //reset subscription plan registered product
            SubscriptionPlanService.reset();
            //disconnect billing service
            BillingService.getInstance().stopConnection();
            //reload billing service
            EventBusUtils.post(new OnReloadBillingServiceEvent());
            //update account icon
            MainActivity.mainActivityInstance.updateNavAccountIcon();
            //run after logout
            this.runAfterLogout();
            //clear user cache data
            this.clearUserCacheDataAfterLogout();
            //clear notification status
            NotificationStatusService.getInstance().clear();
            //update notification badge
            new Handler(Looper.getMainLooper()).post(() -> {
                MainActivity.mainActivityInstance.updateUnreadNotificationCount(0L);
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Deletes per-user keys on a background thread: liked-comment flags, auto daily backup flags,
     * the saved FCM token and the subscription plan keys. Meanwhile the daily backup job is
     * cancelled and the backup account is signed out.
     */
    private void runAfterLogout() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        stateRepository.deleteBeginsWith("HAS_COMMENT_LIKED_");
                        stateRepository.deleteBeginsWith("BACKUP_AUTO_DAILY_ENABLE_");
                        stateRepository.deleteBeginsWith("BACKUP_AUTO_DAILY_HAS_RUN");
                        stateRepository.deleteBeginsWith("LAST_FCM_TOKEN");
                        stateRepository.deleteBeginsWith("SUBSCRIPTION_PLAN_IN_WHITELIST");
                        stateRepository.deleteBeginsWith("SUBSCRIPTION_PLAN_REGISTERED_PRODUCT");
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();

            //delete schedule backup job
            EventBusUtils.post(new OnCancelBackupScheduleEvent());
            //logout backup service
            BackupActivity.requestSignOutSlient();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * New, edited and deleted comments all drop the cached comment lists for the book; a delete
     * also removes the matching review remotely, using the comment id as the review id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewCommentEvent event) {
        this.clearCommentData(event.getBookId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateCommentEvent event) {
        this.clearCommentData(event.getBookId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteCommentEvent event) {
        this.clearCommentData(event.getBookId());
        this.tryDeleteReview(event.getCommentId());
    }

    /**
     * Drops every public and own comment list, the book's cached related comments and review
     * count, and the private comment count, all on a background thread. A blank bookId skips only
     * the two book-specific keys.
     */
    private void clearCommentData(String bookId) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // clear comment list
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        //clear groups cache data
                        stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_PUBLIC");
                        stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_MYSELF");
                        // delete other comment keys
                        if (StringUtils.isNotBlank(bookId)) {
                            stateRepository.delete("LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_" + bookId);
                            stateRepository.delete("BOOK_REVIEW_COUNT_" + bookId);
                        }
                        stateRepository.deleteBeginsWith("LAST_DATA_USER_COMMENT_COUNT_PRIVATE");
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Mirrors a new comment into the realtime database only when the config setting is on;
     * otherwise the event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewRealtimeCommentEvent event) {
        try {
            if (ConfigCacheService.getSettingEnableSaveCommentInRealtimeDb()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                            realtimeService.pushNewComment(event.getComment());
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Clears the cached error-report history so the next view loads it again; the new-report
     * handler does the same.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteErrorReportEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    stateRepository.delete("LAST_ERROR_REPORT_HISTORY");
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Deletes the review with the given id remotely on a background thread; failures are only
     * logged.
     */
    private void tryDeleteReview(String reviewId) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        newsSearchService.deleteReview(reviewId);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewErrorReportEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        stateRepository.delete("LAST_ERROR_REPORT_HISTORY");
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Stores the last email used to sign in under LAST_SIGNIN_EMAIL.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewSignInEmailEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        stateRepository.save(new RealmState("LAST_SIGNIN_EMAIL", event.getEmail()));
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Sets HAS_COMMENT_LIKED_<commentId> to "true"; unliking deletes the key and logout deletes
     * all keys with that prefix.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddFavouriteCommentEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String key = "HAS_COMMENT_LIKED_" + event.getCommentId();
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        stateRepository.save(new RealmState(key, Boolean.TRUE.toString()));
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Notifies a comment's author that the signed-in user liked it: an ActivityLog goes to the
     * author's realtime node, followed by an ACTIVITY notification status carrying the same log as
     * a map. Nothing is sent when no one is signed in or when users like their own comment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddFavouriteCommentLogEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (UserService.getInstance().isSignedIn()) {
                            User fromUser = UserService.getInstance().getCurrentUser();
                            Comment comment = event.getComment();

                            String toUserId = comment.getUser().getId();
                            if (toUserId.equals(fromUser.getId())) {
                                return;
                            }

                            // A comment without BOOK extras yields an empty map, so the book and
                            // author names default to empty strings.
                            Map book = MapUtils.getMap(comment.getExtras(), "BOOK", new HashMap());

                            ActivityLog activityLog = new ActivityLog();
                            activityLog.setId(UUID.randomUUID().toString());
                            activityLog.setType(ActivityLogType.LIKE);
                            activityLog.setUserId(toUserId);
                            activityLog.setCommentId(comment.getId());
                            activityLog.setParentCommentId(comment.getParentId());
                            // Both times are stored negated, so when logs are ordered ascending by
                            // time, newer entries come first; the notification status keeps the
                            // positive time.
                            activityLog.setCreatedTime(DateTimeUtils.getNowTime() * -1);
                            activityLog.setUpdatedTime(DateTimeUtils.getNowTime() * -1);
                            activityLog.setRead(false);

                            Map<String, Object> extras = new HashMap<>();
                            activityLog.setExtras(extras);
                            extras.put("FROM_USER_ID", fromUser.getId());
                            extras.put("FROM_USER_NAME", fromUser.getName());
                            extras.put("FROM_USER_AVATAR", fromUser.getPhotoUrl());
                            extras.put("COMMENT_TYPE", comment.getType().name());
                            extras.put("BOOK_NAME", MapUtils.getString(book, "BOOK_NAME", ""));
                            extras.put("AUTHOR_NAME", MapUtils.getString(book, "BOOK_AUTHOR", ""));
                            String content = comment.getContent();
                            // Content longer than 20 characters is cut to its first 20 plus "...":
                            // a 25-character comment becomes 23 characters. Null content throws
                            // here, so the whole push is skipped and logged.
                            if (content.length() > 20) {
                                content = content.substring(0, 20) + "...";
                            }
                            extras.put("SHORT_CONTENT", content);

                            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                            realtimeService.pushActivityLog(toUserId, activityLog);

                            //push notification status
                            NotificationStatus notificationStatus = new NotificationStatus();
                            notificationStatus.setUserId(toUserId);
                            notificationStatus.setType(NotificationStatusTypeEnum.ACTIVITY);
                            notificationStatus.setData(JsonUtils.objectToMap(activityLog));
                            notificationStatus.setUpdatedTime(DateTimeUtils.getNowTime());
                            realtimeService.pushUpdateNotificationStatus(toUserId, notificationStatus);
                        }

                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Same flow as the like log but typed BOOKMARK; the recipient is the comment's author, and
     * bookmarking one's own comment sends nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddBookmarkCommentLogEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (UserService.getInstance().isSignedIn()) {
                            User fromUser = UserService.getInstance().getCurrentUser();
                            Comment comment = event.getComment();

                            String toUserId = comment.getUser().getId();
                            if (toUserId.equals(fromUser.getId())) {
                                return;
                            }

                            Map book = MapUtils.getMap(comment.getExtras(), "BOOK", new HashMap());

                            ActivityLog activityLog = new ActivityLog();
                            activityLog.setId(UUID.randomUUID().toString());
                            activityLog.setType(ActivityLogType.BOOKMARK);
                            activityLog.setUserId(toUserId);
                            activityLog.setCommentId(comment.getId());
                            activityLog.setParentCommentId(comment.getParentId());
                            activityLog.setCreatedTime(DateTimeUtils.getNowTime() * -1);
                            activityLog.setUpdatedTime(DateTimeUtils.getNowTime() * -1);
                            activityLog.setRead(false);

                            Map<String, Object> extras = new HashMap<>();
                            activityLog.setExtras(extras);
                            extras.put("FROM_USER_ID", fromUser.getId());
                            extras.put("FROM_USER_NAME", fromUser.getName());
                            extras.put("FROM_USER_AVATAR", fromUser.getPhotoUrl());
                            extras.put("COMMENT_TYPE", comment.getType().name());
                            extras.put("BOOK_NAME", MapUtils.getString(book, "BOOK_NAME", ""));
                            extras.put("AUTHOR_NAME", MapUtils.getString(book, "BOOK_AUTHOR", ""));
                            String content = comment.getContent();
                            if (content.length() > 20) {
                                content = content.substring(0, 20) + "...";
                            }
                            extras.put("SHORT_CONTENT", content);

                            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                            realtimeService.pushActivityLog(toUserId, activityLog);

                            //push notification status
                            NotificationStatus notificationStatus = new NotificationStatus();
                            notificationStatus.setUserId(toUserId);
                            notificationStatus.setType(NotificationStatusTypeEnum.ACTIVITY);
                            notificationStatus.setData(JsonUtils.objectToMap(activityLog));
                            notificationStatus.setUpdatedTime(DateTimeUtils.getNowTime());
                            realtimeService.pushUpdateNotificationStatus(toUserId, notificationStatus);
                        }

                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Sends a LIKE_COLLECTION log to the collection owner, carrying the collection name and id
     * instead of comment data; liking one's own collection sends nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddFavouriteCollectionLogEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (UserService.getInstance().isSignedIn()) {
                            User fromUser = UserService.getInstance().getCurrentUser();
                            UserCollection collection = event.getCollection();
                            String toUserId = collection.getUser().getId();
                            if (toUserId.equals(fromUser.getId())) {
                                return;
                            }

                            ActivityLog activityLog = new ActivityLog();
                            activityLog.setId(UUID.randomUUID().toString());
                            activityLog.setType(ActivityLogType.LIKE_COLLECTION);
                            activityLog.setUserId(toUserId);
                            activityLog.setCreatedTime(DateTimeUtils.getNowTime() * -1);
                            activityLog.setUpdatedTime(DateTimeUtils.getNowTime() * -1);
                            activityLog.setRead(false);

                            Map<String, Object> extras = new HashMap<>();
                            activityLog.setExtras(extras);
                            extras.put("FROM_USER_ID", fromUser.getId());
                            extras.put("FROM_USER_NAME", fromUser.getName());
                            extras.put("FROM_USER_AVATAR", fromUser.getPhotoUrl());
                            extras.put("COLLECTION_NAME", collection.getName());
                            extras.put("COLLECTION_ID", collection.getId());

                            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                            realtimeService.pushActivityLog(toUserId, activityLog);

                            //push notification status
                            NotificationStatus notificationStatus = new NotificationStatus();
                            notificationStatus.setUserId(toUserId);
                            notificationStatus.setType(NotificationStatusTypeEnum.ACTIVITY);
                            notificationStatus.setData(JsonUtils.objectToMap(activityLog));
                            notificationStatus.setUpdatedTime(DateTimeUtils.getNowTime());
                            realtimeService.pushUpdateNotificationStatus(toUserId, notificationStatus);
                        }

                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Marks every notification of the event's type as read remotely, sets the local unread count
     * for that type to 0, then recomputes the badge from all types on the main thread. Nothing
     * happens unless a user is signed in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateNotificationStatusReadAllEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (UserService.getInstance().isSignedIn()) {
                            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                            realtimeService.updateNotificationStatusToRead(event.getUserId(), event.getType());

                            //update local
                            NotificationStatusService.getInstance().updateUnreadCountByType(event.getType(), 0);
                            // Views may only be changed on the main thread, so the badge update is
                            // posted there from this worker thread.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                //update notification badge
                                MainActivity.mainActivityInstance.updateUnreadNotificationCount(NotificationStatusService.getInstance().getUnreadCount().intValue());
                            });
                        }

                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Unlike the read-all handler above, this has no sign-in check. It saves the read time, zeroes
     * the local count for the type, and posts OnUpdateNotificationStatusEvent with SYSTEM and
     * unread 0, whose handler updates the count and the badge again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateNotificationStatusReadAllForSystemEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // save app read time
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        stateRepository.save(new RealmState("LAST_NOTIFICATION_APP_READ_TIME", String.valueOf(DateTimeUtils.getNowTime())));

                        //update local
                        NotificationStatusService.getInstance().updateUnreadCountByType(event.getType(), 0);
                        new Handler(Looper.getMainLooper()).post(() -> {
                            //update notification badge
                            MainActivity.mainActivityInstance.updateUnreadNotificationCount(NotificationStatusService.getInstance().getUnreadCount().intValue());
                        });

                        //update notification status
                        NotificationStatus notificationStatus = new NotificationStatus();
                        notificationStatus.setType(NotificationStatusTypeEnum.SYSTEM);
                        notificationStatus.setUnreadCount(0);
                        notificationStatus.setUpdatedTime(DateTimeUtils.getNowTime());
                        EventBusUtils.post(new OnUpdateNotificationStatusEvent(notificationStatus));
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Notifies the parent comment's author about a reply. The log points at the parent comment and
     * carries shortened texts of both comments, each cut to 20 characters plus "...". Replies to
     * one's own comment send nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddReplyCommentLogEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (UserService.getInstance().isSignedIn()) {
                            User fromUser = UserService.getInstance().getCurrentUser();
                            Comment parentComment = event.getParentComment();
                            Comment childComment = event.getChildComment();

                            String toUserId = parentComment.getUser().getId();
                            if (toUserId.equals(fromUser.getId())) {
                                return;
                            }

                            Map book = MapUtils.getMap(parentComment.getExtras(), "BOOK", new HashMap());

                            ActivityLog activityLog = new ActivityLog();
                            activityLog.setId(UUID.randomUUID().toString());
                            activityLog.setType(ActivityLogType.REPLY);
                            activityLog.setUserId(toUserId);
                            activityLog.setCommentId(parentComment.getId());
                            activityLog.setCreatedTime(DateTimeUtils.getNowTime() * -1);
                            activityLog.setUpdatedTime(DateTimeUtils.getNowTime() * -1);
                            activityLog.setRead(false);

                            Map<String, Object> extras = new HashMap<>();
                            activityLog.setExtras(extras);
                            extras.put("FROM_USER_ID", fromUser.getId());
                            extras.put("FROM_USER_NAME", fromUser.getName());
                            extras.put("FROM_USER_AVATAR", fromUser.getPhotoUrl());
                            extras.put("COMMENT_TYPE", parentComment.getType().name());
                            extras.put("BOOK_NAME", MapUtils.getString(book, "BOOK_NAME", ""));
                            extras.put("AUTHOR_NAME", MapUtils.getString(book, "BOOK_AUTHOR", ""));
                            String parentContent = parentComment.getContent();
                            if (parentContent.length() > 20) {
                                parentContent = parentContent.substring(0, 20) + "...";
                            }
                            extras.put("PARENT_SHORT_CONTENT", parentContent);
                            String childContent = childComment.getContent();
                            if (childContent.length() > 20) {
                                childContent = childContent.substring(0, 20) + "...";
                            }
                            extras.put("SHORT_CONTENT", childContent);

                            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                            realtimeService.pushActivityLog(toUserId, activityLog);

                            //push notification status
                            NotificationStatus notificationStatus = new NotificationStatus();
                            notificationStatus.setUserId(toUserId);
                            notificationStatus.setType(NotificationStatusTypeEnum.ACTIVITY);
                            notificationStatus.setData(JsonUtils.objectToMap(activityLog));
                            notificationStatus.setUpdatedTime(DateTimeUtils.getNowTime());
                            realtimeService.pushUpdateNotificationStatus(toUserId, notificationStatus);
                        }

                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Marks one activity log as read remotely, passing the user id, the log id and the log's
     * updated time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateActivityLogToReadEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                        realtimeService.updateActivityLogToRead(event.getUserId(), event.getId(), event.getLogUpdatedTime());
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Removes the liked flag that the favourite-comment handler sets.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteFavouriteCommentEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String key = "HAS_COMMENT_LIKED_" + event.getCommentId();
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        stateRepository.delete(key);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The star change and the cache clear run on separate threads, so the cached lists may be
     * dropped before the remote count changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddCommentStarEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    // plus is passed as given, so the remote service decides whether stars are
                    // added or removed.
                    newsSearchService.addCommentStar(event.getCommentId(), event.getStarCount(), event.getPlus());
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();

        this.clearCommentData(event.getBookId());
    }

    /**
     * Updates a reply's stars under its parent comment; unlike the top-level star handler, no
     * comment cache is cleared here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddChildCommentStarEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    newsSearchService.addChildCommentStar(event.getParentCommentId(), event.getCommentId(),
                            event.getStarCount(), event.getPlus());
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Stores a review as a Comment of type review: the review name becomes the content and the
     * time is now in milliseconds. An edit updates the existing comment; a new review is added and
     * then mirrored via OnNewRealtimeCommentEvent. The cached REVIEW_DATA_ entry is deleted in its
     * own try block, so it is removed even when the remote call fails.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateReviewEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    Review review = event.getReview();
                    Comment comment = new Comment();
                    comment.setId(review.getId());
                    comment.setType(CommentType.review);
                    comment.setBookId(review.getBookId());
                    comment.setContent(review.getName());
                    comment.setUser(review.getUser());
                    comment.setTime(System.currentTimeMillis());
                    comment.setExtras(review.getExtras());
                    comment.setPublicAccess(review.getPublicAccess());
                    if (event.isEdit()) {
                        newsSearchService.updateComment(comment);
                    } else {
                        newsSearchService.addComment(comment);
                        EventBusUtils.post(new OnNewRealtimeCommentEvent(comment));
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
                try {
                    String key = "REVIEW_DATA_" + event.getReview().getId();
                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    stateRepository.delete(key);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Opens the quote dialog for text selected in the R23 reader. The book comes from the JSON
     * saved under LAST_BOOK_NAVIGATE, which openBookQuote writes before opening a book, and the
     * event context must be a FragmentActivity. The dialog is not cancelable.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCreateQuoteR23Event event) {
        try {
            //create new quote
            FragmentActivity activity = (FragmentActivity) event.getContext();
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            Book book = JsonUtils.jsonToObject(stateRepository.getValueById("LAST_BOOK_NAVIGATE"),
                    new com.google.gson.reflect.TypeToken<Book>() {
                    });
            QuoteDialog quoteDialog = new QuoteDialog(activity, book);
            quoteDialog.setQuoteContent(event.getContent());
            quoteDialog.setQuoteLocator(event.getLocator());
            quoteDialog.setCancelable(false);
            quoteDialog.show(activity.getSupportFragmentManager(), "quoteDialog");
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRestartR23ServerEvent event) {
    }

    /**
     * Error logs are sent only when the remote setting exists and is true; a missing key means
     * collection is off. The upload runs on a background thread with device details, the current
     * user and the app version attached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveErrorLogEvent event) {
        if (!ConfigCacheService.hasSettingKey("SETTING_COLLECT_ERROR_LOG")) {
            return;
        }
        boolean isTracker = false;
        if (ConfigCacheService.hasSettingKey("SETTING_COLLECT_ERROR_LOG")) {
            isTracker = (boolean) ConfigCacheService.getSettingValue("SETTING_COLLECT_ERROR_LOG");
        }
        if (!isTracker) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ErrorLog errorLog = new ErrorLog();
                    errorLog.setId(UUID.randomUUID().toString());
                    errorLog.setType(event.getType());
                    errorLog.setLog(event.getLog());
                    errorLog.setTime(System.currentTimeMillis());
                    Map<String, Object> extras = new HashMap<>();
                    extras.put("DEVICE_INFO", DeviceInfoUtils.getDetails());
                    extras.put("USER_INFO", UserService.getInstance().getCurrentUser());
                    extras.put("VERSION_CODE", AppUtils.getVersion());
                    errorLog.setExtras(extras);
                    //save to server
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    newsSearchService.addErrorLog(errorLog);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Re-initializes billing with the application context; login and logout post this event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnReloadBillingServiceEvent event) {
        try {
            BillingService.getInstance().init(MyApplication.getAppContext());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Sends a purchase history record to the remote store on a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSavePurchaseHistoryEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    newsSearchService.addUserPurchaseHistory(event.getUserPurchaseHistory());
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Keeps the registered subscription product in memory and in local state: a present id is
     * saved under SUBSCRIPTION_PLAN_REGISTERED_PRODUCT and an empty Optional deletes that key.
     * Logout deletes it as well.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnInitSubscriptionProductsEvent event) {
        try {
            SubscriptionPlanService.setRegisteredProduct(event.getRegisteredProductId());

            //save to local db
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            if (event.getRegisteredProductId().isPresent()) {
                stateRepository.save(new RealmState("SUBSCRIPTION_PLAN_REGISTERED_PRODUCT", (String) event.getRegisteredProductId().get()));
            } else {
                stateRepository.delete("SUBSCRIPTION_PLAN_REGISTERED_PRODUCT");
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Only some billing outcomes reach the user: a cancel shows a sad toast and an unsupported
     * feature a warning. Disconnected or unavailable billing stays silent, and any other code does
     * nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBillingResultErrorEvent event) {
        try {
            int responseCode = event.getBillingResult().getResponseCode();
            switch (responseCode) {
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    EventBusUtils.post(new OnShowToastEvent("title_subscription_plan_user_cancel", CuteToast.SAD));
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    EventBusUtils.post(new OnShowToastEvent("title_subscription_plan_feature_not_supported", CuteToast.WARN));
                    break;
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Asks the billing service to query purchases again and update their state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnQueryPurchaseStateEvent event) {
        try {
            BillingService.getInstance().getAndUpdatePurchases();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Purchase error toasts are shown only while a user is signed in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBillingPurchaseErrorEvent event) {
        try {
            if (UserService.getInstance().getCurrentUser() != null) {
                EventBusUtils.post(new OnShowToastEvent(event.getMsgId(), event.getType()));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Purchase updates from the billing client are handed to the billing service unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnPurchasesUpdatedEvent event) {
        BillingService.getInstance().doProcessPurchasesUpdate(event);
    }

    /**
     * Retries acknowledgements left unfinished by a past run, 10 s after launch. It reads the
     * first page of Const.PAGE_SIZE_10 local records and posts OnDoAcknowledgePurchaseEvent for
     * each record whose state is not done.
     */
    private void checkAndAckLocalPurchase() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AcknowledgePurchaseRepository acknowledgePurchaseRepository = new AcknowledgePurchaseRepository(MyApplication.getAppContext().getApplicationContext());
                        Page<RealmAcknowledgePurchase> page = acknowledgePurchaseRepository.getAll(0, Const.PAGE_SIZE_10);
                        for (RealmAcknowledgePurchase realmAcknowledgePurchase : page.getRows()) {
                            // Records in any state other than done, such as waiting, are retried.
                            if (AcknowledgePurchaseLocalState.done.name().equals(realmAcknowledgePurchase.getSate())) {
                                continue;
                            }

                            EventBusUtils.post(new OnDoAcknowledgePurchaseEvent(realmAcknowledgePurchase.getOrderId(), realmAcknowledgePurchase.getPurchaseToken()));
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Stores a purchase to acknowledge before trying, so an interrupted attempt can be retried at
     * the next launch. An order already marked done returns at once; any other existing record is
     * overwritten as waiting. The acknowledgement itself is triggered 2000 ms later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveAcknowledgePurchaseEvent event) {
        try {
            //check order
            String orderId = event.getOrderId();

            //save failed ack purchase
            AcknowledgePurchaseRepository acknowledgePurchaseRepository = new AcknowledgePurchaseRepository(MyApplication.getAppContext().getApplicationContext());
            if (acknowledgePurchaseRepository.isExists(orderId)) {
                Optional<RealmAcknowledgePurchase> optional = acknowledgePurchaseRepository.getById(orderId);
                if (optional.isPresent() && AcknowledgePurchaseLocalState.done.name().equals(optional.get().getSate())) {
                    return;
                }
            }

            //init failed status
            RealmAcknowledgePurchase acknowledgePurchase = new RealmAcknowledgePurchase();
            acknowledgePurchase.setOrderId(event.getOrderId());
            acknowledgePurchase.setPurchaseToken(event.getPurchaseToken());
            acknowledgePurchase.setSate(AcknowledgePurchaseLocalState.waiting.name());
            acknowledgePurchaseRepository.save(acknowledgePurchase);

            //trigger event
            new Handler(Looper.getMainLooper()).postDelayed(() -> EventBusUtils.post(new OnDoAcknowledgePurchaseEvent(event.getOrderId(), event.getPurchaseToken())), 2000L);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Acknowledges through the billing service; a reply with what 0 marks the order done in local
     * storage. Any other reply leaves it waiting, so checkAndAckLocalPurchase tries again at the
     * next launch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDoAcknowledgePurchaseEvent event) {
        try {
            //ack purchase
            BillingService.getInstance().acknowledgePurchaseLocal(event.getOrderId(), event.getPurchaseToken(), new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        switch (msg.what) {
                            case 0:
                                //success
                                AcknowledgePurchaseRepository acknowledgePurchaseRepository = new AcknowledgePurchaseRepository(MyApplication.getAppContext().getApplicationContext());
                                acknowledgePurchaseRepository.updateState(event.getOrderId(), AcknowledgePurchaseLocalState.done.name());
                                break;
                            case 1:
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                    // Returning false lets the Handler go on with its own message handling.
                    return false;
                }
            }));
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * A message resource id wins over a literal message; when both are blank nothing is shown.
     * Toasts are shown against the main activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowToastEvent event) {
        try {
            if (StringUtils.isNotBlank(event.getMsgId())) {
                AppToast.showDialog(MainActivity.mainActivityInstance,
                        event.getMsgId(),
                        event.getType(),
                        event.getLength());
            } else if (StringUtils.isNotBlank(event.getMsg())) {
                AppToast.showDialogByMsg(MainActivity.mainActivityInstance,
                        event.getMsg(),
                        event.getType(),
                        event.getLength());
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDetectLowMemoryEvent event) {
        try {
            GlideConst.isLowMemoryMode();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Registers the device token for the signed-in user remotely. A blank token in the event falls
     * back to the saved LAST_FCM_TOKEN; if that is blank too, or nobody is signed in, nothing is
     * sent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddFcmTokenEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = event.getToken();
                    if (StringUtils.isBlank(token)) {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        token = stateRepository.getValueById("LAST_FCM_TOKEN");
                    }
                    if (StringUtils.isBlank(token) || !UserService.getInstance().isSignedIn()) {
                        return;
                    }
                    User user = UserService.getInstance().getCurrentUser();
                    UserToken userToken = new UserToken();
                    // The token record uses the user id as its id and records the current time in
                    // milliseconds.
                    userToken.setId(user.getId());
                    userToken.setToken(token);
                    userToken.setTime(System.currentTimeMillis());
                    IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                    realtimeService.addUserToken(userToken);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Stores the newest token on a background thread; logout deletes it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveFcmTokenEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    stateRepository.save(new RealmState("LAST_FCM_TOKEN", event.getToken()));
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Restarts the app from its launcher activity: makeRestartActivityTask clears the current
     * task, the activity is started, and the process then exits. If the package has no launch
     * intent, the lookup throws before exit and the app keeps running.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRestartMainActivityEvent event) {
        try {
            Intent mStartActivity = Intent.makeRestartActivityTask(
                    getBaseContext().getPackageManager().getLaunchIntentForPackage(
                            getBaseContext().getPackageName()).getComponent());
            startActivity(mStartActivity);
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Ends the process with status 0 at once; the dev-mode check posts this.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnExitAppEvent event) {
        try {
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Counterpart of the favourite-add handler: deletes the HAD_FAVOURITE_BOOK_ flag, clears the
     * favourite caches and publishes a BOOKSHELF change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookFavouriteEvent event) {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String hasFavouriteKey = "HAD_FAVOURITE_BOOK_" + event.getBookId();
            stateRepository.delete(hasFavouriteKey);
            this.clearUserCacheDataAfterLogout();
            EventBusUtils.post(new OnSyncBookshelfStatusRealtimeEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * A reading-status change only needs the favourite caches dropped so lists reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnChangeFavouriteBookReadingStatusEvent event) {
        try {
            this.clearUserCacheDataAfterLogout();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Clears data cached for a previous user after a sign-in: block list, activity and bookmark
     * screens, comment group caches and error report history. It runs on its own thread, so the
     * caller does not wait for it.
     */
    private void clearUserCacheDataAfterLogin() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //clear user block list
                        UserBlockListService.getInstance().clearAll();
                        //clear user login cache data
                        UserCacheService.getInstance().cleanAllActivityScreen();
                        UserCacheService.getInstance().cleanMyselfActivityScreen();
                        UserCacheService.getInstance().cleanBookmarkCommentScreen();
                        UserCacheService.getInstance().cleanBlockedListScreen();

                        //clear groups cache data
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_PUBLIC");
                        stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_MYSELF");
                        stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_BOOKMARK");
                        stateRepository.deleteBeginsWith("LAST_ERROR_REPORT_HISTORY");
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Clears caches tied to the signed-in user: block list, user screens, favourite lists and
     * counts, review counts, realtime comment read markers and comment group caches. It runs on
     * its own thread; besides logout, the favourite handlers call it to refresh favourite lists.
     */
    private void clearUserCacheDataAfterLogout() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //clear user block list
                        UserBlockListService.getInstance().clearAll();
                        //clear user login cache data
                        UserCacheService.getInstance().cleanAllActivityScreen();
                        UserCacheService.getInstance().cleanMyselfActivityScreen();
                        UserCacheService.getInstance().cleanBookmarkCommentScreen();
                        UserCacheService.getInstance().cleanBlockedListScreen();

                        //clear user unauth cache data
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        stateRepository.deleteBeginsWith("LAST_DATA_USER_FAVOURITE");
                        stateRepository.deleteBeginsWith("LAST_DATA_USER_FAVOURITE_COUNT");
                        stateRepository.deleteBeginsWith("BOOK_REVIEW_COUNT_");
                        stateRepository.deleteBeginsWith("REALTIME_COMMENT_READ_");
                        //clear groups cache data
                        stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_PUBLIC");
                        stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_MYSELF");
                        stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_BOOKMARK");

                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Saves the lock flag as "true" and the current time in milliseconds as a string, on a
     * background thread.
     */
    public void createLockShowAdsWhenResume() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    //add key to block jump other screen and show ads
                    stateRepository.save(new RealmState("SHOW_ADS_WHEN_RESUME_LOCK", Boolean.TRUE.toString()));
                    //add last show ads timestamp
                    stateRepository.save(new RealmState("LAST_SHOW_ADS_WHEN_RESUME_TIME", Long.valueOf(System.currentTimeMillis()).toString()));
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Deletes both keys that createLockShowAdsWhenResume writes.
     */
    public void clearLockShowAdsWhenResume() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    //remove key to block jump other screen and show ads
                    stateRepository.delete("SHOW_ADS_WHEN_RESUME_LOCK");
                    //remove last show ads timestamp
                    stateRepository.delete("LAST_SHOW_ADS_WHEN_RESUME_TIME");
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Raises the counter of books opened in offline mode, off the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnIncreaseCountOfOpenedBookOfflineModeEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FullscreenAdsUtils.increaseCountOfOpenedBookOnOfflineMode();
            }
        }).start();
    }

    /**
     * Passes FCM data messages to the background handler with the application context.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnReceiveDataNotificationEvent event) {
        try {
            MyFirebaseDataBackgroundHandler.getInstance().onMessageReceived(MyApplication.getAppContext().getApplicationContext(), event.getData());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Shows the subscription-required sheet on the event's activity or, when none is given, on the
     * main activity; the activity must be a FragmentActivity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSubscriptionPlanRequiredEvent event) {
        //show dialog
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity currentActivity;
                    if (event.getActivity() != null) {
                        currentActivity = event.getActivity();
                    } else {
                        currentActivity = MainActivity.mainActivityInstance;
                    }
                    new RequiredSubsPlanBottomDialog(currentActivity).show(((FragmentActivity) currentActivity).getSupportFragmentManager(), "requiredSubsPlanBottomDialog");
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Deletes a book's download records on a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookDownloadingFileEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                    downloadingFileRepository.deleteByBookId(event.getBookId());
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Changes the remote comment count by plus, then stores the event's count under
     * BOOK_REVIEW_COUNT_<bookId>, or deletes that key when the count is null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateCommentCountEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        newsSearchService.addBookCommentCount(event.getBookId(), event.getPlus());

                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        String review_book_id = "BOOK_REVIEW_COUNT_" + event.getBookId();
                        if (event.getCount() != null) {
                            stateRepository.save(new RealmState(review_book_id, String.valueOf(event.getCount())));
                        } else {
                            stateRepository.delete(review_book_id);
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The file id becomes the event id, which the worker queue, the unique work name and
     * cancellation all use.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewDownloadingFileEvent event) {
        try {
            event.setEventId(event.getFile().getId());
            DownloadFileWorkerService.getInstance().addQueue(event);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Starts the next queued download, if any; an empty queue returns null and nothing is
     * enqueued. Each download runs as unique work named DOWNLOAD_WORKER_ID_<eventId>, and APPEND
     * chains the new request after any existing work with that name. The worker receives the id as
     * EVENT_ID input.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNextDownloadingFileEvent event) {
        try {
            String eventId = DownloadFileWorker.QUEUE.poll();
            if (eventId != null) {
                OneTimeWorkRequest downloadWorkRequest = new OneTimeWorkRequest.Builder(DownloadFileWorker.class)
                        .setInputData(new Data.Builder().putString("EVENT_ID", eventId).build())
                        .build();
                String wCode = "DOWNLOAD_WORKER_ID_" + eventId;
                WorkManager.getInstance(MyApplication.getAppContext()).enqueueUniqueWork(wCode, ExistingWorkPolicy.APPEND, downloadWorkRequest);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Download progress updates are delegated with the application context.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateDownloadSizeEvent event) {
        DownloadFileWorkerService.getInstance().processUpdateDownloadSize(MyApplication.getAppContext(), event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadingFileShowNotificationEvent event) {
        DownloadFileWorkerService.getInstance().showNotification(MyApplication.getAppContext(), event.getDownloadId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBackupShowNotificationEvent event) {
        BackupWorkerService.getInstance().showNotification(MyApplication.getAppContext());
    }

    /**
     * Restore success and failure each end in a toast looked up by resource id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRestoreSuccessfulEvent event) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_backup_restore_successful", CuteToast.SUCCESS));
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRestoreFailedEvent event) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_backup_restore_failed", CuteToast.ERROR));
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Starts a restore of the given backup, passing isLatest through.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDoRestoreEvent event) {
        try {
            BackupActivity.requestRestore(event.getUserBackup(), event.isLatest());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Re-reads the cached remote config so later setting checks see new values.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateRemoteConfigEvent event) {
        try {
            //reload remote config
            ConfigCacheService.init();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Drive sign-in may block, so it runs on a new thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRequestLoginGoogleDriveSilentEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BackupActivity.requestSignInSilent();
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Saves the current time in milliseconds under LAST_SHOW_ADS_TIME.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveLastAdsShowingTimeEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //write to local
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        stateRepository.save(new RealmState("LAST_SHOW_ADS_TIME", String.valueOf(System.currentTimeMillis())));
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Releases the backup screen's tap lock, also when the screen was left before the backup
     * ended and no BackupActivity is subscribed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBackupSuccessfulEvent event) {
        BackupActivity.BACKUP_BUTTON_LOCK.set(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBackupFailedEvent event) {
        // Failure releases the same lock as success; the upload and save handlers post this when
        // their step fails.
        BackupActivity.BACKUP_BUTTON_LOCK.set(false);
    }

    /**
     * Tasks.await blocks, and it throws IllegalStateException when called on the main thread, so
     * the whole zip, hash and upload sequence must stay on this worker thread. The steps run in a
     * fixed order: zip the database and reader files, hash the zip, upload it, then record the
     * file id, path and hash in the backup extras. Only after that is OnSaveUserBackupEvent
     * posted. A failure at any step is logged and OnBackupFailedEvent is posted, which releases the
     * backup button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUploadUserBackupEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The zip is written into the database directory, next to the files it
                        // packs.
                        String baseBackupPath = BackupWorkerService.getInstance().getDbDir();
                        // Two files go into the archive, the database file and the reader file,
                        // both as paths supplied by the backup worker service.
                        List<String> listFile = Arrays.asList(BackupWorkerService.getInstance().getDbFile(),
                                BackupWorkerService.getInstance().getReadiumFile());

                        //zip
                        String fileName = String.format(new LangUtils(MainActivity.mainActivityInstance)
                                .getStringResourceByName("title_backup_restore_backup_db_file_name_gdrive"), event.getUserBackup().getId());

                        // File.separatorChar joins the directory and the formatted name, so on
                        // Android the path is the database directory, a slash, then the file name.
                        String backupPath = baseBackupPath + File.separatorChar + fileName;
                        ZipManager.getInstance().zip(listFile, backupPath);

                        //check md5 hash of file zipped
                        String hash = FilenameUtils.calcMd5Hash(backupPath);

                        //upload gdrive
                        Task<String> gdriveUpload = DriveServiceHelper.getInstance().uploadNewFile(fileName, "application/zip", backupPath);
                        // Blocks this worker until the upload finishes; a failed upload throws
                        // here and ends in OnBackupFailedEvent.
                        String fileId = Tasks.await(gdriveUpload);

                        //build send back event
                        UserBackup userBackup = event.getUserBackup();
                        // The Drive file id, local path and hash are added to the backup's own
                        // extras map, which therefore has to be mutable.
                        userBackup.getExtras().put("BACKUP_FILE_ID", fileId);
                        userBackup.getExtras().put("BACKUP_PATH", backupPath);
                        userBackup.getExtras().put("BACKUP_FILE_HASH", hash);

                        // Posted only after every step has succeeded; its handler pushes the
                        // backup to the realtime database.
                        EventBusUtils.post(new OnSaveUserBackupEvent(userBackup));
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        EventBusUtils.post(new OnBackupFailedEvent());
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Records that a backup was restored: a UserRestore with a new id, the Drive account id,
     * device name, time and restored file id is wrapped under latestRestore. The remote history
     * document is updated only for registered subscribers, and the realtime node only when the
     * restored backup is the latest one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveUserRestoreEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        UserBackup userBackup = event.getUserBackup();
                        // Missing extras keys give null, which is stored as is.
                        String fileId = MapUtils.getString(userBackup.getExtras(), "BACKUP_FILE_ID");
                        String googleId = MapUtils.getString(userBackup.getExtras(), "GOOGLE_ACC_ID");

                        UserRestore userRestore = new UserRestore();
                        userRestore.setId(UUID.randomUUID().toString());
                        userRestore.setUserId(userBackup.getUserId());
                        userRestore.setBackupId(userBackup.getId());
                        userRestore.setTime(System.currentTimeMillis());
                        Map<String, Object> extras = new HashMap<>();
                        extras.put("GOOGLE_ACC_ID", googleId);
                        extras.put("RESTORE_DEVICE_NAME", DeviceUtils.getDeviceName());
                        extras.put("RESTORE_TIME", System.currentTimeMillis());
                        extras.put("RESTORE_FILE_ID", fileId);
                        userRestore.setExtras(extras);

                        Map<String, Object> latestRestore = new HashMap<>();
                        latestRestore.put("latestRestore", JsonUtils.objectToMap(userRestore));

                        if (SubscriptionPlanService.hasRegistered()) {
                            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            newsSearchService.updateDocumentByFields(newsSearchService.getUserBackupCollectionName(),
                                    userBackup.getId(),
                                    latestRestore);
                        }

                        if (event.isLatest()) {
                            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                            realtimeService.updateUserBackup(userBackup.getUserId(), latestRestore);
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Pushes the backup to the realtime database first and announces success right away. succeeded
     * is set after the success event, so a later failure in the history save or the auto-job
     * marker is logged without also posting OnBackupFailedEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveUserBackupEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean succeeded = false;
                    try {
                        UserBackup userBackup = event.getUserBackup();

                        //save to firebase realtime db for quick get latest backup
                        IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                        realtimeService.pushUserBackup(userBackup);

                        //send backup successful event
                        EventBusUtils.post(new OnBackupSuccessfulEvent(userBackup));
                        succeeded = true;

                        //save to firebase store db for history
                        if (SubscriptionPlanService.hasRegistered()) {
                            // Only registered subscribers get a history copy in the remote store.
                            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            newsSearchService.addUserBackup(userBackup);
                        }

                        // Only automatic runs set the daily marker; manual backups leave it
                        // untouched.
                        if (userBackup.isAutoJob()) {
                            //save to already run auto daily backup today
                            BackupWorker.saveAlreadyAutoDailyBackup();
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        if (!succeeded) {
                            EventBusUtils.post(new OnBackupFailedEvent());
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Replaces the backup schedule: the old unique work is cancelled, then a periodic BackupWorker
     * with a 10-minute period and IS_AUTO_JOB set to true is enqueued under dailyBackupJob with
     * REPLACE. Its first run waits the event's delay, in minutes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCreateBackupScheduleEvent event) {
        try {
            //stop job
            WorkManager.getInstance(MyApplication.getAppContext().getApplicationContext()).cancelUniqueWork("dailyBackupJob");

            //create new cycle daily backup job
            PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(BackupWorker.class,
                    10, TimeUnit.MINUTES)
                    .setInputData(new Data.Builder().putBoolean("IS_AUTO_JOB", Boolean.TRUE).build())
                    .setInitialDelay(event.getDelayInMinutes(), TimeUnit.MINUTES)
                    .build();
            WorkManager.getInstance(MyApplication.getAppContext().getApplicationContext())
                    .enqueueUniquePeriodicWork("dailyBackupJob", ExistingPeriodicWorkPolicy.REPLACE, work);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Cancels the unique backup work; logout posts this.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCancelBackupScheduleEvent event) {
        try {
            //stop job
            WorkManager.getInstance(MyApplication.getAppContext().getApplicationContext()).cancelUniqueWork("dailyBackupJob");
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Cancels a download in two ways: the unique work named after the id is cancelled, and the
     * running thread for that id, if registered, is interrupted. The cancel toast appears only
     * when such a thread existed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCancelDownloadFileEvent event) {
        try {
            String wCode = "DOWNLOAD_WORKER_ID_" + event.getId();
            WorkManager.getInstance(MyApplication.getAppContext().getApplicationContext()).cancelUniqueWork(wCode);
            if (DownloadFileWorker.DWNFL_THREAD_MAP.containsKey(event.getId())) {
                DownloadFileWorker.DWNFL_THREAD_MAP.get(event.getId()).interrupt();
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_downloading_file_cancel_notice", CuteToast.SAD));
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Sends text to an installed translator through ACTION_PROCESS_TEXT. Activities for the intent
     * are queried with the flags overload from API 33 and the int overload before it. Only
     * activities whose package name contains the translator package string are launched; if none
     * match, or any step throws, a not-found toast is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnTranslateEvent event) {
        //show dialog
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setType("text/plain");
                    intent.setAction(Intent.ACTION_PROCESS_TEXT);
                    intent.putExtra(Intent.EXTRA_PROCESS_TEXT, event.getContent());
                    List<ResolveInfo> resolveInfos = new ArrayList<>();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        resolveInfos = MainActivity.mainActivityInstance.getPackageManager().queryIntentActivities(
                                intent,
                                PackageManager.ResolveInfoFlags.of(0)
                        );
                    } else {
                        resolveInfos = MainActivity.mainActivityInstance.getPackageManager().queryIntentActivities(intent, 0);
                    }
                    if (resolveInfos == null || resolveInfos.isEmpty()) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_translate_not_found_app", CuteToast.SAD));
                        return;
                    }
                    Boolean intentFound = false;
                    for (ResolveInfo resolveInfo : resolveInfos) {
                        // Each matching activity is targeted explicitly by package and class name
                        // before it is started.
                        if (resolveInfo.activityInfo.packageName.contains("com.google.android.apps.translate")) {
                            intentFound = true;
                            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                            MainActivity.mainActivityInstance.startActivity(intent);
                        }
                    }
                    if (!intentFound) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_translate_not_found_app", CuteToast.SAD));
                        return;
                    }
                } catch (Exception e) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_translate_not_found_app", CuteToast.SAD));
                }
            }
        });
    }

    /**
     * Closes the reward progress dialog, then opens the quote only when the extras have QUOTE and
     * no NONE_OPEN_BOOK entry. The book is fetched by BOOK_ID and opened when the fetch replies
     * with what 0; any other reply does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowRewardAdsDoneEvent event) {
        RewardAdsProgressDialogUtils.dismiss();
        //open the quote if required
        if (MapUtils.getString(event.getExtras(), "NONE_OPEN_BOOK") == null && MapUtils.getString(event.getExtras(), "QUOTE") != null) {
            Activity activity = (Activity) MapUtils.getObject(event.getMeta(), "ACTIVITY");
            String bookId = MapUtils.getString(event.getExtras(), "BOOK_ID");
            // A Handler built without a looper binds to the current thread's looper, which is the
            // main one because this handler runs on the main thread.
            OpenBookService.getInstance().getBook(activity, bookId, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 0) {
                        Book book = (Book) msg.obj;
                        openBookQuote(activity, book, event);
                    }
                    return false;
                }
            }));

        }
    }

    /**
     * Opens a book at a saved quote position. A progress dialog is shown, a download count is
     * sent, and a worker thread marks the book as reading, saves it under LAST_BOOK_NAVIGATE, gets
     * the file and hands it to BookHelper with the quote locator. Results come back through the
     * handler, which closes the dialog; a 300000 ms timer also closes it if it is still showing.
     */
    public static void openBookQuote(Activity activity, Book book, OnShowRewardAdsDoneEvent event) {
        try {
            //check quote is exist
            if (MapUtils.getString(event.getExtras(), "QUOTE") != null) {
                //quote locator to open the book at
                String quoteLocator = MapUtils.getString(event.getExtras(), "QUOTE");

                //show progress dialog
                AlertDialog progressDialog = new SpotsDialog(activity, R.style.Custom);
                // Not cancelable, so the user waits until the open finishes or the timer fires.
                progressDialog.setCancelable(false);
                progressDialog.show();

                //Auto kill after 5 mins
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If the normal result already dismissed the dialog, the timer does
                            // nothing.
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                //show message error
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppDialog.showDialog(activity, "title_open_book_timeout");
                                    }
                                });
                                EventBusUtils.post(new OnRestartR23ServerEvent());
                            }
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }, 300000L);

                //send kpi download
                INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null download count counts as 0; addView returns the new count,
                            // which is written back onto the book.
                            long last_download_count = book.getStatistic().getDownloadCount() == null ? 0 : book.getStatistic().getDownloadCount().longValue();
                            long new_download_count = newsSearchService.addView(book.getId(), last_download_count, 1);
                            book.getStatistic().setDownloadCount(new_download_count);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();

                //handler
                Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            progressDialog.dismiss();
                            // what 0 means success. Any other code shows an error and, for books
                            // that are not offline, posts OnOpenBookFailedEvent with msg.obj as
                            // the path so the cached file is deleted. Code 2 also restarts the R23
                            // helper.
                            if (msg.what != 0) {
                                if (book.isOffline() == false) {
                                    String filePath = (String) msg.obj;
                                    EventBusUtils.post(new OnOpenBookFailedEvent(book.getId(), filePath));
                                }
                                //show message error
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppDialog.showDialog(activity, "title_open_book_error");
                                    }
                                });
                            }
                            if (msg.what == 2) {
                                //restart helper
                                EventBusUtils.post(new OnRestartR23HelperEvent());
                            }
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                        return false;
                    }
                });

                //process logic to open book
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //add has reading flag
                            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                            // Uses the same HAS_READING plus id key that the has-reading delete
                            // handler removes.
                            String hasReadingKey = "HAS_READING" + book.getId();
                            stateRepository.save(new RealmState(hasReadingKey, Boolean.TRUE.toString()));

                            //save book
                            stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                            //comic no need download
                            if (BookType.comic != book.getBookType()) {
                                // Comic books skip this whole block, so for them no file is
                                // fetched or opened here.
                                com.nortazo.orange.model.File bookFile = book.getBookFile();
                                String filePath = null;
                                // An offline book with a local file opens that file; otherwise the
                                // file is downloaded, with its hash checked only when the verify
                                // setting is on.
                                if (book.isOffline() == true && StringUtils.isNotBlank(bookFile.getLocalFile())) {
                                    filePath = bookFile.getLocalFile();
                                }
                                if (StringUtils.isBlank(filePath)) {
                                    boolean enable_verify_hash = ConfigCacheService.getSettingEnableBookVerifyHash();
                                    filePath = FileCacheUtils.downloadBook(MyApplication.getAppContext().getApplicationContext(),
                                            bookFile.getUrl(),
                                            bookFile.getId(),
                                            bookFile.getExt(),
                                            enable_verify_hash ? bookFile.getHash() : null,
                                            bookFile.getTime().longValue());
                                }
                                // The file extension and book type pick the helper; the quote
                                // locator is the last argument, so the reader opens at the quote.
                                BookHelper bookHelper = new BookHelper(FileExt.from(bookFile.getExt(), book.getBookType()));
                                bookHelper.openFile(activity, book, null, null, null, filePath, bookFile.getNumId(), handler, quoteLocator);
                            }
                        } catch (Exception e) {
                            // Any failure sends code 2 to the handler, which closes the dialog and
                            // restarts the R23 helper.
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            //restart helper
                            handler.sendMessage(MessageUtils.failedMessage(2));
                            //show message error
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppDialog.showDialog(activity, "title_open_book_error");
                                }
                            });
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenQuoteEvent event) {
        try {
            Comment comment = event.getComment();
            Activity activity = event.getActivity();

            //get quote locator
            String quoteLocator = MapUtils.getString(comment.getExtras(), "QUOTE_LOCATOR");

            //make extras
            Map<String, String> extras = new HashMap<>();
            // BOOK_ID and QUOTE are the keys OnShowRewardAdsDoneEvent reads; meta carries the
            // activity under ACTIVITY.
            extras.put("BOOK_ID", comment.getBookId());
            extras.put("QUOTE", quoteLocator);

            //make meta
            Map<String, Object> meta = new HashMap<>();
            meta.put("ACTIVITY", activity);

            //disable ads when is filter copyright
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }

            //hide when user paid
            if (SubscriptionPlanService.hasRegistered()) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }

            //check setting
            if (!ConfigCacheService.hasSettingKey("SETTING_ENABLE_ADS_OPEN_QUOTE")
                    || !(Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_ADS_OPEN_QUOTE")) {
                //continue open quote without ads
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }

            //get random ads type to show
            FullscreenAdsEnum adsType = FullscreenAdsUtils.random();
            if (FullscreenAdsEnum.none.equals(adsType)) {
                //continue open quote without ads
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }
            if (FullscreenAdsEnum.reward.equals(adsType) || FullscreenAdsEnum.reward_interstitial.equals(adsType)) {
                OnAskShowRewardAdsEvent onAskShowRewardAdsEvent = new OnAskShowRewardAdsEvent(activity, adsType, comment.getBookId());
                onAskShowRewardAdsEvent.setExtras(extras);
                onAskShowRewardAdsEvent.setMeta(meta);
                EventBusUtils.post(onAskShowRewardAdsEvent);
                return;
            }
            if (FullscreenAdsEnum.interstitial.equals(adsType)) {
                EventBusUtils.post(OnShowInterstitialAdsEvent.from(comment.getBookId(), null, quoteLocator, meta));
                return;
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateQuoteEvent event) {
    }

    /**
     * Gathers what is needed to save reading progress and passes it on. For comics, the chapter
     * saved under LAST_READ_CHAPTER_<bookId> is added when present; other types carry no chapter.
     * Book type and extras are copied and OnFinishSaveReadingProgressRealtimeEvent is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnInitSaveReadingProgressRealtimeEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OnFinishSaveReadingProgressRealtimeEvent onFinishSaveReadingProgressRealtimeEvent = new OnFinishSaveReadingProgressRealtimeEvent(event.getBookId());
                    if (BookType.comic.name().equals(event.getBookType())) {
                        String chapterKey = "LAST_READ_CHAPTER_" + event.getBookId();
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        if (stateRepository.isExists(chapterKey)) {
                            String chapter = stateRepository.getValueById(chapterKey);
                            onFinishSaveReadingProgressRealtimeEvent.setChapterId(chapter);
                        }
                    }
                    onFinishSaveReadingProgressRealtimeEvent.setBookType(event.getBookType());
                    onFinishSaveReadingProgressRealtimeEvent.setExtras(event.getExtras());
                    EventBusUtils.post(onFinishSaveReadingProgressRealtimeEvent);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnFinishSaveReadingProgressRealtimeEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //skip when is filter copyright
                    if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                        return;
                    }

                    //only for registered users
                    if (SubscriptionPlanService.hasRegistered() == false) {
                        return;
                    }

                    if (UserService.getInstance().isSignedIn()) {
                        User user = UserService.getInstance().getCurrentUser();
                        String deviceId = DeviceUtils.getDeviceId(MyApplication.getAppContext().getApplicationContext());
                        String deviceName = DeviceUtils.getDeviceName();

                        //read progression of the book
                        BookUtils bookUtils = new BookUtils((LifecycleOwner) MyActivityTracker.getCurrentActivity(),
                                R23ServerHolder.getInstance().getR23App(),
                                R23Helper.getInstance().getResultLauncher());

                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        // The file's numeric id is read from BOOK_FILE_HASH_CODE_<bookId>; a value
                        // that is not a number throws, which is logged and nothing is saved.
                        long book_file_num_id = Long.valueOf(stateRepository.getValueById("BOOK_FILE_HASH_CODE_" + event.getBookId()));
                        bookUtils.getProgressionAsJson(book_file_num_id, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                try {
                                    switch (msg.what) {
                                        case 0: {
                                            // The second request is made from the main-looper
                                            // callback, so its looper-less Handler also binds to
                                            // the main looper.
                                            String progression = (String) msg.obj;

                                            //get book media type
                                            bookUtils.getBookMediaType(book_file_num_id, new Handler(new Handler.Callback() {
                                                @Override
                                                public boolean handleMessage(Message msg) {
                                                    try {
                                                        switch (msg.what) {
                                                            case 0: {
                                                                //save to realtime database

                                                                ReadingProgress readingProgress = new ReadingProgress();
                                                                readingProgress.setUserId(user.getId());
                                                                readingProgress.setBookId(event.getBookId());
                                                                // For non-comic books the chapter id is whatever the
                                                                // init handler left, which may be null.
                                                                readingProgress.setChapterId(event.getChapterId());
                                                                readingProgress.setDeviceId(deviceId);
                                                                readingProgress.setProgression(progression);
                                                                readingProgress.setUpdatedTime(DateTimeUtils.getNowTime());

                                                                Map<String, Object> extras = new HashMap<>();
                                                                extras.put("BOOK_TYPE", event.getBookType());
                                                                extras.put("CHAPTER_ID", event.getChapterId());
                                                                extras.put("FILE_NUM_ID", book_file_num_id);
                                                                extras.put("BOOK_NAME", event.getExtras().get("BOOK_NAME"));
                                                                extras.put("AUTHOR_NAME", event.getExtras().get("AUTHOR_NAME"));
                                                                extras.put("MEDIA_TYPE", msg.obj);
                                                                extras.put("DEVICE_NAME", deviceName);
                                                                readingProgress.setExtras(extras);

                                                                // Progress is filed under the month in which it is
                                                                // pushed; the delete handlers clear this month and
                                                                // the previous one.
                                                                String month = DateTimeUtils.currentMonth();
                                                                new Thread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                                                                            realtimeService.pushUpdateReadingProgress(user.getId(), month, readingProgress);
                                                                        } catch (Exception e) {
                                                                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                                                        }
                                                                    }
                                                                }).start();

                                                                break;
                                                            }
                                                            case 1: {
                                                                break;
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                                    }
                                                    return false;
                                                }
                                            }));

                                            break;
                                        }
                                        case 1: {
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                }
                                return false;
                            }
                        }));
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Fetches one book by id from the remote store; if found, it refreshes the recently-read list
     * and 2000 ms later asks for the recent books to reload. An empty result does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnFetchAndUpdateLastReadBookEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //fetch book from server
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    List<Book> books = newsSearchService.getBooks(Arrays.asList(event.getBookId()));
                    if (!CollectionUtils.isEmpty(books)) {
                        Book book = books.get(0);

                        //update last read book data
                        EventBusUtils.post(new OnUpdateLastReadBookDataEvent(book));

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //force refresh data
                                EventBusUtils.post(new OnFetchRecentBookEvent());
                            }
                        }, 2000L);
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Each sync event maps to one UserdataStatusActionEnum value, which pushUpdateUserdataStatus
     * sends.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSyncBookshelfStatusRealtimeEvent event) {
        this.pushUpdateUserdataStatus(UserdataStatusActionEnum.BOOKSHELF);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSyncMyUserdetailStatusRealtimeEvent event) {
        this.pushUpdateUserdataStatus(UserdataStatusActionEnum.MY_USERDETAIL);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSyncMyCollectionStatusRealtimeEvent event) {
        this.pushUpdateUserdataStatus(UserdataStatusActionEnum.MY_COLLECTION);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSyncFavouriteCollectionStatusRealtimeEvent event) {
        this.pushUpdateUserdataStatus(UserdataStatusActionEnum.FAVOURITE_COLLECTION);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSyncFavouriteQuotationStatusRealtimeEvent event) {
        this.pushUpdateUserdataStatus(UserdataStatusActionEnum.FAVOURITE_QUOTATION);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSyncMyCommentStatusRealtimeEvent event) {
        this.pushUpdateUserdataStatus(UserdataStatusActionEnum.MY_COMMENT);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSyncMyCommentBookmarkStatusRealtimeEvent event) {
        this.pushUpdateUserdataStatus(UserdataStatusActionEnum.MY_COMMENT_BOOKMARK);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSyncBlockedlistStatusRealtimeEvent event) {
        this.pushUpdateUserdataStatus(UserdataStatusActionEnum.BLOCKED_LIST);
    }

    /**
     * Sends the user id, this device's id, the action and the time to the user's status node on a
     * background thread; nothing is sent unless a user is signed in. The device id records which
     * device made the change.
     */
    private void pushUpdateUserdataStatus(UserdataStatusActionEnum actionEnum) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (UserService.getInstance().isSignedIn()) {
                        User user = UserService.getInstance().getCurrentUser();
                        String deviceId = DeviceUtils.getDeviceId(MyApplication.getAppContext().getApplicationContext());

                        UserdataStatus userdataStatus = new UserdataStatus();
                        userdataStatus.setUserId(user.getId());
                        userdataStatus.setDeviceId(deviceId);
                        userdataStatus.setAction(actionEnum);
                        userdataStatus.setUpdatedTime(DateTimeUtils.getNowTime());

                        IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                        realtimeService.pushUpdateUserdataStatus(user.getId(), userdataStatus);
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnPushUpdateUserDeviceEvent event) {
        this.pushUpdateUserDevice();
    }

    /**
     * Registers this device under the signed-in user only when that device id is not stored yet,
     * so the record is written only on the first push from this device.
     */
    private void pushUpdateUserDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (UserService.getInstance().isSignedIn()) {
                        User user = UserService.getInstance().getCurrentUser();
                        String deviceId = DeviceUtils.getDeviceId(MyApplication.getAppContext().getApplicationContext());
                        String deviceName = DeviceUtils.getDeviceName();
                        IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                        if (!realtimeService.isExistUserDevice(user.getId(), deviceId)) {
                            UserDevice userDevice = new UserDevice();
                            userDevice.setUserId(user.getId());
                            userDevice.setDeviceId(deviceId);
                            userDevice.setDeviceName(deviceName);
                            userDevice.setPlatform(Platform.Android);
                            userDevice.setUpdatedTime(DateTimeUtils.getNowTime());
                            realtimeService.pushUserDevice(user.getId(), userDevice);
                        }
                    }
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Clearing community data changes the user's comments, so a MY_COMMENT status is published.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCleanAllCommunityEvent event) {
        try {
            EventBusUtils.post(new OnSyncMyCommentStatusRealtimeEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCleanMyselfCommunityEvent event) {
        try {
            EventBusUtils.post(new OnSyncMyCommentStatusRealtimeEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Bookmark add and delete both publish MY_COMMENT_BOOKMARK.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookmarkCommentEvent event) {
        try {
            EventBusUtils.post(new OnSyncMyCommentBookmarkStatusRealtimeEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddBookmarkCommentEvent event) {
        try {
            EventBusUtils.post(new OnSyncMyCommentBookmarkStatusRealtimeEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Block and unblock both publish BLOCKED_LIST.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBlockedUserEvent event) {
        try {
            EventBusUtils.post(new OnSyncBlockedlistStatusRealtimeEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddBlockedUserEvent event) {
        try {
            EventBusUtils.post(new OnSyncBlockedlistStatusRealtimeEvent());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Sets the unread count for one type and recomputes the badge from the total across types on a
     * later main-looper turn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateNotificationStatusEvent event) {
        try {
            final NotificationStatus notificationStatus = event.getNotificationStatus();
            //update local status
            NotificationStatusService.getInstance().updateUnreadCountByType(notificationStatus.getType(), notificationStatus.getUnreadCount());
            new Handler(Looper.getMainLooper()).post(() -> {
                //update notification badge
                MainActivity.mainActivityInstance.updateUnreadNotificationCount(NotificationStatusService.getInstance().getUnreadCount().intValue());
            });
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Progress is stored per month, so deleting all progress clears both this month and the
     * previous one; older months are not touched here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteAllRealtimeReadingProgressEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (UserService.getInstance().isSignedIn()) {
                            User user = UserService.getInstance().getCurrentUser();
                            String this_month = DateTimeUtils.currentMonth();
                            String last_month = DateTimeUtils.previousMonth();
                            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                            realtimeService.deleteAllReadingProgress(user.getId(), this_month);
                            realtimeService.deleteAllReadingProgress(user.getId(), last_month);
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Removes one book's progress from this month and the previous one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteRealtimeReadingProgressEvent event) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (UserService.getInstance().isSignedIn()) {
                            User user = UserService.getInstance().getCurrentUser();
                            String this_month = DateTimeUtils.currentMonth();
                            String last_month = DateTimeUtils.previousMonth();
                            IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();
                            realtimeService.deleteReadingProgress(user.getId(), this_month, event.getBookId());
                            realtimeService.deleteReadingProgress(user.getId(), last_month, event.getBookId());
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public void turnOffStrictMode() {

    }

}
