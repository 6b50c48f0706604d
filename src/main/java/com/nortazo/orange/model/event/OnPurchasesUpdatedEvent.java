/*
 * Carries a list of billing-client Purchase objects, stored by reference at construction and
 * returned unchanged by getPurchases.
 */
package com.nortazo.orange.model.event;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class OnPurchasesUpdatedEvent {
    private List<Purchase> purchases;
    private List<Purchase> billingResult;

    public OnPurchasesUpdatedEvent(List<Purchase> purchases) {
        this.purchases = purchases;
    }

    public List<Purchase> getPurchases() {
        return purchases;
    }
}
