/*
 * Serializable pair of an id and a favourite count; the count is a Long, so null stays apart from
 * 0.
 */
package com.nortazo.orange.model;

import java.io.Serializable;

public class CollectionStatistic implements Serializable {
    private String id;
    private Long favoriteCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(Long favoriteCount) {
        this.favoriteCount = favoriteCount;
    }
}
