package com.nortazo.orange.service;

import android.os.Looper;
import android.util.Log;

import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.CommonConfigConst;
import com.nortazo.orange.model.Config;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.server.ServerInfo;
import com.nortazo.orange.service.impl.FirebaseConfigServiceImpl;
import com.nortazo.orange.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the settings loaded at start: the app's Config document (its settings and the newest
 * version) overlaid with the remote config's common_config, the ad content rating and the
 * per-version copyright filter. Until a load completes every getter answers its default.
 */
public class ConfigCacheService {
    /**
     * Id of the Config document read at start.
     */
    public static final String CONFIG_ID = "app_config";

    /**
     * Holds no state of its own: every field is static, so all callers share one set of settings.
     */
    private static final ConfigCacheService INSTANCE = new ConfigCacheService();

    /**
     * load replaces this map as a whole rather than changing it in place, and volatile makes the
     * new map visible to getter threads once it is assigned. It starts empty, so before the first
     * load every getter returns its default.
     */
    private static volatile Map<String, Object> settings = new ConcurrentHashMap<>();
    /**
     * Maps a version string to whether it is filtered; it is replaced whole on a successful remote
     * read and kept on a failed one.
     */
    private static volatile Map<String, Boolean> filterCopyrightCondition = new HashMap<>();
    private static volatile String maxAdContentRating;
    /**
     * Set from the Config document. It is null when the document is missing and unchanged when the
     * read throws.
     */
    private static volatile String newestVersion;

    public static ConfigCacheService getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the Config and the remote config. On the main thread the load runs on a new thread,
     * since both block on the network; elsewhere it completes before this returns. A source that
     * fails keeps what was loaded from it before.
     */
    public static void init() {
        // Comparing loopers tells whether the caller is on the main thread. There init returns at
        // once, and the getters keep answering the old values until the new thread finishes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(ConfigCacheService::load).start();
        } else {
            load();
        }
    }

    private static void load() {
        // Built apart from settings so readers never see a half-filled map. It is concurrent so
        // the published map can serve many getter threads.
        Map<String, Object> loaded = new ConcurrentHashMap<>();
        try {
            Config config = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getConfig(CONFIG_ID);
            if (config != null) {
                // The document's settings are copied first so the remote values written after them
                // win: a key false here and true in common_config reads true.
                putAll(loaded, config.getSettings());
            }
            // A missing document clears the newest version, so isOldVersion answers false until a
            // later load finds one.
            newestVersion = config == null ? null : config.getNewestVersion();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            // When the document read fails, the previous settings stand in for the document's, and
            // the remote values are still laid over them.
            putAll(loaded, settings);
        }
        IFirebaseConfigService remoteConfig = new FirebaseConfigServiceImpl();
        try {
            // If the remote read fails, the map keeps only what came from the document.
            putAll(loaded, remoteConfig.getCommonConfig());
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        // The map is published only after both sources are merged. A missing document together
        // with a failing remote read publishes an empty map, so every getter falls back to its
        // default.
        settings = loaded;
        try {
            // This is read after the swap, so for a moment the new settings sit beside the old
            // rating; a failure keeps the old value.
            maxAdContentRating = remoteConfig.getMaxAdContentRating();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        try {
            filterCopyrightCondition = remoteConfig.getFilterCopyrightCondition();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Null values are left out, so a key set to null reads as absent.
     */
    private static void putAll(Map<String, Object> target, Map<String, Object> source) {
        // A null source adds nothing, which covers a document without settings.
        if (source == null) return;
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            // ConcurrentHashMap rejects null keys and values, so such entries are skipped here
            // rather than letting put throw.
            if (entry.getKey() != null && entry.getValue() != null) {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public static boolean hasSettingKey(String key) {
        // True only for a key with a non-null value, since null values never reach the map.
        return settings.containsKey(key);
    }

    /**
     * The raw value: a Boolean, a Double for any number, a String, a List or a Map; null when
     * absent.
     */
    public static Object getSettingValue(String key) {
        return settings.get(key);
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        Object value = settings.get(key);
        if (value instanceof Boolean) return (Boolean) value;
        // A String counts as true only when it is "true" in any case, so "yes" or "1" read false
        // rather than the default. Any other type, or an absent key, gives defaultValue.
        if (value instanceof String) return Boolean.parseBoolean((String) value);
        return defaultValue;
    }

    private static Double getDouble(String key, double defaultValue) {
        Object value = settings.get(key);
        if (value instanceof Number) return ((Number) value).doubleValue();
        // Only all-digit strings are parsed (StringUtils.isNumeric), so "15" gives 15.0 while
        // "1.5" or "-2" give the default.
        if (value instanceof String && StringUtils.isNumeric((String) value)) return Double.valueOf((String) value);
        return defaultValue;
    }

    private static String getString(String key) {
        Object value = settings.get(key);
        // A non-string value comes back in its text form: a number stored as the Double 3.0 reads
        // "3.0".
        return value == null ? null : String.valueOf(value);
    }

    /**
     * True only for a version that the remote config marks for filtering.
     */
    public static boolean isFilterCopyright(String version) {
        // A version absent from the map, or mapped to false or null, is not filtered.
        return Boolean.TRUE.equals(filterCopyrightCondition.get(version));
    }

    public static String getMaxAdContentRating() {
        return maxAdContentRating;
    }

    public static Optional<String> getNewestVersion() {
        // Surrounding whitespace is trimmed, and a blank value counts as unknown.
        return Optional.ofNullable(StringUtils.trimToNull(newestVersion));
    }

    /**
     * Older than the newest version, comparing dot-separated numbers ("2.0.9" is older than
     * "2.0.24"). False when no newest version is known.
     */
    public static boolean isOldVersion(String version) {
        Optional<String> newest = getNewestVersion();
        if (!newest.isPresent() || version == null) return false;
        // split takes a regex, hence the escaped dot.
        String[] current = version.split("\\.");
        String[] latest = newest.get().split("\\.");
        // The loop runs to the longer list and pads the shorter one with 0, so "2.0" against
        // "2.0.0" finds no difference and is not old.
        for (int i = 0; i < Math.max(current.length, latest.length); i++) {
            int a = i < current.length ? parseVersionPart(current[i]) : 0;
            int b = i < latest.length ? parseVersionPart(latest[i]) : 0;
            // The first unequal part decides. For "2.0.9" against "2.0.24", parts 0 and 1 match,
            // and 9 < 24 gives true.
            if (a != b) return a < b;
        }
        return false;
    }

    private static int parseVersionPart(String part) {
        // Keeps only the leading digits: "24-beta" gives 24 and "rc1" gives 0.
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * Emails in SETTING_ADMIN_LIST, compared without case.
     */
    public static boolean isAdmin(String email) {
        Object admins = settings.get(CommonConfigConst.SETTING_ADMIN_LIST);
        // With no list configured, or no email given, nobody is an admin.
        if (email == null || !(admins instanceof List)) return false;
        for (Object admin : (List<?>) admins) {
            // Entries are compared through String.valueOf, so a non-string entry is matched by its
            // text form.
            if (admin != null && email.equalsIgnoreCase(String.valueOf(admin))) return true;
        }
        return false;
    }

    /**
     * The entry of SETTING_SERVER_LIST whose name is the book's source.
     */
    public static Optional<ServerInfo> findServer(Book book) {
        try {
            Object servers = settings.get(CommonConfigConst.SETTING_SERVER_LIST);
            if (book == null || book.getSource() == null || servers == null) return Optional.empty();
            // Round-trips through JSON to turn the raw list of maps into typed ServerInfo objects;
            // a malformed entry throws, is logged and gives empty.
            List<ServerInfo> list = JsonUtils.jsonToObject(JsonUtils.objectToJson(servers), new TypeToken<List<ServerInfo>>() {
            });
            for (ServerInfo server : list) {
                // The first entry with a matching name wins, and names are compared with case.
                if (book.getSource().equals(server.getName())) return Optional.of(server);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        return Optional.empty();
    }

    /**
     * An ad slot shows only when its key says so.
     */
    public static boolean getSettingShowAds(String key) {
        return getBoolean(key, false);
    }

    /**
     * Each default is the second argument to getBoolean. Switches defaulting to true keep a
     * feature on until a setting turns it off; those defaulting to false stay off until one turns
     * them on.
     */
    public static boolean getSettingEnableRealtimeDb() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_REALTIME_DB, true);
    }

    public static boolean getSettingEnableRealtimeComment() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_REALTIME_COMMENT, true);
    }

    public static boolean getSettingEnableRealtimeUserProfile() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_REALTIME_USER_PROFILE, true);
    }

    public static boolean getSettingEnableRealtimeReadingProgress() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_REALTIME_READING_PROGRESS, true);
    }

    public static boolean getSettingEnableRealtimeUserdataStatus() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_REALTIME_USERDATA_STATUS, true);
    }

    public static boolean getSettingEnableRealtimeNotificationStatus() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_REALTIME_NOTIFICATION_STATUS, true);
    }

    public static int getSettingRealtimeReadingProgressTopK() {
        // Numbers arrive as Double and intValue cuts the fraction: 7.9 gives 7.
        return getDouble(CommonConfigConst.SETTING_REALTIME_READING_PROGRESS_TOP_K, 10).intValue();
    }

    public static boolean getSettingEnableSaveCommentInRealtimeDb() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_SAVE_COMMENT_IN_REALTIME_DB, true);
    }

    public static boolean getSettingEnableSaveUserProfileInFirestore() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_SAVE_USER_PROFILE_IN_FIRESTORE, true);
    }

    public static boolean getSettingEnableBookVerifyHash() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_BOOK_VERIFY_HASH, false);
    }

    public static boolean getSettingEnableGuide() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_GUIDE, true);
    }

    public static boolean getSettingEnableShare() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_SHARE, true);
    }

    public static boolean getSettingEnableReview() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_REVIEW, true);
    }

    public static boolean getSettingEnableRequest() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_REQUEST, true);
    }

    public static boolean getSettingEnableCleanStorage() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_CLEAN_STORAGE, true);
    }

    public static boolean getSettingEnablePolicy() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_POLICY, false);
    }

    public static String getSettingEnablePolicyUrl() {
        // Null when the key is unset; there is no default URL.
        return getString(CommonConfigConst.SETTING_ENABLE_POLICY_URL);
    }

    public static boolean getSettingEnableTermsOfUse() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_TERMS_OF_USE, false);
    }

    public static String getSettingTermsOfUseUrl() {
        return getString(CommonConfigConst.SETTING_TERMS_OF_USE_URL);
    }

    public static boolean getSettingEnableBlockAds() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_BLOCK_ADS, false);
    }

    public static boolean getSettingEnableBlockAdsInReview() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_BLOCK_ADS_IN_REVIEW, false);
    }

    public static boolean getSettingEnableBypassLoadErrorAds() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_BYPASS_LOAD_ERROR_ADS, false);
    }

    public static Double getSettingAdsOffIntervalMillis() {
        return getDouble(CommonConfigConst.SETTING_ADS_OFF_INTERVAL_MILLIS, 0);
    }

    public static Double getSettingLimitCountOfOpenedBookInOfflineModeOneDay() {
        return getDouble(CommonConfigConst.SETTING_LIMIT_COUNT_OF_OPENED_BOOK_IN_OFFLINE_MODE_ONE_DAY, 3);
    }

    public static int getSettingMaxPercentDiscount() {
        return getDouble(CommonConfigConst.SETTING_MAX_PERCENT_DISCOUNT, 0).intValue();
    }

    public static int getSettingAutoCompleteSize() {
        return getDouble(CommonConfigConst.SETTING_AUTOCOMPLETE_SEARCH_SIZE, 10).intValue();
    }

    public static boolean getSettingEnableVerifyDevMode() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_VERIFY_DEV_MODE, false);
    }

    public static boolean getSettingEnableFlutterEngine() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_FLUTTER_ENGINE, false);
    }

    public static boolean getSettingEnableChatbot() {
        return getBoolean(CommonConfigConst.SETTING_ENABLE_CHATBOT, false);
    }

    public static boolean getSettingChatbotEnableLLM() {
        return getBoolean(CommonConfigConst.SETTING_CHATBOT_ENABLE_LLM, false);
    }

    public static boolean getSettingChatbotEnableRecommendationPlus() {
        return getBoolean(CommonConfigConst.SETTING_CHATBOT_ENABLE_RECOMMENDATION_PLUS, false);
    }

    public static int getSettingChatbotTopK() {
        return getDouble(CommonConfigConst.SETTING_CHATBOT_TOP_K, 5).intValue();
    }

    public static int getSettingChatbotRecommendationTopK() {
        return getDouble(CommonConfigConst.SETTING_CHATBOT_RECOMMENDATION_TOP_K, 5).intValue();
    }

    public static String getSettingPoemImageUrl() {
        return getString(CommonConfigConst.SETTING_POEM_IMAGE_URL);
    }

    public static String getSettingUserImageUrl() {
        return getString(CommonConfigConst.SETTING_USER_IMAGE_URL);
    }

    public static String getSettingAppIconUrl() {
        return getString(CommonConfigConst.SETTING_APP_ICON_URL);
    }

    public static String getSettingShareIconUrl() {
        return getString(CommonConfigConst.SETTING_SHARE_ICON_URL);
    }
}
