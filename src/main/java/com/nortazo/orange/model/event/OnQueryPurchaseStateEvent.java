/*
 * Optionally carries a UserPurchaseHistory; the no-argument constructor leaves it null, so
 * getUserPurchaseHistory can return null and receivers must check before use.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.UserPurchaseHistory;

public class OnQueryPurchaseStateEvent {
    private UserPurchaseHistory userPurchaseHistory;

    public OnQueryPurchaseStateEvent() {
    }

    public OnQueryPurchaseStateEvent(UserPurchaseHistory userPurchaseHistory) {
        this.userPurchaseHistory = userPurchaseHistory;
    }

    public UserPurchaseHistory getUserPurchaseHistory() {
        return userPurchaseHistory;
    }
}
