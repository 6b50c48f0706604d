/*
 * Holds the id of the blocked user to remove, fixed at construction and read through its getter.
 */
package com.nortazo.orange.model.event;

public class OnDeleteBlockedUserEvent {

    private String blockedUserId;

    public OnDeleteBlockedUserEvent(String blockedUserId) {
        this.blockedUserId = blockedUserId;
    }

    public String getBlockedUserId() {
        return blockedUserId;
    }
}
