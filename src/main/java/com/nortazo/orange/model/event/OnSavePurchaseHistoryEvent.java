/*
 * Wraps one UserPurchaseHistory, stored by reference in the only constructor and returned
 * unchanged, so changes made through either reference are visible to both.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.UserPurchaseHistory;

public class OnSavePurchaseHistoryEvent {
    private UserPurchaseHistory userPurchaseHistory;

    public OnSavePurchaseHistoryEvent(UserPurchaseHistory userPurchaseHistory) {
        this.userPurchaseHistory = userPurchaseHistory;
    }

    public UserPurchaseHistory getUserPurchaseHistory() {
        return userPurchaseHistory;
    }
}
