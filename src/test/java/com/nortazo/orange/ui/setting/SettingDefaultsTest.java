/*
 * Checks settings storage against the app's start. With nothing written by a test, StateRepository
 * must already hold the default values. With values written first, the theme, home-setting and
 * language services must read them when they are set up again. Each test builds its own repository
 * on the Robolectric application, but the services are singletons, so tearDown resets what they
 * hold.
 */
package com.nortazo.orange.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.nortazo.orange.model.Lang;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.HomeSettingService;
import com.nortazo.orange.service.LangService;
import com.nortazo.orange.service.ThemeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The settings' defaults at the first start, and what a saved value changes at the next. */
@RunWith(RobolectricTestRunner.class)
public class SettingDefaultsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final StateRepository state = new StateRepository(app);

    @After
    public void tearDown() {
        // Singletons and the JVM default locale outlive a single test, so night mode, the locale
        // and the app's AppCompat locales are put back to the values the next test starts from.
        ThemeService.getInstance().setNightMode(false);
        Locale.setDefault(Locale.US);
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
    }

    @Test
    public void theFirstStartSavesTheDefaults() {
        // No line in this test writes these keys, so the values can only come from the app's own
        // start code, which Robolectric runs before each test.
        assertEquals("false", state.getValueById("NIGHT_MODE"));
        assertEquals("en", state.getValueById("SETTING_LANGUAGE"));
        assertEquals("true", state.getValueById("HOME_SETTING_QUICK_VIEW"));
        assertEquals("true", state.getValueById("HOME_SETTING_SHARING_SEARCH_KEYWORD"));
        assertEquals("false", state.getValueById("HOME_SETTING_NOTIFY_SYNC_READING_PROGRESS"));
    }

    @Test
    public void aSavedValueHoldsAndAnUnknownLanguageFallsBackToVietnamese() {
        // The values are saved before the three init calls because those calls read the
        // repository. "no" is a value other than "true", and "fr" is a language outside Lang.
        state.save(new RealmState("NIGHT_MODE", "true"));
        state.save(new RealmState("HOME_SETTING_LARGE_FILE", "no"));
        state.save(new RealmState("SETTING_LANGUAGE", "fr"));
        ThemeService.getInstance().initNightMode(app);
        HomeSettingService.getInstance().init(app);
        LangService.getInstance().initLang(app);
        assertTrue(ThemeService.getInstance().getNightMode());
        assertFalse(HomeSettingService.getEnableLargeFile());
        // The unknown language is not kept: initLang switches to Lang.vi and also writes "vi" over
        // the stored "fr".
        assertEquals(Lang.vi, LangService.getInstance().getLang());
        assertEquals("vi", state.getValueById("SETTING_LANGUAGE"));
    }
}
