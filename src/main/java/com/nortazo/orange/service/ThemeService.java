/*
 * Holds the app's night-mode flag and applies it through AppCompatDelegate. initNightMode uses the
 * stored NIGHT_MODE value. On first run it reads the system UI mode and stores that, so the system
 * setting is consulted only once. setNightMode changes the flag and the AppCompat default but
 * doesn't write to storage.
 */
package com.nortazo.orange.service;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.StateRepository;

/**
 * 主题服务
 */
public class ThemeService {

    /**
     * Night mode.
     */
    private static Boolean nightMode;

    private final static ThemeService INSTANCE = new ThemeService();

    public static ThemeService getInstance() {
        return INSTANCE;
    }

    public void initNightMode(Context context) {
        StateRepository repo = new StateRepository(context);

        nightMode = false;
        if (repo.isExists("NIGHT_MODE")) {
            nightMode = Boolean.valueOf(repo.getValueById("NIGHT_MODE"));
        } else {
            nightMode = getSystemUiMode(context);
            repo.save(new RealmState("NIGHT_MODE", nightMode.toString()));
        }
        setNightMode(nightMode);
    }

    /**
     * Masks uiMode down to its night bits. UI_MODE_NIGHT_YES gives true. UNDEFINED falls through
     * into the NO case and gives false, as does any other value or an error.
     */
    private boolean getSystemUiMode(Context context) {
        try {
            int currentNightMode = context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    // We don't know what mode we're in, assume not night.
                case Configuration.UI_MODE_NIGHT_NO:
                    // Night mode is not active, we're in day time.
                    return false;
                case Configuration.UI_MODE_NIGHT_YES:
                    // Night mode is active, we're at night!
                    return true;
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }

        // Default is not dark
        return false;
    }

    /**
     * 设置夜间模式。
     *
     * @param enabled enabled
     */
    public void setNightMode(boolean enabled) {
        nightMode = enabled;

        // The AppCompat default mode applies to the app's AppCompat activities rather than only
        // the current screen.
        AppCompatDelegate
                .setDefaultNightMode(nightMode ? AppCompatDelegate.MODE_NIGHT_YES
                        : AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * 返回夜间模式状态。
     *
     * @return 是否处于夜间模式。
     */
    public Boolean getNightMode() {
        // Before initNightMode runs, nightMode is null and this reports false.
        return nightMode == null ? false : nightMode;
    }
}
