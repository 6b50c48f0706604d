/*
 * Drives the settings screen end to end through AppRun's helpers. Each test loads the same store
 * data, opens SettingActivity on top of a started app, clicks rows, and then checks stored state,
 * toasts and started intents. settings() is the shared entry point. nextStart() replays a process
 * restart inside the same JVM, and confirmAfterTheMinute() shortens the delete dialog's countdown
 * by setting its private counter. tearDown ends the app run, resets singletons and locales, and
 * signs out, so that a signed-in user or a chosen language does not carry into the next test.
 */
package com.nortazo.orange.ui.setting;

import static com.nortazo.orange.AppRun.click;
import static com.nortazo.orange.AppRun.follow;
import static com.nortazo.orange.AppRun.run;
import static com.nortazo.orange.AppRun.started;
import static com.nortazo.orange.AppRun.text;
import static com.nortazo.orange.AppRun.toast;
import static com.nortazo.orange.AppRun.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocaleManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.LocaleList;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.nortazo.orange.AppRun;
import com.nortazo.orange.LoginActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.model.Lang;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.HomeSettingService;
import com.nortazo.orange.service.LangService;
import com.nortazo.orange.service.ThemeService;
import com.nortazo.orange.ui.activity.backgroundsetting.BackgroundSettingActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The settings screen's jobs, from the start: MainActivity, then the account tab's settings
 * screen. A restart (night mode, language) ends the process, so each of those tests stops before
 * it and starts the next MainActivity as the next process would.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * A null email opens the screen signed out. The condition given to AppRun.start is that
     * ConfigCacheService holds the SETTING_PURCHASE_PROD key.
     */
    private Activity settings(String signedInEmail) throws Exception {
        AppRun.data("/settings/store.json", signedInEmail);
        AppRun.start(() -> ConfigCacheService.hasSettingKey("SETTING_PURCHASE_PROD"));
        return AppRun.open(SettingActivity.class);
    }

    @After
    public void tearDown() {
        AppRun.end();
        ThemeService.getInstance().setNightMode(false);
        Locale.setDefault(Locale.US);
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void nightModeChosenInSettingsHoldsAtTheNextStart() throws Exception {
        Activity settings = settings(null);
        CompoundButton nightMode = settings.findViewById(R.id.btnNightMode);
        assertFalse(nightMode.isChecked());

        // run(1) lets the click's work finish before the stored value and the toast are read.
        nightMode.performClick();
        run(1);
        assertEquals("true", new StateRepository(app).getValueById("NIGHT_MODE"));
        assertEquals("Restart the app to apply the theme", toast());

        MainActivity next = nextStart();
        // Only the night bits of uiMode are compared, through the mask, because the other bits
        // hold the UI type.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, next.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    /**
     * The next process, after the restart that the app asks for (its restart event, which ends this
     * process, goes unheard): none of the old activities (other tests' ones included), the app's
     * own language applied as Android applies it, MyApplication's start code, then MainActivity.
     */
    private MainActivity nextStart() throws Exception {
        // Unregistering the application from EventBus keeps the restart event from being handled.
        // run(2.5) then lets already-posted delayed work run out before AppRun.end closes the
        // activities.
        EventBus.getDefault().unregister(app);
        run(2.5);
        AppRun.end();
        // AppCompatDelegate keeps a static set of live activity delegates, and a later locale or
        // night-mode change acts on every delegate in it. The finished activities' delegates are
        // therefore cleared by reflection.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
        // The language the app gave the platform's LocaleManager becomes a Robolectric qualifier,
        // for example "+vi", which adds that language to the resource configuration as a fresh
        // process would see it. An empty list leaves the configuration unchanged.
        LocaleList appLocales = app.getSystemService(LocaleManager.class).getApplicationLocales();
        if (!appLocales.isEmpty()) RuntimeEnvironment.setQualifiers("+" + appLocales.get(0).getLanguage());
        ((MyApplication) app).onCreate();
        return AppRun.main();
    }

    @Test
    public void languageChosenHoldsAtTheNextStart() throws Exception {
        click(settings(null), R.id.layoutLanguage);
        Activity language = follow();
        // English is checked at the start, which matches the default "en" stored at the first
        // start.
        assertTrue(((CompoundButton) language.findViewById(R.id.btnLangEn)).isChecked());

        language.findViewById(R.id.btnLangVi).performClick();
        run(1);
        assertEquals("vi", new StateRepository(app).getValueById("SETTING_LANGUAGE"));
        assertEquals("The app restarts in the language you chose.", toast());

        MainActivity main = nextStart();
        // After the restart, the test expects Vietnamese in LangService, in the JVM default
        // locale, and in the texts of the home tabs, the search filter and the settings screen.
        assertEquals(Lang.vi, LangService.getInstance().getLang());
        assertEquals("vi", Locale.getDefault().getLanguage());
        assertTrue(text(main), text(main).contains("Tất cả\n") && text(main).contains("Sách nói\n") && text(main).contains("Trang chủ\nYêu thích\nTìm kiếm\nThông báo\nTài khoản"));
        assertEquals("Đúng cụm từ", searchFilterWord(main));
        Activity settings = AppRun.open(SettingActivity.class);
        assertTrue(text(settings), text(settings).contains("Phiên bản 2.0.24\nĐóng\nChế độ ban đêm") && text(settings).contains("Ngôn ngữ"));

        click(settings, R.id.layoutLanguage);
        // Choosing English goes through another restart in the same way, and the checks repeat
        // with the English texts.
        follow().findViewById(R.id.btnLangEn).performClick();
        main = nextStart();
        assertTrue(text(main), text(main).contains("All\n") && text(main).contains("Home\nFavourites\nSearch\nNotifications\nAccount"));
        assertEquals("Exact phrase", searchFilterWord(main));
    }

    /** The first choice of the search tab's filter, a word that its layout gives. */
    private static String searchFilterWord(MainActivity main) throws Exception {
        // Switches to the search tab to read its first filter button, then back to home so that
        // the caller's later text(main) sees the home screen again.
        BottomNavigationView tabs = main.findViewById(R.id.nav_view);
        tabs.setSelectedItemId(R.id.navigation_search);
        run(1);
        String word = ((CompoundButton) main.findViewById(R.id.btnSearchExact)).getText().toString();
        tabs.setSelectedItemId(R.id.navigation_home);
        return word;
    }

    @Test
    public void privacyStopsSharingSearchKeywords() throws Exception {
        click(settings(null), R.id.layoutPrivacySetting);
        CompoundButton sharing = follow().findViewById(R.id.btnEnableSharingSearchKeyword);
        assertTrue(sharing.isChecked());
        sharing.performClick();
        // No run() follows the click, so the switch is expected to write the state and update
        // HomeSettingService at once.
        assertEquals("false", new StateRepository(app).getValueById("HOME_SETTING_SHARING_SEARCH_KEYWORD"));
        assertFalse(HomeSettingService.getEnableSharingSearchKeyword());
    }

    @Test
    public void backgroundTakesAPastedColourCodeACopyAndAPickedImage() throws Exception {
        click(settings(null), R.id.layoutBackgroundSetting);
        Activity background = follow();

        click(background, R.id.layoutWallpaperColorAdd);
        EditText code = ((TextInputLayout) view(background, R.id.txtColorHex)).getEditText();
        // "#12345G" holds a non-hex digit, so the code is refused: a toast appears and the dialog
        // stays open for another try.
        code.setText("{\"color1\": \"#12345G\", \"color2\": \"#00FF00\", \"color3\": \"#0000FF\", \"color4\": \"#FFFFFF\"}");
        click(background, R.id.layoutSend);
        assertEquals("Invalid colour code", toast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        code.setText("{\"color1\": \"#FF0000\", \"color2\": \"#00FF00\", \"color3\": \"#0000FF\", \"color4\": \"#FFFFFF\"}");
        click(background, R.id.layoutSend);
        run(1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String saved = new StateRepository(app).getValueById("SETTING_BACKGROUND");
        // A valid code closes the dialog and is stored as ints. "#FF0000" read as opaque red is
        // 0xFFFF0000, which is -65536 as a signed int.
        assertTrue(saved, saved.contains("\"backgroundType\":\"color\"") && saved.contains("\"color1\":-65536"));

        // A long press on the current colour card opens a popup menu. Its listener is called
        // directly with the Copy item, and the clipboard then holds the colours as hex strings,
        // not ints.
        background.findViewById(R.id.currentRandomCardViewColor).performLongClick();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.btnCopy));
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("\"color1\":\"#"));

        click(background, R.id.layoutSelectImage);
        // The picker intent is answered with RESULT_OK and a file URI, as a gallery would answer
        // it. The stored background then becomes a custom image at that URI.
        Intent picker = shadowOf(background).getNextStartedActivityForResult().intent;
        shadowOf(background).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/cover.png")));
        run(1);
        saved = new StateRepository(app).getValueById("SETTING_BACKGROUND");
        assertTrue(saved, saved.contains("\"imageUri\":\"file:///sdcard/cover.png\"") && saved.contains("\"backgroundImageType\":\"custom_image\""));
    }

    @Test
    public void policyOpensInTheWebViewAndTermsAsked() throws Exception {
        Activity settings = settings(null);
        click(settings, R.id.layoutTermsOfUse);
        // Terms of use is checked only through the url extra of the started intent, while the
        // policy activity is followed and its WebView's last loaded URL is read.
        assertEquals("http://localhost/terms.html", started().getStringExtra("url"));
        click(settings, R.id.layoutPolicy);
        WebView web = follow().findViewById(R.id.myWebView);
        assertEquals("http://localhost/policy.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void rateShareAndTheNewVersionBanner() throws Exception {
        Activity settings = settings(null);
        click(settings, R.id.layoutReview);
        run(1);
        // The review row opens the store's app page, and run(1) covers any delay before the intent
        // starts.
        assertEquals("https://play.google.com/store/apps/details?id=com.nortazo.orange", started().getDataString());

        click(settings, R.id.layoutShare);
        run(1);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser, so the text sits on the inner intent under
        // EXTRA_INTENT.
        String shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.endsWith("https://links.orange.example/invite"));

        // The new-version banner is expected only after two more seconds of run time. It names
        // version 2.1.0 and opens the same store page.
        run(2);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutNewVersion).getVisibility());
        assertTrue(text(settings).contains("Install version 2.1.0"));
        click(settings, R.id.layoutNewVersion);
        assertEquals("https://play.google.com/store/apps/details?id=com.nortazo.orange", started().getDataString());

        // No support id in the remote settings: the link is not opened, and the user is told.
        click(settings, R.id.btnTiktok);
        assertNull(started());
        assertEquals("Could not open TikTok", toast());
    }

    @Test
    public void deleteAccountWaitsSixtySecondsThenDeletes() throws Exception {
        Activity settings = settings("ann@example.com");
        click(settings, R.id.layoutDeleteAccount);
        View confirm = view(settings, R.id.layoutConfirm);
        // The confirm button starts disabled while the countdown runs, and the countdown text
        // includes a seconds label ending in "s)".
        assertFalse(confirm.isEnabled());
        assertTrue(text(settings), text(settings).contains("s)"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        confirmAfterTheMinute(settings);
        assertFalse(dialog.isShowing());
        // Confirming deletes the Firebase user, closes the dialog and hides the delete row.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("Account deleted", toast());
        assertEquals(View.GONE, settings.findViewById(R.id.layoutDeleteAccount).getVisibility());
    }

    /** The dialog's minute passes (its countdown's last second), then the confirmation. */
    private static void confirmAfterTheMinute(Activity settings) throws Exception {
        // Instead of running for sixty seconds, the test finds the dialog fragment by its tag and
        // sets its private AtomicInteger countdown to 1. run(1.5) then covers the last tick, which
        // enables the confirm button.
        Field countdown = DeleteAccountDialog.class.getDeclaredField("countdown");
        countdown.setAccessible(true);
        ((AtomicInteger) countdown.get(((FragmentActivity) settings).getSupportFragmentManager()
                .findFragmentByTag("deleteAccountDialog"))).set(1);
        run(1.5);
        assertTrue(view(settings, R.id.layoutConfirm).isEnabled());
        view(settings, R.id.layoutConfirm).performClick();
        // run(2) lets the deletion and its callbacks finish before the caller checks the results.
        run(2);
    }

    @Test
    public void aStaleSignInMustSignInAgainToDelete() throws Exception {
        AppRun.data("/settings/store.json", "ann@example.com");
        // This test starts through MainActivity and its settings tab instead of settings(), so the
        // user is signed in before the sign-in time is moved.
        MainActivity main = AppRun.main();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_setting);
        run(1);
        // The sign-in is an hour old, past the auth stand-in's recent-login window.
        Field signedInAt = FirebaseUser.class.getDeclaredField("signedInAt");
        signedInAt.setAccessible(true);
        // 3,600,000 ms is one hour before now.
        signedInAt.setLong(FirebaseAuth.getInstance().getCurrentUser(), System.currentTimeMillis() - 3_600_000L);
        Activity settings = AppRun.open(SettingActivity.class);
        click(settings, R.id.layoutDeleteAccount);
        confirmAfterTheMinute(settings);
        // Deletion is refused: the user is signed out and sent to LoginActivity to sign in again.
        assertEquals("Please sign in again", toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
    }
}
