package com.nortazo.orange.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * A searched keyword; searchCount and time are stored negated so that ascending order lists the
 * most searched and newest first. Keywords are equal when their ids are equal.
 */
public class UserKeyword implements Serializable {
    private String id;
    private String name;
    private KeywordTypeEnum type;
    // The realtime database keeps it as search_count; Firestore's keyword documents as searchCount.
    @SerializedName(value = "search_count", alternate = "searchCount")
    private Long searchCount;
    private Long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public KeywordTypeEnum getType() {
        return type;
    }

    public void setType(KeywordTypeEnum type) {
        this.type = type;
    }

    public Long getSearchCount() {
        return searchCount;
    }

    public void setSearchCount(Long searchCount) {
        this.searchCount = searchCount;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserKeyword that = (UserKeyword) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
