package com.nortazo.orange.model;

/**
 * Keys of shared app settings. Each value is spelled exactly like its field name. The string, not
 * the field name, is the key that gets matched. Changing a string points the key at a different
 * setting, and callers that use the field still compile unchanged.
 */
public final class CommonConfigConst {
    /**
     * Key for enabling the LLM in the chatbot. It is a separate key from SETTING_ENABLE_CHATBOT
     * below, so each is set on its own.
     */
    public static final String SETTING_CHATBOT_ENABLE_LLM = "SETTING_CHATBOT_ENABLE_LLM";

    /**
     * Key for enabling recommendation plus in the chatbot.
     */
    public static final String SETTING_CHATBOT_ENABLE_RECOMMENDATION_PLUS = "SETTING_CHATBOT_ENABLE_RECOMMENDATION_PLUS";
    /**
     * Key for the top k of chatbot recommendation. It is distinct from SETTING_CHATBOT_TOP_K
     * below, and the two are read apart.
     */
    public static final String SETTING_CHATBOT_RECOMMENDATION_TOP_K = "SETTING_CHATBOT_RECOMMENDATION_TOP_K";

    /**
     * Key for the top k of realtime reading progress. The on or off switch is the separate
     * SETTING_ENABLE_REALTIME_READING_PROGRESS key.
     */
    public static final String SETTING_REALTIME_READING_PROGRESS_TOP_K = "SETTING_REALTIME_READING_PROGRESS_TOP_K";

    /**
     * Enable chatbot.
     */
    public static final String SETTING_ENABLE_CHATBOT = "SETTING_ENABLE_CHATBOT";

    /**
     * Top k in chatbot.
     */
    public static final String SETTING_CHATBOT_TOP_K = "SETTING_CHATBOT_TOP_K";
    /**
     * Key prefix for setting purchase.
     */
    public static final String SETTING_PURCHASE = "SETTING_PURCHASE_";
    /**
     * Key for setting list server.
     */
    public static final String SETTING_SERVER_LIST = "SETTING_SERVER_LIST";
    /**
     * Key for setting enable terms of use.
     */
    public static final String SETTING_ENABLE_TERMS_OF_USE = "SETTING_ENABLE_TERMS_OF_USE";
    /**
     * Key for setting enable policy.
     */
    public static final String SETTING_ENABLE_POLICY = "SETTING_ENABLE_POLICY";
    /**
     * Key for setting check large book file size.
     */
    public static final String SETTING_CHECK_LARGE_BOOK_FILE_SIZE = "SETTING_CHECK_LARGE_BOOK_FILE_SIZE";
    /**
     * Key for setting large book file size threshold.
     */
    public static final String SETTING_LARGE_BOOK_FILE_SIZE_THRESHOLD = "SETTING_LARGE_BOOK_FILE_SIZE_THRESHOLD";

    /**
     * Key for setting terms of use url.
     */
    public static final String SETTING_TERMS_OF_USE_URL = "SETTING_TERMS_OF_USE_URL";
    /**
     * Key for setting policy url.
     */
    public static final String SETTING_ENABLE_POLICY_URL = "SETTING_ENABLE_POLICY_URL";
    /**
     * Key for setting maximum percent of discount.
     */
    public static final String SETTING_MAX_PERCENT_DISCOUNT = "SETTING_MAX_PERCENT_DISCOUNT";

    /**
     * Key for setting guide image url.
     */
    public static final String SETTING_GUIDE_IMAGE_URL = "SETTING_GUIDE_IMAGE_URL";
    /**
     * Key for setting guide image size.
     */
    public static final String SETTING_GUIDE_IMAGE_SIZE = "SETTING_GUIDE_IMAGE_SIZE";
    /**
     * Key for setting poem image url.
     */
    public static final String SETTING_POEM_IMAGE_URL = "SETTING_POEM_IMAGE_URL";
    /**
     * Key for setting quotations cover image url.
     */
    public static final String SETTING_QUOTATIONS_COVER_IMAGE_URL = "SETTING_QUOTATIONS_COVER_IMAGE_URL";
    /**
     * Key for setting quotations cover image size.
     */
    public static final String SETTING_QUOTATIONS_COVER_IMAGE_SIZE = "SETTING_QUOTATIONS_COVER_IMAGE_SIZE";
    /**
     * Key for setting user image url.
     */
    public static final String SETTING_USER_IMAGE_URL = "SETTING_USER_IMAGE_URL";
    /**
     * Key for setting audio error stopped guide image url.
     */
    public static final String SETTING_ERROR_STOPPED_AUDIO_GUIDE_IMAGE_URL = "SETTING_ERROR_STOPPED_AUDIO_GUIDE_IMAGE_URL";
    /**
     * Key for setting audio error stopped guide image size.
     */
    public static final String SETTING_ERROR_STOPPED_AUDIO_GUIDE_IMAGE_SIZE = "SETTING_ERROR_STOPPED_AUDIO_GUIDE_IMAGE_SIZE";
    /**
     * Key for setting error TTS guide image url.
     */
    public static final String SETTING_ERROR_TTS_GUIDE_IMAGE_URL = "SETTING_ERROR_TTS_GUIDE_IMAGE_URL";
    /**
     * Key for setting error TTS guide image size.
     */
    public static final String SETTING_ERROR_TTS_GUIDE_IMAGE_SIZE = "SETTING_ERROR_TTS_GUIDE_IMAGE_SIZE";

    /**
     * Key for list admin.
     */
    public static final String SETTING_ADMIN_LIST = "SETTING_ADMIN_LIST";
    /**
     * Key for setting affiliate shop id.
     */
    public static final String SETTING_AFFILIATE_SHOP_ID = "SETTING_AFFILIATE_SHOP_ID";
    /**
     * Key for setting support facebook messenger id.
     */
    public static final String SETTING_SUPPORT_FB_MESSENGER_ID = "SETTING_SUPPORT_FB_MESSENGER_ID";
    /**
     * Key for setting support tik tok id.
     */
    public static final String SETTING_SUPPORT_TIKTOK_ID = "SETTING_SUPPORT_TIKTOK_ID";
    /**
     * Key for enable clean storage.
     */
    public static final String SETTING_ENABLE_CLEAN_STORAGE = "SETTING_ENABLE_CLEAN_STORAGE";
    /**
     * Key for enable request.
     */
    public static final String SETTING_ENABLE_REQUEST = "SETTING_ENABLE_REQUEST";
    /**
     * Key for enable review.
     */
    public static final String SETTING_ENABLE_REVIEW = "SETTING_ENABLE_REVIEW";
    /**
     * Key for enable book downloaded.
     */
    public static final String SETTING_ENABLE_BOOK_DOWNLOADED = "SETTING_ENABLE_BOOK_DOWNLOADED";
    /**
     * Key for enable book verify hash.
     */
    public static final String SETTING_ENABLE_BOOK_VERIFY_HASH = "SETTING_ENABLE_BOOK_VERIFY_HASH";
    /**
     * Key for enable verify purchase order.
     */
    public static final String SETTING_ENABLE_VERIFY_PURCHASE_ORDER = "SETTING_ENABLE_VERIFY_PURCHASE_ORDER";
    /**
     * Key for enable share.
     */
    public static final String SETTING_ENABLE_SHARE = "SETTING_ENABLE_SHARE";
    /**
     * Key for enable guide.
     */
    public static final String SETTING_ENABLE_GUIDE = "SETTING_ENABLE_GUIDE";

    /**
     * Key for collect error log.
     */
    public static final String SETTING_COLLECT_ERROR_LOG = "SETTING_COLLECT_ERROR_LOG";
    /**
     * Key for collect failed keyword.
     */
    public static final String SETTING_COLLECT_FAILED_KEYWORD = "SETTING_COLLECT_FAILED_KEYWORD";
    /**
     * Key for fill user info failed keyword.
     */
    public static final String SETTING_FILL_USER_INFO_FAILED_KEYWORD = "SETTING_FILL_USER_INFO_FAILED_KEYWORD";

    /**
     * Key for save comment in realtime db.
     */
    public static final String SETTING_ENABLE_SAVE_COMMENT_IN_REALTIME_DB = "SETTING_ENABLE_SAVE_COMMENT_IN_REALTIME_DB";
    /**
     * Key for show ads on book item.
     */
    public static final String SETTING_SHOW_ADS_BOOK_ITEM = "SETTING_SHOW_ADS_BOOK_ITEM";
    /**
     * Key for save user profile in firestore.
     */
    public static final String SETTING_ENABLE_SAVE_USER_PROFILE_IN_FIRESTORE = "SETTING_ENABLE_SAVE_USER_PROFILE_IN_FIRESTORE";
    /**
     * Key for saving the user profile in the realtime db. It is separate from the Firestore key
     * above, so both, one or neither may be set.
     */
    public static final String SETTING_ENABLE_SAVE_USER_PROFILE_IN_REALTIME_DB = "SETTING_ENABLE_SAVE_USER_PROFILE_IN_REALTIME_DB";
    /**
     * Key for enable realtime user profile.
     */
    public static final String SETTING_ENABLE_REALTIME_USER_PROFILE = "SETTING_ENABLE_REALTIME_USER_PROFILE";
    /**
     * Key for enable realtime comment.
     */
    public static final String SETTING_ENABLE_REALTIME_COMMENT = "SETTING_ENABLE_REALTIME_COMMENT";
    /**
     * Key for enable realtime db feature.
     */
    public static final String SETTING_ENABLE_REALTIME_DB = "SETTING_ENABLE_REALTIME_DB";
    /**
     * Key for enable realtime reading progress.
     */
    public static final String SETTING_ENABLE_REALTIME_READING_PROGRESS = "SETTING_ENABLE_REALTIME_READING_PROGRESS";
    /**
     * Key for enable realtime userdata status.
     */
    public static final String SETTING_ENABLE_REALTIME_USERDATA_STATUS = "SETTING_ENABLE_REALTIME_USERDATA_STATUS";
    /**
     * Key for enable realtime notification status.
     */
    public static final String SETTING_ENABLE_REALTIME_NOTIFICATION_STATUS = "SETTING_ENABLE_REALTIME_NOTIFICATION_STATUS";
    /**
     * Key for collapsible ads.
     */
    public static final String SETTING_COLLAPSIBLE_ADS = "SETTING_COLLAPSIBLE_ADS";
    /**
     * Key for full screen ads.
     */
    public static final String SETTING_FULLSCREEN_ADS = "SETTING_FULLSCREEN_ADS";
    /**
     * Key for full screen ads new version.
     */
    public static final String SETTING_FULLSCREEN_ADS_NEW_VERSION = "SETTING_FULLSCREEN_ADS_NEW_VERSION";
    /**
     * Key for enable flutter engine.
     */
    public static final String SETTING_ENABLE_FLUTTER_ENGINE = "SETTING_ENABLE_FLUTTER_ENGINE";
    /**
     * Key for verify dev mode.
     */
    public static final String SETTING_ENABLE_VERIFY_DEV_MODE = "SETTING_ENABLE_VERIFY_DEV_MODE";
    /**
     * Key for yandex ads height.
     */
    public static final String SETTING_ADS_YANDEX_HEIGHT = "SETTING_ADS_YANDEX_HEIGHT";

    /**
     * Key for enable bypass load error ads.
     */
    public static final String SETTING_ENABLE_BYPASS_LOAD_ERROR_ADS = "SETTING_ENABLE_BYPASS_LOAD_ERROR_ADS";
    /**
     * Key for enable block ads.
     */
    public static final String SETTING_ENABLE_BLOCK_ADS = "SETTING_ENABLE_BLOCK_ADS";
    /**
     * Key for force enable block ads version code.
     */
    public static final String SETTING_FORCE_ENABLE_BLOCK_ADS_VERSION_CODE = "SETTING_FORCE_ENABLE_BLOCK_ADS_VERSION_CODE";
    /**
     * Key for enable block ads in review.
     */
    public static final String SETTING_ENABLE_BLOCK_ADS_IN_REVIEW = "SETTING_ENABLE_BLOCK_ADS_IN_REVIEW";
    /**
     * Key for setting open app ads.
     */
    public static final String SETTING_ENABLE_ADS_OPEN_APP = "SETTING_ENABLE_ADS_OPEN_APP";
    /**
     * Key for ads when the app resumes. It is kept apart from the open app key above.
     */
    public static final String SETTING_ENABLE_ADS_RESUME_APP = "SETTING_ENABLE_ADS_RESUME_APP";
    /**
     * Key for ads when a quote is opened.
     */
    public static final String SETTING_ENABLE_ADS_OPEN_QUOTE = "SETTING_ENABLE_ADS_OPEN_QUOTE";
    /**
     * Key for setting yandex book chart ads.
     */
    public static final String SETTING_ENABLE_YANDEX_ADS_BOOK_CHART = "SETTING_ENABLE_YANDEX_ADS_BOOK_CHART";
    /**
     * Key for book chart ads without the Yandex prefix. It is a distinct key from the Yandex book
     * chart key above.
     */
    public static final String SETTING_ENABLE_ADS_BOOK_CHART = "SETTING_ENABLE_ADS_BOOK_CHART";
    /**
     * Key for setting show home item ads.
     */
    public static final String SETTING_SHOW_ADS_HOME1 = "SETTING_SHOW_ADS_HOME1";
    /**
     * HOME2 to HOME7 follow the HOME1 pattern. Each home slot has its own key, told apart only by
     * the trailing number.
     */
    public static final String SETTING_SHOW_ADS_HOME2 = "SETTING_SHOW_ADS_HOME2";
    public static final String SETTING_SHOW_ADS_HOME3 = "SETTING_SHOW_ADS_HOME3";
    public static final String SETTING_SHOW_ADS_HOME4 = "SETTING_SHOW_ADS_HOME4";
    public static final String SETTING_SHOW_ADS_HOME5 = "SETTING_SHOW_ADS_HOME5";
    public static final String SETTING_SHOW_ADS_HOME6 = "SETTING_SHOW_ADS_HOME6";
    public static final String SETTING_SHOW_ADS_HOME7 = "SETTING_SHOW_ADS_HOME7";
    /**
     * Key for setting yandex related book ads.
     */
    public static final String SETTING_ENABLE_YANDEX_ADS_BOOK_RELATED = "SETTING_ENABLE_YANDEX_ADS_BOOK_RELATED";
    /**
     * Key for related book ads without the Yandex prefix. It is distinct from the Yandex related
     * book key above.
     */
    public static final String SETTING_ENABLE_ADS_BOOK_RELATED = "SETTING_ENABLE_ADS_BOOK_RELATED";
    /**
     * Key for setting yandex reading history ads.
     */
    public static final String SETTING_ENABLE_YANDEX_ADS_READING_HISTORY = "SETTING_ENABLE_YANDEX_ADS_READING_HISTORY";
    /**
     * Key for reading history ads without the Yandex prefix. It is distinct from the Yandex
     * reading history key above.
     */
    public static final String SETTING_ENABLE_ADS_READING_HISTORY = "SETTING_ENABLE_ADS_READING_HISTORY";
    /**
     * Key for setting book detail ads.
     */
    public static final String SETTING_ENABLE_ADS_BOOK_DETAIL = "SETTING_ENABLE_ADS_BOOK_DETAIL";
    /**
     * Key for setting search ads.
     */
    public static final String SETTING_ENABLE_ADS_SEARCH = "SETTING_ENABLE_ADS_SEARCH";
    /**
     * Key for the sort type used for authors.
     */
    public static final String SETTING_AUTHOR_SORT_TYPE = "SETTING_AUTHOR_SORT_TYPE";
    /**
     * Key for the limit on how many books can be opened in offline mode in one day.
     */
    public static final String SETTING_LIMIT_COUNT_OF_OPENED_BOOK_IN_OFFLINE_MODE_ONE_DAY = "SETTING_LIMIT_COUNT_OF_OPENED_BOOK_IN_OFFLINE_MODE_ONE_DAY";
    /**
     * Key for an interval given in milliseconds, as the name says. For example, 60000 means one
     * minute.
     */
    public static final String SETTING_ADS_OFF_INTERVAL_MILLIS = "SETTING_ADS_OFF_INTERVAL_MILLIS";
    /**
     * Key for the app icon url.
     */
    public static final String SETTING_APP_ICON_URL = "SETTING_APP_ICON_URL";
    /**
     * Key for the English book download guide image url. It pairs with the size key below, like
     * the other guide image url and size keys.
     */
    public static final String SETTING_ENG_BOOK_DOWNLOAD_GUIDE_IMAGE_URL = "SETTING_ENG_BOOK_DOWNLOAD_GUIDE_IMAGE_URL";
    public static final String SETTING_ENG_BOOK_DOWNLOAD_GUIDE_IMAGE_SIZE = "SETTING_ENG_BOOK_DOWNLOAD_GUIDE_IMAGE_SIZE";
    /**
     * Key for the size of autocomplete search.
     */
    public static final String SETTING_AUTOCOMPLETE_SEARCH_SIZE = "SETTING_AUTOCOMPLETE_SEARCH_SIZE";
    /**
     * Key for setting collapsible home screen ads.
     */
    public static final String SETTING_ENABLE_COLLAPSIBLE_ADS_HOME_SCREEN = "SETTING_ENABLE_COLLAPSIBLE_ADS_HOME_SCREEN";
    /**
     * Key for setting collapsible book detail screen ads.
     */
    public static final String SETTING_ENABLE_COLLAPSIBLE_ADS_BOOK_DETAIL_SCREEN = "SETTING_ENABLE_COLLAPSIBLE_ADS_BOOK_DETAIL_SCREEN";
    /**
     * Key for setting collapsible related screen ads.
     */
    public static final String SETTING_ENABLE_COLLAPSIBLE_ADS_BOOK_RELATED_SCREEN = "SETTING_ENABLE_COLLAPSIBLE_ADS_BOOK_RELATED_SCREEN";
    /**
     * Key for setting collapsible search screen ads.
     */
    public static final String SETTING_ENABLE_COLLAPSIBLE_ADS_SEARCH_SCREEN = "SETTING_ENABLE_COLLAPSIBLE_ADS_SEARCH_SCREEN";
    /**
     * Key for the share icon url.
     */
    public static final String SETTING_SHARE_ICON_URL = "SETTING_SHARE_ICON_URL";
    /**
     * Key for picking the ads platform at random.
     */
    public static final String SETTING_ADS_PLATFORM_RANDOM = "SETTING_ADS_PLATFORM_RANDOM";
    /**
     * Key for the url of the book AI item on home. It pairs with the show flag on the next line.
     */
    public static final String SETTING_HOME_SHOW_BOOK_AI_URL = "SETTING_HOME_SHOW_BOOK_AI_URL";
    /**
     * Key for showing the book AI item on home.
     */
    public static final String SETTING_HOME_SHOW_BOOK_AI = "SETTING_HOME_SHOW_BOOK_AI";
}
