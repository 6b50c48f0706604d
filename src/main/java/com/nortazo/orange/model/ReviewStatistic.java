package com.nortazo.orange.model;

import java.io.Serializable;

/**
 * Counts are null until the server has counted them.
 */
public class ReviewStatistic implements Serializable {
    private Long favoriteCount;

    public Long getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(Long favoriteCount) {
        this.favoriteCount = favoriteCount;
    }
}
