/*
 * Holds the id of a blocked user, fixed at construction; no setter exists, so the value never
 * changes.
 */
package com.nortazo.orange.model.event;

public class OnAddBlockedUserEvent {

    private String blockedUserId;

    public OnAddBlockedUserEvent(String blockedUserId) {
        this.blockedUserId = blockedUserId;
    }

    public String getBlockedUserId() {
        return blockedUserId;
    }
}
