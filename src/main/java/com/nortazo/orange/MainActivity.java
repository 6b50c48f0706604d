/*
 * Hosts the app's five bottom-navigation tabs as fragments that all stay in one container and are
 * switched by hiding and showing, never replaced. Startup runs in a fixed order: the splash screen
 * stays up until an OnHomeScreenLoadDoneEvent sets MAIN_SCREEN_LOADED_DONE, and once
 * AppConfigService finishes loading, initView builds the tabs and handles notification,
 * dynamic-link and deep-link data, then checkUmp gathers consent and starts the ads SDK. The
 * static mainActivityInstance and lastMenuId are shared beyond one instance, and methods here read
 * mainActivityInstance instead of this. EventBus registration spans onStart to onStop, so the
 * subscriber methods only receive events while the activity is started.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.event.OnDetectLowMemoryEvent;
import com.nortazo.orange.model.event.OnHomeScreenLoadDoneEvent;
import com.nortazo.orange.model.event.OnMainActivityResultEvent;
import com.nortazo.orange.model.event.OnNavHomeTabEvent;
import com.nortazo.orange.model.event.OnNavTabIdxEvent;
import com.nortazo.orange.model.event.OnNoInternetEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.r23.R23Helper;
import com.nortazo.orange.receiver.network.NetworkChangeReceiver;
import com.nortazo.orange.service.AppConfigService;
import com.nortazo.orange.service.MyDeeplinkHandler;
import com.nortazo.orange.service.MyFirebaseDynamicLinksService;
import com.nortazo.orange.service.MyFirebaseMessagingHandler;
import com.nortazo.orange.service.ThemeService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.AppShareData;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.IHiddenFragment;
import com.nortazo.orange.ui.favourite.FavouriteParentFragment;
import com.nortazo.orange.ui.home.HomeFragment;
import com.nortazo.orange.ui.notification.NotificationHomeFragment;
import com.nortazo.orange.ui.search.SearchFragment;
import com.nortazo.orange.ui.userdetail.PrivateUserDetailFragment;
import com.nortazo.orange.utils.BitmapUtils;
import com.nortazo.orange.utils.InterstitialAdsUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.RewardAdsUtils;
import com.nortazo.orange.utils.RewardInterstitialAdsUtils;
import com.nortazo.orange.utils.UINavBottomUtils;
import com.nortazo.orange.utils.UIOrientationUtils;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rejowan.cutetoast.CuteToast;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements IResizableNavigationBar, NavigationBarView.OnItemSelectedListener {
    /**
     * Set in onCreate, so it holds the most recently created instance; many methods and callbacks
     * here use it in place of this.
     */
    public static MainActivity mainActivityInstance;
    /**
     * Armed by the first back press and cleared two seconds later or on resume; a back press while
     * it is armed exits.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private InterstitialAd mInterstitialAd;

    /**
     * Filled from each fragment class's getInstance in the constructor; initNavigationTab swaps in
     * any fragment the FragmentManager restored under the tab's tag.
     */
    private Fragment homeFragment;
    private Fragment favouriteFragment;
    private Fragment searchFragment;
    private Fragment notificationFragment;
    private Fragment userDetailFragment;

    /**
     * displayTab dereferences and casts this without a null check, so initNavigationTab sets it to
     * the home fragment before its first displayTab call.
     */
    private Fragment activeFragment;

    /**
     * Static and volatile so the last selected tab outlives this instance; -1 means nothing
     * selected yet, which getLastMenuId maps to the home item.
     */
    private static volatile int lastMenuId = -1;

    /**
     * While null, getLastOpenedNotificationTime falls back to a time computed from the current
     * clock.
     */
    private static volatile Long lastOpenedNotificationTime;

    private FirebaseAnalytics mFirebaseAnalytics;

    private ConsentInformation consentInformation;
    /**
     * Lets initializeMobileAdsSdk run its body at most once, although checkUmp can reach it both
     * before and after the consent update.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    /**
     * Only instances are obtained here; they are added to the container in initNavigationTab, and
     * only when no fragment with the matching tag already exists.
     */
    public MainActivity(){
        homeFragment = HomeFragment.getInstance();
        favouriteFragment = FavouriteParentFragment.getInstance();
        searchFragment = SearchFragment.getInstance();
        notificationFragment = NotificationHomeFragment.getInstance();
        userDetailFragment = PrivateUserDetailFragment.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // handle splash screen
        SplashScreen.installSplashScreen(this);

        // installSplashScreen must run before super.onCreate, as the splash screen library
        // requires.
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        // Must come before waitMainScreenLoadedDone, which looks up mainContainer in this layout
        // and would get null otherwise.
        setContentView(R.layout.activity_main);

        // hide splash screen after main screen load done
        waitMainScreenLoadedDone();

        // Set before AppConfigService's callback runs initView and checkUmp, and before
        // adjustMarginBottom, all of which read this static.
        mainActivityInstance = this;

        R23Helper.getInstance().onCreate(this);

        // Tab setup and consent both wait for the startup config; the Handler is created here on
        // the main thread, so handleMessage runs on the UI thread where views may be touched.
        AppConfigService.loadWhenStartup(this, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                initView();
                checkUmp();
                return false;
            }
        }));

        // Full screen
        setFullscreen();

        // Runs after setContentView so mainContainer can be found.
        adjustMarginBottom();
    }

    /**
     * FLAG_LAYOUT_NO_LIMITS lets the window draw under the system bars. Outside night mode the bar
     * icons are made dark: API 30+ uses the insets controller for the status bar only, API 26 to
     * 29 uses the legacy flags for both status and navigation bars, and older versions only the
     * status bar flag, since the light navigation bar flag needs API 26. Any failure is logged and
     * the window keeps its default look.
     */
    private void setFullscreen() {
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            if (!ThemeService.getInstance().getNightMode()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    getWindow().getInsetsController().setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Implements IResizableNavigationBar by handing the window's root view and mainContainer to
     * UINavBottomUtils.adjustBottomLegacy; a failure is logged, not thrown.
     */
    @Override
    public void adjustMarginBottom() {
        try {
            View rootView = findViewById(android.R.id.content).getRootView();
            View containerLayout = findViewById(R.id.mainContainer);
            UINavBottomUtils.adjustBottomLegacy(mainActivityInstance, rootView, containerLayout);
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Releases R23Helper after the platform teardown; an exception there is logged so destruction
     * still completes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            R23Helper.getInstance().onDestroy();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Adds nothing to the saved state; tab fragments come back through the FragmentManager and are
     * found again by tag in addOrReuseTab.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs from the AppConfigService callback. The listener is attached before initNavigationTab,
     * which selects the last tab on navView. Launch-intent data goes to three handlers in turn:
     * notification extras, dynamic links, then deep links. Any exception aborts the remaining
     * steps and is only logged.
     */
    private void initView(){
        try {
            BottomNavigationView navView = findViewById(R.id.nav_view);
            navView.setOnItemSelectedListener(this);

            initNavigationTab();

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            Bundle dataFromNoti = getIntent().getExtras();
            if (dataFromNoti != null) {
                // Skipped when the launch intent has no extras; otherwise the whole extras bundle
                // is handed over as a received message.
                MyFirebaseMessagingHandler.getInstance().onMessageReceived(MainActivity.mainActivityInstance, dataFromNoti);
            }

            MyFirebaseDynamicLinksService.getInstance().onOpenDynamicLink(mainActivityInstance);

            // Covers only the launch intent; intents delivered to a running instance arrive
            // through onNewIntent.
            MyDeeplinkHandler.getInstance().handle(mainActivityInstance, getIntent());

            // Done here as well as on tab selection so the account tab shows the signed-in user
            // before any tap.
            updateNavAccountIcon();

            EventBusUtils.post(new OnDetectLowMemoryEvent());
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returning false from onPreDraw cancels each frame, which keeps the splash screen on screen.
     * Once MAIN_SCREEN_LOADED_DONE is true the listener removes itself, so later frames draw
     * without the check. If the flag is never set, the content stays undrawn.
     */
    private void waitMainScreenLoadedDone() {
        // Set up an OnPreDrawListener to the main container.
        ConstraintLayout mainContainer = findViewById(R.id.mainContainer);
        mainContainer.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Check if the initial data is ready.
                        if (AppShareData.MAIN_SCREEN_LOADED_DONE.get()) {
                            // The content is ready. Start drawing.
                            mainContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                            return true;
                        } else {
                            // The content is not ready. Suspend.
                            return false;
                        }
                    }
                });
    }

    /**
     * Deep links arriving while this activity already exists are passed straight to the handler
     * with the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MyDeeplinkHandler.getInstance().handle(mainActivityInstance, intent);
    }

    /**
     * Resets the back-press state, reapplies the orientation rule and schedules a delayed internet
     * recheck; a failure is logged without its stack trace.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();

            doubleBackToExitPressedOnce = false;

            UIOrientationUtils.checkAndSet(mainActivityInstance);

            // recheck for no internet
            recheckInternetOneTime();
        } catch(Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * Two presses within two seconds exit. Example: a press at 0 ms arms the flag and posts the
     * toast event, and a press at 1500 ms calls super and exits. A press at 2500 ms finds the flag
     * already reset, so it re-arms and shows the toast again.
     */
    @Override
    public void onBackPressed() {
        try {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_double_back_to_exit", CuteToast.NORMAL));

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Also called directly by the OnNavHomeTabEvent handler with an item from that event. The
     * account icon is rebuilt because its border colour depends on which tab is selected. It
     * returns true even when a step failed, so the bar still shows the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        try {
            int itemId = item.getItemId();

            displayTab(itemId);

            item.setChecked(true);

            updateNavAccountIcon();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }

        return true;
    }

    /**
     * Tags "1" to "5" let a recreated activity reuse restored fragments instead of adding
     * duplicates. Home is added shown and the rest hidden, with each call committing its own
     * transaction. Then the last used tab is shown and the bar is synced to it. Example: if
     * lastMenuId still holds navigation_search from an earlier instance, search is shown instead
     * of home.
     */
    private void initNavigationTab(){
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            BottomNavigationView navView = findViewById(R.id.nav_view);

            homeFragment = addOrReuseTab(fragmentManager, homeFragment, "1", false);
            activeFragment = homeFragment;
            ((IHiddenFragment)activeFragment).setHidden(true);
            favouriteFragment = addOrReuseTab(fragmentManager, favouriteFragment, "2", true);
            searchFragment = addOrReuseTab(fragmentManager, searchFragment, "3", true);
            notificationFragment = addOrReuseTab(fragmentManager, notificationFragment, "4", true);
            userDetailFragment = addOrReuseTab(fragmentManager, userDetailFragment, "5", true);

            displayTab(getLastMenuId());
            navView.setSelectedItemId(getLastMenuId());
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * If a fragment with this tag already exists, it replaces the passed-in one, which is then
     * never added; otherwise the passed-in fragment is added to nav_host_fragment. The show or
     * hide state is applied in the same transaction. The caller must keep the returned fragment,
     * because it is the one that is actually in the container.
     */
    private Fragment addOrReuseTab(FragmentManager fm, Fragment fragment, String tag, boolean hidden) {
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment restored = fm.findFragmentByTag(tag);
        if (restored == null) {
            transaction.add(R.id.nav_host_fragment, fragment, tag);
        } else {
            fragment = restored;
        }
        if (hidden) {
            transaction.hide(fragment);
        } else {
            transaction.show(fragment);
        }
        transaction.commit();
        return fragment;
    }

    /**
     * lastMenuId and the outgoing fragment's hidden flag are updated before the switch, even for
     * an id that matches no case; such an id leaves the visible fragment unchanged. Selecting the
     * current tab hides and shows the same fragment in one transaction. The commits are
     * asynchronous, so the new fragment becomes visible after this method returns.
     */
    public void displayTab(int itemId) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        lastMenuId = itemId;
        ((IHiddenFragment)activeFragment).setHidden(true);

        switch (itemId) {
            case R.id.navigation_home:
                fragmentManager.beginTransaction().hide(activeFragment).show(homeFragment).commit();
                activeFragment = homeFragment;
                break;
            case R.id.navigation_favourite:
                fragmentManager.beginTransaction().hide(activeFragment).show(favouriteFragment).commit();
                activeFragment = favouriteFragment;
                break;
            case R.id.navigation_search:
                fragmentManager.beginTransaction().hide(activeFragment).show(searchFragment).commit();
                activeFragment = searchFragment;
                break;
            case R.id.navigation_notification:
                fragmentManager.beginTransaction().hide(activeFragment).show(notificationFragment).commit();
                activeFragment = notificationFragment;
                break;
            case R.id.navigation_setting:
                fragmentManager.beginTransaction().hide(activeFragment).show(userDetailFragment).commit();
                activeFragment = userDetailFragment;
                break;
        }
    }

    public Optional<MenuItem> getMenuByItemId(int id) {
        try {
            BottomNavigationView navView = mainActivityInstance.findViewById(R.id.nav_view);
            Menu navMenu = navView.getMenu();
            MenuItem menuItem = navMenu.findItem(id);
            // findItem returns null for an unknown id, so Optional.of throws and the catch below
            // turns it into an empty result; a missing nav view ends the same way.
            return Optional.of(menuItem);
        } catch (Exception ex) {
            // menu item not available
        }

        return Optional.empty();
    }

    /**
     * These three delegate to the ad utilities with the given activity, which need not be this
     * one; each utility decides at random whether an ad is shown.
     */
    public void showInterstitial(Activity activity, Map<String,String> overrideParams, Map<String,Object> extraParams) {
        InterstitialAdsUtils.randomShowAds(activity, overrideParams, extraParams);
    }

    public void showReward(Activity activity, Map<String,String> overrideParams, Map<String,Object> extraParams) {
        RewardAdsUtils.randomShowAds(activity, overrideParams, extraParams);
    }

    public void showRewardInterstitial(Activity activity, Map<String,String> overrideParams, Map<String,Object> extraParams) {
        RewardInterstitialAdsUtils.randomShowAds(activity, overrideParams, extraParams);
    }

    public void setToolbarTitle(String title) {
    }

    private void resizeBottomMenuIcon(BottomNavigationView nav, int menuPosition, int newWidthDp) {
    }

    /**
     * The fallback is recomputed from the clock on every call, so it moves forward with time while
     * the field stays null.
     */
    public long getLastOpenedNotificationTime() {
        if (lastOpenedNotificationTime == null) {
            return (System.currentTimeMillis() - Const.SEVEN_DAY);
        }

        return lastOpenedNotificationTime.longValue();
    }

    /**
     * Maps the -1 sentinel to the home item, so callers always get a real menu id.
     */
    public int getLastMenuId() {
        if (lastMenuId == -1) {
            return R.id.navigation_home;
        }

        return lastMenuId;
    }

    /**
     * The badge is created on the first call and reused after that. A positive count shows the
     * badge with that number and reapplies both colours; zero or a negative count hides it.
     * Example: 3 shows "3", and a later 0 hides it.
     */
    public void updateUnreadNotificationCount(long unreadCount) {
        try {
            BottomNavigationView navView = findViewById(R.id.nav_view);

            BadgeDrawable badge = navView.getOrCreateBadge(R.id.navigation_notification);

            if (unreadCount > 0) {
                badge.setVisible(true);
                badge.setNumber((int) unreadCount);

                int textColor = getResources().getColor(R.color.colorTextWhite, null);
                badge.setBadgeTextColor(textColor);

                int backgroundColor = getResources().getColor(R.color.colorTextHighlight, null);
                badge.setBackgroundColor(backgroundColor);
            } else {
                badge.setVisible(false);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Rebuilds the account tab for three cases: signed in with a photo, where the photo is loaded
     * asynchronously; signed in without a photo, where a letter avatar is drawn at once; and
     * signed out, where the title_account text and static icon are used. Both signed-in cases use
     * the title_you text and a circular bordered icon.
     */
    public void updateNavAccountIcon() {
        try {
            MainActivity mainActivity = mainActivityInstance;
            BottomNavigationView nav = mainActivity.findViewById(R.id.nav_view);
            // Clears tinting for the whole bar, so every icon keeps its own colours and the photo
            // or avatar is not recoloured.
            nav.setItemIconTintList(null);
            Menu menu = nav.getMenu();

            MenuItem menuItem = menu.findItem(R.id.navigation_setting);
            // Captured when the call is made, so the photo callback that runs later uses the
            // selection state from the time of the request, not from when the image arrives.
            boolean isSelectedAccountMenu = (nav.getSelectedItemId() != R.id.navigation_setting) ? false : true;
            User fbUser = UserService.getInstance().getCurrentUser();
            if (fbUser != null) {
                if (fbUser.getPhotoUrl() != null) {
                    LangUtils langUtils = new LangUtils(mainActivity);
                    menuItem.setTitle(langUtils.getStringResourceByName("title_you"));
                    // Loading through the application context ties the request to the app's
                    // lifecycle rather than this activity's. On failure, default_image is
                    // delivered to the target in place of the photo.
                    Glide.with(mainActivity.getApplicationContext())
                            .asBitmap()
                            .load(fbUser.getPhotoUrl())
                            .transform(new CircleCrop())
                            .error(R.drawable.default_image)
                            .apply(GlideConst.defaultRequestOptions())
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    try {
                                        // MenuItem tint setters exist only from API 26, so older
                                        // versions rely on the bar-wide tint cleared above.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            menuItem.setIconTintList(null);
                                            menuItem.setIconTintMode(null);
                                        }

                                        // A highlighted border marks the account tab as selected;
                                        // otherwise the primary text colour is used.
                                        int borderColor = isSelectedAccountMenu ? mainActivityInstance.getColor(R.color.colorTextHighlight) : mainActivityInstance.getColor(R.color.colorTextPrimary);

                                        RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(mainActivityInstance.getResources(), BitmapUtils.addBorder(resource, borderColor));
                                        bitmapDrawable.setCircular(true);
                                        menuItem.setIcon(bitmapDrawable);
                                    } catch (Exception ex) {
                                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                    }
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });

                    resizeBottomMenuIcon(nav, 4, 22);
                } else {
                    LangUtils langUtils = new LangUtils(mainActivity);
                    menuItem.setTitle(langUtils.getStringResourceByName("title_you"));

                    String firstLetter;
                    int color;
                    try {
                        // An empty or null name throws here; the catch below logs it, and the item
                        // keeps its previous icon but already has its new title.
                        firstLetter = String.valueOf(fbUser.getName().charAt(0));
                        // ColorGenerator.MATERIAL picks the colour from the user id, so the same
                        // user gets the same colour each time.
                        color = ColorGenerator.MATERIAL.getColor(fbUser.getId());
                        TextDrawable drawable = TextDrawable
                                .builder()
                                .buildRound(firstLetter, color);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            menuItem.setIconTintList(null);
                            menuItem.setIconTintMode(null);
                        }

                        int borderColor = isSelectedAccountMenu ? mainActivity.getColor(R.color.colorTextHighlight) : mainActivity.getColor(R.color.colorTextPrimary);

                        // The round TextDrawable is rendered to a bitmap so it can get the same
                        // border and circular wrapping as a loaded photo.
                        RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(mainActivity.getResources(), BitmapUtils.addBorder(BitmapUtils.drawableToBitmap(drawable), borderColor));
                        bitmapDrawable.setCircular(true);
                        menuItem.setIcon(bitmapDrawable);
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }

                    resizeBottomMenuIcon(nav, 4, 22);
                }
            } else {
                // Signed out: the static icon is meant to be tinted like the others, but the tint
                // list was cleared above for the whole bar.
                LangUtils langUtils = new LangUtils(mainActivity);
                menuItem.setTitle(langUtils.getStringResourceByName("title_account"));
                menuItem.setIcon(R.drawable.nav_setting_icon);
                resizeBottomMenuIcon(nav, 4, 20);
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Two paths can start the ads SDK. The immediate canRequestAds check at the end uses consent
     * stored from an earlier session, while the callback path waits for the consent update and any
     * form to finish. If either consent step fails, the error is only logged, so ads start only
     * when consent stored earlier already allows them.
     */
    private void checkUmp() {
        try {
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();

            consentInformation = UserMessagingPlatform.getConsentInformation(mainActivityInstance);
            consentInformation.requestConsentInfoUpdate(
                    mainActivityInstance,
                    params,
                    () -> {
                        // The form is shown only if UMP says it is required; the completion
                        // callback runs after it is dismissed, after it is skipped, or on error.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                mainActivityInstance,
                                loadAndShowError -> {
                                    // Consent gathering failed.
                                    if (loadAndShowError != null) {
                                        Log.w("ORANGE", String.format("%s: %s",
                                                loadAndShowError.getErrorCode(),
                                                loadAndShowError.getMessage()));
                                    }

                                    // Consent has been gathered.
                                    if (consentInformation.canRequestAds()) {
                                        initializeMobileAdsSdk();
                                    }
                                }
                        );
                    },
                    requestConsentError -> {
                        Log.w("ORANGE", String.format("%s: %s",
                                requestConsentError.getErrorCode(),
                                requestConsentError.getMessage()));
                    });

            // Check if you can initialize the Google Mobile Ads SDK in parallel
            // while checking for new consent information. Consent obtained in
            // the previous session can be used to request ads.
            if (consentInformation.canRequestAds()) {
                initializeMobileAdsSdk();
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "checkUmp error: " + ex.getMessage(), ex);
        }
    }

    /**
     * getAndSet returns the previous value atomically, so only the first caller gets false and
     * continues. The flag is set before the attempt, so a failed initialization is not retried.
     * The work is posted to the calling thread's looper, so it runs after the current callback
     * returns. The WebView is set up before MobileAds.initialize, and the completion listener only
     * logs the status.
     */
    private void initializeMobileAdsSdk() {
        try {
            // initialize only once
            if (isMobileAdsInitializeCalled.getAndSet(true)) {
                return;
            }

            // Initialize SDK
            new Handler().post(() -> {
                try {
                    MyApplication.setupWebView();
                    MobileAds.initialize(mainActivityInstance, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                            Log.i("ADS", "initializationStatus = " + initializationStatus.toString());
                        }
                    });
                } catch (Exception ex) {
                    Log.w("ORANGE", "initializeMobileAdsSdk error: " + ex.getMessage(), ex);
                }
            });
        } catch (Exception ex) {
            Log.w("ORANGE", "initializeMobileAdsSdk error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Frees Glide's in-memory caches, including images such as the account photo, when the system
     * reports low memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        try {
            Glide.get(this).clearMemory();
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            // Glide trims its caches according to the platform's trim level, from a partial trim
            // to a full clear.
            Glide.get(this).trimMemory(level);
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }

    }

    /**
     * Registration here and removal in onStop keep the subscriber methods below active only while
     * the activity is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBusUtils.unregister(this);
    }

    /////////////////////// HANDLE EVENT ///////////////////////
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnHomeScreenLoadDoneEvent onHomeScreenLoadDoneEvent) {
        // signal main screen loaded done
        AppShareData.MAIN_SCREEN_LOADED_DONE.set(true);
    }

    /**
     * Behaves as if the user had tapped the home item. The child tab index is posted 500 ms later
     * rather than at once, so the tab switch transaction committed above has had time to execute
     * before listeners react.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNavHomeTabEvent onNavHomeTabEvent) {
        try {
            MenuItem homeMenuItem = onNavHomeTabEvent.getHomeMenuItem();
            onNavigationItemSelected(homeMenuItem);

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                int childTabIdx = onNavHomeTabEvent.getChildTabIdx();
                EventBusUtils.post(new OnNavTabIdxEvent(childTabIdx));
            }, 500);
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Results are passed on as an event so other subscribers can handle them; the request and
     * result codes are not checked here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EventBusUtils.post(new OnMainActivityResultEvent(requestCode, resultCode, data));
    }

    /**
     * Runs once, five seconds after each resume, and only if the receiver currently reports no
     * internet. It re-checks, stores the result in the receiver's static hasInternet and posts its
     * inverse. Example: connectivity that comes back within those five seconds produces an event
     * carrying false, and nothing is posted if the receiver already reported a connection.
     */
    private void recheckInternetOneTime() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                // recheck once for no internet
                if (NetworkChangeReceiver.isNoInternet()) {
                    NetworkChangeReceiver.hasInternet = NetworkChangeReceiver.checkInternet(mainActivityInstance);

                    // emit event
                    EventBusUtils.post(new OnNoInternetEvent(!NetworkChangeReceiver.hasInternet));
                }
            } catch (Exception ex) {
                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            }
        }, 5000);
    }
}
