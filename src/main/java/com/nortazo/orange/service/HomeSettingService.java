/*
 * Keeps home-screen toggles in static fields and loads them from the state repository, where each
 * is stored as a "true"/"false" string under a fixed key. init must run before the getters return
 * stored values; until then they return the field initializers. A key missing from the repository
 * is written with its default on first read. The setters change memory only, so a value set here
 * is lost on the next init unless it is saved elsewhere.
 */
package com.nortazo.orange.service;

import android.content.Context;

import com.nortazo.orange.MyApplication;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.StateRepository;

public class HomeSettingService {
    private static final HomeSettingService INSTANCE = new HomeSettingService();

    /**
     * These initial values hold only until init. Home1–6 start true here, while their stored
     * default from getDefaultValueByKey is false.
     */
    private static Boolean enableQuickView = true;
    private static Boolean enableLargeFile = true;
    private static Boolean enableSharingSearchKeyword = true;
    private static Boolean enableNotifySyncReadingProgress = false;

    private static Boolean enableHome1 = true;
    private static Boolean enableHome2 = true;
    private static Boolean enableHome3 = true;
    private static Boolean enableHome4 = true;
    private static Boolean enableHome5 = true;
    private static Boolean enableHome6 = true;

    public static HomeSettingService getInstance() {
        return INSTANCE;
    }

    /**
     * Each field is assigned in turn. checkEnableSettingItem catches its own errors, so a failure
     * on one key does not skip the others. The context argument is not used.
     */
    public void init(Context context) {
        try {
            enableQuickView = checkEnableSettingItem("HOME_SETTING_QUICK_VIEW");
            enableLargeFile = checkEnableSettingItem("HOME_SETTING_LARGE_FILE");
            enableSharingSearchKeyword = checkEnableSettingItem("HOME_SETTING_SHARING_SEARCH_KEYWORD");
            enableNotifySyncReadingProgress = checkEnableSettingItem("HOME_SETTING_NOTIFY_SYNC_READING_PROGRESS");

            enableHome1 = checkEnableSettingItem("HOME_SETTING_HOME1");
            enableHome2 = checkEnableSettingItem("HOME_SETTING_HOME2");
            enableHome3 = checkEnableSettingItem("HOME_SETTING_HOME3");
            enableHome4 = checkEnableSettingItem("HOME_SETTING_HOME4");
            enableHome5 = checkEnableSettingItem("HOME_SETTING_HOME5");
            enableHome6 = checkEnableSettingItem("HOME_SETTING_HOME6");
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Returns the stored value if the key exists. Otherwise it saves the default and returns it.
     * Any exception returns true.
     */
    private boolean checkEnableSettingItem(String key) {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            Boolean booleanValue = false;
            if (stateRepository.isExists(key)) {
                // Boolean.valueOf gives true only for "true", in any case; any other string,
                // including null, gives false.
                booleanValue = Boolean.valueOf(stateRepository.getValueById(key));
            } else {
                booleanValue = getDefaultValueByKey(key);
                stateRepository.save(new RealmState(key, booleanValue.toString()));
            }
            return booleanValue;
        } catch (Exception e) {
            // Do nothing
        }
        // On error the fallback is true, even for keys whose default is false, such as
        // HOME_SETTING_HOME1.
        return true;
    }

    /**
     * Only these three keys default to true. Notify-sync, Home1–6 and any unknown key fall to
     * false.
     */
    public Boolean getDefaultValueByKey(String key) {
        switch (key) {
            case "HOME_SETTING_QUICK_VIEW":
            case "HOME_SETTING_LARGE_FILE":
            case "HOME_SETTING_SHARING_SEARCH_KEYWORD":
                return true;
            default:
                return false;
        }
    }

    public static Boolean getEnableQuickView() {
        return enableQuickView;
    }

    /**
     * Each of these static setters replaces only the in-memory value; none writes to
     * StateRepository.
     */
    public static void setEnableQuickView(Boolean enableQuickView) {
        HomeSettingService.enableQuickView = enableQuickView;
    }

    public static Boolean getEnableLargeFile() {
        return enableLargeFile;
    }

    public static void setEnableLargeFile(Boolean enableLargeFile) {
        HomeSettingService.enableLargeFile = enableLargeFile;
    }

    public static Boolean getEnableSharingSearchKeyword() {
        return enableSharingSearchKeyword;
    }

    public static void setEnableSharingSearchKeyword(Boolean enableSharingSearchKeyword) {
        HomeSettingService.enableSharingSearchKeyword = enableSharingSearchKeyword;
    }

    public static Boolean getEnableNotifySyncReadingProgress() {
        return enableNotifySyncReadingProgress;
    }

    public static void setEnableNotifySyncReadingProgress(Boolean enableNotifySyncReadingProgress) {
        HomeSettingService.enableNotifySyncReadingProgress = enableNotifySyncReadingProgress;
    }

    public static Boolean getEnableHome1() {
        return enableHome1;
    }

    public static void setEnableHome1(Boolean enableHome1) {
        HomeSettingService.enableHome1 = enableHome1;
    }

    public static Boolean getEnableHome2() {
        return enableHome2;
    }

    public static void setEnableHome2(Boolean enableHome2) {
        HomeSettingService.enableHome2 = enableHome2;
    }

    public static Boolean getEnableHome3() {
        return enableHome3;
    }

    public static void setEnableHome3(Boolean enableHome3) {
        HomeSettingService.enableHome3 = enableHome3;
    }

    public static Boolean getEnableHome4() {
        return enableHome4;
    }

    public static void setEnableHome4(Boolean enableHome4) {
        HomeSettingService.enableHome4 = enableHome4;
    }

    public static Boolean getEnableHome5() {
        return enableHome5;
    }

    public static void setEnableHome5(Boolean enableHome5) {
        HomeSettingService.enableHome5 = enableHome5;
    }

    public static Boolean getEnableHome6() {
        return enableHome6;
    }

    public static void setEnableHome6(Boolean enableHome6) {
        HomeSettingService.enableHome6 = enableHome6;
    }
}
