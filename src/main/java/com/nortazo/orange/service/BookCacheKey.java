/*
 * Builds string cache keys for favourite-book queries by joining a fixed prefix and the query
 * filters with underscores, with each null filter turned into an empty segment. For example,
 * keywords "cat", a null topic, "US", "en", "date", true and a snapshot with id "abc" give
 * "LAST_DATA_USER_FAVOURITE_cat__US_en_date_true_abc".
 */
package com.nortazo.orange.service;

import com.google.firebase.firestore.DocumentSnapshot;

public class BookCacheKey {
    private static final BookCacheKey INSTANCE = new BookCacheKey();

    public static BookCacheKey getInstance() {
        return INSTANCE;
    }

    public BookCacheKey() {
    }

    /**
     * build Search Favourite Book Key
     *
     * @param keywords
     * @param topic
     * @return
     */
    public String buildSearchFavouriteBookKey(String keywords,
                                              String topic,
                                              String country,
                                              String language,
                                              String sortName,
                                              boolean favouriteOnly,
                                              DocumentSnapshot lastVisibleConverter) {
        // The last segment is the cursor document id, so each page of results gets its own key. A
        // null cursor, such as the first page, leaves that segment empty.
        return String.format("%s_%s_%s_%s_%s_%s_%s_%s"
                , "LAST_DATA_USER_FAVOURITE"
                , keywords != null ? keywords : ""
                , topic != null ? topic : ""
                , country != null ? country : ""
                , language != null ? language : ""
                , sortName != null ? sortName : ""
                , String.valueOf(favouriteOnly)
                , lastVisibleConverter != null ? lastVisibleConverter.getId() : ""
        );
    }

    /**
     * build Count Favourite Book Key
     *
     * @param keywords
     * @param topic
     * @param country
     * @param language
     * @param sortName
     * @return
     */
    public String buildCountFavouriteBookKey(String keywords,
                                             String topic,
                                             String country,
                                             String language,
                                             String sortName) {
        // Leaves out favouriteOnly and the cursor, so every page of one query shares a single
        // count key. Its prefix also begins with "LAST_DATA_USER_FAVOURITE", so clearing by that
        // prefix removes count keys too.
        return String.format("%s_%s_%s_%s_%s_%s"
                , "LAST_DATA_USER_FAVOURITE_COUNT"
                , keywords != null ? keywords : ""
                , topic != null ? topic : ""
                , country != null ? country : ""
                , language != null ? language : ""
                , sortName != null ? sortName : ""
        );
    }
}
