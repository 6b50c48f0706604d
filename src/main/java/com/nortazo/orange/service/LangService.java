/*
 * Keeps the app language in a static field, persists it in StateRepository under
 * "SETTING_LANGUAGE", and applies it to the JVM default locale and to AppCompat's application
 * locales. initLang must run first; until then, getLang reports vi.
 */
package com.nortazo.orange.service;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.nortazo.orange.MyApplication;
import com.nortazo.orange.model.Lang;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.StateRepository;

import java.util.Locale;

public class LangService {

    private static final LangService INSTANCE = new LangService();
    private static Lang lang;

    public static LangService getInstance() {
        return INSTANCE;
    }

    /**
     * Starts from vi, then uses the stored value, or the system language (saved for next time). If
     * Lang.valueOf rejects a stored value, the catch keeps vi. setLang runs in every case, so it
     * saves once more.
     */
    public void initLang(Context context) {
        lang = Lang.vi;
        try {
            StateRepository stateRepository = new StateRepository(context);
            if (stateRepository.isExists("SETTING_LANGUAGE")) {
                lang = Lang.valueOf(stateRepository.getValueById("SETTING_LANGUAGE"));
            } else {
                lang = getSystemLanguage();
                stateRepository.save(new RealmState("SETTING_LANGUAGE", lang.name()));
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
        setLang(lang);
    }

    private Lang getSystemLanguage() {
        try {
            // Uses a substring test on the language code: "vi" maps to vi, and any other code,
            // such as "en" or "fr", maps to en.
            if (Locale.getDefault().getLanguage().contains(Lang.vi.name())) {
                return Lang.vi;
            } else {
                return Lang.en;
            }
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            return Lang.en;
        }
    }

    public void setLang(Lang lang) {
        try {
            LangService.lang = lang;
            // The save happens before the locale calls, so a failure in those still leaves the new
            // language persisted.
            new StateRepository(MyApplication.getAppContext().getApplicationContext())
                    .save(new RealmState("SETTING_LANGUAGE", lang.name()));
            Locale.setDefault(new Locale(lang.name()));
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.create(new Locale(lang.name())));
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    public Lang getLang() {
        // Falls back to vi while the static field is unset.
        return lang == null ? Lang.vi : lang;
    }

}
