/*
 * Groups the string keys used in extras maps, such as those filled by
 * OnShowInterstitialAdsEvent.from.
 */
package com.nortazo.orange.model.event;

public final class OnShowRewardAdsEventConst {
    public static final String NONE_OPEN_BOOK = "NONE_OPEN_BOOK";

    public static final String BOOK_ID = "BOOK_ID";
    public static final String CHAPTER = "CHAPTER";
    public static final String QUOTE = "QUOTE";
}
