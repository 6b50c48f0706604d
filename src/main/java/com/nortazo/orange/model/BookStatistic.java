/*
 * Holds three serializable counts for a book or comment: favourites, downloads and reviews.
 */
package com.nortazo.orange.model;

import java.io.Serializable;

/**
 * Counts are null until the server has counted them.
 */
public class BookStatistic implements Serializable {
    /**
     * Boxed Long, so null stays apart from 0; unboxing a null count into a long throws
     * NullPointerException.
     */
    private Long favoriteCount;
    private Long downloadCount;
    private Long reviewCount;

    public Long getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(Long favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public Long getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(Long downloadCount) {
        this.downloadCount = downloadCount;
    }

    public Long getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(Long reviewCount) {
        this.reviewCount = reviewCount;
    }
}
