package com.nortazo.orange.model;

/**
 * A purchase to acknowledge with the store, kept on this device by order id; sate is an
 * AcknowledgePurchaseLocalState name.
 */
public class RealmAcknowledgePurchase {
    private String orderId;
    private String purchaseToken;
    private String sate;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getSate() {
        return sate;
    }

    public void setSate(String sate) {
        this.sate = sate;
    }
}
