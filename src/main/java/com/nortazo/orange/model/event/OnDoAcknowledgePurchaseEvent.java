/*
 * Immutable event carrying an order id and a purchase token, the same pair that
 * OnSaveAcknowledgePurchaseEvent holds; neither field has a setter.
 */
package com.nortazo.orange.model.event;

public class OnDoAcknowledgePurchaseEvent {
    private String orderId;
    private String purchaseToken;

    public OnDoAcknowledgePurchaseEvent(String orderId, String purchaseToken) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
