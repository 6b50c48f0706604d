/*
 * Stores purchases in the acknowledge_purchase table, keyed by order id. updateState rewrites one
 * purchase's state through the base update, which leaves an unknown order id untouched.
 */
package com.nortazo.orange.repository;

import android.content.Context;

import com.nortazo.orange.model.RealmAcknowledgePurchase;

/**
 * Purchases and the state of their acknowledgement, by order id.
 */
public class AcknowledgePurchaseRepository extends RecordRepository<RealmAcknowledgePurchase> {

    public AcknowledgePurchaseRepository(Context context) {
        super(context, "acknowledge_purchase", RealmAcknowledgePurchase.class);
    }

    @Override
    protected String idOf(RealmAcknowledgePurchase record) {
        return record.getOrderId();
    }

    public void updateState(String orderId, String state) {
        update(orderId, purchase -> purchase.setSate(state));
    }
}
