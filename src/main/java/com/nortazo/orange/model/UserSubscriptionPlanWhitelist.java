/*
 * Serializable holder for a note with a creation time and an expiry time; it has no id or user
 * field of its own.
 */
package com.nortazo.orange.model;

import java.io.Serializable;

public class UserSubscriptionPlanWhitelist implements Serializable {
    private String note;
    private Long createdTime;
    /**
     * Boxed, so null stays distinct from any time.
     */
    private Long expiredTime;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public Long getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(Long expiredTime) {
        this.expiredTime = expiredTime;
    }
}
