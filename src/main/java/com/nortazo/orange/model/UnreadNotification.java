/*
 * Holds three independent unread counts, each defaulting to zero; count is never derived from
 * countSystem and countUser.
 */
package com.nortazo.orange.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so field changes alter the computed one, and older serialized
 * copies then fail to read.
 */
public class UnreadNotification implements Serializable {
    private long count;
    private long countSystem ;
    private long countUser ;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getCountSystem() {
        return countSystem;
    }

    public void setCountSystem(long countSystem) {
        this.countSystem = countSystem;
    }

    public long getCountUser() {
        return countUser;
    }

    public void setCountUser(long countUser) {
        this.countUser = countUser;
    }
}
