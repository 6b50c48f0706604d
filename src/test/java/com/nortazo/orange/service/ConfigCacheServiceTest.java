/*
 * Checks ConfigCacheService against a config read through FirebaseFirestore. load runs
 * ConfigCacheService.init on a worker thread and waits for it. The file named by
 * FirebaseFirestore.FILE_PROPERTY supplies a configs collection whose CONFIG_ID document holds
 * settings and newestVersion. Without a file the service answers with its defaults, and with one
 * the values given replace them.
 */
package com.nortazo.orange.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The settings that the screens read, loaded from the config document as the app loads them at
 * start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigCacheServiceTest {

    @After
    public void tearDown() {
        System.clearProperty(FirebaseFirestore.FILE_PROPERTY);
        // Clearing the property and terminating the instance means the next test begins without
        // this test's config.
        FirebaseFirestore.getInstance().terminate();
    }

    private static void load() throws Exception {
        // Blocks until init has finished, and get() rethrows any failure from init wrapped in an
        // ExecutionException, so the test fails on it.
        Executors.newSingleThreadExecutor().submit(ConfigCacheService::init).get();
    }

    @Test
    public void defaultsWithoutAConfig() throws Exception {
        // Terminating without the property set leaves no config to load, so every getter below
        // gives its default.
        FirebaseFirestore.getInstance().terminate();
        load();
        assertTrue(ConfigCacheService.getSettingEnableRealtimeDb());
        assertTrue(ConfigCacheService.getSettingEnableSaveUserProfileInFirestore());
        assertFalse(ConfigCacheService.getSettingEnableVerifyDevMode());
        assertFalse(ConfigCacheService.getSettingEnableBookVerifyHash());
        assertFalse(ConfigCacheService.getSettingShowAds("SETTING_SHOW_ADS_HOME1"));
        assertEquals(10, ConfigCacheService.getSettingRealtimeReadingProgressTopK());
        assertEquals(3.0, ConfigCacheService.getSettingLimitCountOfOpenedBookInOfflineModeOneDay(), 0);
        assertFalse(ConfigCacheService.hasSettingKey("SETTING_GUIDE_IMAGE_URL"));
        assertFalse(ConfigCacheService.isFilterCopyright("2.0.24"));
        assertFalse(ConfigCacheService.getNewestVersion().isPresent());
        assertFalse(ConfigCacheService.isOldVersion("1.0"));
        assertFalse(ConfigCacheService.isAdmin("admin@example.com"));
    }

    @Test
    public void theConfigDocumentOverridesTheDefaults() throws Exception {
        Map<String, Object> settings = new HashMap<>();
        settings.put("SETTING_ENABLE_REALTIME_DB", false);
        settings.put("SETTING_REALTIME_READING_PROGRESS_TOP_K", 25);
        settings.put("SETTING_GUIDE_IMAGE_SIZE", 300);
        settings.put("SETTING_ADMIN_LIST", Arrays.asList("Admin@example.com"));
        Map<String, Object> config = new HashMap<>();
        config.put("settings", settings);
        config.put("newestVersion", "2.0.24");
        File file = File.createTempFile("firestore", ".json");
        // The JSON has the shape collection "configs", then document CONFIG_ID, then the config
        // map.
        Files.write(file.toPath(), new Gson().toJson(Collections.singletonMap("configs",
                Collections.singletonMap(ConfigCacheService.CONFIG_ID, config))).getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseFirestore.FILE_PROPERTY, file.getPath());
        // The instance is terminated after the property is set so that the next load starts from
        // the new file.
        FirebaseFirestore.getInstance().terminate();

        load();
        file.delete();
        assertFalse(ConfigCacheService.getSettingEnableRealtimeDb());
        assertEquals(25, ConfigCacheService.getSettingRealtimeReadingProgressTopK());
        // Screens cast sizes to Double.
        assertEquals(300.0, (Double) ConfigCacheService.getSettingValue("SETTING_GUIDE_IMAGE_SIZE"), 0);
        assertTrue(ConfigCacheService.isAdmin("admin@example.com"));
        // Versions compare part by part as numbers: 9 < 24 makes 2.0.9 old, equal parts make
        // 2.0.24 current, and 1 > 0 in the second part makes 2.1 newer.
        assertTrue(ConfigCacheService.isOldVersion("2.0.9"));
        assertFalse(ConfigCacheService.isOldVersion("2.0.24"));
        assertFalse(ConfigCacheService.isOldVersion("2.1"));
    }
}
