/*
 * Declares the string constants used as key names, most with a value equal to the constant's name.
 * Values that end with an underscore act as prefixes: appending a suffix gives one key per item,
 * so LAST_READ_CHAPTER_ plus "7" gives "LAST_READ_CHAPTER_7". StateConstGroup gathers eighteen of
 * these constants into one list. Each field is a static final String set from a literal, so javac
 * inlines its value into every class that reads it. A changed value therefore reaches those
 * classes only after they are recompiled.
 */
package com.nortazo.orange.model;

/**
 * Has no instance state; every member is a public static final String, so nothing is gained by
 * creating an instance.
 */
public class StateConst {
    /**
     * The three SUBSCRIPTION_PLAN_ values carry no trailing underscore, so each names one whole
     * key rather than a prefix.
     */
    public static final String SUBSCRIPTION_PLAN_IN_WHITELIST = "SUBSCRIPTION_PLAN_IN_WHITELIST";
    public static final String SUBSCRIPTION_PLAN_IN_OFFLINE = "SUBSCRIPTION_PLAN_IN_OFFLINE";
    public static final String SUBSCRIPTION_PLAN_REGISTERED_PRODUCT = "SUBSCRIPTION_PLAN_REGISTERED_PRODUCT";

    public static final String HAS_READING = "HAS_READING";
    public static final String HAD_REVIEWED = "HAD_REVIEWED";
    public static final String LAST_DATA_TOP = "LAST_DATA_TOP";
    public static final String LAST_DATA_RECENT = "LAST_DATA_RECENT";

    /**
     * LAST_DATA_READING_BOOK is the leading part of LAST_DATA_READING_BOOK_ID, so any lookup that
     * matches keys with startsWith on the first also catches the second; only
     * LAST_DATA_READING_BOOK is in StateConstGroup's list.
     */
    public static final String LAST_DATA_READING_BOOK = "LAST_DATA_READING_BOOK";
    public static final String LAST_DATA_READING_BOOK_ID = "LAST_DATA_READING_BOOK_ID";
    public static final String LAST_DATA_HIGHLIGHT = "LAST_DATA_HIGHLIGHT";
    public static final String LAST_DATA_DANH_NGON_HIGHLIGHT = "LAST_DATA_DANH_NGON_HIGHLIGHT";
    public static final String LAST_DATA_DANH_NGON_CATEGORY_DETAIL = "LAST_DATA_DANH_NGON_CATEGORY_DETAIL";
    public static final String LAST_DATA_BO_SUU_TAP = "LAST_DATA_BO_SUU_TAP";
    public static final String LAST_DATA_SUGGESTION = "LAST_DATA_SUGGESTION";

    public static final String LAST_DATA_TODAY = "LAST_DATA_TODAY";
    /**
     * The five subject keys here pair with CATEGORY_ constants of the same suffix further down;
     * the two sets are separate values, and StateConstGroup lists all ten.
     */
    public static final String LAST_DATA_DAUTU = "LAST_DATA_DAUTU";
    public static final String LAST_DATA_TAICHINH = "LAST_DATA_TAICHINH";
    public static final String LAST_DATA_KHOINGHIEP = "LAST_DATA_KHOINGHIEP";
    public static final String LAST_DATA_BAIHOCKINHDOANH = "LAST_DATA_BAIHOCKINHDOANH";
    public static final String LAST_DATA_NHANSU = "LAST_DATA_NHANSU";
    /**
     * Unlike its neighbours this value ends in an underscore and serves as a prefix, yet
     * StateConstGroup lists it bare, as the string "LAST_DATA_RELATED_" itself.
     */
    public static final String LAST_DATA_RELATED_ = "LAST_DATA_RELATED_";
    /**
     * LAST_DATA_CATEGORY is the leading part of the next three values, and LAST_DATA_CATEGORY_K is
     * the leading part of LAST_DATA_CATEGORY_KT, so a startsWith match on "LAST_DATA_CATEGORY_K"
     * selects both the _K and the _KT keys.
     */
    public static final String LAST_DATA_CATEGORY = "LAST_DATA_CATEGORY";
    public static final String LAST_DATA_CATEGORY_DETAIL = "LAST_DATA_CATEGORY_DETAIL";
    public static final String LAST_DATA_CATEGORY_KT = "LAST_DATA_CATEGORY_KT";
    public static final String LAST_DATA_CATEGORY_K = "LAST_DATA_CATEGORY_K";

    public static final String NIGHT_MODE = "NIGHT_MODE";
    public static final String LAST_COLOR_SETTING = "LAST_COLOR_SETTING";
    public static final String LAST_COLOR_SETTING_SELECTED_IDX = "LAST_COLOR_SETTING_SELECTED_IDX";
    public static final String LAST_READ_CHAPTER_ = "LAST_READ_CHAPTER_";
    /**
     * The name ends in PREFIX rather than an underscore, but the value follows the same underscore
     * convention as LAST_READ_CHAPTER_ above.
     */
    public static final String LAST_READ_LOCATOR_PREFIX = "LAST_READ_LOCATOR_"; // Prefix for storing reader position
    public static final String LAST_BOOK_CACHE_TIME_ = "LAST_BOOK_CACHE_TIME_";
    public static final String LAST_AUTHOR_CACHE_TIME_ = "LAST_AUTHOR_CACHE_TIME_";
    public static final String LAST_AUTHOR_CACHE_DATA_ = "LAST_AUTHOR_CACHE_DATA_";
    public static final String BOOK_DATA_ = "BOOK_DATA_";
    /**
     * The constant's name has no trailing underscore but its value does, so concatenating a suffix
     * onto BOOK_REVIEW_COUNT yields "BOOK_REVIEW_COUNT_" followed by the suffix;
     * HAD_BOOKMARK_COMMENT, REALTIME_COMMENT_READ, HAD_FAVOURITE_BOOK, HAS_COMMENT_LIKED,
     * READER_BOOK_ID_CACHE and BOOK_FILE_HASH_CODE follow the same pattern.
     */
    public static final String BOOK_REVIEW_COUNT = "BOOK_REVIEW_COUNT_";
    public static final String REVIEW_DATA_ = "REVIEW_DATA_";
    public static final String COMMENT_DATA_ = "COMMENT_DATA_";
    /**
     * LAST_COMMENT_BOOK_DATA_ is a prefix, while the PUBLIC, MYSELF and BOOKMARK variants after it
     * are whole keys with no suffix.
     */
    public static final String LAST_COMMENT_BOOK_DATA_ = "LAST_COMMENT_BOOK_DATA_";
    public static final String LAST_COMMENT_DATA_PUBLIC = "LAST_COMMENT_DATA_PUBLIC";
    public static final String LAST_COMMENT_DATA_MYSELF = "LAST_COMMENT_DATA_MYSELF";
    public static final String LAST_COMMENT_DATA_BOOKMARK = "LAST_COMMENT_DATA_BOOKMARK";
    public static final String HAD_BOOKMARK_COMMENT = "HAD_BOOKMARK_COMMENT_";
    public static final String REALTIME_COMMENT_READ = "REALTIME_COMMENT_READ_";
    public static final String LAST_SEND_ERROR_REPORT_ = "LAST_SEND_ERROR_REPORT_";

    public static final String TOC_DATA_ = "TOC_DATA_";
    public static final String HAD_FAVOURITE_BOOK = "HAD_FAVOURITE_BOOK_";
    public static final String LAST_ADD_FAVOURITE_TIME_ = "LAST_ADD_FAVOURITE_TIME_";

    /**
     * The three LAST_NOTIFICATION_ values ending in an underscore are prefixes, whereas
     * LAST_NOTIFICATION_APP_READ_TIME is one fixed key.
     */
    public static final String LAST_NOTIFICATION_DATA_ = "LAST_NOTIFICATION_DATA_";
    public static final String LAST_NOTIFICATION_READ_FLAG_ = "LAST_NOTIFICATION_READ_FLAG_";
    public static final String LAST_NOTIFICATION_TAB_ = "LAST_NOTIFICATION_TAB_";
    public static final String LAST_NOTIFICATION_APP_READ_TIME = "LAST_NOTIFICATION_APP_READ_TIME";

    public static final String LAST_COVER_IMAGE_URL = "LAST_COVER_IMAGE_URL";
    public static final String LAST_COVER_IMAGE_TIME = "LAST_COVER_IMAGE_TIME";

    public static final String LAST_DATA_MOST_STAR_STUDY_ENGLISH_ = "LAST_DATA_MOST_STAR_STUDY_ENGLISH_";
    public static final String LAST_DATA_CATEGORY_STUDY_ENGLISH_ = "LAST_DATA_CATEGORY_STUDY_ENGLISH_";

    public static final String LAST_CLEAN_DATA_TIME = "LAST_CLEAN_DATA_TIME";
    public static final String LAST_CLEAN_DATA_TIME_FIRESTORE = "LAST_CLEAN_DATA_TIME_FIRESTORE";

    public static final String LAST_FCM_TOKEN = "LAST_FCM_TOKEN";
    public static final String LAST_SHOW_ADS_TIME = "LAST_SHOW_ADS_TIME";
    public static final String LAST_SHOW_ADS_WHEN_RESUME_TIME = "LAST_SHOW_ADS_WHEN_RESUME_TIME";
    public static final String SHOW_ADS_WHEN_RESUME_LOCK = "SHOW_ADS_WHEN_RESUME_LOCK";

    public static final String CATEGORY_DAUTU = "CATEGORY_DAUTU";
    public static final String CATEGORY_TAICHINH = "CATEGORY_TAICHINH";
    public static final String CATEGORY_KHOINGHIEP = "CATEGORY_KHOINGHIEP";
    public static final String CATEGORY_BAIHOCKINHDOANH = "CATEGORY_BAIHOCKINHDOANH";
    public static final String CATEGORY_NHANSU = "CATEGORY_NHANSU";
    public static final String SEARCH_KEYWORD_ = "SEARCH_KEYWORD_";
    /**
     * These keyword prefixes begin with LAST_DATA_RECENT and LAST_DATA_TOP, so a startsWith match
     * on either of those keys also picks up keys built from these prefixes.
     */
    public static final String LAST_DATA_RECENT_KEYWORDS_ = "LAST_DATA_RECENT_KEYWORDS_";
    public static final String LAST_DATA_TOP_KEYWORDS_ = "LAST_DATA_TOP_KEYWORDS_";

    public static final String LAST_ERROR_REPORT_HISTORY = "LAST_ERROR_REPORT_HISTORY";

    public static final String HOME_SETTING_LARGE_FILE = "HOME_SETTING_LARGE_FILE";
    public static final String HOME_SETTING_SHARING_SEARCH_KEYWORD = "HOME_SETTING_SHARING_SEARCH_KEYWORD";
    public static final String HOME_SETTING_HOME1 = "HOME_SETTING_HOME1";
    public static final String HOME_SETTING_HOME2 = "HOME_SETTING_HOME2";
    public static final String HOME_SETTING_HOME3 = "HOME_SETTING_HOME3";
    public static final String HOME_SETTING_HOME4 = "HOME_SETTING_HOME4";
    public static final String HOME_SETTING_HOME5 = "HOME_SETTING_HOME5";
    public static final String HOME_SETTING_HOME6 = "HOME_SETTING_HOME6";
    public static final String HOME_SETTING_NOTIFY_SYNC_READING_PROGRESS = "HOME_SETTING_NOTIFY_SYNC_READING_PROGRESS";
    public static final String LAST_DATA_EXTEND_BOOK_CONFIG = "LAST_DATA_EXTEND_BOOK_CONFIG";
    public static final String HOME_SETTING_QUICK_VIEW = "HOME_SETTING_QUICK_VIEW";
    public static final String COUNT_OF_OPENED_BOOK_IN_OFFLINE_MODE_BY_DAY_ = "COUNT_OF_OPENED_BOOK_IN_OFFLINE_MODE_BY_DAY_";
    public static final String LAST_REMOVE_ACCENT_CONTENT = "LAST_REMOVE_ACCENT_CONTENT";
    public static final String LAST_FILTER_COPYRIGHT = "LAST_FILTER_COPYRIGHT";

    /**
     * The READ_..._FIRST_TIME keys and the HAS_READ_... keys below are different strings, so a
     * value stored under one is not seen under the other.
     */
    public static final String READ_CUSTOM_HOME_HINT_FIRST_TIME = "READ_CUSTOM_HOME_HINT_FIRST_TIME";
    public static final String READ_SEARCH_HINT_FIRST_TIME = "READ_SEARCH_HINT_FIRST_TIME";

    public static final String HAS_READ_CUSTOM_HOME_HINT = "HAS_READ_CUSTOM_HOME_HINT";
    public static final String HAS_READ_SEARCH_HINT = "HAS_READ_SEARCH_HINT";
    public static final String LAST_USER_PROFILE_ = "LAST_USER_PROFILE_";
    public static final String LAST_USER_PORTFOLIO_ = "LAST_USER_PORTFOLIO_";
    public static final String LAST_USERDATA_UPDATE_TIME_ = "LAST_USERDATA_UPDATE_TIME_";
    public static final String LAST_DATA_USER_COMMENT_COUNT_PUBLIC = "LAST_DATA_USER_COMMENT_COUNT_PUBLIC";
    public static final String LAST_DATA_USER_COLLECTION_COUNT_PUBLIC = "LAST_DATA_USER_COLLECTION_COUNT_PUBLIC";
    public static final String LAST_DATA_USER_COMMENT_COUNT_PRIVATE = "LAST_DATA_USER_COMMENT_COUNT_PRIVATE";
    public static final String LAST_DATA_USER_COLLECTION_COUNT_PRIVATE = "LAST_DATA_USER_COLLECTION_COUNT_PRIVATE";
    public static final String LAST_AUTHOR_NAVIGATE = "LAST_AUTHOR_NAVIGATE";
    public static final String LAST_REVIEW_NAVIGATE = "LAST_REVIEW_NAVIGATE";
    public static final String LAST_COMMENT_NAVIGATE = "LAST_COMMENT_NAVIGATE";
    public static final String LAST_BOOK_NAVIGATE = "LAST_BOOK_NAVIGATE";
    public static final String LAST_DATA_USER_FAVOURITE = "LAST_DATA_USER_FAVOURITE";
    public static final String LAST_DATA_USER_FAVOURITE_COUNT = "LAST_DATA_USER_FAVOURITE_COUNT";
    public static final String LAST_DATA_AUTHOR_PAGE = "LAST_DATA_AUTHOR_PAGE";
    public static final String HAS_COMMENT_LIKED = "HAS_COMMENT_LIKED_";

    public static final String READER_BOOK_ID_CACHE = "READER_BOOK_ID_CACHE_";

    public static final String IS_CHECK_WHETHER_PORTFOLIO_IS_CREATED = "IS_CHECK_WHETHER_PORTFOLIO_IS_CREATED";

    public static final String BOOK_FILE_HASH_CODE = "BOOK_FILE_HASH_CODE_";

    /**
     * BACKUP_AUTO_DAILY_HAS_RUN is a whole key, while BACKUP_AUTO_DAILY_ENABLE_ is a prefix that
     * takes a suffix.
     */
    public static final String BACKUP_AUTO_DAILY_HAS_RUN = "BACKUP_AUTO_DAILY_HAS_RUN";
    public static final String BACKUP_AUTO_DAILY_ENABLE_ = "BACKUP_AUTO_DAILY_ENABLE_";

    /**
     * The remaining keys, from LAST_SIGNIN_EMAIL to SETTING_LANGUAGE, carry no trailing
     * underscore, and each names a single fixed entry.
     */
    public static final String LAST_SIGNIN_EMAIL = "LAST_SIGNIN_EMAIL";

    public static final String IS_SIGNIN_EMAIL = "IS_SIGNIN_EMAIL";

    public static final String IS_SYNCED_READING_PROGRESS = "IS_SYNCED_READING_PROGRESS";

    public static final String SETTING_BACKGROUND = "SETTING_BACKGROUND";

    public static final String SETTING_LANGUAGE = "SETTING_LANGUAGE";
}
