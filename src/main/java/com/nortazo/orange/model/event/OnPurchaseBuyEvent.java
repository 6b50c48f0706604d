/*
 * Wraps a SubscriptionProductItem that can be replaced after construction. Its accessors are named
 * getPurchaseItem and setPurchaseItem rather than after the field, so search for those names when
 * tracing uses.
 */
package com.nortazo.orange.model.event;

import com.nortazo.orange.model.subscriptionplan.SubscriptionProductItem;

public class OnPurchaseBuyEvent {
    private SubscriptionProductItem subscriptionProductItem;

    public OnPurchaseBuyEvent(SubscriptionProductItem subscriptionProductItem) {
        this.subscriptionProductItem = subscriptionProductItem;
    }

    public SubscriptionProductItem getPurchaseItem() {
        return subscriptionProductItem;
    }

    public void setPurchaseItem(SubscriptionProductItem subscriptionProductItem) {
        this.subscriptionProductItem = subscriptionProductItem;
    }
}
