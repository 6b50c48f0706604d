/*
 * Holds app-wide constants: time spans in milliseconds, page sizes, size limits, date-format
 * patterns, and cache and scheduling intervals that name their unit. Fields without final are
 * plain static variables that any code can reassign at runtime, while the final ones are
 * compile-time constants.
 */
package com.nortazo.orange;

public final class Const {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000; the l suffixes keep the
     * arithmetic in long.
     */
    public static long ONE_DAY = 24l * 60l * 60l * 1000l;
    public static long TWO_DAY = ONE_DAY * 2l;
    public static long SEVEN_DAY = ONE_DAY * 7l;
    /**
     * 30 × 86,400,000 = 2,592,000,000 ms, which is above Integer.MAX_VALUE (2,147,483,647), so
     * this value fits only in a long.
     */
    public static long ONE_MONTH = ONE_DAY * 30l;
    /**
     * Page sizes named by item count; PAGE_SIZE and PAGE_SIZE_10 both equal 10.
     */
    public static int PAGE_SIZE = 10;
    public static int PAGE_SIZE_10 = 10;
    public static int PAGE_SIZE_20 = 20;
    public static int PAGE_SIZE_50 = 50;
    public static int PAGE_SIZE_3 = 3;
    public static int PAGE_SIZE_4 = 4;
    public static int PAGE_SIZE_5 = 5;
    public static int PAGE_SIZE_8 = 8;
    public static int PAGE_SIZE_12 = 12;
    public static int PAGE_SIZE_14 = 14;
    public static int PAGE_SIZE_15 = 15;
    public static int PAGE_SIZE_16 = 16;
    public static int PAGE_SIZE_40 = 40;
    public static int PAGE_SIZE_25 = 25;
    /**
     * Used as the page size when the category detail screen asks for all children of a parent.
     */
    public static int PAGE_SIZE_1000 = 1000;
    /**
     * Minute spans in milliseconds; for example, 5 × 60 × 1000 = 300,000.
     */
    public static long _5_MINUTES = 5l * 60l * 1000l;
    public static long _1_MINUTES = 60l * 1000l;
    public static long _2_MINUTES = 2l * 60l * 1000l;
    public static long _15_MINUTES = 15l * 60l * 1000l;
    public static long _1_HOUR = 60l * 60l * 1000l;
    /**
     * Unlike the millisecond fields above, these carry their unit (hours or minutes) in the name.
     */
    public static final int MAX_BOOK_CACHE_TIME_IN_HOURS = 24;
    public static final int MAX_AUTHOR_CACHE_TIME_IN_HOURS = 240;
    public static final int BACKUP_AUTO_DELAY_IN_MINUTES = 2;
    public static final int BACKUP_AUTO_REPEAT_INTERVAL_IN_MINUTES = 10;
    public static final int COVER_CACHE_INTERVAL_IN_MINUTES = 1;
    public static int RESUME_ADS_SHOWING_INTERVAL_IN_MINUTES = 5;
    public static String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.152 Safari/537.36";
    /**
     * Date and time pattern strings; pick them by value, since some names differ from their
     * values, for example YYYY_MM_DD holds "dd/MM/yyyy" and YYYYMMDDHHSS holds "HH:mm dd/MM/yyyy".
     */
    public static String HHMMSS = "HH:mm:ss";
    public static String YYYY_MM_DD = "dd/MM/yyyy";
    public static String YYYY__MM__DD = "yyyy-MM-dd";
    public static String YYYYMMDD = "yyyyMMdd";
    public static String YYYY__MM__DD__HH__MM = "yyyy-MM-dd HH:mm";
    public static final String LOCAL_PREFIX = "local_";
    public final static String MAX_AD_CONTENT_RATING = "max_ad_content_rating";
    public static String YYYYMMDDHHSS = "HH:mm dd/MM/yyyy";
    public static int _1000_STAR = 1000;
    public static int SEARCH_AUTO_COMPLETE_MIN_PRESS_DURATION_MILLIS = 300;
    public static int SEARCH_AUTO_COMPLETE_MIN_LENGHT = 2;
    public static final int MAX_PROGRESS = 100;
    public static final int MAX_ALPHA = 100;
    public static final int MAX_CHART_SIZE = 10000;
    /**
     * Result codes: 0 for success and 1 for failure.
     */
    public static final int WHEN_DONE_SUCCESS = 0;
    public static final int WHEN_DONE_FAIL = 1;
    public static final int MAX_COMMENT_SIZE = 100;
    public static final int MAX_COMMENT_SIZE_FOR_UPDATE = 1000;
    public static final int MAX_USER_COLLECTION_SIZE_FOR_UPDATE = 1000;
    public static int MAX_RETRY_DOWNLOAD = 5;
    public static int MAX_COLLECTION_SIZE = 50;
    public static int MAX_PORTFOLIO_BOOK_SIZE = 1;
    public static int MAX_DOWNLOADED_SIZE = 100;
    public static int MAX_CATEGORY_DRAWER_SIZE = 10;
    public static int MAX_EXTEND_CONFIG_SIZE = 1000;
    public static int READ_SEARCH_HINT_MAX_DAYS = 5;
    public static int MAX_USER_PORTFOLIO_SIZE = 64;
    public static final int HOME_MENU_ITEM_MIN_WIDTH_TABLET = 180;
    public static int READ_CUSTOM_HOME_HINT_MAX_DAYS = 5;
    public static int CHAPTER_SIZE_TO_SMOOTH_SCROLL = 20;
}
