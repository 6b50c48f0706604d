/*
 * Serializable holder for a profile's id, name, photo URL, short description and four timestamps;
 * every member is a plain accessor, and this class enforces no rule on any of those times.
 */
package com.nortazo.orange.model;

import java.io.Serializable;

public class UserProfile implements Serializable {
    private String id;
    private String name;
    private String photoUrl;
    private String shortDesc;
    /**
     * These are the last times the name and the photo were changed; both are boxed and stay null
     * where the field was never set.
     */
    private Long changeNameLastTime;
    private Long changePhotoLastTime;
    /**
     * createdTime and updatedTime are likewise nullable Longs, and nothing here keeps updatedTime
     * at or after createdTime.
     */
    private Long createdTime;
    private Long updatedTime;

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

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public Long getChangeNameLastTime() {
        return changeNameLastTime;
    }

    public void setChangeNameLastTime(Long changeNameLastTime) {
        this.changeNameLastTime = changeNameLastTime;
    }

    public Long getChangePhotoLastTime() {
        return changePhotoLastTime;
    }

    public void setChangePhotoLastTime(Long changePhotoLastTime) {
        this.changePhotoLastTime = changePhotoLastTime;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public Long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
